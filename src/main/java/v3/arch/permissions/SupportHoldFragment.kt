/*
 * Hosts permission chains inside an androidx fragment by passing every lifecycle and result
 * callback to a HolderDelegate built around a SupportFragmentHolder. Runtime queues chains;
 * beginCall pulls the next one only once the delegate exists and is idle, and onAttach lets the
 * delegate take what was queued before attachment.
 */
package v3.arch.permissions

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * The holder added to a FragmentActivity: [HoldFragment] for androidx.
 */
class SupportHoldFragment : Fragment(), Holder {

    /**
     * Created anew in each onAttach, so it must not be touched before the first attach.
     */
    private lateinit var handler: HolderDelegate

    override fun beginCall() {
        // beginCall can arrive before onAttach; onAttach then takes the queued chain.
        if (this::handler.isInitialized) {
            // A busy delegate is left alone, so whatever Runtime has queued stays there.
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

    override fun onAttach(context: Context) {
        super.onAttach(context)
        handler = HolderDelegate(SupportFragmentHolder(this))
        handler.onAttach()
    }

    override fun onDetach() {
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
