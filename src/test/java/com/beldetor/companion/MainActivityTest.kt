/*
 * Drives MainActivity under Robolectric. It checks which activity and mode extra each launcher
 * button starts. Purchase results are passed straight into the activity's iapHelper through
 * onPurchasesUpdated. A stored key is then read back three ways: IAPHelper.getSerial, the provider
 * through ContentProviderTest.queryKey, and the key text view.
 */
package com.beldetor.companion

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun purchase(state: Int) =
        Purchase("""{"productId":"premium","purchaseState":$state,"purchaseToken":"token"}""", "c2lnbmF0dXJl")

    private fun latestDialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    private fun keyText() = activity.findViewById<TextView>(R.id.main_key).text.toString()

    @Test
    fun buttonsStartTheirActivities() {
        val buttons = mapOf(
            R.id.main_dev_info to null, R.id.main_gl1 to "GL1", R.id.main_gl2 to "GL2",
            R.id.main_gl2fbo to "GL2FBO", R.id.main_textures to "TEXTURES", R.id.main_zoom to "ZOOM"
        )
        for ((id, mode) in buttons) {
            activity.findViewById<Button>(id).performClick()
            // nextStartedActivity takes the started intents one at a time in order, so each click
            // is checked against its own intent.
            val started = shadowOf(activity).nextStartedActivity
            val target = if (mode == null) DeviceInfoActivity::class.java else PlaygroundActivity::class.java
            assertEquals(target.name, started.component!!.className)
            // The device info button adds no extra, so getStringExtra gives null, which matches
            // the null in the map.
            assertEquals(mode, started.getStringExtra("PLAYGROUND_MODE"))
        }
    }

    @Test
    fun unpaidClaimEndsInPurchaseError() {
        activity.findViewById<Button>(R.id.main_claim_key).performClick()
        assertEquals("Claim your key", latestDialog().title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs work posted to the main looper, so the dialog that follows the purchase attempt
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Purchase error", latestDialog().title)
        assertTrue(latestDialog().message.contains("No Google Play Services available"))
        assertEquals(IAPHelper.NO_KEY_AVAILABLE, IAPHelper.getSerial(activity))
    }

    @Test
    fun purchaseStoresAndShowsTheSerial() {
        val purchase = purchase(0)
        activity.iapHelper.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase))
        // The expected serial is "GLKEY:", then the Base64 of the purchase JSON, then a comma,
        // then the signature.
        val serial = "GLKEY:" + Base64.getEncoder().encodeToString(purchase.originalJson.toByteArray()) + ",c2lnbmF0dXJl"
        assertEquals(serial, IAPHelper.getSerial(activity))
        assertEquals(serial, ContentProviderTest.queryKey())
        assertEquals(serial, keyText())
        // Once the purchase is known, claiming the key asks for nothing
        activity.findViewById<Button>(R.id.main_claim_key).performClick()
        // No dialog has been shown in this test, so the latest one is still null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun errorsAndPendingPurchasesStoreNothing() {
        // An error code with a null purchase list produces a dialog whose message names the code.
        activity.iapHelper.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        assertEquals("Purchase error", latestDialog().title)
        assertTrue(latestDialog().message.contains("ITEM_ALREADY_OWNED"))
        // Even with an OK response, a purchase in state 4 stores nothing and leaves the key text
        // empty.
        activity.iapHelper.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase(4)))
        assertEquals(IAPHelper.NO_KEY_AVAILABLE, IAPHelper.getSerial(activity))
        assertEquals("", keyText())
    }
}
