/*
 * Closes the update dialog without touching the drug list. It stores the current version code, or
 * 0 on failure, under the same key the confirm action uses.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import androidx.compose.runtime.MutableState

class DismissUpdatePromptAction(
    private val context: Context,
    private val preferencesManager: PreferencesManager,
    private val showUpdateDrugsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val versionCode = try {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        } catch (e: Exception) {
            0
        }
        preferencesManager.saveInt("drug_update_prompt_version", versionCode)
        showUpdateDrugsDialog.value = false
    }
}
