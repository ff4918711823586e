/*
 * Checks NewMainActivity's back handling, the start of a purchase and the handling of a purchase
 * result. Its private onActivityResult, billingClient and purchaseListener are reached through
 * reflection. Each test gets a fresh activity, built and set up when the test class instance is
 * created.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class NewMainActivityTest {
    private val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()

    /**
     * Makes a private field of NewMainActivity readable by name.
     */
    private fun field(name: String) = NewMainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun backHidesShownPadFrameThenLeaves() {
        // The pad frame starts invisible. A back press while it is visible only hides it, and the
        // next back press finishes the activity.
        val padFrame = activity.findViewById<View>(R.id.padFrame)!!
        assertEquals(View.INVISIBLE, padFrame.visibility)
        padFrame.visibility = View.VISIBLE
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, padFrame.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resultOneForRequest99StartsPurchaseFlow() {
        // Request code 99 with result 0 creates no billing client; result 1 creates one.
        val onActivityResult = NewMainActivity::class.java.getDeclaredMethod(
            "onActivityResult", Int::class.java, Int::class.java, Intent::class.java).apply { isAccessible = true }
        onActivityResult.invoke(activity, 99, 0, null)
        assertNull(field("billingClient").get(activity))
        onActivityResult.invoke(activity, 99, 1, null)
        assertNotNull(field("billingClient").get(activity) as BillingClient)
    }

    @Test
    fun purchasedFullVersionIsSavedAndShown() {
        // Reads the navigation header title, which shows the app name and the version on two
        // lines.
        fun title(activity: NewMainActivity) =
            activity.findViewById<NavigationView>(R.id.nav_view)!!.getHeaderView(0).findViewById<TextView>(R.id.title)!!.text.toString()
        assertEquals("${appContext.getString(R.string.app_name)}\n${appContext.getString(R.string.trial_version)}", title(activity))
        // An OK result carrying a purchase of update_full_version saves it in the setting
        // preferences, and the title switches from the trial version to the full version.
        val purchase = Purchase(
            """{"productId":"update_full_version","purchaseToken":"token","purchaseState":0,"acknowledged":true}""", "")
        val listener = field("purchaseListener").get(activity) as PurchasesUpdatedListener
        listener.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), mutableListOf(purchase))
        assertTrue(appContext.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("update_full_version", false))
        // Started again, the activity shows the saved full version.
        val restarted = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
        // Both the updated activity and a newly started one show the full version and hide the
        // nav_update item.
        for (shown in listOf(activity, restarted)) {
            assertEquals("${appContext.getString(R.string.app_name)}\n${appContext.getString(R.string.full_version)}", title(shown))
            assertFalse(shown.findViewById<NavigationView>(R.id.nav_view)!!.menu.findItem(R.id.nav_update).isVisible)
        }
    }
}
