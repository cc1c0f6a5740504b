/*
 * Runs the permission library under Robolectric on a plain Activity, whose requests go through a
 * HoldFragment found by its tag. One test opens device settings pages directly through a
 * HolderTarget and then through the auto-start port, feeding the page's result back into the
 * holder by hand; the other walks the older builder API from the rationale dialog to the grant and
 * records the callbacks in order.
 */
package arch.talent.permissions

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import v3.arch.permissions.HoldFragment
import v3.arch.permissions.HolderTarget
import v3.arch.permissions.PermissionResult
import v3.arch.permissions.Permissions
import v3.arch.permissions.Runtime
import v3.arch.permissions.access

@RunWith(RobolectricTestRunner::class)
class PermissionClientTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The request code the chain in the second test uses, so the grant handed to the holder must
     * carry it and the callbacks report it.
     */
    private val code = Runtime.permissionRequestCode
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The holder fragment added to the activity; the tests call its result methods directly to
     * play the system's answer.
     */
    private fun holder() = activity.fragmentManager.findFragmentByTag("FrameworkHoldFragment") as HoldFragment

    @Test
    fun vendorPagesAndTheFallbackToAppSettings() {
        // The test device has the plain phone type, so the vendor pages below are opened by
        // calling each vendor's object directly.
        assertEquals(PHONE_TYPE_PROTOGENESIS, getPhoneType())
        assertFalse(isXiaoMiPhone)
        val target = HolderTarget(activity)
        XiaoMi.goPermissionSettings(target, 7)
        // HolderTarget starts pages from an Activity for result, so this one is read from the
        // for-result list, with its package extra and code 7.
        var page = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.miui.permcenter.permissions.AppPermissionsEditorActivity", page.intent.component!!.className)
        assertEquals(app.packageName, page.intent.getStringExtra("extra_pkgname"))
        assertEquals(7, page.requestCode)
        MeiZu.goOverLayerSettings(target, 7)
        assertEquals("com.meizu.safe.security.SHOW_APPSEC", shadowOf(activity).nextStartedActivity.action)
        LeShi.goAutoStartSettings(target, 7)
        assertEquals("com.letv.android.letvsafe.AutobootManageActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        Permissions.goPermissionPage(target, 7) // no vendor page for this device
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // auto start through its port: the base page (vivo's) is not installed, so the app's settings
        var result: PermissionResult? = null
        // The request runs once the main looper is idled; onFinished receives the chain's final
        // result.
        activity.access(Permissions.AUTO_START_UP) { onFinished { result = it } }
        idle()
        page = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.intent.action)
        holder().onActivityResult(page.requestCode, Activity.RESULT_CANCELED, null)
        assertEquals(PermissionResult.DENIED, result) // it cannot be checked
    }

    @Test
    @Suppress("DEPRECATION")
    fun olderApiWithItsCallbacks() {
        val calls = mutableListOf<String>()
        // With the rationale flag set, the chain shows its rationale dialog before any prompt, and
        // the positive button below lets the request go on.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        PermissionClient().newChain(activity).permissions(CAMERA)
                .callback(object : PermissionCallbacks {
                    override fun onPermissionsGranted(requestCode: Int, perms: List<String>, all: Boolean) {
                        calls += "granted $requestCode $perms $all"
                    }
                    override fun onPermissionsDenied(requestCode: Int, denied: List<String>, permanentlyDenied: List<String>) {
                        calls += "denied $requestCode $denied $permanentlyDenied"
                    }
                    override fun onPermissionsResult(result: PermissionResult) {
                        calls += "result $result"
                    }
                })
                .rationCallbacks(object : RationaleCallbacks {
                    override fun onRationaleAccepted(requestCode: Int) {
                        calls += "rationale accepted $requestCode"
                    }
                    override fun onRationaleDenied(requestCode: Int) {
                        calls += "rationale denied $requestCode"
                    }
                })
                .build().request()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The permission is granted in the shadow before the answer arrives, so a check after it
        // holds too; grant result 0 is PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(CAMERA)
        holder().onRequestPermissionsResult(code, arrayOf(CAMERA), intArrayOf(0))
        // Rationale acceptance comes first, then the granted list with all set to true, then the
        // overall result.
        assertEquals(listOf("rationale accepted $code", "granted $code [$CAMERA] true", "result GRANTED"), calls)
    }
}
