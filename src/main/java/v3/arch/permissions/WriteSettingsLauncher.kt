/*
 * Sends the user to a system screen where this app can be allowed to change system settings. The
 * screen is started through the target for a result, so the outcome comes back under requestCode.
 */
package v3.arch.permissions

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

internal object WriteSettingsLauncher : (HolderTarget, Array<String>, Int, Int) -> Unit {
    override fun invoke(target: HolderTarget, permissions: Array<String>, flag: Int, requestCode: Int) {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
            data = Uri.parse("package:${target.packageName}")
        }

        // This throws if the target has no context attached.
        val context = target.context!!

        // MATCH_ALL also counts activities that are not marked default, so any handler is enough
        // to use the dedicated screen.
        val canStartSettings = context.packageManager
                .resolveActivity(
                        intent,
                        PackageManager.MATCH_ALL
                ) != null

        if (canStartSettings) {
            // The result is delivered to the target with requestCode.
            target.startActivityForResult(intent, requestCode)
        }
        else {
            // No screen handles the write settings action; open the app details page instead.
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", context.packageName, null))
                .also { target.startActivityForResult(it, requestCode) }
        }
    }
}
