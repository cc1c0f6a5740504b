/*
 * OPPO handler that opens explicit safecenter activities for permission and floating-window
 * screens, sends auto-start and association requests to Permissions.goPermissionPage, and rejects
 * background start-up.
 */
package arch.talent.permissions

import android.content.ComponentName
import android.content.Intent
import v3.arch.permissions.HolderTarget
import v3.arch.permissions.Permissions

object OPPO: Basic() {
    override fun isDevice(): Boolean {
        return manufacturer.contains("OPPO")
    }

    override fun goPermissionSettings(starter: HolderTarget, requestCode: Int) {
        val intent = Intent()
        intent.putExtra("packageName", starter.packageName)
        // Permission screen lives under com.color.safecenter, while the overlay screen below uses
        // com.coloros.safecenter.
        intent.component = ComponentName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity")
        starter.startActivityForResult(intent, requestCode)
    }

    override fun goOverLayerSettings(starter: HolderTarget, requestCode: Int) {
        val intent = Intent()
        intent.component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity")
        starter.startActivityForResult(intent, requestCode)
    }

    override fun goAutoStartSettings(starter: HolderTarget, requestCode: Int) {
        // Auto-start and association start both delegate to the same permission page.
        Permissions.goPermissionPage(starter, requestCode)
    }

    override fun goAssociationStartSettings(starter: HolderTarget, requestCode: Int) {
        Permissions.goPermissionPage(starter, requestCode)
    }

    override fun goBackgroundStartUpSettings(starter: HolderTarget, requestCode: Int) {
        // Callers reaching this on OPPO get an UnsupportedOperationException rather than the Basic
        // no-op.
        throw UnsupportedOperationException()
    }
}
