/*
 * Shared device helpers: version constants for phone types, the uppercased manufacturer used by
 * every vendor isDevice check, a lookup of specific manufacturer-model pairs, a getprop reader,
 * and an intent-resolution check that vendor handlers use before launching screens. Phone-type and
 * ROM-version queries delegate to Inner.
 */
package arch.talent.permissions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import v3.arch.permissions.HolderTarget

/**
 * Integer codes compared against getPhoneType(); the isXiaoMiPhone-style properties below compare
 * against these.
 */
const val PHONE_TYPE_PROTOGENESIS = 0
const val PHONE_TYPE_MEI_ZU = 1
const val PHONE_TYPE_HUA_WEI = 2
const val PHONE_TYPE_OPPO = 3
const val PHONE_TYPE_QIKU = 4
const val PHONE_TYPE_XIAO_MI = 5
const val PHONE_TYPE_VIVO = 6
const val PHONE_TYPE_LS = 7
const val PHONE_TYPE_COOLPAD = 8
const val PHONE_TYPE_SAMSUNG = 9
const val PHONE_TYPE_SONY = 10
const val PHONE_TYPE_LG = 11
const val PHONE_TYPE_SMARTISAN = 12

private val sDefferDevices = listOf(
        "SONY#F8332",
        "..."
)

/**
 * Computed once at load with Locale.ENGLISH, so uppercase mapping does not depend on the device
 * locale.
 */
val manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH)

fun isDefferDevices(): Boolean {
    // The key joins manufacturer and model with '#', e.g. SONY plus F8332 gives "SONY#F8332",
    // matching the list entry.
    val key = manufacturer + "#" + Build.MODEL
    return sDefferDevices.contains(key)
}

fun isSpecialApplyDevice(): Boolean {
    return Inner.isSpecialApplyDevice()
}

fun getPhoneType(): Int {
    return Inner.getPhoneType()
}

/**
 * 获取 MIUI 版本号
 */
val xMiUIVersion: Int
    get() = Inner.getMiUIVersion()

/**
 * 获取 emui 版本号
 */
val hwEmuiVersion: String
    get() = Inner.getHWEmuiVersion()

val isXiaoMiPhone: Boolean
    get() = Inner.getPhoneType() == PHONE_TYPE_XIAO_MI

val isMeizuPhone: Boolean
    get() = Inner.getPhoneType() == PHONE_TYPE_MEI_ZU

val isOppoPhone: Boolean
    /**
     * 判断是否是Oppo手机
     */
    get() = Inner.getPhoneType() == PHONE_TYPE_OPPO

fun goAppSettings(starter: HolderTarget, requestCode: Int) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", starter.packageName, null))
    starter.startActivityForResult(intent, requestCode)
}

/**
 * Runs getprop as a process and returns only the first output line, or null on IOException or when
 * nothing is printed.
 */
internal fun getSystemProperty(propName: String): String? {
    var input: BufferedReader? = null
    try {
        val p = Runtime.getRuntime().exec("getprop $propName")
        input = BufferedReader(InputStreamReader(p.inputStream), 1024)
        return input.readLine()
    } catch (ex: IOException) {
        return null
    } finally {
        // The reader is closed in finally on both paths, and a close failure is swallowed so it
        // cannot replace the result.
        if (input != null) {
            try {
                input.close()
            } catch (e: IOException) {
                // ignore
            }
        }
    }
}

fun isIntentAvailable(intent: Intent?, context: Context): Boolean {
    // True only for a non-null intent that resolves to at least one activity accepting the default
    // category.
    return intent != null && context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size > 0
}
