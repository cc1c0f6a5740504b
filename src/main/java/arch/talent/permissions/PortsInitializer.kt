/*
 * Builds a fresh list of PermissionPortImpl objects on each call. Each port gets its permission as
 * name, a matcher, a checker and either its own ask or the default scheduler. The asks come in two
 * forms: launch adapts a launcher to the port's array type, and page opens a settings page of the
 * DeviceFeatures picked once for this device. Requests go to a port only when its matcher accepts
 * every permission in them.
 */
package arch.talent.permissions

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import v3.arch.permissions.HolderTarget
import v3.arch.permissions.NotificationEnabledCheck
import v3.arch.permissions.NotificationPolicyLauncher
import v3.arch.permissions.PermissionPort
import v3.arch.permissions.PermissionPortImpl
import v3.arch.permissions.Permissions
import v3.arch.permissions.UsageAccessChecker
import v3.arch.permissions.UsageSettingsLauncher
import v3.arch.permissions.WriteSettingsCheck
import v3.arch.permissions.WriteSettingsLauncher
import v3.arch.permissions.set

/**
 * The special ports, each taking a request for its one permission: usage access, write settings,
 * notification policy access, notifications, overlay, and the vendor's start-up pages (which cannot be
 * checked). A vendor page that fails opens the app's settings page. Any other request goes to
 * PermissionClient's runtime port.
 */
internal object PortsInitializer : () -> List<PermissionPort> {

    /**
     * Chosen on the first page opened and kept after that. It is the first of the eight vendor
     * handlers, in this order, whose isDevice is true, so the order settles which handler wins.
     * Basic() is used when none match.
     */
    private val device: DeviceFeatures by lazy {
        listOf(MeiZu, XiaoMi, OPPO, LeShi, Samsung, SONY, LG, QiKu).firstOrNull { it.isDevice() } ?: Basic()
    }

    /**
     * The three start-up checks return false every time, so those permissions always count as not
     * granted and each request opens the vendor page. The notification-policy and overlay checks
     * count as granted below Android 6.
     */
    override fun invoke(): List<PermissionPort> = listOf(
            port(Manifest.permission.PACKAGE_USAGE_STATS, UsageAccessChecker, launch(UsageSettingsLauncher)),
            port(Manifest.permission.WRITE_SETTINGS, WriteSettingsCheck, launch(WriteSettingsLauncher)),
            port(Manifest.permission.ACCESS_NOTIFICATION_POLICY, { context, _, _ ->
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context.getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager).isNotificationPolicyAccessGranted
            }, launch(NotificationPolicyLauncher)),
            port(Manifest.permission.POST_NOTIFICATIONS, NotificationEnabledCheck, null),
            port(Manifest.permission.SYSTEM_ALERT_WINDOW, { context, _, _ ->
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
            }, page(DeviceFeatures::goOverLayerSettings)),
            port(Permissions.AUTO_START_UP, { _, _, _ -> false }, page(DeviceFeatures::goAutoStartSettings)),
            port(Permissions.ASSOCIATE_START_UP, { _, _, _ -> false }, page(DeviceFeatures::goAssociationStartSettings)),
            port(Permissions.BACKGROUND_ACTIVITY_START_UP, { _, _, _ -> false }, page(DeviceFeatures::goBackgroundStartUpSettings))
    )

    /**
     * A port for [permission]; a null ask asks through the runtime prompt.
     */
    private fun port(permission: String,
                     check: (Context, String, Int) -> Boolean,
                     ask: ((HolderTarget, Array<out String>, Int, Int) -> Unit)?): PermissionPort =
            PermissionPortImpl().apply {
                set.name(permission)
                // A request matches only if every name in it is this port's permission. For
                // example, [WRITE_SETTINGS] matches the write-settings port, but [WRITE_SETTINGS,
                // CAMERA] matches none of these ports. An empty array makes all() true, so it
                // matches any port.
                matcher { _, permissions, _ -> permissions.all { it == permission } }
                checker(check)
                // Only the POST_NOTIFICATIONS port passes a null ask.
                if (ask != null) scheduler(ask) else defaultScheduler()
            }

    /**
     * Copies the covariant Array<out String> into a new Array<String>, because the launchers take
     * Array<String>.
     */
    private fun launch(launcher: (HolderTarget, Array<String>, Int, Int) -> Unit): (HolderTarget, Array<out String>, Int, Int) -> Unit =
            { target, permissions, flag, requestCode -> launcher(target, arrayOf(*permissions), flag, requestCode) }

    /**
     * Page asks ignore the permission array and the flag; only the target and the request code
     * reach the vendor page.
     */
    private fun page(open: DeviceFeatures.(HolderTarget, Int) -> Unit): (HolderTarget, Array<out String>, Int, Int) -> Unit =
            { target, _, _, requestCode ->
                try {
                    device.open(target, requestCode)
                } catch (e: Throwable) {
                    // Any Throwable from the vendor page, whatever its type, falls back to the
                    // app's settings page with the same request code.
                    goAppSettings(target, requestCode)
                }
            }
}
