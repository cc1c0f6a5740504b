package v3.arch.permissions

import android.content.Context

/**
 * Serves one kind of permission: which requests it takes (match), whether one is held (check), how it
 * is asked for (schedule: pending until the holder gets the answer, or answered at once) and the flag
 * bits it adds to a request (mark).
 */
interface PermissionPort {
    var name: String
    var priority: Int
    val isPendingApplicator: Boolean

    fun match(context: Context, permissions: Array<out String>, flag: Int): Boolean

    fun check(context: Context, permission: String, flag: Int): Boolean

    fun schedule(target: HolderTarget, permissions: Array<out String>, flag: Int, requestCode: Int): CallResult

    fun mark(target: ClientTarget, permissions: Array<String>, flag: Int): Int
}

/**
 * Receiver of PermissionPortImpl's chained setters: `set.name("usage").priority(10)`.
 */
object set
