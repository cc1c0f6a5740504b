package v3.arch.permissions

import android.app.Activity
import android.content.Context
import androidx.fragment.app.FragmentActivity

/**
 * A request from a plain Context, asked through [PermissionHolderActivity].
 */
class ContextTarget(context: Context) : ClientTarget(context)

/**
 * A request from an Activity, asked through a [HoldFragment] added to it.
 */
class ActivityTarget(val activity: Activity) : ClientTarget(activity)

/**
 * A request from a FragmentActivity, asked through a [SupportHoldFragment] added to it.
 */
class FragmentActivityTarget(val activity: FragmentActivity) : ClientTarget(activity)
