package v3.arch.permissions

/**
 * What a port's schedule gives: [Pending] (the answer comes later to the holder) or a [PortResult].
 */
sealed class CallResult

object Pending : CallResult()

sealed class PortResult : CallResult()

object Error : PortResult()

class GrantedResult(val granted: List<String>, val denied: List<String>) : PortResult()

class DeniedResult(val denied: List<String>) : PortResult()

/**
 * How a port asks: a pending block that starts a prompt or page, or a block that answers at once.
 */
internal sealed class Applicator

internal open class PendingApplicator(
    private val block: (HolderTarget, Array<out String>, Int, Int) -> Unit
) : Applicator() {
    open fun apply(target: HolderTarget, permissions: Array<out String>, flag: Int, requestCode: Int): CallResult {
        block(target, permissions, flag, requestCode)
        return Pending
    }
}

internal class ResultApplicator(
    private val block: (HolderTarget, Array<out String>, Int) -> PortResult
) : Applicator() {
    fun apply(target: HolderTarget, permissions: Array<out String>, flag: Int): CallResult =
        block(target, permissions, flag)
}

/**
 * The runtime-permission request through the holder.
 */
internal object SDefaultScheduler : PendingApplicator({ target, permissions, _, requestCode ->
    target.requestPermission(arrayOf(*permissions), requestCode)
})
