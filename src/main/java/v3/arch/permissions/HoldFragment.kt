/*
 * A framework `Fragment` that hosts permission requests by forwarding its lifecycle callbacks and
 * result callbacks to a `HolderDelegate` built around `FragmentHolder(this)` on attach.
 * `beginCall` takes the next `Chain` from `Runtime` only when the delegate is not already
 * requesting. Apart from `beginCall`, the overrides use the delegate without an initialization
 * check, so they rely on attach having run first.
 */
package v3.arch.permissions

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Build

class HoldFragment : Fragment(), Holder {

    private lateinit var handler: HolderDelegate

    override fun beginCall() {
        // Calls arriving before attach find no delegate and are dropped.
        if (this::handler.isInitialized) {
            if (!handler.isRequesting()) {
                val chain = Runtime.beginCall()
                if (chain != null) {
                    inCall(chain)
                }
            }
        }
    }

    override fun inCall(chain: Chain) {
        handler.inCall(chain)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // On API 23 and up `onAttach(Context)` creates the delegate, so this check keeps it from
        // being created twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            handler = HolderDelegate(FragmentHolder(this))
            handler.onAttach()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        handler = HolderDelegate(FragmentHolder(this))
        handler.onAttach()
    }

    override fun onDetach() {
        // The delegate is told before `super` on detach, pause and stop, but after `super` on
        // resume and on results.
        handler.onDetach()
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        handler.onResume()
    }

    override fun onPause() {
        handler.onPause()
        super.onPause()
    }

    override fun onStop() {
        handler.onStop()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handler.onActivityResult(requestCode, resultCode, data)
    }
}
