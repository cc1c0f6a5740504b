package v3.arch.permissions

import android.content.Context
import androidx.core.content.PermissionChecker

/**
 * The accurate check (FLAG_ACCURATE_COMPAT): the permission is granted and its app op, if it has one,
 * is allowed.
 */
internal object ExecPermissionChecker {
    fun accessPermissionReal(context: Context, permission: String): Boolean =
        PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED
}
