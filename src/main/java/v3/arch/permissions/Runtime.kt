/*
 * Singleton runtime that dispatches permission sessions: schedule runs a session's port
 * immediately when it is not pending and otherwise queues the session in sessionsManager. Direct
 * scheduling turns the port's result into grantedCall and deniedCall invocations, retrying while
 * the result is a retry state and the chain still allows calls. beginCall starts a chain through
 * the same sessionsManager.
 */
package v3.arch.permissions

import android.annotation.SuppressLint
import arch.talent.permissions.PermissionClient

object Runtime : Calls {
    /**
     * 【默认】实现
     */
    internal val defaultProfiles = DefaultProfiles()
    const val permissionRequestCode: Int = 10010
    /**
     * 核心库，默认权限实现
     */
    @SuppressLint("StaticFieldLeak")
    internal val client = PermissionClient()
    internal val emptyArray = arrayOf<String>()

    /**
     * 【计划】的所有队列集合
     *
     * 集合中的每一个【会话】需要等待处理
     */
    internal val sessionsManager = SessionsManager()

    /**
     * 非挂起的计划直接执行，否则加入到执行队列中等待执行
     */
    fun schedule(target: ClientTarget, session: Session) {
        val port = session.sessionPort
        if (!port.isPendingApplicator) {
            this.scheduleDirectly(target, session, port)
        } else {
            sessionsManager.enqueue(session)
        }
    }

    private fun scheduleDirectly(target: ClientTarget, session: Session, sessionPort: PermissionPort) {
        /**
         * 触发计划,并根据结果决策下一步流程
         */
        val chain = session.chain
        val flag = chain.flag
        // Flag and permissions are read once, so every retry schedules with the same values.
        val permissions = chain.permissions
        var result: PermissionResult
        do {
            val scheduleResult = sessionPort
                .schedule(target.toHolderTarget(), permissions, flag, permissionRequestCode)
            // The chain is called after every schedule attempt, before the result is inspected.
            chain.call()
            // Pending and Error both map to ERROR on this direct path.
            if (scheduleResult is Pending) {
                result = PermissionResult.ERROR
            } else if (scheduleResult is Error) {
                result = PermissionResult.ERROR
            } else if (scheduleResult is GrantedResult) {
                val denied = scheduleResult.denied.isNotEmpty()
                // grantedCall fires for any GrantedResult, with the third argument saying whether
                // some were denied; granted [A] with denied [B] calls grantedCall(0, [A], true)
                // and then deniedCall(0, [B], empty).
                session.grantedCall?.invoke(0, scheduleResult.granted, denied)
                if (denied) {
                    session.deniedCall?.invoke(0, scheduleResult.denied, emptyList())
                    result = PermissionResult.DENIED
                } else {
                    result = PermissionResult.GRANTED
                }
            } else if (scheduleResult is DeniedResult) {
                session.deniedCall?.invoke(0, scheduleResult.denied, emptyList())
                result = PermissionResult.DENIED
            } else {
                throw NoWhenBranchMatchedException()
            }
        } while (result.isRetryState && !chain.isMaxCalls)
    }
    
    override fun beginCall(): Chain? = sessionsManager.beginCall()
}
