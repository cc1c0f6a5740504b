/*
 * Samsung handler whose auto-start screen launches the device-care app, trying the China package
 * first and falling back to the global one.
 */
package arch.talent.permissions

import v3.arch.permissions.HolderTarget

object Samsung: Basic() {
    override fun isDevice(): Boolean {
        return manufacturer.contains("SAMSUNG")
    }

    override fun goAutoStartSettings(starter: HolderTarget, requestCode: Int) {
        try {
            // If this package has no launch intent the !! throws, and any Throwable, including a
            // failed start, triggers the fallback.
            val intent = starter.context!!.packageManager.getLaunchIntentForPackage("com.samsung.android.sm_cn")!!
            starter.startActivityForResult(intent, requestCode)
        } catch (e: Throwable) {
            // The fallback is not guarded, so a missing sm package propagates to the caller.
            val intent = starter.context!!.packageManager.getLaunchIntentForPackage("com.samsung.android.sm")!!
            starter.startActivityForResult(intent, requestCode)
        }

    }

    override fun goBackgroundStartUpSettings(starter: HolderTarget, requestCode: Int) {
        TODO("not implemented")
    }
}
