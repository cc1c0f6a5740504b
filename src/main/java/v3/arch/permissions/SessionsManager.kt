/*
 * Routes permission requests to a host that can show system prompts and tracks them until a result
 * is delivered. enqueue registers a Session under its Chain and queues it, then either starts
 * PermissionHolderActivity or attaches a headless holder fragment and calls its beginCall. The
 * host pulls the next Chain with beginCall, drives the request through call and the rationale
 * callbacks, and ends it with outCall. A main-thread Handler runs the activity-start timeout,
 * delayed runnables and cleanup of the fragment-manager caches.
 */
package v3.arch.permissions

import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue
import androidx.fragment.app.FragmentManager as AndroidXFragmentManager

/**
 * 管理当次有效的Sessions,配合 [HoldFragment]或者 [SupportHoldFragment] 使用
 */
class SessionsManager {
    /**
     * Tags under which holder fragments are added, so a later enqueue on the same activity finds
     * and reuses the existing holder.
     */
    private val frameworkTag = "FrameworkHoldFragment"
    private val supportTag = "SupportHoldFragment"

    /**
     * 等待被 [HoldFragment] 或 [SupportHoldFragment] 取出的申请
     */
    private val pendingSessions: Queue<Session> by lazy { LinkedList<Session>() }

    /**
     * 以 [Chain] 关联的进行中的 [Session]
     */
    private val accessSessions = androidx.collection.ArrayMap<Chain, Session>()

    /**
     * Holders that were added but may not be committed yet. findFragmentByTag misses them until
     * the asynchronous transaction runs, so this cache stops a second enqueue in that window from
     * adding a duplicate. Entries are dropped by the ID_REMOVE_FRAGMENT_MANAGER message.
     */
    private val frameworkHolders: HashMap<FragmentManager, HoldFragment> by lazy { HashMap<FragmentManager, HoldFragment>() }
    private val supportHolders: HashMap<AndroidXFragmentManager, SupportHoldFragment> by lazy { HashMap<AndroidXFragmentManager, SupportHoldFragment>() }

    /**
     * Message codes for uiHandler. All four differ, so removeMessages can cancel each kind on its
     * own.
     */
    val MSG_ACTIVITY_NOT_CREATED = 2
    val MSG_DEFFER_RUNNABLE = 3
    val MSG_RE_CHECK_PERMISSION = 4
    val ID_REMOVE_FRAGMENT_MANAGER = 1

