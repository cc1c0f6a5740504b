/*
 * Reports whether the app may modify system settings, in the form of a callable check.
 */
package v3.arch.permissions

import android.content.Context
import android.os.Build
import android.provider.Settings

internal object WriteSettingsCheck : (Context, String, Int) -> Boolean {
    override fun invoke(context: Context, permission: String, flag: Int): Boolean {
        // Before API 23 there is no runtime grant for this, so the check passes.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Settings.System.canWrite(context) else true
    }
}
