package v3.arch.permissions

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * The port of runtime permissions, taken when no special port matches: checkSelfPermission, and the
 * system prompt through the holder.
 */
internal class DefaultPortImpl : PermissionPortImpl(
    null, Permissions.PRIORITY_LEVEL_LOWEST,
    { _, _, _ -> true },
    { context, permission, _ -> ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED },
    SDefaultScheduler
)
