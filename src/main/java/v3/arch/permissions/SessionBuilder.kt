/*
 * Collects the settings for one runtime-permission request through chainable setters, then turns
 * them into a request in request(). The settings are a flag word, the dialog arguments for the
 * rationale and permanently-denied screens, limits on rationale and retry counts, a rationale
 * strategy and a set of callbacks. Most setters change only builder fields and return the builder,
 * so order matters only when two setters write the same field, and the last write wins. request()
 * checks the input and the thread, asks Runtime.client whether a request is needed at all, and
 * then either runs the already-granted callback at once or packs everything into a Chain and a
 * Session for Runtime.schedule.
 */
package v3.arch.permissions

import android.content.Context
import android.os.Bundle
import android.os.Looper
import arch.talent.permissions.PermissionCallbacks
import arch.talent.permissions.PermissionsDog
import arch.talent.permissions.RationaleCallbacks

class SessionBuilder
constructor(private val target: ClientTarget, val permissions: Array<String>) {

    // Wraps a plain Context in ContextTarget, so the validity check in request() goes through that
    // target.
    constructor(context: Context, permissions: Array<String>) : this(ContextTarget(context), permissions)

    // Holds every option bit read by request(); the builder starts with the bits 0x30 set rather
    // than with zero.
    private var mFlag: Int = 0x30

    @Deprecated("")
    fun ignoreExceptions(): SessionBuilder {
        mFlag = mFlag or Permissions.FLAG_IGNORE_EXCEPTIONS
        return this
    }

    // Sets the permanently-denied notice bit when force is true and clears it when force is false;
    // no other bit changes.
    fun noticeOnDeniedPermanently(force: Boolean): SessionBuilder {
        mFlag = if (force) {
            mFlag or Permissions.FLAG_NOTICE_DENIED_PERMANENTLY
        } else {
            mFlag and (Permissions.FLAG_NOTICE_DENIED_PERMANENTLY.inv())
        }
        return this
    }

    fun tag(flag: Int): SessionBuilder {
        // the bits in 0x305 cannot be set from outside
        mFlag = (flag and Permissions.FLAG_IGNORE_PROTOCOL.inv()) or mFlag
        return this
    }

    @Deprecated(message = "kotlin first")
    fun rationCallbacks(calls: RationaleCallbacks): SessionBuilder {
        // Both wrappers forward only chain.requestCode, so the Java callbacks never see the rest
        // of the Chain.
        allowRationaleCall = { chain -> calls.onRationaleAccepted(chain.requestCode) }
        refuseRationaleCall = { chain -> calls.onRationaleDenied(chain.requestCode) }
        return this
    }

    @Deprecated(message = "old", replaceWith = ReplaceWith("tag(flag)"))
    fun addFlags(flag: Int): SessionBuilder {
        return tag(flag)
    }

    fun setFlags(flag: Int): SessionBuilder {
        // the bits in 0x305 cannot be set from outside
        mFlag = flag and Permissions.FLAG_IGNORE_PROTOCOL.inv()
        return this
    }

    fun flags(): Int {
        return mFlag
    }

    @Deprecated("do nothing", ReplaceWith("kotlin tag()"))
    fun accurateCompatEnable(enable: Boolean): SessionBuilder {
        return this
    }

    // Unlike the other setters it returns Unit, so it cannot sit inside a call chain.
    fun accessBelowApi23(access: Boolean) {
        mFlag = if (access) {
            mFlag or Permissions.FLAG_ACCESS_LOW_API
        } else {
            mFlag and Permissions.FLAG_ACCESS_LOW_API.inv()
        }
    }

    @Deprecated("Old")
    fun runOnGrantedBeforeRequest(block: Runnable): SessionBuilder {
        // Shares the block field with runOnGrantedAlready, so whichever of the two is called last
        // is the one that runs.
        this.block = { block.run() };
        return this
    }

    @Deprecated("Old", replaceWith = ReplaceWith("rationaleAuto(auto)"))
    fun showRationAutomic(auto: Boolean): SessionBuilder {
        return rationaleAuto(auto)
    }

    fun rationaleAuto(auto: Boolean): SessionBuilder {
        mFlag = if (auto) {
            mFlag or Permissions.FLAG_RATIONAL_AUTO_MODE
        } else {
            mFlag and (Permissions.FLAG_RATIONAL_AUTO_MODE.inv())
        }
        return this
    }

    fun closePermanentlyDeniedTips(): SessionBuilder {
        mFlag = mFlag or Permissions.FLAG_PERMANENTLY_DENIED_CLOSE
        return this
    }

    @Deprecated("Kotlin first")
    fun rationaleBundle(bundle: Bundle): SessionBuilder {
        rationaleArgs = PermissionsDog.toArguments(bundle)
        return this
    }

    fun rationaleArguments(arguments: Arguments): SessionBuilder {
        this.rationaleArgs = arguments
        return this;
    }

    @JvmOverloads
    @Deprecated("Kotlin first")
    fun rationaleBundle(title: String? = null,
                        positive: String? = null,
                        negative: String? = null,
                        rationale: String? = null,
                        theme: Int = 0): SessionBuilder {
        // Reuses existing rationale arguments or creates them on first use. All five fields are
        // then overwritten, so an omitted parameter resets its field to null, or to 0 for theme.
        val arguments = rationaleArgs ?: Arguments().also { rationaleArgs = it }
        with(arguments) {
            this.title = title
            this.description = rationale
            this.positive = positive
            this.negative = negative
            this.theme = theme
        }
        return this
    }

    @Deprecated("Kotlin first")
    fun appSettingsBundle(bundle: Bundle): SessionBuilder {
        permanentlyDeniedArgs = PermissionsDog.toArguments(bundle)
        return this
    }

    fun permanentlyDeniedArguments(arguments: Arguments): SessionBuilder {
        this.permanentlyDeniedArgs = arguments
        return this
    }

    @Deprecated("Kotlin first")
    fun appSettingsBundle(title: String? = null,
                          positive: String? = null,
                          negative: String? = null,
                          rationale: String? = null,
                          theme: Int = 0): SessionBuilder {
        // Same reuse-and-overwrite rule as rationaleBundle, but applied to the permanently-denied
        // arguments.
        val arguments = permanentlyDeniedArgs ?: Arguments().also { permanentlyDeniedArgs = it }
        with(arguments) {
            this.title = title
            this.description = rationale
            this.positive = positive
            this.negative = negative
            this.theme = theme
        }
        return this
    }

    fun maxRationCount(count: Int): SessionBuilder {
        this.maxRationaleCount = count
        return this
    }

    fun retry(count: Int): SessionBuilder {
        this.maxRetryCount = count
        return this
    }

    @Deprecated(message = "Old")
    fun maxRetryCount(count: Int): SessionBuilder {
        this.maxRetryCount = count
        return this;
    }

    fun tips(count: Int): SessionBuilder {
        return maxRationCount(count)
    }

    fun runOnGrantedAlready(block: () -> Unit): SessionBuilder {
        this.block = block
        return this
    }

    fun onFinished(block: (PermissionResult) -> Unit): SessionBuilder {
        this.finishCall = block
        return this
    }

    // Returns the same instance unchanged; nothing is frozen or checked until request().
    fun build(): SessionBuilder {
        return this;
    }

    fun rationalArguments(block: Arguments.() -> Unit): SessionBuilder {
        // Always starts from a fresh Arguments, which discards any rationale arguments set before.
        rationaleArguments(Arguments().apply(block))
        return this;
    }

    fun permanentlyDeniedArguments(block: Arguments.() -> Unit): SessionBuilder {
        permanentlyDeniedArguments(Arguments().apply(block))
        return this
    }

    fun onRationaleAccepted(block: (Chain) -> Unit): SessionBuilder {
        this.allowRationaleCall = block
        return this;
    }

    fun onRationaleRefused(block: (Chain) -> Unit): SessionBuilder {
        this.refuseRationaleCall = block
        return this
    }

    fun onGranted(block: (Int, List<String>, Boolean) -> Unit): SessionBuilder {
        grantedCall = block
        return this
    }

    fun onDenied(block: (Int, List<String>, List<String>) -> Unit): SessionBuilder {
        deniedCall = block
        return this
    }

    @Deprecated("kotlin first")
    fun callback(calls: PermissionCallbacks): SessionBuilder {
        // Overwrites the granted, denied and finished callbacks in one call, replacing any lambdas
        // set earlier through onGranted, onDenied or onFinished.
        grantedCall = { requestCode, perms, all -> calls.onPermissionsGranted(requestCode, perms, all) }
        deniedCall = { requestCode, denied, permanentlyDenied -> calls.onPermissionsDenied(requestCode, denied, permanentlyDenied) }
        finishCall = { result -> calls.onPermissionsResult(result) }
        return this
    }

    // The Int arguments are passed through unchanged to RationalUIStrategy as calledCount and showCount.
    fun rationalStrategy(strategy: (Chain, Int, Int) -> Boolean): SessionBuilder {
        rationaleStrategy = RationalUIStrategy { chain, calledCount, showCount -> strategy(chain, calledCount, showCount) }
        return this
    }

    fun rationalStrategy(strategy: RationalUIStrategy) = apply { rationaleStrategy = strategy }

    // Read from Runtime.defaultProfiles when the builder is constructed, not when request() runs.
    private var rationaleStrategy: RationalUIStrategy = Runtime.defaultProfiles.rationaleUIStrategy
    // Default limits are one rationale showing and zero retries unless maxRationCount/tips or
    // retry change them.
    private var maxRationaleCount = 1
    private var maxRetryCount: Int = 0

    // These callbacks are public, so they can be assigned directly as well as through the fluent
    // setters.
    var allowRationaleCall: ((Chain) -> Unit)? = null
    var refuseRationaleCall: ((Chain) -> Unit)? = null
    var grantedCall: ((Int, List<String>, Boolean) -> Unit)? = null
    var deniedCall: ((Int, List<String>, List<String>) -> Unit)? = null
    var finishCall: ((PermissionResult) -> Unit)? = null
    var block: (() -> Unit)? = null

    private var rationaleArgs: Arguments? = null
    private var permanentlyDeniedArgs: Arguments? = null

    fun request() {
        if (permissions.isEmpty()) {
            throw IllegalArgumentException("request permissions can not be empty")
        }
        val valid = target.isValid()
        // An invalid target throws unless FLAG_IGNORE_EXCEPTIONS is set, in which case the next
        // check makes the request return silently.
        if (!(valid || (mFlag and Permissions.FLAG_IGNORE_EXCEPTIONS != 0))) {//Activity或者fragment有效性检测
            throw IllegalArgumentException("can not request permission when context is finish or destroyed")
        }
        if (!valid) {
            return;
        }
        val context = target.getContext()
        // The thread check runs after the target is validated, so an invalid target is rejected or
        // ignored on any thread.
        if (Looper.getMainLooper() !== Looper.myLooper()) {
            throw IllegalArgumentException("must request permission on Main Thread")
        }

        val client = Runtime.client
        // The port chosen here is used both for the granted check and for mark(), so both see the
        // same context, permissions and flags.
        val port = client.forMatchPort(context, permissions, mFlag)
        //当状态确定的时候 比如说被授权 回调后走granted流程
        val shouldAccess = client.shouldAccessPermission(context, port, permissions, mFlag)
        if (!shouldAccess) { //已经授权,下面不走了
            // No Session is created on this path, so finishCall and the rationale callbacks are
            // never invoked for it.
            runOnGrantedBeforeRequest()
            //granted 完结
            return
        }


        // Runs only when access is still needed; its result travels inside the Chain.
        val control = port.mark(target, permissions, mFlag)
        //未授权 准备chain
        val chain = Chain(permissions,
                rationaleArgs, permanentlyDeniedArgs,
                maxRetryCount, maxRationaleCount,
                control, rationaleStrategy);
        //准备request

        val request = Session(
                port,
                target,
                chain,
                grantedCall,
                deniedCall,
                finishCall,
                allowRationaleCall,
                refuseRationaleCall,
                block
        );
        //提交请求
        Runtime.schedule(target, request)
    }

    private fun runOnGrantedBeforeRequest() {
        // block takes precedence over grantedCall. With neither set, nothing runs.
        if (block != null) {
            block!!()
        } else if (grantedCall != null) {
            // Reports request code 0 and all requested permissions as granted.
            grantedCall!!(0, permissions.asList(), true)
        }
    }

    fun request(block: SessionBuilder.() -> Unit) {
        // Applies the configuration block to this builder first, so request() sees its settings.
        block(this)
        request()
    }

}
