package arch.talent.permissions

import v3.arch.permissions.Permissions

/**
 * The older name of [Permissions] (its TAG still says so).
 */
typealias PermissionsDog = Permissions