    private val uiHandler: Handler by lazy {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {

                // Runs on the main looper, so timeout results and deferred runnables are delivered
                // on the UI thread.
                when (msg.what) {

                    MSG_ACTIVITY_NOT_CREATED -> {
                        if (msg.obj !is Session) {
                            return
                        }
                        // Timeout path: the holder activity did not report creation in time, so
                        // the request ends with ERROR. outCall does nothing if the chain already
                        // finished.
                        pendingSessions.remove(msg.obj)
                        outCall((msg.obj as Session).chain, PermissionResult.ERROR)
                    }

                    MSG_DEFFER_RUNNABLE -> {
                        if (msg.obj is Runnable) {
                            (msg.obj as Runnable).run()
                        }
                    }

                    // Does the same as the deferred runnable but has its own code and delay, so
                    // stopReCheckPageOpen cancels only this one.
                    MSG_RE_CHECK_PERMISSION -> {
                        if (msg.obj is Runnable) {
                            (msg.obj as Runnable).run()
                        }
                    }

                    ID_REMOVE_FRAGMENT_MANAGER -> {
                        removeFragmentManager(msg.obj)
                    }
                }

            }
        }
    }

    internal fun removeFragmentManager(mgr: Any) {
        if (mgr is FragmentManager) {
            frameworkHolders.remove(mgr)
        } else if (mgr is AndroidXFragmentManager) {
            supportHolders.remove(mgr)
        }
    }

    /**
     * activity创建完成，取消 [enqueue] 中设置的超时.
     *
     * @see [SessionsManager.enqueue]
     */
    internal fun notifyActivityCreated() {
        // Removes every pending timeout, not just one session's.
        uiHandler.removeMessages(MSG_ACTIVITY_NOT_CREATED)
    }

    internal fun markFeatureWork(r: Runnable) {
        val msg = uiHandler.obtainMessage(MSG_DEFFER_RUNNABLE, r)
        // Runs r on the main thread after 1000 ms unless unMarkFeatureWork cancels it first.
        uiHandler.sendMessageDelayed(msg, 1000)
    }

    internal fun startReCheckPageOpen(r: Runnable) {
        val msg = uiHandler.obtainMessage(MSG_RE_CHECK_PERMISSION, r)
        // Runs r after 4500 ms unless stopReCheckPageOpen removes it first.
        uiHandler.sendMessageDelayed(msg, 4500)
    }

    internal fun stopReCheckPageOpen() {
        uiHandler.removeMessages(MSG_RE_CHECK_PERMISSION)
    }

    internal fun unMarkFeatureWork() {
        uiHandler.removeMessages(MSG_DEFFER_RUNNABLE)
    }

    internal fun checkPermissionByMatchPort(port: PermissionPort, context: Context, permission: String, flag: Int): Boolean {
        if (port.check(context, permission, flag)) {
            return true
        }
        // The fallback applies only when the flag's 4 bit is set. Flag 5 gives 5 and 4 = 4, so
        // ExecPermissionChecker decides. Flag 3 gives 0, so the result is false.
        if (flag and Permissions.FLAG_ACCURATE_COMPAT != 0) {
            return ExecPermissionChecker.accessPermissionReal(context, permission)
        }
        return false
    }

    /**
     * 取用Session
     */
    internal fun takeSession(chain: Chain): Session? {
        return accessSessions[chain]
    }

    /**
     * 输出结果，不论授权成功与否.
     */
    internal fun outCall(chain: Chain, result: PermissionResult) {
        // Removing the session before invoking the callback makes finishCall fire at most once per
        // chain. A repeated or late call, such as the timeout after a normal finish, returns at
        // once.
        val session = accessSessions.remove(chain) ?: return
        session.finishCall?.invoke(result)
    }

    /**
     * 核心进入申请
     */
    internal fun enqueue(session: Session) {

        val target = session.target

        if (target is ContextTarget) {

            // The session is registered before startActivity, so the holder activity can poll it
            // as soon as it starts.
            pendingSessions.offer(session)
            accessSessions[session.chain] = session

            val intent = Intent(target.context, PermissionHolderActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            target.context.startActivity(intent)

            val msg = uiHandler.obtainMessage(MSG_ACTIVITY_NOT_CREATED, session)

            // If notifyActivityCreated is not called within 5000 ms, the handler finishes this
            // chain with ERROR.
            uiHandler.sendMessageDelayed(msg, 5 * 1000)


        } else if (target is FragmentActivityTarget) {
            val fm = target.activity.supportFragmentManager
            pendingSessions.offer(session)
            accessSessions[session.chain] = session
            // Looks for a holder first by tag, then in the cache for a commit still pending. A new
            // holder is added only when both lookups miss.
            var holdFragment = fm.findFragmentByTag(supportTag) as? SupportHoldFragment

            if (holdFragment == null) {
                holdFragment = supportHolders[fm]
            }

            if (holdFragment == null) {
                holdFragment = SupportHoldFragment()
                fm.beginTransaction().add(holdFragment, supportTag).commitAllowingStateLoss()
                supportHolders[fm] = holdFragment
                // Posted right after the commit, this clears the cache entry on a later main-loop
                // pass, once the added fragment can be found by tag.
                uiHandler.obtainMessage(ID_REMOVE_FRAGMENT_MANAGER, fm).sendToTarget()
            }

            holdFragment.beginCall()

        } else if (target is ActivityTarget) {
            val fm = target.activity.fragmentManager
            // With no fragment manager, the session is neither queued nor registered.
            if (fm != null) {
                pendingSessions.offer(session)
                accessSessions[session.chain] = session
                var holdFragment: HoldFragment? = fm.findFragmentByTag(frameworkTag) as? HoldFragment

                if (holdFragment == null) {
                    holdFragment = frameworkHolders[fm]
                }

                if (holdFragment == null) {
                    holdFragment = HoldFragment()
                    fm.beginTransaction().add(holdFragment, frameworkTag).commitAllowingStateLoss()
                    frameworkHolders[fm] = holdFragment
                    uiHandler.obtainMessage(ID_REMOVE_FRAGMENT_MANAGER, fm).sendToTarget()
                }

                holdFragment.beginCall()
            }
        } else {
            throw UnsupportedOperationException(target.javaClass.simpleName + " Not Support for runtimeScheduler")
        }

    }

    /**
     * 拒绝给予说明以后的权限
     */
    internal fun callRationaleDenied(chain: Chain) {
        // A chain already finished by outCall has no entry, so it is ignored.
        accessSessions[chain]?.refuseRationaleCall?.invoke(chain)
    }

    /**
     * 答应给予说明之后的权限
     */
    internal fun callRationaleAllowed(chain: Chain) {
        accessSessions[chain]?.allowRationaleCall?.invoke(chain)
    }

    /**
     * 通过 [Chain] 对应Session的 [PermissionPort] 开启内部申请
     */
    internal fun call(target: HolderTarget, chain: Chain) {
        // Throws if the chain has no live session, for example after outCall removed it.
        val port = accessSessions[chain]?.sessionPort!!
        port.schedule(target, chain.permissions, chain.flag, Runtime.permissionRequestCode)
    }

    /**
     * 从等待队列中取出下一个 [Chain]
     */
    internal fun beginCall(): Chain? {
        // FIFO order: sessions leave in enqueue order. Returns null when the queue is empty.
        return pendingSessions.poll()?.chain
    }
}
