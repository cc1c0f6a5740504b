package arch.talent.permissions.proto

import v3.arch.permissions.UIFactory

/**
 * The older name of [UIFactory].
 */
typealias PermissionUIFactory = UIFactory
