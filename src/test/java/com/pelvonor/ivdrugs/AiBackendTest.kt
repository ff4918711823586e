/*
 * Checks the AI explanation feature and the error report end to end, driving the Compose UI under
 * Robolectric and steering each backend call with FirebaseFunctions' failNextCall and
 * answerNextCall hooks. The UI tests enter a dose calculation, press Ask AI and then read three
 * things: the dialog, the daily usage count kept in preferences and the latest toast. The client
 * test calls AiBackendClient.explain directly and checks which AiBackendErrorKind each arranged
 * failure or reply produces. FirebaseFunctions.reset runs after every test, so an arranged failure
 * or answer that was never consumed cannot leak into the next test.
 */
package com.pelvonor.ivdrugs

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class AiBackendTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Resolves a string resource with format arguments, so each expected text follows the app's
     * own wording.
     */
    private fun s(id: Int, vararg args: Any) = appContext.getString(id, *args)
    /**
     * Finds a text field by its label and replaces all of its content; the label must match
     * exactly one node.
     */
    private fun type(label: Int, text: String) = compose.onNodeWithText(s(label)).performTextReplacement(text)

    @After
    fun resetBackend() = FirebaseFunctions.reset()

    /**
     * A new PreferencesManager is made on every access, so usage always reads what the app saved
     * after the last action.
     */
    private val prefs get() = PreferencesManager(appContext)
    private val usage get() = prefs.getInt("ai_daily_usage_count", 0)

    /**
     * Premium is set before launch. 100 mg in 100 ml is 1 mg/ml, so a dose of 10 mg/hr needs 10
     * ml/hr, which is the rate the AI reply must repeat.
     */
    private fun startDoseResult() {
        setPremium(true)
        launchMain()
        type(R.string.drug_amount, "100")
        type(R.string.volume, "100")
        type(R.string.dose, "10")
    }

    // The Ask AI button is the first of the two text-less buttons beside the infusion rate.
    private fun askAi() = compose.onAllNodes(
        hasClickAction() and hasParent(hasAnyChild(hasText(s(R.string.infusion_rate)))) and
            !hasText("", substring = true)
    )[0].performScrollTo().performClick()

    /**
     * Dismisses the AI dialog through its OK button before the next request.
     */
    private fun closeAi() = compose.onNodeWithText(s(android.R.string.ok)).performClick()

    @Test
    fun doseAskAiExplainsThatResultAndCountsIt() {
        startDoseResult()
        askAi()
        // The reply quotes every entered input with its label and unit, which shows that the
        // request carried them.
        compose.onNodeWithText("Drug amount 100 mg; Solution volume 100 ml; Prescribed dose 10 mg/hr", substring = true)
            .assertExists()
        compose.onNodeWithText("give Calculated infusion rate 10 ml/hr", substring = true).assertExists()
        compose.onNodeWithText(s(R.string.ai_model_label, FirebaseFunctions.MODEL)).assertExists()
        compose.onNodeWithText(s(R.string.ai_disclaimer)).assertExists()
        // One successful explanation raises the daily count from 0 to 1.
        assertEquals(1, usage)
    }

    @Test
    fun doseAskAiCountsOnlySuccessesAndStopsAtTheDailyLimit() {
        // Storing today's date in yyyyMMdd form makes the stored count of 4 belong to today, so it
        // is not reset as the count of an earlier day.
        prefs.saveString("ai_last_usage_date", SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()))
        prefs.saveInt("ai_daily_usage_count", 4)
        startDoseResult()
        // The first request fails with RESOURCE_EXHAUSTED and shows the busy message, and the
        // count stays at 4.
        FirebaseFunctions.failNextCall(Code.RESOURCE_EXHAUSTED)
        askAi()
        compose.onNodeWithText(s(R.string.ai_service_busy)).assertExists()
        assertEquals(4, usage)
        closeAi()

        // The second request succeeds and takes the count to 5, which is the limit.
        askAi()
        assertEquals(5, usage)
        closeAi()

        // At 5 of 5, a toast appears instead of the dialog, no model label is shown and the count
        // does not rise.
        askAi()
        assertEquals(s(R.string.ai_daily_limit_reached, 5, 5), ShadowToast.getTextOfLatestToast())
        compose.onAllNodesWithText(s(R.string.ai_model_label, FirebaseFunctions.MODEL)).assertCountEquals(0)
        assertEquals(5, usage)
    }

    /**
     * Built once for each test instance; a valid reply must echo this request's requestId.
     */
    private val request = AiExplainRequest(
        AiCalculationType.DOSE, "en-US", "Heparin",
        listOf(AiExplainEntry("Drug amount", "25000", "unit")),
        listOf(AiExplainEntry("Calculated infusion rate", "10", "ml/hr"))
    )

    /**
     * Runs arrange and then one explain call. It returns null on success and the exception's kind
     * on AiBackendException; any other exception escapes and fails the test.
     */
    private fun kindAfter(arrange: () -> Unit): AiBackendErrorKind? {
        arrange()
        return try {
            runBlocking { AiBackendClient().explain(request) }
            null
        } catch (e: AiBackendException) {
            e.kind
        }
    }

    /**
     * Makes the next call return data as its raw result, then reports the kind that explain gives
     * for it.
     */
    private fun answered(data: Any?) = kindAfter { FirebaseFunctions.answerNextCall { data } }

    @Test
    fun explainRepliesFromTheRequestAndMapsEachFailureToItsKind() {
        // With nothing arranged, the call answers: it echoes the requestId, names MODEL, and its
        // text includes the drug, the input and the result with their units.
        val reply = runBlocking { AiBackendClient().explain(request) }
        assertEquals(request.requestId, reply.requestId)
        assertEquals(FirebaseFunctions.MODEL, reply.model)
        assertTrue(reply.text, "Heparin" in reply.text && "25000 unit" in reply.text && "10 ml/hr" in reply.text)

        // Quota exhaustion maps to BUSY, timeouts and unavailability map to NETWORK, and internal
        // or permission errors map to UNAVAILABLE. The code name labels any failed assertion.
        mapOf(
            Code.RESOURCE_EXHAUSTED to AiBackendErrorKind.BUSY,
            Code.DEADLINE_EXCEEDED to AiBackendErrorKind.NETWORK,
            Code.UNAVAILABLE to AiBackendErrorKind.NETWORK,
            Code.INTERNAL to AiBackendErrorKind.UNAVAILABLE,
            Code.PERMISSION_DENIED to AiBackendErrorKind.UNAVAILABLE
        ).forEach { (code, kind) -> assertEquals(code.name, kind, kindAfter { FirebaseFunctions.failNextCall(code) }) }
        // An IOException thrown while answering also counts as a network failure.
        assertEquals(AiBackendErrorKind.NETWORK, kindAfter { FirebaseFunctions.answerNextCall { throw IOException("offline") } })

        // A valid reply needs non-blank text, the same requestId and a model. good passes; each
        // variant breaks one of these rules, or is not a map at all, and must give
        // INVALID_RESPONSE.
        val good = mapOf("text" to "t", "requestId" to request.requestId, "model" to "m")
        assertEquals(null, answered(good))
        listOf("not a map", good + ("text" to " "), good + ("requestId" to "other"), good - "model").forEach {
            assertEquals(it.toString(), AiBackendErrorKind.INVALID_RESPONSE, answered(it))
        }
    }

    @Test
    fun reportIsSentWithItsInputsOnlyWithAComment() {
        // Sending without a comment is refused on the device, and nothing reaches the backend.
        launchMain()
        type(R.string.volume, "500")
        type(R.string.infusion_rate, "125")
        // Scrolled to the end, so the free user's ad banner does not cover the button.
        compose.onNodeWithText(s(R.string.drop_factor_info)).performScrollTo()
        compose.onNodeWithText(s(R.string.report_error)).performClick()
        compose.onNodeWithText(s(R.string.send)).performClick()
        compose.onNodeWithText(s(R.string.report_error_comment_required)).assertExists()
        assertTrue(FirebaseFunctions.receivedReports.isEmpty())

        // With a comment entered, a failed send shows the failure's code name and stores nothing,
        // and Send stays available for a retry.
        type(R.string.report_error_comments, "looks off")
        FirebaseFunctions.failNextCall(Code.UNAVAILABLE)
        compose.onNodeWithText(s(R.string.send)).performClick()
        compose.onNodeWithText(s(R.string.report_error_send_failed, "UNAVAILABLE")).assertExists()
        assertTrue(FirebaseFunctions.receivedReports.isEmpty())

        // The retry succeeds. waitForIdle lets the send finish before exactly one report is read.
        compose.onNodeWithText(s(R.string.send)).performClick()
        compose.waitForIdle()
        // The report names the infusion time calculator and carries both inputs, the comment and
        // the result: 500 ml at 125 ml/hr lasts 4 hr 0 min. The dialog then closes with a thanks
        // toast.
        val report = FirebaseFunctions.receivedReports.single()
        assertEquals(s(R.string.infusion_time), report["calculatorName"])
        assertTrue(report.toString(), "500" in report["inputs"] as String && "125" in report["inputs"] as String)
        assertTrue(report.toString(), "4 hr 0 min" in report["result"] as String)
        assertEquals("looks off", report["comment"])
        assertEquals(s(R.string.report_error_thanks), ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(s(R.string.send)).assertDoesNotExist()
    }
}
