/*
 * Sony handler that detects Sony by manufacturer substring and opens the cta main activity for
 * permissions.
 */
package arch.talent.permissions

import android.content.ComponentName
import android.content.Intent
import v3.arch.permissions.HolderTarget

object SONY: Basic() {
    override fun isDevice(): Boolean {
        return manufacturer.contains("SONY")
    }

    override fun goPermissionSettings(starter: HolderTarget, requestCode: Int) {
        val intent = Intent()
        // The package name is passed as an extra for the target screen.
        intent.putExtra("packageName", starter.packageName)
        intent.component = ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity")
        starter.startActivityForResult(intent, requestCode)
    }
}
