/*
 * Base device handler: each go* method builds an intent for a settings screen and starts it
 * through the HolderTarget with the caller's request code, so the result returns to that target.
 * Vendor objects extend it, narrowing isDevice by manufacturer and overriding only the screens
 * they relocate.
 */
package arch.talent.permissions

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import v3.arch.permissions.HolderTarget

open class Basic: DeviceFeatures {
    override val version: String
        get() = Build.VERSION.RELEASE

    override fun goOverLayerSettings(starter: HolderTarget, requestCode: Int) {
        // The !! throws if the target has no package name, before any intent is built.
        val packageName = starter.packageName!!
        // The action string is read reflectively from the static Settings field, hence get(null).
        val field = Settings::class.java.getDeclaredField("ACTION_MANAGE_OVERLAY_PERMISSION")
        val intent = Intent(field.get(null).toString())
        intent.data = Uri.parse("package:$packageName")
        starter.startActivityForResult(intent, requestCode)
    }

    override fun goPermissionSettings(starter: HolderTarget, requestCode: Int) {
        goAppSettings(starter, requestCode)
    }

    override fun goAutoStartSettings(starter: HolderTarget, requestCode: Int) {
        val intent = starter.context!!.packageManager.getLaunchIntentForPackage("com.iqoo.secure")!!
        starter.startActivityForResult(intent, requestCode)
    }

    override fun goAssociationStartSettings(starter: HolderTarget, requestCode: Int) {
        TODO()
    }

    /**
     * No screen is opened here; the call does nothing.
     */
    override fun goBackgroundStartUpSettings(starter: HolderTarget, requestCode: Int) = Unit

    override fun isDevice() = true
}
