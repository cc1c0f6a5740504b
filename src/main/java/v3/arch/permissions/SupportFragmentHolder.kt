/*
 * Lets an androidx Fragment serve as the request host. Permission prompts and settings screens
 * start from the fragment, so their results return to its callbacks.
 */
package v3.arch.permissions

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * 以 androidx [Fragment] 发起申请的 [HolderTarget]
 */
data class SupportFragmentHolder(val fragment: Fragment) : HolderTarget(fragment.activity) {
    override fun requestPermission(permissions: Array<String>, code: Int) {
        fragment.requestPermissions(permissions, code)
    }

    override fun startActivityForResult(intent: Intent, code: Int) {
        fragment.startActivityForResult(intent, code)
    }

}
