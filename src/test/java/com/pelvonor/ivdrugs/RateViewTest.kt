/*
 * Tests the infusion-rate screen by driving the Compose UI under the AndroidJUnit4 runner. Fields
 * are found by their label strings and typed into, buttons are found by their text and clicked,
 * and the numbers on screen are checked. Each UI test starts MainActivity itself through
 * launchMain. startWith500At125 gives two tests the same starting inputs: volume 500 and rate 125.
 * The last test calls the clinical number helpers directly, with no UI.
 */
package com.pelvonor.ivdrugs

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RateViewTest {
    /**
     * An empty rule launches nothing itself, so every test must start the activity through
     * launchMain before it queries any node.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Texts are read from resources, so the searches follow the app's own strings. The unit and
     * Reset texts are the exception: they are matched as literals.
     */
    private fun s(id: Int) = appContext.getString(id)
    /**
     * The text is replaced rather than appended, so a field that already holds a value ends up
     * with exactly the given text.
     */
    private fun type(label: Int, text: String) = compose.onNodeWithText(s(label)).performTextReplacement(text)
    /**
     * The node is scrolled into view before the click because it may sit below the visible part of
     * the screen. substring matches nodes whose text only contains the given text.
     */
    private fun click(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring).performScrollTo().performClick()
    private fun startWith500At125() {
        launchMain()
        type(R.string.volume, "500")
        type(R.string.infusion_rate, "125")
    }

    @Test
    fun infusionTimeFromVolumeAndRate() {
        startWith500At125()
        // A volume of 500 at 125 per hour takes 500 / 125 = 4 hours exactly. So the hours read 4,
        // with no minutes left over.
        compose.onNodeWithText("4").assertExists()
        // The minutes and the drip count both read 0.
        compose.onAllNodesWithText("0").assertCountEquals(2)

        click("ml/hr", substring = true)
        click("gtt/min")
        // At 30 gtt/min with 15 gtt/ml, the flow is 2 ml per minute, which is 120 per hour. 500 /
        // 120 = 4.17 hours, which shows as 4 hours and 10 minutes.
        type(R.string.infusion_rate, "30")
        type(R.string.drop_factor_gtts_ml, "15")
        compose.onNodeWithText("4").assertExists()
        compose.onNodeWithText("10").assertExists()

        // A volume of zero must be refused with the positive-value message rather than giving a
        // time.
        type(R.string.volume, "0")
        compose.onNodeWithText(s(R.string.required_positive_value)).assertExists()
    }

    @Test
    fun rateFromDuration() {
        launchMain()
        // This mode computes the rate from a duration: 500 spread over the chosen 4 hours gives
        // 500 / 4 = 125.
        click(s(R.string.calculate_velocity))
        type(R.string.volume, "500")
        click(s(R.string.hours))
        click("4 hr")
        compose.onNodeWithText("125").assertExists()
    }

    @Test
    fun dripTappingSwitchesToGttAndResets() {
        launchMain()
        val tapRow = s(R.string.tap_here_synchronously_as_the_infusion_drips_to_measure_the_rate)
        click(tapRow)
        // The first tap alone moves the rate unit to gtt/min and fills the drop factor with 15.
        compose.onNodeWithText("gtt/min", substring = true).assertExists()
        compose.onNodeWithText(s(R.string.drop_factor_gtts_ml)).assert(hasText("15"))
        click(tapRow)
        compose.onNodeWithText("2").assertExists()
        type(R.string.volume, "100000")
        click("Reset", substring = true)
        compose.onNodeWithText(s(R.string.infusion_rate)).assert(hasText("0"))
        // The rate field, the drip count and the infusion time's hours and minutes.
        compose.onAllNodesWithText("0").assertCountEquals(4)
    }

    @Test
    fun reportDialogRefusesEmptyComment() {
        startWith500At125()
        // Scrolled to the end, so the ad banner at the bottom does not cover the button.
        compose.onNodeWithText(s(R.string.drop_factor_info)).performScrollTo()
        compose.onNodeWithText(s(R.string.report_error)).performClick()
        // The comment is left empty, so Send must keep the dialog open and show the
        // required-comment message.
        compose.onNodeWithText(s(R.string.send)).performClick()
        compose.onNodeWithText(s(R.string.report_error_comment_required)).assertExists()
    }

    @Test
    fun clinicalNumberRules() {
        // The same rules are reached in both a call form and an extension form. Comma decimals and
        // surrounding spaces are accepted; NaN and letters give null.
        assertEquals(2.5, toClinicalDoubleOrNull("2,5")!!, 0.0)
        assertEquals(3.0, " 3 ".toClinicalDoubleOrNull()!!, 0.0)
        assertNull(toClinicalDoubleOrNull("NaN"))
        assertNull(toClinicalDoubleOrNull("abc"))
        assertTrue("0,1".isPositiveClinicalValue())
        assertFalse(isPositiveClinicalValue("0"))
        assertFalse(isPositiveClinicalValue("x"))
        // The expected strings fix the formatting: 150.26 shows as 150.3, the small 0.004567 as
        // 0.0046 rather than zero, 1000.0 without a decimal part, a Float like a Double, and NaN
        // as an empty string.
        assertEquals("150.3", formatClinicalValue(150.26))
        assertEquals("0.0046", formatClinicalValue(0.004567))
        assertEquals("1000", formatClinicalValue(1000.0))
        assertEquals("2.5", formatClinicalValue(2.5f))
        assertEquals("", formatClinicalValue(Double.NaN))
        // 0.05 counts as low flow while 0.1 and zero do not. The bound therefore lies above 0.05
        // and at or below 0.1, and zero is excluded.
        assertTrue(isLowFlowRate(0.05))
        assertFalse(isLowFlowRate(0.1))
        assertFalse(isLowFlowRate(0.0))
    }
}
