package v3.arch.permissions

import android.app.Activity
import android.content.Intent

/**
 * The work of a holder (fragment or activity), one chain at a time: the rationale when the system
 * says to show one, then the port's prompt or page; on the answer each permission is checked again
 * through the port, a denial is asked again while the chain allows, a permanent denial gets its
 * dialog (positive: the permission page), and the caller's calls get the result. Then the next queued
 * chain, or [idle] when none is left.
 */
internal class HolderDelegate(private val target: HolderTarget, private val idle: () -> Unit = {}) : UIResponder {

    private val manager = Runtime.sessionsManager

    private var chain: Chain? = null

    // the system prompt answered: a denial it gives no rationale for is permanent
    private var asked = false

    // the permanently-denied dialog (or the page it opened) is up, not the rationale
    private var deniedPage = false

    fun isRequesting(): Boolean = chain != null

    fun onAttach() {
        next()
    }

    fun onDetach() {
        val chain = chain ?: return
        this.chain = null
        manager.outCall(chain, PermissionResult.ERROR)
    }

    fun onResume() {}

    /**
     * A prompt or page came up: no need for the check [call] left in case none opens.
     */
    fun onPause() {
        manager.unMarkFeatureWork()
    }

    fun onStop() {}

    fun inCall(chain: Chain) {
        this.chain = chain
        asked = false
        deniedPage = false
        val activity = target.context as? Activity
        if (activity != null && chain.flag and Permissions.FLAG_RATIONAL_AUTO_MODE != 0
                && activity.shouldRationale(chain.permissions) && chain.shouldRational()) {
            Runtime.client.showRationalPage(activity, this, chain)
        } else {
            call(chain)
        }
    }

    private fun call(chain: Chain) {
        chain.call()
        manager.call(target, chain)
        // a page that does not open (or does nothing) gives no result: check again after a while
        manager.markFeatureWork(Runnable { result() })
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == Runtime.permissionRequestCode) {
            asked = true
            result()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Runtime.permissionRequestCode) {
            result()
        }
    }

    private fun result(retry: Boolean = true) {
        manager.unMarkFeatureWork()
        val chain = chain ?: return
        val session = manager.takeSession(chain) ?: return next()
        val context = target.context!!
        val (granted, denied) = chain.permissions.partition {
            manager.checkPermissionByMatchPort(session.sessionPort, context, it, chain.flag)
        }
        val permanentlyDenied = if (asked) denied.filter { !context.shouldRationale(it) } else emptyList()
        if (retry && denied.isNotEmpty() && permanentlyDenied.isEmpty() && !chain.isMaxCalls) {
            return inCall(chain)
        }
        if (permanentlyDenied.isNotEmpty() && !deniedPage && context is Activity
                && chain.flag and (Permissions.FLAG_NOTICE_DENIED_PERMANENTLY or Permissions.FLAG_PERMANENTLY_DENIED_CLOSE) == Permissions.FLAG_NOTICE_DENIED_PERMANENTLY) {
            deniedPage = true
            Runtime.defaultProfiles.uiFactory.onPermanentlyDenied(context, this, chain)
            return
        }
        if (granted.isNotEmpty()) {
            session.grantedCall?.invoke(chain.requestCode, granted, denied.isEmpty())
        }
        if (denied.isNotEmpty()) {
            session.deniedCall?.invoke(chain.requestCode, denied, permanentlyDenied)
        }
        this.chain = null
        manager.outCall(chain, if (denied.isEmpty()) PermissionResult.GRANTED else PermissionResult.DENIED)
        next()
    }

    private fun next() {
        chain = null
        val next = Runtime.beginCall()
        if (next != null) inCall(next) else idle()
    }

    override fun responsePositive(chain: Chain) {
        if (deniedPage) {
            Permissions.goPermissionPage(target, chain.requestCode)
        } else {
            manager.callRationaleAllowed(chain)
            call(chain)
        }
    }

    override fun responseNegative(chain: Chain) {
        if (!deniedPage) {
            manager.callRationaleDenied(chain)
        }
        result(false)
    }
}
