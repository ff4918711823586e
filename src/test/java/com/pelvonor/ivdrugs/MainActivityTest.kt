/*
 * Checks how MainActivity starts for free and premium users: which tab opens, the ad banner, the
 * subscription dialog, the rating prompt, the starred filter, link handling and the data
 * migration. Activities start through launchMain or Robolectric controllers. adViews, shownAds and
 * viewModel reach into the live activity through ActivityScenario.onActivity to read its views and
 * its MainViewModel. Preferences and files are set up before launch, because the activity reads
 * them while starting.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun string(id: Int) = appContext.getString(id)

    /**
     * Walks the view tree depth first and collects every AdView, including those nested inside
     * other groups.
     */
    private fun adViews(view: View): List<AdView> = when (view) {
        is AdView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { adViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * onActivity runs the block on the main thread before it returns, so ads is already set when
     * it is read.
     */
    private fun shownAds(scenario: androidx.test.core.app.ActivityScenario<MainActivity>): List<AdView> {
        var ads = emptyList<AdView>()
        scenario.onActivity { ads = adViews(it.window.decorView) }
        return ads
    }

    /**
     * Fetches the activity's own MainViewModel, which is the same instance its screens use.
     */
    private fun viewModel(scenario: androidx.test.core.app.ActivityScenario<MainActivity>): MainViewModel {
        lateinit var model: MainViewModel
        scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model
    }

    @Test
    fun freeUserStartsOnRateWithTabsAndAd() {
        val scenario = launchMain()
        compose.waitForIdle()
        // The title and the selected bottom tab both read Rate.
        compose.onAllNodesWithText(string(R.string.rate_calc)).assertCountEquals(2)
        compose.onNodeWithText(string(R.string.dose_calc)).assertExists()
        compose.onNodeWithText(string(R.string.advance_calc)).assertExists()
        // A free user gets exactly one AdView in the window, and it reads Ad.
        assertEquals("Ad", shownAds(scenario).single().text.toString())
    }

    @Test
    fun freeUserGetsSubscriptionDialogForAdvance() {
        launchMain()
        compose.onNodeWithText(string(R.string.advance_calc)).performClick()
        compose.onNodeWithText(string(R.string.benefits)).assertExists()
        // Billing answers unpaid here, so confirming leaves the user free and the dialog open.
        compose.onNode(hasText(string(R.string.subscribe)) and hasClickAction()).performClick()
        compose.onNodeWithText(string(R.string.benefits)).assertExists()
        // Dismiss closes the dialog and leaves the user on the Rate tab.
        compose.onNodeWithText(string(R.string.dismiss)).performClick()
        compose.onNodeWithText(string(R.string.benefits)).assertDoesNotExist()
        compose.onAllNodesWithText(string(R.string.rate_calc)).assertCountEquals(2)
    }

    @Test
    fun premiumUserOpensOnSavedTabWithoutAd() {
        setPremium(true)
        // Tab index 2 is Advance. Its label then shows twice, as the title and the selected tab,
        // and no premium lock text appears.
        PreferencesManager(appContext).saveInt("default_tab", 2)
        val scenario = launchMain()
        compose.waitForIdle()
        compose.onAllNodesWithText(string(R.string.advance_calc)).assertCountEquals(2)
        compose.onNodeWithText(string(R.string.this_is_a_premium_feature_subscribe_to_unlock)).assertDoesNotExist()
        assertTrue(shownAds(scenario).isEmpty())
    }

    @Test
    fun ratingPromptOnTenthFreshOpenForPremiumOnly() {
        setPremium(true)
        // The 9 stored opens become 10 on this launch, which shows the prompt with its Close
        // button.
        PreferencesManager(appContext).saveInt("open_times", 9)
        val scenario = launchMain()
        compose.onNodeWithText("Close").assertExists()
        // Recreation is not a fresh open.
        scenario.recreate()
        // The count stays at 10 after recreation while the prompt is still shown; closing the
        // prompt clears showRatingPrompt.
        assertEquals(10, PreferencesManager(appContext).getInt("open_times", 0))
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Close").assertDoesNotExist()
        assertFalse(viewModel(scenario).showRatingPrompt.value)
    }

    @Test
    fun freeUserGetsNoRatingPrompt() {
        // The same tenth open shows a free user no prompt.
        PreferencesManager(appContext).saveInt("open_times", 9)
        launchMain()
        compose.waitForIdle()
        compose.onNodeWithText("Close").assertDoesNotExist()
    }

    @Test
    fun starToggleFlipsPreferenceAndToasts() {
        setPremium(true)
        launchMain()
        // Each press flips the stored starred filter and shows the matching toast: positive when
        // it turns on, negative when it turns off.
        compose.onNodeWithContentDescription(string(R.string.filter_starred_procedures)).performClick()
        assertTrue(PreferencesManager(appContext).getStarProcedures())
        assertEquals(string(R.string.starred_procedure_alert_positive), ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription(string(R.string.filter_starred_procedures)).performClick()
        assertFalse(PreferencesManager(appContext).getStarProcedures())
        assertEquals(string(R.string.starred_procedure_alert_negative), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun advanceLinkForFreeUserOpensSubscriptionDialog() {
        // An advance link opened by a free user stops at the subscription dialog; the link's data
        // is an empty JSON object.
        launchMain("https://ivdrugs.example/load?tab=advance&data=%7B%7D")
        compose.onNodeWithText(string(R.string.benefits)).assertExists()
    }

    @Test
    fun newIntentLinkPreloadsDrugAndBadJsonKeepsIt() {
        // newIntent delivers each link to the running activity, and every result is read from the
        // same MainViewModel.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val model = ViewModelProvider(controller.get())[MainViewModel::class.java]
        val drug = Drug(name = "Linked", doseUnit = "mg/hr", rateUnit = 0, drugAmount = 50.0, volume = 50.0,
            drugUnit = 0, defaultDose = 5.0, reference = "")
        fun link(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://share.example/load$query"))
        // A rate link selects its tab but preloads nothing; only a dose link sets preloadDrug.
        controller.newIntent(link("?tab=rate&data=" + Uri.encode(Gson().toJson(drug))))
        assertEquals("rate", model.selectedTab.value)
        assertNull(model.preloadDrug.value)
        controller.newIntent(link("?tab=dose&data=" + Uri.encode(Gson().toJson(drug))))
        assertEquals(drug, model.preloadDrug.value)
        // Data that cannot be parsed keeps the drug already preloaded, and a link with no query
        // leaves the tab on dose.
        controller.newIntent(link("?tab=dose&data=" + Uri.encode("{not json")))
        assertEquals(drug, model.preloadDrug.value)
        controller.newIntent(link(""))
        assertEquals("dose", model.selectedTab.value)
    }

    @Test
    fun rotationAfterLinkKeepsTheTabTheUserChose() {
        val drug = Drug(name = "Linked", doseUnit = "mg/hr", rateUnit = 0, drugAmount = 50.0, volume = 50.0,
            drugUnit = 0, defaultDose = 5.0, reference = "")
        // The link opens the dose tab. After the user picks Rate, recreation keeps Rate instead of
        // applying the link again, and the preloaded drug has been cleared.
        val scenario = launchMain("https://share.example/load?tab=dose&data=" + Uri.encode(Gson().toJson(drug)))
        compose.onAllNodesWithText(string(R.string.dose_calc)).assertCountEquals(2)
        compose.onNodeWithText(string(R.string.rate_calc)).performClick()
        scenario.recreate()
        compose.onAllNodesWithText(string(R.string.rate_calc)).assertCountEquals(2)
        assertNull(viewModel(scenario).preloadDrug.value)
    }

    @Test
    fun migrationShiftsAdvanceMethodsOnceBelowVersion34() {
        // A stored advance drug with method 0 and a saved versionCode of 33 is migrated at launch:
        // the method moves to 1 and versionCode becomes 50.
        val drug = AdvanceDrug(name = "Old", drugAmount = 500.0, volume = 10.0, drugUnit = 0,
            desiredConcentration = 2.0, desiredDrugAmount = 100.0, desiredVolume = 50.0, desiredWeightDose = 0.1,
            desiredConcentrationUnit = 0, desiredCalculationMethod = 0, dose = 5.0, doseUnit = "mg/hr",
            infusionRate = 10.0, rateUnit = 0, dropFactor = 20, reference = "")
        val file = File(appContext.filesDir, Data.MY_ADVANCE_DRUGS_JSON)
        file.writeText(Gson().toJson(listOf(drug)))
        fun savedDrug() = Gson().fromJson(file.readText(), Array<AdvanceDrug>::class.java).single()
        appContext.getSharedPreferences("version", Context.MODE_PRIVATE).edit(commit = true) { putInt("versionCode", 33) }
        launchMain()
        compose.waitForIdle()
        assertEquals(1, savedDrug().desiredCalculationMethod)
        assertEquals(50, appContext.getSharedPreferences("version", Context.MODE_PRIVATE).getInt("versionCode", 0))
        // A second launch, now at version 50, leaves the method at 1, so the shift is applied only
        // once.
        launchMain()
        compose.waitForIdle()
        assertEquals(1, savedDrug().desiredCalculationMethod)

        // An activity closed while the migration still waits for the disk: the migration finishes all the same.
        appContext.getSharedPreferences("version", Context.MODE_PRIVATE).edit(commit = true) { putInt("versionCode", 33) }
        // 64 coroutines fill Dispatchers.IO, whose default limit is 64 threads, and hold it until
        // diskFree opens. The migration started by create therefore cannot reach the disk before
        // destroy runs.
        val diskBusy = CountDownLatch(64)
        val diskFree = CountDownLatch(1)
        repeat(64) { CoroutineScope(Dispatchers.IO).launch { diskBusy.countDown(); diskFree.await() } }
        diskBusy.await()
        Robolectric.buildActivity(MainActivity::class.java).create().destroy()
        diskFree.countDown()
        // Polls up to 50 times at 100 ms, about 5 seconds, for the method to move from 1 to 2; a
        // read that fails keeps the last value.
        var method = 1
        for (attempt in 1..50) {
            // The file may be read in the middle of its write.
            method = runCatching { savedDrug() }.getOrNull()?.desiredCalculationMethod ?: method
            if (method == 2) break
            Thread.sleep(100)
        }
        assertEquals(2, method)
    }
}
