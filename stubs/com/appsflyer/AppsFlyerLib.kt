// Stands in for AppsFlyer (attribution): records what the app gives it; a purchase validates when its signature verifies with the given key.
package com.appsflyer

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Only records calls: start sends nothing, init ignores the conversion listener so no conversion
 * data ever arrives, and the debug flag turns on no logging.
 */
class AppsFlyerLib private constructor() {
    /** The dev key, debug flag and start as given; each purchase sent for validation (data, price, currency). */
    @Volatile var devKey: String? = null
        private set
    @Volatile var isDebugLog = false
        private set
    @Volatile var isStarted = false
        private set
    val purchases: MutableList<Triple<String?, String?, String?>> = CopyOnWriteArrayList()
    @Volatile private var validatorListener: AppsFlyerInAppPurchaseValidatorListener? = null

    fun init(devKey: String, conversionListener: Any?, context: Context): AppsFlyerLib {
        this.devKey = devKey
        return this
    }

    fun setDebugLog(shouldEnable: Boolean) {
        isDebugLog = shouldEnable
    }

    fun registerValidatorListener(context: Context, listener: AppsFlyerInAppPurchaseValidatorListener) {
        validatorListener = listener
    }

    fun start(context: Context) {
        isStarted = true
    }

    fun validateAndLogInAppPurchase(
        context: Context, publicKey: String, signature: String?, purchaseData: String?,
        price: String?, currency: String?, additionalParameters: Map<String, String>?
    ) {
        purchases += Triple(purchaseData, price, currency)
        // Checked locally rather than by AppsFlyer's servers; any exception counts as invalid.
        val valid = try {
            Signature.getInstance("SHA1withRSA").run {
                initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))))
                update(purchaseData!!.toByteArray())
                verify(Base64.getDecoder().decode(signature))
            }
        } catch (e: Exception) {
            false
        }
        val listener = validatorListener ?: return
        Handler(Looper.getMainLooper()).post {
            if (valid) listener.onValidateInApp() else listener.onValidateInAppFailure("Purchase signature does not verify")
        }
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance() = instance
    }
}
