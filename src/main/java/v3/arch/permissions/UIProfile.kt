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
     * Default dialog: empty title, one permission name per line as the message, and the system OK
     * and Cancel labels. Theme 0 means the builder's default theme applies.
     */
    private val defaultRationalPanel: (Activity, UIResponder, Chain) -> Unit  by lazy {
        { activity: Activity, responder: UIResponder, chain: Chain ->
            showDialog(activity, "", chain.permissions.joinToString("\n"),
                    activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel),
                    0, responder, chain)
        }
    }

    /**
     * Same content as the rationale default, so only a caller-supplied panel can tell the two
     * cases apart.
     */
    private val defaultPermanentlyDeniedPanel: (Activity, UIResponder, Chain) -> Unit  by lazy {
        { activity: Activity, responder: UIResponder, chain: Chain ->
            showDialog(activity, "", chain.permissions.joinToString("\n"),
                    activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel),
                    0, responder, chain)
        }
    }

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
