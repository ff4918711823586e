/*
 * Supplies a scaffold's body as a composable function object that receives the scaffold's inner
 * padding. It stacks a navigation host, which fills the remaining height, above an ad banner shown
 * only when the store does not report a premium user. The three destinations are registered from
 * the first three entries of navRoutes, so the list needs at least three routes, and
 * currentPageIndex must be a valid index into it. Dialog and sheet flags, the preload holders and
 * the view model's refresh counter are shared MutableStates. The routes read these states and
 * write back to them through lambdas.
 */
package com.pelvonor.ivdrugs

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

/**
 * Every state holder is the caller's own object, so writes made by the route lambdas below change
 * the caller's state directly.
 */
internal class ContentViewScaffoldContent(
    private val navController: NavHostController,
    private val navRoutes: List<String>,
    private val store: Store,
    private val currentPageIndex: MutableIntState,
    private val showSubscriptionDialog: MutableState<Boolean>,
    private val showAddDrugSheet: MutableState<Boolean>,
    private val preloadDrug: MutableState<MutableState<Drug?>>,
    private val mainViewModel: MainViewModel,
    private val preloadAdvanceDrug: MutableState<MutableState<AdvanceDrug?>>,
    private val context: Context,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override operator fun invoke(innerPadding: PaddingValues) {
                            Column(
                                modifier = Modifier.padding(innerPadding)
                            ) {
                                // Navigation Host
                                NavHost(
                                    navController = navController,
                                    startDestination = navRoutes[currentPageIndex.intValue],
                                    modifier = Modifier
                                        .weight(1f)
                                ) {
                                    // This route receives the nested drug preload holder whole,
                                    // while the advance route below gets only the inner value of
                                    // its own holder.
                                    composable(navRoutes[0]) {
                                        contentSubscriptionRoute(
                                            store = store,
                                            showSubscriptionDialog = showSubscriptionDialog,
                                            showAddDrugSheet = showAddDrugSheet,
                                            preloadDrug = preloadDrug,
                                            mainViewModel = mainViewModel,
                                        )
                                    }

                                    composable(navRoutes[1]) {
                                        // The drug list takes no arguments, so none of the shared
                                        // states reach it from here.
                                        DrugListView()
                                    }

                                    // Advance mode view
                                    composable(navRoutes[2]) {
                                        // preloadAdvanceDrug.value.value unwraps both holders, and
                                        // the reset lambda writes null into the inner holder while
                                        // leaving the outer one in place. Reading the refresh
                                        // counter here means an increment, say from 3 to 4, passes
                                        // AdvanceView a new listRefreshTrigger.
                                        AdvanceView(
                                            isPremiumUser = store.isPremiumUser(),
                                            onPurchaseRequest = { showSubscriptionDialog.value = true },
                                            showAddDrugSheet = showAddDrugSheet.value,
                                            onAddDrugSheetDismiss = { showAddDrugSheet.value = false },
                                            onAddButtonTap = { showAddDrugSheet.value = true },
                                            preloadAdvanceDrug = preloadAdvanceDrug.value.value,
                                            onResetPreloadAdvanceDrug = { preloadAdvanceDrug.value.value = null },
                                            listRefreshTrigger = mainViewModel.dataRefreshTrigger.intValue
                                        )
                                    }
                                }

                                // Banner ad (not shown for premium users)
                                if (!store.isPremiumUser()) {
                                    // isPremiumUser is called again on each run of this body, so
                                    // the banner's presence follows the store's answer at that
                                    // moment.
                                    AdmobBanner()
                                }
                            }

                            // Back sends the app to the background instead of closing it
                            BackHandler {
                                (context as? Activity)?.moveTaskToBack(true)
                            }
    }
}
