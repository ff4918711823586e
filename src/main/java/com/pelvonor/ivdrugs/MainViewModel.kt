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
     * "dose" matches the fallback used when a link has no tab parameter.
     */
    var selectedTab: MutableState<String> = mutableStateOf("dose")
    var dataRefreshTrigger: MutableIntState = mutableIntStateOf(0)
    /**
     * Set true only on the tenth open.
     */
    var showRatingPrompt: MutableState<Boolean> = mutableStateOf(false)
}
