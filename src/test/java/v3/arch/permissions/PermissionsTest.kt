/*
 * Robolectric tests of the permission requests started with access, and of the check helpers. Each
 * test starts a request and then plays the platform's answer itself: it grants permissions on the
 * shadows and calls onRequestPermissionsResult or onActivityResult on the hold fragment or holder
 * activity. It then compares the lines the callbacks appended to calls. One test swaps the UI
 * factory, which is global, and puts the default panels back in a finally block so later tests get
 * the default dialogs.
 */
package v3.arch.permissions

import android.Manifest.permission.ACCESS_NOTIFICATION_POLICY
import android.Manifest.permission.CAMERA
import android.Manifest.permission.PACKAGE_USAGE_STATS
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_SETTINGS
import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import arch.talent.permissions.PermissionClient
import arch.talent.permissions.proto.PermissionUIFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One line per callback, in call order. Tests compare the whole list, so an extra, missing or
     * reordered callback fails.
     */
    private val calls = mutableListOf<String>()
    /**
     * The request code that results are delivered with. A request answered without asking reports
     * 0 instead.
     */
    private val code = Runtime.permissionRequestCode

    /**
     * Registers all five callbacks. In the granted line, all is true only when every asked
     * permission was granted. In the denied line, forGood lists the permissions denied for good,
     * and it is empty when a rationale may still be shown.
     */
    private fun SessionBuilder.record() {
        onGranted { c, p, all -> calls += "granted $c $p $all" }
        onDenied { c, d, forGood -> calls += "denied $c $d $forGood" }
        onFinished { calls += "finished $it" }
        onRationaleAccepted { calls += "rationale accepted" }
        onRationaleRefused { calls += "rationale refused" }
    }

    /**
     * access posts its work to the main looper. Until this runs, no hold fragment is attached and
     * no dialog is shown.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The cast throws if no hold fragment was added, so a request that was never asked fails here.
     */
    private fun holder(a: Activity) = a.fragmentManager.findFragmentByTag("FrameworkHoldFragment") as HoldFragment

    private fun ask(a: Activity, vararg permissions: String) {
        a.access(arrayOf(*permissions)) { record() }
        idle()
    }

    /**
     * Marks the permission as denied before but still askable. The library reads this both for the
     * rationale dialog and for the forGood split.
     */
    private fun rationale(permission: String) =
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)

    /**
     * The idle lets the callbacks posted by the button run before the test asserts.
     */
    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    @Test
    fun activityRequestIsAskedByItsHoldFragment() {
        val a = activity()
        ask(a, CAMERA)
        // Nothing is reported until a result reaches the holder.
        assertEquals(listOf<String>(), calls)
        shadowOf(app).grantPermissions(CAMERA)
        // In these arrays 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        holder(a).onRequestPermissionsResult(code, arrayOf(CAMERA), intArrayOf(0))
        assertEquals(listOf("granted $code [$CAMERA] true", "finished GRANTED"), calls)
    }

    @Test
    fun fragmentActivityRequestGrantsOneAndDeniesTheOther() {
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ask(a, CAMERA, RECORD_AUDIO)
        // A FragmentActivity gets the support hold fragment, and both permissions go out in one
        // request.
        assertArrayEquals(arrayOf(CAMERA, RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(CAMERA)
        rationale(RECORD_AUDIO) // denied this time, not for good
        val holder = a.supportFragmentManager.findFragmentByTag("SupportHoldFragment") as SupportHoldFragment
        holder.onRequestPermissionsResult(code, arrayOf(CAMERA, RECORD_AUDIO), intArrayOf(0, -1))
        // CAMERA is granted and RECORD_AUDIO is denied with rationale set. So granted carries
        // all=false, forGood is empty, and the request finishes DENIED.
        assertEquals(listOf("granted $code [$CAMERA] false", "denied $code [$RECORD_AUDIO] []", "finished DENIED"), calls)
    }

    @Test
    fun contextRequestIsAskedByTheHolderActivity() {
        // The application is not an activity, so the request is handed to PermissionHolderActivity
        // through an intent.
        app.access(CAMERA) { record() }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PermissionHolderActivity::class.java.name, intent.component!!.className)
        // Builds the activity that the intent would have started, so it can ask and receive the
        // result.
        val holder = Robolectric.buildActivity(PermissionHolderActivity::class.java, intent).setup().get()
        assertArrayEquals(arrayOf(CAMERA), shadowOf(holder).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(CAMERA)
        holder.onRequestPermissionsResult(code, arrayOf(CAMERA), intArrayOf(0))
        assertEquals(listOf("granted $code [$CAMERA] true", "finished GRANTED"), calls)
        // The holder activity closes itself once the request is answered.
        assertTrue(holder.isFinishing)
    }

    @Test
    fun holderActivityThatNeverStartsEndsInErrorAndLeavesNoChainBehind() {
        app.access(CAMERA) { record() }
        // The holder activity is never built. After five seconds the request ends with ERROR
        // alone, with no granted or denied line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("finished ERROR"), calls)
        calls.clear()
        val a = activity()
        // A later request from an activity still runs normally, so the stalled request left
        // nothing blocking it.
        ask(a, RECORD_AUDIO)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        holder(a).onRequestPermissionsResult(code, arrayOf(RECORD_AUDIO), intArrayOf(0))
        assertEquals(listOf("granted $code [$RECORD_AUDIO] true", "finished GRANTED"), calls)
    }

    @Test
    fun alreadyGrantedIsAnsweredAtOnce() {
        shadowOf(app).grantPermissions(CAMERA)
        val a = activity()
        a.access(CAMERA) { record() }
        // The answer is synchronous, before any idle, with code 0 and no finished line.
        assertEquals(listOf("granted 0 [$CAMERA] true"), calls)
        // Idling first lets any posted fragment transaction run before the fragment is looked up.
        idle()
        assertNull(a.fragmentManager.findFragmentByTag("FrameworkHoldFragment"))
    }

    @Test
    fun checkWithoutAskingAndRationale() {
        val a = activity()
        assertFalse(app.checkPermission(CAMERA))
        assertTrue(app.shouldAccessPermission(arrayOf(CAMERA)))
        assertTrue(PermissionClient().shouldRequestPermission(app, CAMERA))
        // No rationale is set yet, so this is false.
        assertFalse(a.shouldRationale(CAMERA))
        rationale(CAMERA)
        // Only CAMERA has a rationale, yet the list gives true: one such permission in the list is
        // enough.
        assertTrue(a.shouldRationale(listOf(RECORD_AUDIO, CAMERA)))
        shadowOf(app).grantPermissions(CAMERA)
        assertTrue(app.checkPermission(CAMERA))
        // checkPermission and shouldAccessPermission give opposite answers for the same
        // permission.
        assertFalse(app.shouldAccessPermission(arrayOf(CAMERA)))
        assertTrue(app.checkPermissions(arrayOf(CAMERA)))
    }

    @Test
    fun rationaleDialogPositiveAsksAndNegativeEnds() {
        rationale(CAMERA)
        val a = activity()
        ask(a, CAMERA)
        // The default rationale dialog shows the permission name as its message.
        assertEquals(CAMERA, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        click(AlertDialog.BUTTON_POSITIVE)
        shadowOf(app).grantPermissions(CAMERA)
        holder(a).onRequestPermissionsResult(code, arrayOf(CAMERA), intArrayOf(0))
        // The rationale is accepted before the platform request is sent, so its line comes first.
        assertEquals(listOf("rationale accepted", "granted $code [$CAMERA] true", "finished GRANTED"), calls)

        calls.clear()
        rationale(RECORD_AUDIO)
        activity().access(RECORD_AUDIO) {
            record()
            // These arguments replace the default title, message and button texts of the rationale
            // dialog.
            rationalArguments { title = "Microphone"; description = "To hear you"; positive = "Go on"; negative = "Not now" }
        }
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Microphone", shadowOf(dialog).title.toString())
        assertEquals("To hear you", shadowOf(dialog).message.toString())
        assertEquals("Go on", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals("Not now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        click(AlertDialog.BUTTON_NEGATIVE)
        // Refusing the rationale ends the request without any platform result: it is denied with
        // an empty forGood list.
        assertEquals(listOf("rationale refused", "denied $code [$RECORD_AUDIO] []", "finished DENIED"), calls)
    }

    @Test
    fun permanentlyDeniedDialogsOfACallersFactoryAndTheDefault() {
        // Captures what the custom panel received, so the test can answer the panel itself.
        var shown: Pair<UIResponder, Chain>? = null
        @Suppress("DEPRECATION")
        uiFactory {
            uiFactory(object : PermissionUIFactory {
                override fun onRationale(activity: Activity, responder: UIResponder, chain: Chain) {}
                override fun onPermanentlyDenied(activity: Activity, responder: UIResponder, chain: Chain) {
                    shown = responder to chain
                }
            })
        }
        try {
            val a = activity()
            ask(a, CAMERA)
            holder(a).onRequestPermissionsResult(code, arrayOf(CAMERA), intArrayOf(-1))
            // A denial with no rationale set opens the permanently-denied panel, and nothing is
            // reported until that panel is answered.
            assertEquals(listOf<String>(), calls)
            // A positive answer opens the app's details page in Settings.
            shown!!.first.responsePositive(shown!!.second) // to the permission page
            val page = shadowOf(a).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.action)
            assertEquals("package:${app.packageName}", page.dataString)
            shadowOf(app).grantPermissions(CAMERA)
            // The result code is RESULT_CANCELED, yet the request is granted, because CAMERA was
            // granted in the shadow meanwhile.
            holder(a).onActivityResult(code, Activity.RESULT_CANCELED, null)
            assertEquals(listOf("granted $code [$CAMERA] true", "finished GRANTED"), calls)
        } finally {
            uiFactory {
                rationalePanel(UIProfile()::onRationale)
                permanentlyDeniedPanel(UIProfile()::onPermanentlyDenied)
            }
        }

        calls.clear()
        val a = activity()
        a.access(RECORD_AUDIO) { record(); permanentlyDeniedArguments { title = "Microphone" } }
        idle()
        holder(a).onRequestPermissionsResult(code, arrayOf(RECORD_AUDIO), intArrayOf(-1))
        assertEquals("Microphone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        // With no message set, the panel shows the permission names.
        assertEquals(RECORD_AUDIO, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()) // unset: the names
        click(AlertDialog.BUTTON_NEGATIVE)
        // A negative answer on the default panel reports RECORD_AUDIO as denied for good.
        assertEquals(listOf("denied $code [$RECORD_AUDIO] [$RECORD_AUDIO]", "finished DENIED"), calls)
    }

    @Test
    fun specialAccessChecksAndPages() {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        val usage = AppOpsManager.OPSTR_GET_USAGE_STATS
        // All four special accesses start out not granted, so each one leads to a settings page.
        appOps.setMode(usage, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.setNotificationPolicyAccessGranted(false)
        notifications.setNotificationsEnabled(false)
        val a = activity()
        // Asserts the access is still needed, asks for it, and returns the page that was started
        // for it.
        fun page(permission: String): Intent {
            assertTrue(app.shouldAccessPermission(arrayOf(permission)))
            ask(a, permission)
            return shadowOf(a).nextStartedActivity
        }

        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, page(PACKAGE_USAGE_STATS).action)
        appOps.setMode(usage, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // The usage mode was allowed before returning, so this result is reported as granted.
        holder(a).onActivityResult(code, Activity.RESULT_OK, null)

        // no screen handles the write settings action here: the app's details page instead
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page(WRITE_SETTINGS).action)
        // Write settings was never allowed, so returning from its page gives a denial.
        holder(a).onActivityResult(code, Activity.RESULT_CANCELED, null)

        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, page(ACCESS_NOTIFICATION_POLICY).action)
        notifications.setNotificationPolicyAccessGranted(true)
        holder(a).onActivityResult(code, Activity.RESULT_OK, null)

        assertEquals(listOf("granted $code [$PACKAGE_USAGE_STATS] true", "finished GRANTED",
                "denied $code [$WRITE_SETTINGS] []", "finished DENIED",
                "granted $code [$ACCESS_NOTIFICATION_POLICY] true", "finished GRANTED"), calls)
        // Notification posting is judged by whether notifications are enabled.
        assertTrue(app.shouldAccessPermission(arrayOf(POST_NOTIFICATIONS)))
        notifications.setNotificationsEnabled(true)
        assertFalse(app.shouldAccessPermission(arrayOf(POST_NOTIFICATIONS)))
    }
}
