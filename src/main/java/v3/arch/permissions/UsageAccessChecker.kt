/*
 * Reports whether the app holds usage access. It matches the checker shape but ignores permission
 * and flag. It reads the usage-stats app op for this uid and package, and below KitKat it always
 * returns true.
 */
package v3.arch.permissions

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

internal object UsageAccessChecker : (Context, String, Int) -> Boolean {
    override fun invoke(context: Context, permission: String, flag: Int): Boolean {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), context.packageName)
            val granted: Boolean
            if (mode == AppOpsManager.MODE_DEFAULT) {
                // MODE_DEFAULT leaves the decision to the PACKAGE_USAGE_STATS permission grant, so
                // that grant is checked instead.
                granted = context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
            } else {
                // Any other mode, such as ignored or errored, counts as not granted.
                granted = mode == AppOpsManager.MODE_ALLOWED
            }
            return granted
        } else {
            return true
        }
    }
}
