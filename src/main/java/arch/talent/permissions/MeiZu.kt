/*
 * Meizu handler that detects the device by manufacturer or Flyme ROM and routes permission and
 * overlay screens to the SHOW_APPSEC action with the package name, while auto-start launches the
 * safe app's main entry.
 */
package arch.talent.permissions

import android.content.Intent
import android.text.TextUtils
import java.util.Locale
import v3.arch.permissions.HolderTarget

object MeiZu: Basic() {
    override fun isDevice(): Boolean {
        if (manufacturer.contains("MEIZU")) return true
        // Fallback for devices whose manufacturer string lacks MEIZU: the build display id is
        // checked case-insensitively for flyme.
        val displayId = getSystemProperty("ro.build.display.id")
        // Empty or null output from getprop yields false before the !! is reached.
        return !TextUtils.isEmpty(displayId)
                && displayId!!.toLowerCase(Locale.getDefault()).contains("flyme")
    }

    override fun goPermissionSettings(starter: HolderTarget, requestCode: Int) {
        val intent = Intent("com.meizu.safe.security.SHOW_APPSEC")
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra("packageName", starter.packageName)
        starter.startActivityForResult(intent, requestCode)
    }

    override fun goOverLayerSettings(starter: HolderTarget, requestCode: Int) {
        val packageName = starter.packageName!!
        val intent = Intent("com.meizu.safe.security.SHOW_APPSEC")
        intent.putExtra("packageName", packageName)
        starter.startActivityForResult(intent, requestCode)
    }

    override fun goAutoStartSettings(starter: HolderTarget, requestCode: Int) {
        // Throws if the safe app has no launch intent, e.g. when it is not installed.
        val intent = starter.context!!.packageManager.getLaunchIntentForPackage("com.meizu.safe")!!
        starter.startActivityForResult(intent, requestCode)
    }
}
