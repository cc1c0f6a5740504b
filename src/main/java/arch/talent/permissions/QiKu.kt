/*
 * 360 handler that opens the mobilesafe entry activity for permissions, and for overlays tries the
 * Settings overlay activity first, then the mobilesafe entry, launching the first that resolves.
 */
package arch.talent.permissions

import android.content.ComponentName
import android.content.Intent
import v3.arch.permissions.HolderTarget

object QiKu: Basic() {
    override fun isDevice(): Boolean {
        return manufacturer.contains("QiKU") || manufacturer.contains("360")
    }

    override fun goPermissionSettings(starter: HolderTarget, requestCode: Int) {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.putExtra("packageName", starter.packageName)
        intent.component = ComponentName("com.qihoo360.mobilesafe", "com.qihoo360.mobilesafe.ui.index.AppEnterActivity")
        starter.startActivityForResult(intent, requestCode)
    }

    override fun goOverLayerSettings(starter: HolderTarget, requestCode: Int) {
        val intent = Intent()
        intent.setClassName("com.android.settings", "com.android.settings.Settings\$OverlaySettingsActivity")
        // The !! throws if the target has no context, since resolution needs its package manager.
        val context = starter.context!!
        if (isIntentAvailable(intent, context)) {
            starter.startActivityForResult(intent, requestCode)
        } else {
            // The same intent is retargeted rather than rebuilt, so only the component changes.
            intent.setClassName("com.qihoo360.mobilesafe", "com.qihoo360.mobilesafe.ui.index.AppEnterActivity")
            if (isIntentAvailable(intent, context)) {
                starter.startActivityForResult(intent, requestCode)
            } else {
                // Neither component resolved, so the caller must handle this exception.
                throw UnsupportedOperationException("not find match intent")
            }
        }

    }
}
