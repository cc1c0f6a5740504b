/*
 * Xiaomi handler that opens the MIUI security center's permission editor for the package, the newer
 * editor from MIUI 8 on.
 */
package arch.talent.permissions

import android.content.Intent
import v3.arch.permissions.HolderTarget

object XiaoMi: Basic() {
    override fun isDevice(): Boolean {
        return manufacturer.contains("XIAOMI")
    }

    override fun goPermissionSettings(starter: HolderTarget, requestCode: Int) {
        val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
        intent.setClassName("com.miui.securitycenter",
                if (xMiUIVersion >= 8) "com.miui.permcenter.permissions.PermissionsEditorActivity"
                else "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
        intent.putExtra("extra_pkgname", starter.packageName)
        starter.startActivityForResult(intent, requestCode)
    }
}
