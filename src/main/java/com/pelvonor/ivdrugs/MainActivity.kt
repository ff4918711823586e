/*
 * Runs the app's single activity and its Compose screen. onCreate gets MainViewModel, starts the
 * ads SDK, runs version migrations, counts launches for the rating prompt and reads any starting
 * link, all before setting the content; later links arrive through onNewIntent. A link only writes
 * into the view model: a requested tab and a drug to preload. ContentView reacts to that state by
 * switching pages and passing the drug to DoseView or AdvanceView together with a callback that
 * sets it back to null. ContentView also holds a Store whose premium check gates the advance page,
 * the ad banner, the rating dialog and the starting tab, and it refreshes the Store on every
 * resume.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import com.pelvonor.ivdrugs.ui.theme.AppTheme
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class MainActivity : AppCompatActivity() {

    /**
     * Set by checkAndRunMigrations during onCreate. It stays 0 if the package lookup fails.
     */
    var currentVersionCode: Int = 0
    /**
     * Assigned first in onCreate, before handleIntentData can run, whether from onCreate itself or
     * later from onNewIntent.
     */
    private lateinit var viewModel: MainViewModel
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        // Initialization starts before setContent composes any AdmobBanner. Its completion
        // callback is ignored.
        MobileAds.initialize(this) {}

        // Check for migrations
        checkAndRunMigrations()

        // Only a fresh start counts as an open. A recreation, for example after rotation, arrives
        // with a saved bundle and keeps the view model's existing prompt flag.
        if (savedInstanceState == null) {
            val preferencesManager: PreferencesManager = PreferencesManager(this)
            val openTimes: Int = preferencesManager.getInt("open_times", 0) + 1
            preferencesManager.saveInt("open_times", openTimes)
            
            // True only on the tenth open exactly. A stored 9 becomes 10 and sets the flag; the
            // eleventh open computes 11 and sets it back to false.
            viewModel.showRatingPrompt.value = openTimes == 10
        }

        // A recreated activity keeps the view model's state, so the starting link is not applied
        // again.
        if (savedInstanceState == null) handleIntentData(intent)

        setContent {
            ContentView(viewModel)
        }
    }


    /**
     * Compares the version stored in the "version" preferences with the installed one. On any
     * difference it runs every migration whose threshold the old version is below, then stores the
     * new version. Example: upgrading from 30 to 35 launches updateMyAdvanceDrugs because 30 < 34,
     * then stores 35, so the next launch sees 35 == 35 and skips all of it. A first install reads
     * 0, which is below 34, so the migration also runs then.
     */
    private fun checkAndRunMigrations() {
        val prefs = getSharedPreferences("version", Context.MODE_PRIVATE)
        val lastVersion = prefs.getInt("versionCode", 0) // 0 means never run

        try {
            // longVersionCode keeps versionCodeMajor in its upper 32 bits. toInt keeps only the
            // lower 32 bits, which hold versionCode.
            currentVersionCode = packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
            Log.d("VERSION", "$currentVersionCode")
        } catch (e: PackageManager.NameNotFoundException) {
        }


        // If the lookup threw, this compares against 0. A stored 0 then counts as unchanged.
        if (currentVersionCode != lastVersion) {
            Log.d("MainActivity", "New version: $currentVersionCode (was $lastVersion)")

            // --- MIGRATIONS GO HERE ---
            if (lastVersion < 34) {
                // Runs asynchronously. The version is saved below without waiting for this to
                // finish, so the migration runs to its end even when the activity is destroyed.
                lifecycleScope.launch{
                    withContext(NonCancellable) { updateMyAdvanceDrugs(this@MainActivity) }
                }
            }

            // Save the new version so this doesn't run again
            prefs.edit { putInt("versionCode", currentVersionCode) }
        }
    }

    /**
     * A link delivered to the already running activity is parsed the same way as the starting
     * link. ContentView's LaunchedEffect then reacts to the new selectedTab value.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent?.let {
            handleIntentData(it)
        }
    }
    /**
     * Acts only on intents that carry a data Uri. The "tab" parameter defaults to "dose". The
     * "data" JSON is parsed as a Drug for "dose" and as an AdvanceDrug for "advance"; for any
     * other tab it is ignored. Example: ?tab=advance&data={...} requests the advance page and
     * preloads that AdvanceDrug, while ?tab=rate only requests the rate page.
     */
    private fun handleIntentData(intent: Intent) {
        val appLinkData: Uri? = intent.data
        appLinkData?.let { uri ->

            val gson = Gson()
            // The tab is requested even when the link has no data parameter.
            viewModel.selectedTab.value = uri.getQueryParameter("tab") ?: "dose"

            val drugDataString = uri.getQueryParameter("data")

            drugDataString?.let { data ->
                when (viewModel.selectedTab.value) {
                    "dose" -> {
                        try {
                            // Parse the JSON string back into a Drug object
                            val drug = gson.fromJson(data, Drug::class.java)
                            // Set the preloadDrug state with the parsed Drug object, to preload the new drug
                            viewModel.preloadDrug.value = drug
                        } catch (e: Exception) {
                            // After a parse error the preload state keeps its previous value, and
                            // the log line below prints that value.
                            e.printStackTrace()
                        }

                        Log.d("MainActivity", "preloadDrug: ${viewModel.preloadDrug.value}")
                    }

                    "advance" -> {
                        try {
                            // Parse the JSON string back into an AdvanceDrug object
                            val advanceDrug = gson.fromJson(data, AdvanceDrug::class.java)
                            // Set the preloadAdvanceDrug state with the parsed AdvanceDrug object, to preload the new drug
                            viewModel.preloadAdvanceDrug.value = advanceDrug
                        } catch (e: Exception) {
                            // Same rule as for the dose tab: a failed parse leaves
                            // preloadAdvanceDrug unchanged.
                            e.printStackTrace()
                        }

                        Log.d("MainActivity", "preloadAdvanceDrug: ${viewModel.preloadAdvanceDrug.value}")
                    }
                }
            }
        }
    }

    protected fun newVersionCheck(): Boolean {
        return false
    }
}


