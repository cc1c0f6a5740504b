/*
 * Top-level entry points for the permission layer. `permissionsProfile`, `makePorts`, `uiFactory`
 * and `globalRationalStrategy` write configuration into the shared `Runtime.defaultProfiles`. The
 * `Context` extensions check permissions through `Runtime.client`, which picks a port with
 * `forMatchPort` and then decides whether a permission needs accessing at all. The `access`
 * overloads wrap a context or fragment in a `SessionBuilder` and, with a block, configure it and
 * call `request`. Small index-aware partition and grouping helpers sit alongside.
 */
package v3.arch.permissions

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.lang.reflect.Method

/**
 * Caches the reflected `PackageManager` method so later non-Activity rationale checks skip the
 * lookup.
 */
private var checkRationaleMethod: Method? = null

public fun permissionsProfile(block: () -> Unit) {
    block()
    // touch the client's ports once the profile has been set up
    Runtime.client.ports
}

public fun makePorts(block: DefaultProfiles.() -> Unit) {
    Runtime.defaultProfiles.block()
}

public fun uiFactory(block: UIProfile.() -> Unit) {
    Runtime.defaultProfiles.uiFactory.block()
}

/**
 * Wraps the lambda in a `RationalUIStrategy` and replaces whatever global strategy was set before.
 */
public fun globalRationalStrategy(strategy: (Chain, calledCount: Int, showCount: Int) -> Boolean) {
    Runtime.defaultProfiles.globalRationalStrategy = object : RationalUIStrategy {
        override fun shouldRational(chain: Chain, calledCount: Int, showCount: Int): Boolean =
                strategy(chain, calledCount, showCount)
    }
}

public fun globalRationalStrategy(strategy: RationalUIStrategy) {
    Runtime.defaultProfiles.globalRationalStrategy = strategy
}

/**
 * Splits elements by a predicate that also sees the index, keeping source order in both lists. For
 * example, [a,b,c] with `index > 0` gives ([b,c],[a]).
 */
internal fun <T> Array<T>.partitionWithIndex(
        predicate: (index: Int, T) -> Boolean
): Pair<List<T>, List<T>> {
    val first = ArrayList<T>()
    val second = ArrayList<T>()
    for ((index, element) in this.withIndex()) {
        if (predicate(index, element)) {
            first.add(element)
        } else {
            second.add(element)
        }
    }
    return Pair(first, second)
}

/**
 * `LinkedHashMap` keeps keys in order of first appearance and each group in source order. For
 * example, [a,b,c] keyed by `index % 2` gives {0:[a,c], 1:[b]}.
 */
internal inline fun <T, K> Array<T>.groupWithIndex(keySelector: (index: Int, T) -> K): Map<K, List<T>> {
    val result = LinkedHashMap<K, MutableList<T>>()
    for ((index, element) in this.withIndex()) {
        val key = keySelector(index, element)
        val list = result.getOrPut(key) { ArrayList() }
        list.add(this[index])
    }
    return result
}

/**
 * Adds into the caller's map, so groups already in `destination` get the new elements appended
 * rather than replaced.
 */
internal inline fun <T, K, M : MutableMap<in K, MutableList<T>>> Array<T>.groupWithIndexTo(
        destination: M,
        keySelector: (index: Int, T) -> K
): M {
    for ((index, element) in this.withIndex()) {
        val key = keySelector(index, element)
        val list = destination.getOrPut(key) { ArrayList() }
        list.add(this[index])
    }
    return destination
}


internal inline fun <T, K> List<T>.groupWithIndex(keySelector: (index: Int, T) -> K): Map<K, List<T>> {
    val result = LinkedHashMap<K, MutableList<T>>()
    for ((index, element) in this.withIndex()) {
        val key = keySelector(index, element)
        val list = result.getOrPut(key) { ArrayList() }
        list.add(this[index])
    }
    return result
}

internal inline fun <T, K, M : MutableMap<in K, MutableList<T>>> List<T>.groupWithIndexTo(
        destination: M,
        keySelector: (index: Int, T) -> K
): M {
    for ((index, element) in this.withIndex()) {
        val key = keySelector(index, element)
        val list = destination.getOrPut(key) { ArrayList() }
        list.add(this[index])
    }
    return destination
}


/**
 * A finishing Activity is invalid, and from API 17 so is a destroyed one. Any non-Activity context
 * counts as valid.
 */
public inline fun Context.isValid(): Boolean = if (this is Activity) {
    !isFinishing && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) !isDestroyed else true)
} else {
    true
}

/**
 * Any `Throwable`, or a result that is not a `Boolean`, yields false.
 */
private fun reflectionDetermineShouldRationale(context: Context, permission: String): Boolean {
    try {
        if (checkRationaleMethod == null) {
            checkRationaleMethod = PackageManager::class.java.getDeclaredMethod(
                    "shouldShowRequestPermissionRationale", String::class.java)
            if (checkRationaleMethod == null) {
                return false
            }
        }
        return checkRationaleMethod!!(context.packageManager, permission) as? Boolean ?: false
    } catch (ignore: Throwable) {
    }
    return false
}

