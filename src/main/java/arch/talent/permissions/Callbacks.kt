package arch.talent.permissions

import v3.arch.permissions.PermissionResult

/**
 * The older API's result calls (SessionBuilder.callback).
 */
interface PermissionCallbacks {
    fun onPermissionsGranted(requestCode: Int, perms: List<String>, all: Boolean)

    fun onPermissionsDenied(requestCode: Int, denied: List<String>, permanentlyDenied: List<String>)

    fun onPermissionsResult(result: PermissionResult)
}

/**
 * The older API's rationale answers (SessionBuilder.rationCallbacks).
 */
interface RationaleCallbacks {
    fun onRationaleAccepted(requestCode: Int)

    fun onRationaleDenied(requestCode: Int)
}
