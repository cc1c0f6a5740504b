package v3.arch.permissions

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The holder of requests made from a plain Context: SessionsManager starts it in a new task; it takes
 * the queued chains one after another and finishes when none is left.
 */
class PermissionHolderActivity : Activity() {

    private val handler = HolderDelegate(HolderTarget(this)) { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Runtime.sessionsManager.notifyActivityCreated()
        handler.onAttach()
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

    override fun onDestroy() {
        handler.onDetach()
        super.onDestroy()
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