/**
 * Forwards the owner's lifecycle events to onEvent for as long as this call stays in the
 * composition. DisposableEffect is keyed on the owner, so a different owner removes the old
 * observer and adds a new one. Because addObserver replays events up to the current state, a
 * caller composed while the owner is already resumed receives ON_RESUME at once. The observer
 * keeps the onEvent passed when it was created for this owner.
 */
@Composable
fun ComposableLifecycle(
    owner: LifecycleOwner = LocalLifecycleOwner.current,
    onEvent: (LifecycleOwner, Lifecycle.Event) -> Unit
) {
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { source, event -> onEvent(source, event) }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}

/**
 * Rate opens the Play Store listing through the market scheme with this package's name, and it
 * does not dismiss the dialog. Only Close or a tap outside calls onDismissRequest.
 */
@Composable
fun RatingDialog(onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                )
            }) { Text("Rate", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            Button(
                onClick = onDismissRequest,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) { Text("Close", fontWeight = FontWeight.Bold) }
        },
        title = { Text("I.V.Drugs") },
        text = { Text("Do you like I.V.Drugs? Please rate it in Google Play!") }
    )
}

/**
 * Builds the whole screen: top bar, bottom navigation, NavHost pages, ad banner and the settings
 * sheet, rating dialog and subscription dialog. currentPageIndex picks the title, bar colour,
 * action and selected item. Every page change sets that index and navigates in the same step, so
 * the bars and the shown route agree.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentView(mainViewModel: MainViewModel) {
    // Each of these three holds the view model's own MutableState object rather than a copy of its
    // value. Reading or writing x.value.value therefore goes straight to the view model, and that
    // state survives recreation.
    val preloadDrug = remember { mutableStateOf(mainViewModel.preloadDrug) }
    val preloadAdvanceDrug = remember { mutableStateOf(mainViewModel.preloadAdvanceDrug) }
    val selectedTab = remember { mutableStateOf(mainViewModel.selectedTab) }
    val context = LocalContext.current
    val manager = PreferencesManager(context)
    // A local copy of the flag taken at first composition. Dismissing clears both this copy and
    // the view model flag, so a recreated activity does not show the dialog again.
    val showRatingDialog = remember { mutableStateOf(mainViewModel.showRatingPrompt.value) }
    val showingSettings = remember { mutableStateOf(false) }
    val showSubscriptionDialog = remember { mutableStateOf(false) }
    // navItemNames, navRoutes and iconId are parallel lists indexed by page: 0 dose, 1 rate, 2
    // advance. The when blocks for the tab and the bar colour assume the same order.
    val navItemNames = listOf(stringResource(R.string.dose_calc), stringResource(R.string.rate_calc), stringResource(R.string.advance_calc))
    val navRoutes = listOf("dose", "rate", "advance")
    val iconId = listOf(R.drawable.rounded_fluid_24, R.drawable.rounded_speed_24, R.drawable.rounded_tune_24)
    val showAddDrugSheet = remember { mutableStateOf(false) }

    // Kept for the life of this composition. Only acknowledgement of a purchase acts, by closing
    // the subscription dialog; the other callbacks do nothing.
    val store = remember {
        Store(context, object : Store.PurchaseListener {
            override fun onPurchaseSuccess(purchase: Purchase) {}
            override fun onPurchaseAcknowledged() { showSubscriptionDialog.value = false }
            override fun onPurchaseFailed() {}
            override fun onBillingSetupFinished() {}
            override fun onPurchaseCancelled() {}
        })
    }

    val coroutineScope = rememberCoroutineScope()
    ComposableLifecycle { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Runs on every resume, including the one replayed when the observer is added. The
            // coroutine belongs to this composition's scope and is cancelled when ContentView
            // leaves the composition.
            coroutineScope.launch { onResume(store) }
        }
    }

    // currentPageIndex below is rememberSaveable, so it survives recreation. Premium users start
    // on the saved "default_tab" preference, which defaults to 0.
    val navController = rememberNavController()
    // Free users start on the rate calculator
    var currentPageIndex by rememberSaveable { mutableIntStateOf(if (store.isPremiumUser()) manager.getInt("default_tab", 0) else 1) }

    // Switch pages when the view model requests another tab
    LaunchedEffect(selectedTab.value.value) {
        // Runs whenever the requested tab changes. Example: "advance" from a free user opens the
        // subscription dialog and leaves the page alone, and "rate" while already on rate changes
        // nothing. Clearing the value to "" runs the effect again; it maps to -1 and stops there.
        // An unknown name also maps to -1 and is left in place.
        val newTab = when (selectedTab.value.value) {
            "dose" -> 0
            "rate" -> 1
            "advance" -> 2
            else -> -1
        }
        if (newTab != -1) {
            if (!store.isPremiumUser() && newTab == 2) {
                showSubscriptionDialog.value = true
            } else if (currentPageIndex != newTab) {
                currentPageIndex = newTab
                // launchSingleTop stops another copy of the route from being stacked when it is
                // already on top.
                navController.navigate(navRoutes[newTab]) { launchSingleTop = true }
            }
            // The request is handled, so a recreated screen does not switch back to it.
            selectedTab.value.value = ""
        }
    }

    AppTheme {
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    modifier = when (currentPageIndex) {
                        // Each page has its own top bar gradient. Any other index gets the plain
                        // Modifier.
                        0 -> Modifier.background(
                            Brush.horizontalGradient(
                                colors = listOf(
                                    MaterialTheme.colorScheme.tertiary,
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                                )
                            )
                        )
                        1 -> Modifier.background(
                            Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFF009c41).copy(alpha = 0.6f),
                                    Color(0xFF009c41)
                                )
                            )
                        )
                        2 -> Modifier.background(
                            Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFFfdc038).copy(alpha = 0.6f),
                                    Color(0xFFfdc038)
                                )
                            )
                        )
                        else -> Modifier
                    },
                    title = {
                        Crossfade(
                            targetState = navItemNames[currentPageIndex],
                            label = "title"
                        ) { targetState ->
                            Text(
                                targetState,
                                maxLines = 1,
                                style = labelTextStyle,
                                fontFamily = Rubik
                            )
                        }
                    },
                    actions = {
                        val preferencesManager = PreferencesManager(context)
                        if (currentPageIndex != 0) {
                            // The rate and advance pages show the settings menu. The dose page
                            // shows the starred-procedure toggle instead.
                            IconButton(onClick = { showingSettings.value = true }) {
                                Icon(
                                    Icons.Filled.Menu,
                                    contentDescription = stringResource(R.string.settings)
                                )
                            }
                        } else {
                            // Flips the stored star filter and shows a toast for the new state.
                            // Example: stored false is saved as true and shows the positive
                            // message.
                            IconButton(onClick = {
                                val starProcedures = preferencesManager.getStarProcedures()
                                preferencesManager.setStarProcedures(!starProcedures)
                                val message = if (!starProcedures) {
                                    context.getString(R.string.starred_procedure_alert_positive)
                                } else {
                                    context.getString(R.string.starred_procedure_alert_negative)
                                }
                                Toast.makeText(
                                    context,
                                    message,
                                    Toast.LENGTH_LONG
                                ).show()
                            }) {
                                // The tint reads the preference directly at composition time.
                                Icon(
                                    Icons.Filled.Star, stringResource(R.string.filter_starred_procedures),
                                    tint = if (preferencesManager.getStarProcedures()) Color(0xFFFFD740) else Color.Gray
                                )
                            }
                        }
                    }
                )
            },
            bottomBar = {
                NavigationBar {
                    // Tapping a tab applies the same premium gate and the same paired
                    // index-and-route change as the LaunchedEffect above.
                    navItemNames.forEachIndexed { index, item ->
                        NavigationBarItem(
                            icon = { Icon(painterResource(iconId[index]), contentDescription = item) },
                            label = { Text(item, maxLines = 1) },
                            selected = currentPageIndex == index,
                            onClick = {
                                if (!store.isPremiumUser() && index == 2) {
                                    showSubscriptionDialog.value = true
                                } else if (currentPageIndex != index) {
                                    currentPageIndex = index
                                    navController.navigate(navRoutes[index]) { launchSingleTop = true }
                                }
                            }
                        )
                    }
                }
            },
            content = { innerPadding ->
                Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.BottomCenter) {
                    // The start route comes from currentPageIndex, which must stay within 0..2 to
                    // index navRoutes. It is read once: a new start route would rebuild the graph and
                    // drop the state of the page just navigated to.
                    NavHost(navController, startDestination = remember { navRoutes[currentPageIndex] }, modifier = Modifier.fillMaxSize()) {
                        // Reading dataRefreshTrigger.intValue here makes the dose page recompose
                        // whenever the trigger changes. The preload reaches DoseView along with
                        // the callback that clears it in the view model.
                        composable(navRoutes[0]) {
                            DoseView(
                                isPremiumUser = store.isPremiumUser(),
                                showSubscriptionDialog = { showSubscriptionDialog.value = true },
                                showAddDrugSheet = showAddDrugSheet.value,
                                onDismissAddDrugSheet = { showAddDrugSheet.value = false },
                                onAddDrugClick = { showAddDrugSheet.value = true },
                                preloadDrug = preloadDrug.value.value,
                                onResetPreloadDrug = { preloadDrug.value.value = null },
                                refreshTrigger = mainViewModel.dataRefreshTrigger.intValue
                            )
                        }
                        // The rate page takes no arguments and does not depend on premium status.
                        composable(navRoutes[1]) { RateView() }
                        composable(navRoutes[2]) {
                            // Premium status is checked again each time this route composes, so a
                            // free user who reaches it sees the notice instead of AdvanceView.
                            if (store.isPremiumUser()) {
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
                            } else {
                                // Moves the index to rate, so the title, bar colour and selected
                                // item show rate while the notice is displayed. The route itself
                                // is not changed.
                                currentPageIndex = 1
                                PremiumBannerAd()
                            }
                        }
                    }

                    // Drawn inside the same Box as the pages, so the Box's BottomCenter alignment
                    // places it at the bottom over the page content.
                    if (!store.isPremiumUser()) AdmobBanner()
                }
            }
        )

        if (showingSettings.value) {
            // skipPartiallyExpanded opens the sheet fully expanded. SettingsSheetContent returns a
            // function that is called with the sheet's column scope.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = { showingSettings.value = false },
                sheetState = sheetState,
                content = { SettingsSheetContent(store, mainViewModel)(this) }
            )
        }

        // Shown only to premium users. For a free user the flag stays set but the dialog never
        // appears.
        if (showRatingDialog.value && store.isPremiumUser()) {
            RatingDialog(onDismissRequest = {
                mainViewModel.setShowRatingPrompt(false)
                showRatingDialog.value = false
            })
        }

        // Closed by Dismiss, by a tap outside, or by the Store listener once a purchase is
        // acknowledged. Confirm starts the "subs" purchase flow and leaves the dialog open.
        if (showSubscriptionDialog.value) {
            val hasFreeTrial = store.subscriptionHasFreeTrial()
            val formattedPrice = store.subscriptionDisplayPrice()
            SubscriptionDialog(
                hasFreeTrial,
                formattedPrice,
                { showSubscriptionDialog.value = false },
                { store.launchPurchaseFlow("subs") }
            )
        }
    }
}

/**
 * Holds no state; its caller decides when it shows. The confirm label and the extra benefit line
 * depend on hasFreeTrial, and the price line appears only when formattedPrice is not null.
 */
