/*
 * LG handler that opens a fixed Settings inner activity for permissions, passing the package name
 * as an extra.
 */
package arch.talent.permissions

import android.content.ComponentName
import android.content.Intent
import v3.arch.permissions.HolderTarget

object LG: Basic() {
    override fun isDevice(): Boolean {
        // Exact equality, unlike the substring checks other vendors use.
        return manufacturer == "LG"
    }

    override fun goPermissionSettings(starter: HolderTarget, requestCode: Int) {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.putExtra("packageName", starter.packageName)
        intent.component = ComponentName("com.android.settings", "com.android.settings.Settings\$AccessLockSummaryActivity")
        starter.startActivityForResult(intent, requestCode)
    }
}
