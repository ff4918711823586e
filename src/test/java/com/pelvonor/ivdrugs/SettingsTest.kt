/*
 * Tests the settings sheet's file work under Robolectric: exporting and importing both custom drug
 * lists, clearing the advanced list, and keeping the chosen default tab. Each test first calls
 * openSettings, which stores the premium flag, launches MainActivity and keeps its scenario. That
 * scenario lets pick answer the document picker that a click started, through the activity's
 * shadow. Drug lists are files in filesDir named by the Data constants. Picked documents are files
 * in cacheDir, handed over as file Uris or as content Uris whose output stream the shadow content
 * resolver sends to a file. Results are awaited with waitFor, by toast text, screen text or file
 * content.
 */
package com.pelvonor.ivdrugs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * This is set only by openSettings, so pick and any later close fail unless openSettings ran
     * first in the same test.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Each entry pairs a list's file name with its export and import button texts, so every test
     * runs the same steps for both lists.
     */
    private val lists = listOf(
        Triple(Data.MY_DRUGS_JSON, R.string.export_basic_drugs, R.string.import_basic_drugs),
        Triple(Data.MY_ADVANCE_DRUGS_JSON, R.string.export_advanced_drugs, R.string.import_advanced_drugs),
    )

    private fun s(id: Int, vararg args: Any) = appContext.getString(id, *args)
    private fun saved(name: String) = File(appContext.filesDir, name)
    private fun document(name: String, text: String = "") = File(appContext.cacheDir, name).apply { writeText(text) }
    /**
     * A volume of 0.0 is what makes an entry invalid in the import test: two drugs with volumes 50
     * and 100 plus one with 0 are expected to count as 2 valid and 1 invalid.
     */
    private fun drug(name: String, volume: Double) =
        """{"name":"$name","doseUnit":"mcg/kg/min","drugAmount":400.0,"volume":$volume,"reference":""}"""
    private fun click(id: Int) = compose.onNodeWithText(s(id)).performScrollTo().performClick()
    /** The file work runs off the main thread and posts its messages back; idles until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // The wait gives up after 5 seconds. Between checks it sleeps 20 ms and then lets Compose
        // settle, so results posted back to the main thread reach the screen and the toast shadow.
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }
    private fun toastIs(text: String) = ShadowToast.getTextOfLatestToast() == text

    /** The menu icon of the Rate tab opens the sheet. */
    private fun openSettings(premium: Boolean = false) {
        setPremium(premium)
        scenario = launchMain()
        // Matching on both the text and selectability clicks the Rate tab itself rather than
        // another node with the same text.
        compose.onNode(hasText(s(R.string.rate_calc)) and isSelectable()).performClick()
        compose.onNodeWithContentDescription(s(R.string.settings)).performClick()
    }

    /** Answers the document picker the last click opened with the given document. */
    private fun pick(uri: Uri, action: String) = scenario.onActivity { activity ->
        val started = shadowOf(activity).peekNextStartedActivityForResult()
        // Checking the action makes sure the click opened the expected kind of picker before the
        // OK result and the Uri are delivered back, as if the user had chosen that document.
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** A created document: a content Uri whose output stream writes the file. */
    private fun created(file: File) = Uri.parse("content://documents/${file.name}").also { uri ->
        shadowOf(appContext.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
    }

    @Test
    fun exportWritesEachListsFileToTheDocument() {
        openSettings()
        for ((name, export, _) in lists) {
            // The export must copy the list file exactly: the document's text is compared with the
            // saved file's text.
            saved(name).writeText("[${drug("Saved", 50.0)}]")
            val out = document("out-$name")
            click(export)
            pick(created(out), Intent.ACTION_CREATE_DOCUMENT)
            waitFor { toastIs("Exported $name") }
            assertEquals(saved(name).readText(), out.readText())

            // With the list file gone, the same export must end in the not-found toast instead of
            // writing the document.
            saved(name).delete()
            click(export)
            pick(created(out), Intent.ACTION_CREATE_DOCUMENT)
            waitFor { toastIs("File not found: $name") }
        }
    }

    @Test
    fun importShowsValidAndInvalidCountsAndConfirmReplacesTheList() {
        openSettings(premium = true)
        for ((name, _, import) in lists) {
            saved(name).writeText("[]")
            // The backup holds two valid drugs and one with volume 0, which gives the counts 2 and
            // 1 checked below.
            val backup = document("backup-$name", "[${drug("Imported A", 50.0)},${drug("Imported B", 100.0)},${drug("Broken", 0.0)}]")
            click(import)
            pick(Uri.fromFile(backup), Intent.ACTION_OPEN_DOCUMENT)
            waitFor { compose.onAllNodes(hasText(s(R.string.import_valid_summary, 2))).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(s(R.string.import_invalid_summary, 1)).assertExists()
            // Showing the summary must not write yet: the list file stays "[]" until the import is
            // confirmed.
            assertEquals("[]", saved(name).readText())
            compose.onNodeWithText(s(R.string.confirm_import)).performClick()
            // After confirmation the saved file must equal the picked document's text.
            waitFor { saved(name).readText() == backup.readText() }
        }
        // The Dose tab's drug list now holds the imported drugs.
        scenario.close()
        launchMain()
        compose.onNodeWithText(s(R.string.select_drug)).performClick()
        // The node that has both the search text and a set-text action is the input field itself,
        // so the typing goes there.
        compose.onNode(hasText(s(R.string.search)) and hasSetTextAction()).performTextInput("Imported")
        waitFor { compose.onAllNodes(hasText("Imported B", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun invalidJsonShowsItsToastAndChangesNothing() {
        openSettings()
        for ((name, _, import) in lists) {
            saved(name).writeText("[]")
            click(import)
            // The document is cut off in the middle of an object, so it cannot be parsed.
            pick(Uri.fromFile(document("bad.json", "[{\"name\": ")), Intent.ACTION_OPEN_DOCUMENT)
            // The toast names the list in words that differ from the file names, so the expected
            // text is picked per list.
            val kind = if (name == Data.MY_DRUGS_JSON) "Drugs" else "Advance Drugs"
            waitFor { toastIs("Invalid JSON format for $kind") }
            // A parse failure must show no confirm button and leave the list file as it was.
            compose.onNodeWithText(s(R.string.confirm_import)).assertDoesNotExist()
            assertEquals("[]", saved(name).readText())
        }
    }

    @Test
    fun clearingTheAdvanceListNeedsConfirmation() {
        openSettings()
        saved(Data.MY_ADVANCE_DRUGS_JSON).writeText("[${drug("A", 50.0)}]")
        click(R.string.clear_advance_custom_drugs)
        compose.onNodeWithText(s(R.string.are_you_sure_you_want_to_clear_all_advance_custom_drugs)).assertExists()
        // Opening the confirmation must not delete anything yet.
        assertTrue(saved(Data.MY_ADVANCE_DRUGS_JSON).exists())
        compose.onNodeWithText(s(R.string.clear)).performClick()
        waitFor { !saved(Data.MY_ADVANCE_DRUGS_JSON).exists() && toastIs(s(R.string.advance_custom_drugs_cleared_successfully)) }
    }

    @Test
    fun chosenDefaultTabIsWherePremiumOpensNextTime() {
        openSettings(premium = true)
        // Requiring a scrollable ancestor picks the option inside the sheet's scrolling content
        // rather than the tab bar's entry with the same text.
        compose.onNode(hasText(s(R.string.advance_calc)) and hasAnyAncestor(hasScrollAction())).performScrollTo().performClick()
        scenario.close()
        launchMain()
        // The premium flag stays in preferences across the relaunch, so the new activity must open
        // with the Advance tab selected.
        compose.onNode(hasText(s(R.string.advance_calc)) and isSelected()).assertExists()
    }
}
