/*
 * Supplies the rationale and permanently-denied prompts for a permission Chain. Callers can set
 * each prompt as a lambda, or use the deprecated uiFactory to forward both to a
 * PermissionUIFactory. An unset prompt falls back to a built-in dialog. Every dialog passes its
 * button presses to the UIResponder along with the same chain.
 */
package v3.arch.permissions

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import arch.talent.permissions.proto.PermissionUIFactory

/**
 * 作用于 [UIFactory]
 */
class UIProfile : UIFactory {
    /**
     * Null until set. Null means the default dialog is used.
     */
    private var rationalePanel: ((Activity, UIResponder, Chain) -> Unit)? = null
    private var permanentlyDeniedPanel: ((Activity, UIResponder, Chain) -> Unit)? = null

    /**
     * Default dialog with the chain's rationaleArgs. An unset field falls back to an empty title,
     * one permission name per line as the message, the system OK and Cancel labels, and theme 0
     * (the builder's default theme).
     */
    private val defaultRationalPanel: (Activity, UIResponder, Chain) -> Unit  by lazy {
        { activity: Activity, responder: UIResponder, chain: Chain ->
            showDialog(activity, chain.rationaleArgs, responder, chain)
        }
    }

    /**
     * Same as the rationale default, with the chain's permanentlyDeniedArgs.
     */
    private val defaultPermanentlyDeniedPanel: (Activity, UIResponder, Chain) -> Unit  by lazy {
        { activity: Activity, responder: UIResponder, chain: Chain ->
            showDialog(activity, chain.permanentlyDeniedArgs, responder, chain)
        }
    }

    private fun showDialog(activity: Activity, args: Arguments?, responder: UIResponder, chain: Chain) =
            showDialog(activity, args?.title ?: "", args?.description ?: chain.permissions.joinToString("\n"),
                    args?.positive ?: activity.getString(android.R.string.ok), args?.negative ?: activity.getString(android.R.string.cancel),
                    args?.theme ?: 0, responder, chain)

    @Deprecated(message = "kotlin first")
    fun uiFactory(factory: PermissionUIFactory) {
        // Overwrites both panels. A later rationalePanel or permanentlyDeniedPanel call replaces
        // the matching one again.
        rationalePanel = { activity: Activity, responder: UIResponder, chain: Chain ->
            factory.onRationale(activity, responder, chain)
        }
        permanentlyDeniedPanel = { activity: Activity, responder: UIResponder, chain: Chain ->
            factory.onPermanentlyDenied(activity, responder, chain)
        }
    }

    fun rationalePanel(block: (Activity, UIResponder, Chain) -> Unit) {
        rationalePanel = block
    }

    fun permanentlyDeniedPanel(block: (Activity, UIResponder, Chain) -> Unit) {
        permanentlyDeniedPanel = block
    }


    override fun onRationale(activity: Activity, responder: UIResponder, chain: Chain) {
        (rationalePanel ?: defaultRationalPanel)(activity, responder, chain)
    }

    override fun onPermanentlyDenied(activity: Activity, responder: UIResponder, chain: Chain) {
        (permanentlyDeniedPanel ?: defaultPermanentlyDeniedPanel)(activity, responder, chain)
    }

    fun showDialog(activity: Activity, title: String, rationale: String, positive: String, negative: String, themeId: Int, responder: UIResponder, chain: Chain) {
        // A FragmentActivity host gets the AppCompat dialog and any other activity gets the
        // framework one. themeId is used only when it is above 0. The dialog is not cancelable, so
        // back press and outside touch can't close it; it ends through a button that calls
        // responsePositive or responseNegative.
        if (activity is FragmentActivity) {
            (if (themeId > 0) androidx.appcompat.app.AlertDialog.Builder(activity, themeId) else androidx.appcompat.app.AlertDialog.Builder(activity))
                    .setTitle(title)
                    .setPositiveButton(positive) { _, _ ->
                        responder.responsePositive(chain)
                    }
                    .setNegativeButton(negative) { _, _ ->
                        responder.responseNegative(chain)
                    }
                    .setCancelable(false)
                    .setMessage(rationale)
                    .create()
                    .show()
        } else {
            (if (themeId > 0) android.app.AlertDialog.Builder(activity, themeId) else android.app.AlertDialog.Builder(activity))
                    .setTitle(title)
                    .setPositiveButton(positive) { _, _ ->
                        responder.responsePositive(chain)
                    }
                    .setNegativeButton(negative) { _, _ ->
                        responder.responseNegative(chain)
                    }
                    .setCancelable(false)
                    .setMessage(rationale)
                    .create()
                    .show()
        }

    }

}
