package arch.talent.permissions

import v3.arch.permissions.ClientTarget
import v3.arch.permissions.SessionBuilder

/**
 * The older API's chain, from PermissionClient().newChain(...): permissions(...) gives the
 * SessionBuilder of a request for them.
 */
class SessionCompat(private val target: ClientTarget) {
    fun permissions(vararg permissions: String): SessionBuilder = SessionBuilder(target, arrayOf(*permissions))
}
