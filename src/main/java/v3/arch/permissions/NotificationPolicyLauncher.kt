/*
 * Opens the system notification policy access settings screen for result under the given request
 * code; the permissions and flag are ignored.
 */
package v3.arch.permissions

import android.content.Intent
import android.provider.Settings

object NotificationPolicyLauncher : (HolderTarget, Array<String>, Int, Int) -> Unit {
    override fun invoke(target: HolderTarget, permissions: Array<String>, flag: Int, requestCode: Int) {
        target.startActivityForResult(Intent().apply {
            action = Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS
        }, requestCode)
    }
}
