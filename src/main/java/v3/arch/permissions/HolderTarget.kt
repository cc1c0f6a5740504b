package v3.arch.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.app.ActivityCompat

/**
 * Where permission prompts and settings pages are started from, so that their results come back to
 * the holder. This base starts them from its context: an Activity for result, any other context as a
 * new task (no result then); the fragment holders override both.
 */
open class HolderTarget(val context: Context?) {

    val packageName: String?
        get() = context?.packageName

    open fun startActivityForResult(intent: Intent, code: Int) {
        val context = context!!
        if (context is Activity) {
            context.startActivityForResult(intent, code)
        } else {
            context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    open fun requestPermission(permissions: Array<String>, code: Int) {
        ActivityCompat.requestPermissions(context as Activity, permissions, code)
    }
}
