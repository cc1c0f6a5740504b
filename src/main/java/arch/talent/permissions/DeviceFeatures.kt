package arch.talent.permissions

import v3.arch.permissions.HolderTarget

/**
 * A vendor's settings pages, each started through the HolderTarget for result; isDevice tells whether
 * this device is that vendor's.
 */
interface DeviceFeatures {
    val version: String

    fun goOverLayerSettings(starter: HolderTarget, requestCode: Int)

    fun goPermissionSettings(starter: HolderTarget, requestCode: Int)

    fun goAutoStartSettings(starter: HolderTarget, requestCode: Int)

    fun goAssociationStartSettings(starter: HolderTarget, requestCode: Int)

    fun goBackgroundStartUpSettings(starter: HolderTarget, requestCode: Int)

    fun isDevice(): Boolean
}
