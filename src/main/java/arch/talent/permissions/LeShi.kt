/*
 * LeShi handler that targets explicit activities in the letvsafe package for the permission and
 * auto-boot screens, inheriting the rest from Basic.
 */
package arch.talent.permissions

import android.content.ComponentName
import android.content.Intent
import v3.arch.permissions.HolderTarget

object LeShi: Basic() {
    override fun isDevice(): Boolean {
        // Substring match on the uppercased manufacturer, so any name containing LETV qualifies.
        return manufacturer.contains("LETV")
    }

    override fun goPermissionSettings(starter: HolderTarget, requestCode: Int) {
        // No action is set; the explicit component alone selects the activity.
        val intent = Intent()
        intent.putExtra("packageName", starter.packageName)
        intent.component = ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.PermissionAndApps")
        starter.startActivityForResult(intent, requestCode)
    }

    override fun goAutoStartSettings(starter: HolderTarget, requestCode: Int) {
        val intent = Intent()
        intent.component = ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")
        starter.startActivityForResult(intent, requestCode)
    }
}
