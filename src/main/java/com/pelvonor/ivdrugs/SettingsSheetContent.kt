/*
 * Fills a column-scoped sheet with the settings view and wires its data-refresh callback to the
 * view model.
 */
package com.pelvonor.ivdrugs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class SettingsSheetContent(
    private val store: Store,
    private val mainViewModel: MainViewModel,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override operator fun invoke(settingsColumn: ColumnScope) {
        // Incrementing the counter changes the listRefreshTrigger value passed to AdvanceView, the
        // same step RefreshDataAction performs.
        SettingView(store = store, onDataRefresh = {
            mainViewModel.dataRefreshTrigger.intValue++
        })
    }
}
