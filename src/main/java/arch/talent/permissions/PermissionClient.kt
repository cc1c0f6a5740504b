/*
 * Permission facade that picks a PermissionPort for a context and permission set, checks
 * permissions through that port, and shows the rationale UI. Ports are tried in list order with
 * DefaultPortImpl as fallback, and deprecated newChain overloads wrap fragments or contexts in the
 * matching target type for SessionCompat.
 */
package arch.talent.permissions

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import v3.arch.permissions.ActivityTarget
import v3.arch.permissions.Chain
import v3.arch.permissions.ContextTarget
import v3.arch.permissions.DefaultPortImpl
import v3.arch.permissions.FragmentActivityTarget
import v3.arch.permissions.PermissionPort
import v3.arch.permissions.Runtime
import v3.arch.permissions.UIResponder
import v3.arch.permissions.shouldAccessPermission

class PermissionClient {

    private val defaultPort = DefaultPortImpl()

    /**
     * Built on first access by PortsInitializer and reused afterwards.
     */
    internal val ports: List<PermissionPort> by lazy(PortsInitializer)

    @Deprecated("Old", ReplaceWith("context.shouldAccessPermission(permissions)",
            imports = ["v3.arch.permissions.shouldAccessPermission"]))
    fun shouldRequestPermission(context: Context, vararg permissions: String): Boolean {
        return context.shouldAccessPermission(arrayOf(*permissions))
    }

    /**
     * The first port whose match returns true wins, so list order decides priority; if none
     * matches, defaultPort is returned.
     */
    internal fun forMatchPort(context: Context,
                     permissions: Array<String>,
                     flag: Int = 0): PermissionPort {
        ports.forEach {
            if (it.match(context, permissions, flag)) return it
        }
        return defaultPort
    }

    /**
     * Returns true as soon as one permission fails the port's check, meaning access must be
     * requested; an empty array returns false.
     */
    internal fun shouldAccessPermission(context: Context,
                               matchPort: PermissionPort,
                               permissions: Array<String>,
                               flag: Int = 0): Boolean {
        permissions.forEach {
            if (!matchPort.check(context, it, flag)) return true
        }
        return false
    }

    internal fun showRationalPage(activity: Activity,
                                  responder: UIResponder,
                                  chain: Chain) {
        // The chain is moved into its rationale step before the UI factory receives it.
        chain.rationale()
        Runtime.defaultProfiles.uiFactory.onRationale(activity, responder, chain)
    }

    @Deprecated("old",
            ReplaceWith("fragment#access(String)", imports = [])
    )
    /**
     * Returns null when the fragment is not attached to an activity.
     */
    fun newChain(fragment: Fragment): SessionCompat? {
        val activity = fragment.activity
        if (activity != null) return SessionCompat(FragmentActivityTarget(activity))
        return null
    }

    @Deprecated("old",
            ReplaceWith("fragment#access(String)", imports = [])
    )
    fun newChain(fragment: android.app.Fragment): SessionCompat? {
        val activity = fragment.activity
        if (activity != null) return SessionCompat(ActivityTarget(activity))
        return null
    }

    @Deprecated("old",
            ReplaceWith("Context#access(String)", imports = [])
    )
    /**
     * FragmentActivity is tested before Activity because it is a subclass; reversed, every
     * fragment activity would get an ActivityTarget.
     */
    fun newChain(context: Context): SessionCompat =
            when (context) {
                is FragmentActivity -> SessionCompat(FragmentActivityTarget(context))
                is Activity -> SessionCompat(ActivityTarget(context))
                else -> SessionCompat(ContextTarget(context))
            }
}
