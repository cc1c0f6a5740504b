package v3.arch.permissions

/**
 * A scheduled request: the port that serves it, who asked, its chain and the caller's calls.
 */
class Session(
    val sessionPort: PermissionPort,
    val target: ClientTarget,
    val chain: Chain,
    val grantedCall: ((Int, List<String>, Boolean) -> Unit)?,
    val deniedCall: ((Int, List<String>, List<String>) -> Unit)?,
    val finishCall: ((PermissionResult) -> Unit)?,
    val allowRationaleCall: ((Chain) -> Unit)?,
    val refuseRationaleCall: ((Chain) -> Unit)?,
    val block: (() -> Unit)?
)

enum class PermissionResult {
    GRANTED, DENIED, ERROR;

    /**
     * A denial may be asked again while the chain allows calls.
     */
    val isRetryState: Boolean
        get() = this == DENIED
}
