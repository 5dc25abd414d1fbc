/*
 * Wraps the Play Billing client to sell and restore a single in-app product whose id is "premium".
 * Building the helper starts the billing connection. Once setup finishes, it searches the purchase
 * history; a premium record is turned into a serial, stored in private shared preferences and
 * reported through onPurchaseCallback(true). A successful history query without that record
 * reports false. purchase() looks up the product and launches the billing flow, whose results
 * arrive in onPurchasesUpdated, and getSerial reads the stored serial from any Context without an
 * instance.
 */
package com.beldetor.companion

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * A helper class for getting the premium upgrade and saving the purchase
 * Houses all the in app purchase logic
 */
class IAPHelper(
    private val activity: Activity,
    private val onPurchaseCallback: (Boolean) -> Unit
) : PurchasesUpdatedListener {

    /**
     * These names are shared by the writer savePurchase and the static reader getSerial, so
     * renaming them leaves serials already stored under the old names unread.
     */
    companion object {
        const val SHARED_PREFS_NAME = "shared_prefs_name"
        const val ORIG_JSON_KEY = "orig_json"
        const val SIGNATURE_KEY = "signature"

        const val TAG = "IAPHelper"
        /**
         * Sentinel that getSerial returns when no serial has been stored yet.
         */
        const val NO_KEY_AVAILABLE = "NO_KEY_AVAILABLE"

        const val PREMIUM_PRODUCT_ID = "premium"

        /**
         * Returns the stored serial or NO_KEY_AVAILABLE; the non-null default passed to getString
         * is what the !! relies on.
         */
        fun getSerial(context: Context): String {
            val sharedPref =
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            return sharedPref.getString(ORIG_JSON_KEY, NO_KEY_AVAILABLE)!!
        }
    }

    /**
     * Stores the generateSerial output, not the raw JSON, under ORIG_JSON_KEY. apply() updates the
     * in-memory preferences at once and writes to disk in the background, and the callback fires
     * right after.
     */
    private fun savePurchase(origJson: String, signature: String) {

        val sharedPref = activity.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putString(ORIG_JSON_KEY, generateSerial(origJson, signature))
            apply()
        }
        onPurchaseCallback(true)
    }

    /**
     * Only reports false; nothing is erased, so a serial saved earlier stays readable through
     * getSerial.
     */
    private fun removePurchase() {
        onPurchaseCallback(false)
    }

    /**
     * Assigned once in init and used by every billing call in this class.
     */
    private val bp: BillingClient

    /**
     * setListener(this) routes purchase-flow results to onPurchasesUpdated.
     */
    init {
        bp = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(this).build()
        bp.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {

                Log.d(TAG, "onBillingSetupFinished: ${billingResult.debugMessage}")

                // The history query starts from the setup callback whatever the setup result code
                // is.
                bp.queryPurchaseHistoryAsync(
                    BillingClient.SkuType.INAPP,
                    PurchaseHistoryResponseListener { historyResult, p1 ->

                        Log.d(TAG, "onPurchaseHistoryResponse")

                        // The list can be null; find returns the first record whose skus contain
                        // the premium id.
                        val record = p1?.find { PREMIUM_PRODUCT_ID in it.skus }

                        // A found record is saved even if the result code is not OK. False is
                        // reported only when the query succeeded with no match, so a failed query
                        // leaves the current state alone.
                        if (record != null) {
                            savePurchase(record.originalJson, record.signature)
                        } else if (historyResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            removePurchase()
                        }
                    }
                )
            }

            // Only logs; nothing here reconnects the client.
            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected")
            }
        })
    }

    /**
     * Base64-encodes the JSON bytes and re-encodes the decoded signature without line breaks,
     * joined by a comma. For example, JSON "ab" gives "GLKEY:YWI=,", followed by the signature.
     */
    fun generateSerial(json: String, sign: String): String {
        return "GLKEY:${
            Base64.encodeToString(
                json.toByteArray(),
                Base64.NO_WRAP
            )
        },${Base64.encodeToString(Base64.decode(sign, Base64.DEFAULT), Base64.NO_WRAP)}"
    }

    /**
     * Choosing the negative button just closes the dialog; the positive button starts purchase().
     */
    public fun warnAboutPurchaseRequired() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.claim_your_key_title)
            .setMessage(R.string.premium_only_feature)
            .setPositiveButton(R.string.get_premium) { _, _ ->
                purchase()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .show()
    }

    private fun purchaseError(e: String) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.purchase_error_title)
            .setMessage(activity.getString(R.string.purchase_error_message, e))
            .setPositiveButton(android.R.string.ok) { _, _ -> }
            .show()
    }

    /**
     * Queries details for the premium product only, then launches the billing flow from the
     * details callback.
     */
    public fun purchase() {
        bp.querySkuDetailsAsync(
            SkuDetailsParams.newBuilder()
                .setSkusList(ArrayList<String>().apply { add(PREMIUM_PRODUCT_ID) })
                .setType(BillingClient.SkuType.INAPP)
                .build(),
            SkuDetailsResponseListener { p0, p1 ->
                Log.d(TAG, "onSkuDetailsResponse: ${p0.debugMessage}")

                val skuDetails = p1?.find { it.sku == PREMIUM_PRODUCT_ID }
                if (skuDetails != null) {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build()

                    // The flow's outcome arrives later in onPurchasesUpdated; returning here skips
                    // the error dialogs below.
                    if (bp.launchBillingFlow(activity, flowParams) != null) {
                        return@SkuDetailsResponseListener
                    }
                }
                // Reached when the details list is null or holds no premium entry.
                Log.e(TAG, "skuDetails not found")

                // The two service-connection codes get a fixed message; any other code shows the
                // library's debug message.
                if (p0.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || p0.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                    purchaseError("No Google Play Services available")
                } else {
                    purchaseError(p0.debugMessage)
                }
            }
        )
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {

        // OK and USER_CANCELED show no dialog, and codes not listed map to "ERROR". Processing
        // continues after the dialog, so purchases passed with an error code are still examined.
        if (
            billingResult.responseCode != BillingClient.BillingResponseCode.OK &&
            billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED
        ) {
            purchaseError(
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
                    BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "SERVICE_TIMEOUT"
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
                    else -> "ERROR"
                }
            )
        }

        Log.d(TAG, "onPurchasesUpdated")

        val purchase = purchases?.find { PREMIUM_PRODUCT_ID in it.skus }

        // Purchases not yet in the PURCHASED state are neither saved nor acknowledged here.
        if (purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Saving happens before acknowledgment, so the callback reports true even if the
            // acknowledgment later fails.
            savePurchase(purchase.originalJson, purchase.signature)
            if (!purchase.isAcknowledged) {
                Log.d(TAG, "Purchase not isAcknowledged")

                bp.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(
                        purchase.purchaseToken
                    ).build()
                ) {
                    // The acknowledgment result is only logged, never retried.
                    Log.d(TAG, "acknowledgePurchase: ${it.debugMessage}")
                }
            } else {
                Log.d(TAG, "Purchase already isAcknowledged")
            }
        }
    }
}