/**
 * Activities use the support-library check. Other contexts fall back to the reflected
 * `PackageManager` method.
 */
public fun Context.shouldRationale(permission: String): Boolean =
        if (this is Activity)
            ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        else
            reflectionDetermineShouldRationale(this, permission)


/**
 * Returns true at the first permission that needs a rationale, and false for an empty array.
 */
public fun Context.shouldRationale(permissions: Array<String>): Boolean {
    for (p in permissions) {
        if (shouldRationale(p)) {
            return true
        }
    }
    return false
}

public fun Context.shouldRationale(permissions: List<String>): Boolean {
    for (p in permissions) {
        if (shouldRationale(p)) {
            return true
        }
    }
    return false
}

/**
 * Asks `ContextCompat` directly and compares with `PERMISSION_GRANTED`, without consulting
 * `Runtime.client` or any flag.
 */
public inline fun Context.checkPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(
            this, permission) == PackageManager.PERMISSION_GRANTED
}

public inline fun Context.checkFeaturePermission(permission: String): Boolean {
    return checkPermissions(
            arrayOf(permission),
            Permissions.FLAG_FEATURE_PERMISSIONS
    )
}

public inline fun Context.checkPermission(permission: String, flag: Int = 0): Boolean {
    return checkPermissions(
            arrayOf(permission),
            flag
    )
}

public inline fun Context.checkPermission(permissions: Array<String>, flag: Int = 0): Boolean {
    return checkPermissions(
            permissions,
            flag
    )
}

/**
 * An empty array, or one the client says needs no access, reports granted. With
 * `FLAG_ACCURATE_COMPAT` every permission must pass `accessPermissionReal`, stopping at the first
 * failure. Without that flag, a set that does need access reports false.
 */
public fun Context.checkPermissions(permissions: Array<String>, flag: Int = 0): Boolean {
    if (permissions.isEmpty()) return true
    if (!shouldAccessPermission(permissions, flag)) return true
    if (flag and Permissions.FLAG_ACCURATE_COMPAT != 0) {
        permissions.forEach {
            if (!ExecPermissionChecker.accessPermissionReal(this, it)) {
                return false
            }
        }
        return true
    }
    return false
}

public fun Context.shouldAccessPermission(permissions: Array<String>, flag: Int = 0): Boolean {
    // An empty array never needs access. Otherwise the client first matches a port for this
    // context and flag, then judges with that port.
    if (permissions.isEmpty()) return false
    val p = Runtime.client.forMatchPort(this, permissions, flag)
    return Runtime.client.shouldAccessPermission(this, p, permissions, flag)
}

public fun Context.access(permission: String): SessionBuilder = access(arrayOf(permission))

public fun Context.access(permissions: Array<String>): SessionBuilder {
    // `FragmentActivity` is tested before `Activity` because it is also an `Activity`; reversing
    // the order would never pick `FragmentActivityTarget`.
    return if (this is FragmentActivity) {
        SessionBuilder(FragmentActivityTarget(this), permissions)
    } else if (this is Activity) {
        SessionBuilder(ActivityTarget(this), permissions)
    } else {
        // Contexts that are not activities are handed to `SessionBuilder` as they are.
        SessionBuilder(this, permissions)
    }
}

/**
 * Builds the session, applies the caller's configuration, then starts the request immediately.
 */
public inline fun Context.access(permission: String, block: SessionBuilder.() -> Unit) {
    access(permission).apply(block).request()
}

public inline fun Context.access(permissions: Array<String>, block: SessionBuilder.() -> Unit) {
    access(permissions).apply(block).request()
}


public inline fun Fragment.access(permissions: Array<String>, block: SessionBuilder.() -> Unit) {
    this.access(permissions)?.apply(block)?.request()
}

public inline fun Fragment.access(permission: String, block: SessionBuilder.() -> Unit) {
    this.access(permission)?.apply(block)?.request()
}

/**
 * A fragment with no activity yields null, so the block-taking overloads silently skip both
 * configuration and `request`.
 */
public inline fun Fragment.access(permissions: Array<String>): SessionBuilder? {
    return activity?.access(permissions)
}

public inline fun Fragment.access(permission: String): SessionBuilder? = access(arrayOf(permission))

public inline fun androidx.fragment.app.Fragment.access(permissions: Array<String>, block: SessionBuilder.() -> Unit) {
    this.access(permissions)?.apply(block)?.request()
}

public inline fun androidx.fragment.app.Fragment.access(permission: String, block: SessionBuilder.() -> Unit) {
    this.access(permission)?.apply(block)?.request()
}

/**
 * The same null-on-detached rule applies to androidx fragments.
 */
public inline fun androidx.fragment.app.Fragment.access(permissions: Array<String>): SessionBuilder? {
    return activity?.access(permissions)
}

public inline fun androidx.fragment.app.Fragment.access(permission: String): SessionBuilder? = access(arrayOf(permission))