@Composable
fun SubscriptionDialog(
    hasFreeTrial: Boolean,
    formattedPrice: String?,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = onConfirm) {
                Text(
                    text = if (hasFreeTrial) stringResource(R.string.start_three_month_free_trial) else stringResource(R.string.subscribe),
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            Button(
                onClick = onDismissRequest,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) { Text(stringResource(R.string.dismiss), fontWeight = FontWeight.Bold) }
        },
        title = { Text(stringResource(R.string.subscribe)) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.benefits))
                Spacer(modifier = Modifier.height(16.dp))
                Text("✅ ${stringResource(R.string.full_access_ad_free)}")
                Text("✅ ${stringResource(R.string.advance_calculation_feature_new)}")
                Text("✅ ${stringResource(R.string.save_unlimited_drugs_new)}")
                Text("✅ ${stringResource(R.string.ai_query_feature)}")
                if (hasFreeTrial) {
                    Text("✅ ${stringResource(R.string.first_3_months_free_new)}")
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text(stringResource(R.string.free_features_explanation))
                Text(stringResource(R.string.premium_features_explanation))
                if (formattedPrice != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = formattedPrice,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    )
}

/**
 * Refreshes what the store knows on each resume, such as purchases made or ended elsewhere.
 */
suspend fun onResume(store: Store) {
    store.checkExistingPurchases()
}

/**
 * What the advance route shows a user who is not premium.
 */
@Composable
fun PremiumBannerAd() {
    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.this_is_a_premium_feature_subscribe_to_unlock))
    }
}
