/*
 * Reports whether the app's notifications are enabled, treating every device below Lollipop as
 * enabled; the permission and flag arguments are ignored.
 */
package v3.arch.permissions

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

object NotificationEnabledCheck : (Context, String, Int) -> Boolean {
    override fun invoke(context: Context, permission: String, flag: Int): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) true
        else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }
}
