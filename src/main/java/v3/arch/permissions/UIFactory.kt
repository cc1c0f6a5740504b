package v3.arch.permissions

import android.app.Activity

/**
 * Shows the rationale and permanently-denied prompts; each answer goes to the [UIResponder].
 */
interface UIFactory {
    fun onRationale(activity: Activity, responder: UIResponder, chain: Chain)

    fun onPermanentlyDenied(activity: Activity, responder: UIResponder, chain: Chain)
}

interface UIResponder {
    fun responsePositive(chain: Chain)

    fun responseNegative(chain: Chain)
}
