package com.pelvonor.ivdrugs

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

// ViewModel to hold app state that needs to survive configuration changes
class MainViewModel : ViewModel() {
    /**
     * null means there is nothing to preload.
     */
    var preloadDrug: MutableState<Drug?> = mutableStateOf<Drug?>(null)
    var preloadAdvanceDrug: MutableState<AdvanceDrug?> = mutableStateOf<AdvanceDrug?>(null)
    /**
     * Empty until a link asks for a tab, and again once ContentView has switched to it, so the start
     * tab stays the user's own; a link without a tab parameter asks for "dose".
     */
    var selectedTab: MutableState<String> = mutableStateOf("")
    var dataRefreshTrigger: MutableIntState = mutableIntStateOf(0)
    /**
     * Set true only on the tenth open.
     */
    var showRatingPrompt: MutableState<Boolean> = mutableStateOf(false)

    fun setShowRatingPrompt(value: Boolean) {
        showRatingPrompt.value = value
    }
}
