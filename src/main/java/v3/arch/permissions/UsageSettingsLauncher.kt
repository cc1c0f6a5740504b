/*
 * Opens the system usage-access settings screen through the holder and ignores permissions and
 * flag. The outcome returns as an activity result with code.
 */
package v3.arch.permissions

import android.content.Intent
import android.provider.Settings

/**
 * 申请 [android.permission.PACKAGE_USAGE_STATS] 时打开使用情况访问设置页
 */
internal object UsageSettingsLauncher : (HolderTarget, Array<String>, Int, Int) -> Unit {
    override fun invoke(holderTarget: HolderTarget, permissions: Array<String>, flag: Int, code: Int) {
        holderTarget.startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), code)
    }
}
