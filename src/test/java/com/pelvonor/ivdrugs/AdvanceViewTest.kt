/*
 * Instrumented Compose tests of the Advance tab, driven through the real app: each test sets
 * premium state, launches the main screen, types the 500 mg in 10 ml stock and checks the results
 * shown. Helpers find fields by their label plus a set-text action and scroll before every click
 * or text change. They read string resources, so the tests follow the app's texts. Saved drugs are
 * checked on disk through myAdvanceDrugs.json in the app's files directory.
 */
package com.pelvonor.ivdrugs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class AdvanceViewTest {
    /**
     * An empty rule starts no activity; each test opens the app itself through launchMain.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun s(id: Int) = appContext.getString(id)
    /**
     * Requiring SetTextAction picks the editable field, not other nodes whose text matches its
     * label.
     */
    private fun field(label: Int) = compose.onNode(hasText(s(label)) and hasSetTextAction())
    private fun type(label: Int, text: String) = field(label).performScrollTo().performTextReplacement(text)
    /**
     * Scrolling first lets clicks reach nodes further down the scrollable screen.
     */
    private fun click(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring).performScrollTo().performClick()
    private fun shows(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).assertExists()
    private val drugsFile get() = File(appContext.filesDir, "myAdvanceDrugs.json")

    /** A premium user opens the Advance tab and enters the 500 mg in 10 ml stock. */
    private fun openWithStock() {
        setPremium(true)
        launchMain()
        compose.onNodeWithText(s(R.string.advance_calc)).performClick()
        type(R.string.drug_amount, "500")
        type(R.string.volume, "10")
    }

    private fun chooseMethod(method: Int, current: Int = R.string.by_weight_dose_and_concentration) {
        click(s(current), substring = true)
        click(s(method))
    }

    private fun method2(amount: String, concentration: String) {
        chooseMethod(R.string.by_drug_amount_and_concentration)
        type(R.string.dose_for_dilution_solution, amount)
        type(R.string.concentration, concentration)
    }

    @Test
    fun stockSolutionAndMethod2WithTheInvalidInputWarning() {
        openWithStock()
        // 500 mg in 10 ml is 50 mg/ml, which is 5 g in 100 ml, shown as 5 %.
        shows(s(R.string.stock_concentration) + " = 50 mg/ml")
        shows("5 %")

        // 100 mg at 2 mg/ml makes 50 ml; 100 mg of the 50 mg/ml stock is 2 ml, leaving 48 ml of
        // diluent.
        method2("100", "2")
        shows("50 ml")
        shows("2 ml")
        shows("48 ml")
        compose.onAllNodesWithText(s(R.string.invalid_input_the_stock_volume_cannot_exceed_the_total_volume))
            .fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }

        // 100 mg at 100 mg/ml is 1 ml, but 2 ml of the 50 mg/ml stock are needed.
        type(R.string.concentration, "100")
        shows(s(R.string.invalid_input_the_stock_volume_cannot_exceed_the_total_volume))
    }

    @Test
    fun askAiExplainsTheDilutionAndCountsIt() {
        openWithStock()
        method2("100", "2")
        click(s(R.string.ask_ai_premium))
        // A substring match, since the explanation text holds more than this phrase.
        compose.onNodeWithText("Required stock volume 2 ml", substring = true).assertExists()
        shows(s(R.string.ai_disclaimer))
        assertEquals(1, PreferencesManager(appContext).getInt("ai_daily_usage_count", 0))
    }

    @Test
    fun method1ByWeightDoseAndConcentration() {
        openWithStock()
        type(R.string.body_weight, "70")
        type(R.string.weight_dose, "0.1")
        type(R.string.concentration, "2")
        // 70 kg × 0.1 mg/kg = 7 mg; at 2 mg/ml that is 3.5 ml in all, 0.14 ml of stock and 3.36 ml
        // of diluent.
        shows("3.5 ml")
        shows("0.14 ml")
        shows("3.36 ml")
        shows("mg/kg")

        // In lb the weight dose is per lb as well, so the drug amount stays 7 mg.
        click("lb")
        shows("mg/lb")
        shows("3.5 ml")
    }

    @Test
    fun method3ByDoseInfusionRateAndFinalVolume() {
        openWithStock()
        chooseMethod(R.string.by_rate_dose_and_infusion_rate)
        type(R.string.dose, "5")
        type(R.string.infusion_rate, "10")
        type(R.string.total_volume, "250")
        // 5 mg/hr at 10 ml/hr over 250 ml runs 25 hr, so 125 mg, 2.5 ml of stock and 247.5 ml of
        // diluent.
        shows("2.5 ml")
        shows("247.5 ml")
        // A comma decimal is accepted: 300 ml at 10 ml/hr is 30 hr, 150 mg, 3 ml of stock and 297
        // ml of diluent.
        type(R.string.total_volume, "300,0")
        shows("297 ml")

        // 0.05 ml/hr is below the low-flow limit of 0.1 ml/hr.
        type(R.string.infusion_rate, "0.05")
        shows(s(R.string.low_flow_rate_warning))
    }

    @Test
    fun savedAdvanceDrugReloadsFromTheSheetAndDeletesAfterConfirmation() {
        drugsFile.delete()
        openWithStock()
        method2("100", "2")
        compose.onNodeWithContentDescription(s(R.string.add_custom_drug)).performScrollTo().performClick()
        // The editor starts from the current inputs; only the name is needed.
        field(R.string.drug_name).performTextReplacement("Ketamine test")
        click(s(R.string.add_drug))
        // Waits up to 5 s for the name to appear in the saved file.
        compose.waitUntil(5_000) { drugsFile.exists() && drugsFile.readText().contains("Ketamine test") }

        compose.onNodeWithContentDescription(s(R.string.reset)).performScrollTo().performClick()
        // After reset all three volume results read 0 ml.
        compose.onAllNodesWithText("0 ml").fetchSemanticsNodes().let { assertTrue(it.size == 3) }

        click(s(R.string.select_drug))
        // The sheet row is tapped as an accessibility click: on the small test screen its centre
        // falls near the star.
        compose.onNodeWithText("Ketamine test").performSemanticsAction(SemanticsActions.OnClick)
        shows("50 ml")
        shows("48 ml")

        compose.onAllNodesWithText("Ketamine test").onFirst().performScrollTo().performClick()
        compose.onNodeWithContentDescription(s(R.string.delete)).performSemanticsAction(SemanticsActions.OnClick)
        // The delete icon has only a content description, so this text node is the dialog's Delete
        // button.
        compose.onNodeWithText(s(R.string.delete)).performClick()
        // Passes only once the name is gone from the saved file.
        compose.waitUntil(5_000) { !drugsFile.readText().contains("Ketamine test") }
        shows(s(R.string.no_drugs_found))
    }

    @Test
    fun changingTheMethodKeepsTheStockButClearsTheTarget() {
        openWithStock()
        method2("100", "2")
        shows("48 ml")
        chooseMethod(R.string.by_weight_dose_and_concentration, current = R.string.by_drug_amount_and_concentration)
        shows(s(R.string.stock_concentration) + " = 50 mg/ml")
        // The target concentration field no longer holds the 2 typed under the other method.
        field(R.string.concentration).assert(!hasText("2"))
        compose.onAllNodesWithText("0 ml").fetchSemanticsNodes().let { assertTrue(it.size == 3) }
    }

    @Test
    fun perKgDoseInMethod3NeedsTheBodyWeight() {
        openWithStock()
        chooseMethod(R.string.by_rate_dose_and_infusion_rate)
        click("mg/hr", substring = true)
        click("mg/kg/hr")
        type(R.string.dose, "0.1")
        type(R.string.infusion_rate, "10")
        type(R.string.total_volume, "250")
        // Without a body weight the per-kg dose gives no amount, so the two volume results stay at
        // 0 ml.
        compose.onAllNodesWithText("0 ml").fetchSemanticsNodes().let { assertTrue(it.size == 2) }
        // 0.1 mg/kg/hr × 70 kg × 25 hr = 175 mg, 3.5 ml of the stock.
        type(R.string.body_weight, "70")
        shows("3.5 ml")
        shows("246.5 ml")
    }

    @Test
    fun shareLinkWithTabAdvancePreloadsTheDrug() {
        setPremium(true)
        // A premium user whose default tab is Advance
        PreferencesManager(appContext).saveInt("default_tab", 2)
        // The link's query carries the encoded drug and a tab parameter; the test passes once a 48
        // ml result appears.
        launchMain(
            "https://ivdrugs.example/load?data=%7B%22drugAmount%22:500,%22volume%22:10,%22drugUnit%22:0," +
                "%22desiredWeightDose%22:0,%22desiredVolume%22:0,%22desiredConcentration%22:2," +
                "%22desiredDrugAmount%22:100,%22desiredConcentrationUnit%22:0,%22desiredCalculationMethod%22:2," +
                "%22dose%22:0,%22doseUnit%22:%22mg/hr%22,%22infusionRate%22:0,%22rateUnit%22:0," +
                "%22dropFactor%22:60,%22name%22:%22%22,%22reference%22:%22%22%7D&tab=advance"
        )
        shows("48 ml")
    }
}
