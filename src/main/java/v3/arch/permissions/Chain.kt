package v3.arch.permissions

/**
 * One request from SessionBuilder.request() to its result: the permissions, the texts for the two
 * dialogs, the flag the port marked, and how often it may be asked again (maxRetryCount) and how often
 * the rationale may be shown (maxRationaleCount, and then only when the strategy agrees). It is the key
 * of its Session, so equality stays identity.
 */
class Chain(
    val permissions: Array<String>,
    val rationaleArgs: Arguments?,
    val permanentlyDeniedArgs: Arguments?,
    private val maxRetryCount: Int,
    private val maxRationaleCount: Int,
    val flag: Int,
    private val strategy: RationalUIStrategy
) {
    val requestCode: Int = Runtime.permissionRequestCode

    private var calledCount = 0
    private var showCount = 0

    /**
     * Counts a rationale shown.
     */
    fun rationale() {
        showCount++
    }

    /**
     * Counts a request made.
     */
    fun call() {
        calledCount++
    }

    /**
     * True once the first request and maxRetryCount retries have been made.
     */
    val isMaxCalls: Boolean
        get() = calledCount > maxRetryCount

    internal fun shouldRational(): Boolean =
        showCount < maxRationaleCount && strategy.shouldRational(this, calledCount, showCount)
}

/**
 * Texts and theme of a rationale or permanently-denied dialog, for the built-in dialogs and a
 * caller's UI factory. A field left unset keeps the built-in dialog's default.
 */
class Arguments {
    var title: String? = null
    var description: String? = null
    var positive: String? = null
    var negative: String? = null
    var theme: Int = 0
}

/**
 * Whether the rationale is shown once more, given how often the chain was asked and the rationale shown.
 */
fun interface RationalUIStrategy {
    fun shouldRational(chain: Chain, calledCount: Int, showCount: Int): Boolean
}
