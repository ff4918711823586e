/*
 * Exercises the dose calculator and its drug sheet through the Compose UI under Robolectric; drugs
 * are kept in myDrugs.json in the app's files directory. The tests pick, edit, favorite and
 * migrate drugs, then check both what the screen shows and what the file holds. Lists and saves
 * settle after the click that triggers them, so the tests poll with waitUntil for up to 5 seconds
 * instead of asserting at once. field finds an input by its label; shown matches the same text
 * only on non-editable nodes, so a typed search query never counts as a drug row.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class DoseViewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val myDrugsFile get() = File(appContext.filesDir, "myDrugs.json")
    private fun s(id: Int) = appContext.getString(id)
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(s(label)))
    private fun type(label: Int, text: String) = field(label).performScrollTo().performTextReplacement(text)
    /**
     * Polls until at least one node matches, and fails after 5 seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(5_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun shown(text: String) = hasText(text) and !hasSetTextAction()

    /** Opens the drug sheet, searches for query and waits for the row of name. */
    private fun openSheetAndFind(query: String, name: String = query) {
        // The sheet and its list both appear later than the click, so each step waits for its node
        // before acting.
        compose.onNodeWithText(s(R.string.select_drug)).performClick()
        waitFor(hasSetTextAction() and hasText(s(R.string.search)))
        field(R.string.search).performTextReplacement(query)
        waitFor(shown(name) and hasClickAction())
    }

    @Test
    fun premiumDopamineFromSheetGivesRate() {
        setPremium(true)
        launchMain()
        openSheetAndFind("Dopamine")
        compose.onNode(shown("Dopamine") and hasClickAction()).performClick()

        // Choosing Dopamine fills in its stock amount and volume and switches the dose unit to
        // μg/kg/min.
        field(R.string.drug_amount).assert(hasText("800.0"))
        field(R.string.volume).assert(hasText("500.0"))
        compose.onNodeWithText("μg/kg/min", substring = true).assertExists()
        // A per-kg dose without a weight asks for one.
        compose.onNodeWithText(s(R.string.required_positive_value)).assertExists()

        // Once a weight is entered, the error gives way to a computed rate of 13.13.
        type(R.string.body_weight, "70")
        compose.onNode(shown("13.13")).assertExists()
    }

    @Test
    fun freeUserCalculatesAndMeetsPremiumGate() {
        // This runs as a free user on the dose tab. 50 mg in 50 ml is 1 mg/ml, so a dose of 5
        // mg/hr needs 5 ml/hr, which is the 5 checked below.
        val scenario = launchMain()
        compose.onNode(hasText(s(R.string.dose_calc)) and hasClickAction()).performClick()
        type(R.string.drug_amount, "50")
        type(R.string.volume, "50")
        type(R.string.dose, "5")
        compose.onNode(shown("5")).assertExists()

        // The share button is the last of the unlabelled buttons; it sends the built link.
        val bare = hasClickAction() and SemanticsMatcher("unlabelled") {
            SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
        }
        // Takes the unlabelled button lowest on the screen and clicks it by node id, since no text
        // or description identifies it.
        val share = compose.onAllNodes(bare).fetchSemanticsNodes().maxBy { it.positionInRoot.y }.id
        compose.onNode(SemanticsMatcher("share") { it.id == share }).performSemanticsAction(SemanticsActions.OnClick)
        // The click starts a chooser. Its EXTRA_INTENT holds the share intent, and the link is
        // that intent's EXTRA_TEXT, carrying the encoded drug fields and ending with the tab.
        var chooser: Intent? = null
        scenario.onActivity { chooser = shadowOf(it).nextStartedActivity }
        val sent = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(sent, sent.contains("data=%7B%22rateUnit%22:0,%22defaultDose%22:5,") && sent.endsWith("&tab=dose"))
        assertTrue(sent.contains("%22drugAmount%22:50,") && sent.contains("%22doseUnit%22:%22mg/hr%22"))
        // A decimal comma still gives the stock concentration.
        type(R.string.drug_amount, "50,0")
        // 50,0 is read as 50, so 50 mg in 50 ml still shows 1.0 mg/ml.
        compose.onNodeWithText("1.0 mg/ml", substring = true).assertExists()

        // For a free user, Select drug opens the subscription dialog; the missing search field
        // shows that the sheet never opened.
        compose.onNodeWithText(s(R.string.select_drug)).performScrollTo().performClick()
        compose.onNodeWithText(s(R.string.benefits)).assertExists()
        compose.onAllNodesWithText(s(R.string.search)).assertCountEquals(0)
    }

    @Test
    fun editedDrugIsSavedAndListed() {
        setPremium(true)
        launchMain()
        openSheetAndFind("Heparin")
        compose.onNodeWithContentDescription(s(R.string.edit_drug)).performClick()
        // The edit screen has opened once a node that is not clickable shows the edit_drug text.
        waitFor(hasText(s(R.string.edit_drug)) and !hasClickAction())
        type(R.string.drug_name, "Heparin Low")
        compose.onNodeWithText(s(R.string.save_changes)).performScrollTo().performClick()
        // Saving writes the file later, so the file is polled until the new name appears.
        compose.waitUntil(5_000) { myDrugsFile.readText().contains("Heparin Low") }

        // Searching for Heparin now finds Heparin Low. hasText matches whole texts, so finding no
        // row named exactly Heparin means the edit replaced the drug instead of adding a copy.
        openSheetAndFind("Heparin", "Heparin Low")
        compose.onAllNodes(shown("Heparin") and hasClickAction()).assertCountEquals(0)
    }

    @Test
    fun twoDrugsOfOneNameBothShow() {
        setPremium(true)
        // The two entries share the name Twin but differ in id and favorite flag; listing both
        // rows shows that drugs are told apart by id, not by name.
        fun twin(id: Int, favorite: Boolean) = """{"id":"00000000-0000-0000-0000-00000000000$id","name":"Twin",""" +
            """"doseUnit":"mg/hr","rateUnit":0,"drugAmount":50.0,"volume":50.0,"drugUnit":0,"defaultDose":5.0,""" +
            """"reference":"","favorite":$favorite}"""
        myDrugsFile.writeText("[${twin(1, true)},${twin(2, false)}]")
        launchMain()
        openSheetAndFind("Twin")
        compose.onAllNodes(shown("Twin") and hasClickAction()).assertCountEquals(2)
    }

    @Test
    fun legacyDrugsAreMigratedAndFavoritesComeFirst() {
        setPremium(true)
        // Unit index 6 with bag type 0 is μg/kg/min; fields: unit, conc, amp, bag, type, rate, ref, name.
        appContext.getSharedPreferences("custom_drugs", Context.MODE_PRIVATE).edit(commit = true) {
            putString("a", "6;0;400;250;0;3;my ref;Old Drug")
        }
        launchMain()
        openSheetAndFind("Old Drug")
        // Migration writes both the legacy drug and the built-in list, Dopamine among them, into
        // myDrugs.json.
        compose.waitUntil(5_000) {
            myDrugsFile.exists() && myDrugsFile.readText().let { it.contains("Old Drug") && it.contains("Dopamine") }
        }

        // Starring the drug and clearing the search brings back the grouped list. There the
        // favorite row must lie above the Drugs header in root coordinates, and the flag must then
        // be saved to the file.
        compose.onNodeWithContentDescription(s(R.string.favorite)).performClick()
        field(R.string.search).performTextReplacement("")
        waitFor(hasText(s(R.string.favorites)))
        val favorite = compose.onNode(shown("Old Drug") and hasClickAction()).getBoundsInRoot().top
        val drugsHeader = compose.onNodeWithText(s(R.string.drugs)).getBoundsInRoot().top
        assertTrue(favorite < drugsHeader)
        compose.waitUntil(5_000) { myDrugsFile.readText().contains("\"favorite\":true") }

        // Choosing the migrated drug fills in the amount 400 and the reference my ref from the
        // legacy entry.
        compose.onNode(shown("Old Drug") and hasClickAction()).performClick()
        field(R.string.drug_amount).assert(hasText("400.0"))
        compose.onNodeWithText("my ref").performScrollTo().assertExists()
    }

    @Test
    fun changedBuiltInIsReplacedAfterPrompt() {
        setPremium(true)
        // A stored Dopamine with an old reference makes the app offer an update. OK must replace
        // it in place: it keeps its id and favorite flag, loses the old reference and remains the
        // only Dopamine entry.
        myDrugsFile.writeText(
            """[{"id":"00000000-0000-0000-0000-000000000001","name":"Dopamine","doseUnit":"μg/kg/min","rateUnit":0,""" +
                """"drugAmount":400.0,"volume":500.0,"drugUnit":0,"defaultDose":5.0,"reference":"old","favorite":true}]"""
        )
        launchMain()
        waitFor(hasText("Update drugs"))
        compose.onNodeWithText(s(android.R.string.ok)).performClick()
        compose.waitUntil(5_000) {
            myDrugsFile.readText().let { it.contains("0000-000000000001") && !it.contains("\"reference\":\"old\"") }
        }
        val saved = myDrugsFile.readText()
        assertEquals(1, Regex("\"name\":\"Dopamine\"").findAll(saved).count())
        assertTrue(saved.contains("\"favorite\":true"))
    }
}
