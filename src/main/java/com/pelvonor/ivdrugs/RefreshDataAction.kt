/*
 * Increments the view model's refresh counter, which AdvanceView receives as listRefreshTrigger.
 */
package com.pelvonor.ivdrugs

private class RefreshDataAction(
    private val mainViewModel: MainViewModel
) : () -> Unit {
    override operator fun invoke() {
        mainViewModel.dataRefreshTrigger.intValue++
    }
}
