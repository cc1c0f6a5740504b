/*
 * Routes permission prompts and settings-page launches through the wrapped framework Fragment, so
 * their results arrive at that fragment's callbacks.
 */
package v3.arch.permissions

import android.app.Fragment
import android.content.Intent

/**
 * 以 framework [Fragment] 发起申请的 [HolderTarget]
 */
data class FragmentHolder(val fragment: Fragment) : HolderTarget(fragment.activity) {
    override fun requestPermission(permissions: Array<String>, code: Int) {
        fragment.requestPermissions(permissions, code)
    }

    override fun startActivityForResult(intent: Intent, code: Int) {
        fragment.startActivityForResult(intent, code)
    }
}
