/*
 * A configurable permission port where matching, checking, scheduling and marking each delegate to
 * a lambda installed through the setter functions, so a port is assembled by calling matcher,
 * checker, scheduler and marker before use. The two scheduler overloads pick the applicator kind:
 * a Unit-returning block becomes a PendingApplicator and a PortResult-returning block becomes a
 * ResultApplicator, and isPendingApplicator exposes that choice to callers. The isXConfig
 * properties tell which pieces are still unset, and defaultScheduler fills in SDefaultScheduler.
 */
package v3.arch.permissions

import android.content.Context
import android.os.Build
import arch.talent.permissions.isSpecialApplyDevice

@PublishedApi
internal open class PermissionPortImpl(
    private var _name: String? = null,
    private var _priority: Int = 0,
    private var matcher: ((Context, Array<out String>, Int) -> Boolean)? = null,
    private var checker: ((Context, String, Int) -> Boolean)? = null,
    private var applicator: Applicator? = null
) : PermissionPort {

    /**
     * Falls back to the runtime class's simple name until a name is set.
     */
    override var name: String
        get() = this._name ?: javaClass.simpleName
        set(name) {
            _name = name
        }

    override var priority: Int
        get() = this._priority
        set(priority) {
            _priority = priority
        }

    internal open fun tags(): Int {
        return 0
    }

    override val isPendingApplicator: Boolean
        get() = this.applicator is PendingApplicator

    /**
     * With no matcher configured this returns false rather than throwing.
     */
    override fun match(context: Context, permissions: Array<out String>, flag: Int): Boolean {
        val matcher = this.matcher
        return matcher?.invoke(context, permissions, flag) ?: false
    }

    override fun check(context: Context, permission: String, flag: Int): Boolean {
        // Unlike match, the checker is required: calling check before checker(...) throws
        // NullPointerException.
        return checker!!.invoke(context, permission, flag)
    }

    override fun schedule(
        target: HolderTarget,
        permissions: Array<out String>,
        flag: Int,
        requestCode: Int
    ): CallResult {
        val scheduler = this.applicator
        if (scheduler == null) {
            // A port with no applicator cannot be scheduled, so scheduler(...) or defaultScheduler
            // must be called first.
            throw  IllegalArgumentException("scheduler for ${javaClass.simpleName}(${name})'s scheduler is null")
        } else {
            // Pending applicators receive the request code; result applicators are called with the
            // flag alone.
            return when (scheduler) {
                is PendingApplicator ->
                    scheduler.apply(target, permissions, flag, requestCode)
                is ResultApplicator ->
                    scheduler.apply(target, permissions, flag)
            }
        }
    }

    override fun mark(target: ClientTarget, permissions: Array<String>, flag: Int): Int {
        var stateFlag = flag
        // The device check only runs when the caller has not already set FLAG_ACCURATE_COMPAT.
        if ((stateFlag and Permissions.FLAG_ACCURATE_COMPAT) == 0) {
            // 适配缺失改进: 针对低于6.0的版本，使用系统特殊API无法确定返回，即无法做出正确的适配改进
            // 解决方案判断适配那些版本，在小于Android 6.0的系统中，使用约束额外发现的特殊设备，然后设置标签
            val beMarked =
                Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.LOLLIPOP_MR1
            // Covers API 21 and 22 only; for example, an API 22 special device with incoming flag
            // 0x10 leaves this step with 0x14.
            if (beMarked && isSpecialApplyDevice()) {
                stateFlag = stateFlag or Permissions.FLAG_ACCURATE_COMPAT
            }
        }
        /**
         * 增加用户的部分接入
         * developer's implement
         */
        val tag = this.tags()
        // Tag bits and then marker bits are OR-ed in, so these steps can add bits but never clear
        // any; the base tags() returns 0 and subclasses may override it.
        stateFlag = stateFlag or tag
        // Without a marker this contributes 0, leaving the flag unchanged.
        val extra = marker?.invoke(target, permissions, stateFlag) ?: 0
        stateFlag = stateFlag or extra
        return stateFlag
    }

    fun set.name(name: String): set {
        _name = name
        return set
    }

    fun set.priority(priority: Int): set {
        _priority = priority
        return set
    }

    fun matcher(block: (context: Context, permissions: Array<out String>, flag: Int) -> Boolean) {
        this.matcher = block
    }

    fun checker(block: (context: Context, permission: String, flag: Int) -> Boolean) {
        this.checker = block
    }

    /**
     * Choosing this overload makes the port pending, which makes Runtime.schedule queue the
     * session instead of running it directly.
     */
    fun scheduler(block: (target: HolderTarget, permissions: Array<out String>, flag: Int, requestCode: Int) -> Unit) {
        this.applicator = PendingApplicator(block)
    }

    /**
     * This overload makes the port non-pending, so Runtime.schedule runs it directly and reads the
     * result in the same call.
     */
    fun scheduler(block: (target: HolderTarget, permissions: Array<out String>, flag: Int) -> PortResult) {
        this.applicator = ResultApplicator(block)
    }

    private var marker: ((target: ClientTarget, permissions: Array<String>, flag: Int) -> Int)? =
        null

    fun marker(block: (target: ClientTarget, permissions: Array<String>, flag: Int) -> Int) {
        marker = block
    }

    val isMatcherConfig: Boolean get() = matcher != null

    val isCheckerConfig: Boolean get() = checker != null

    val isSchedulerConfig: Boolean get() = applicator != null

    /**
     * Installs SDefaultScheduler as the applicator, replacing any scheduler already set.
     */
    internal fun defaultScheduler() {
        applicator = SDefaultScheduler
    }

}
