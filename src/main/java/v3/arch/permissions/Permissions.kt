/*
 * Holds the shared flag bits, special permission names, dialog extra keys and priority levels used
 * across the permission library, plus the entry point that opens a permission settings page.
 * goPermissionPage tries a vendor-specific screen chosen from getPhoneType and falls back to the
 * generic app settings page on any failure, both opened for result with the caller's request code.
 */
package v3.arch.permissions

import android.content.res.Resources
import android.os.Bundle
import arch.talent.permissions.LG
import arch.talent.permissions.LeShi
import arch.talent.permissions.MeiZu
import arch.talent.permissions.OPPO
import arch.talent.permissions.PHONE_TYPE_LG
import arch.talent.permissions.PHONE_TYPE_LS
import arch.talent.permissions.PHONE_TYPE_MEI_ZU
import arch.talent.permissions.PHONE_TYPE_OPPO
import arch.talent.permissions.PHONE_TYPE_QIKU
import arch.talent.permissions.PHONE_TYPE_SAMSUNG
import arch.talent.permissions.PHONE_TYPE_SONY
import arch.talent.permissions.PHONE_TYPE_XIAO_MI
import arch.talent.permissions.QiKu
import arch.talent.permissions.SONY
import arch.talent.permissions.Samsung
import arch.talent.permissions.XiaoMi
import arch.talent.permissions.getPhoneType
import arch.talent.permissions.goAppSettings

@Suppress("unused")
class Permissions {
    companion object {
        /**
         * Flag values are separate bits so they can be combined with or and tested with and, as
         * PermissionPortImpl.mark does with FLAG_ACCURATE_COMPAT.
         */
        const val FLAG_NONE = 0x0
        const val FLAG_ACCESS_LOW_API = 0x2

        const val FLAG_ACCURATE_COMPAT = 0x4
        const val FLAG_NOTICE_DENIED_PERMANENTLY = 0x10

        const val FLAG_RATIONAL_AUTO_MODE = 0x20
        const val FLAG_RATIONAL_NEW_FIRST = 0x40
        const val FLAG_FEATURE_PERMISSIONS = 0x1
        const val FLAG_DIALOG_PAGE = 0x200
        const val FLAG_IGNORE_RESULT = 0x100
        /**
         * Combines 0x100, 0x200, 0x4 and 0x1 into 0x305.
         */
        const val FLAG_IGNORE_PROTOCOL = FLAG_IGNORE_RESULT or FLAG_DIALOG_PAGE or FLAG_ACCURATE_COMPAT or FLAG_FEATURE_PERMISSIONS

        const val FLAG_IGNORE_EXCEPTIONS = 0x8


        /**
         * 特殊权限，开机自启动
         */
        const val AUTO_START_UP = "com.android.permission.cn.START_UP"
        /**
         * 特殊权限，允许关联管理
         */
        const val ASSOCIATE_START_UP = "com.android.permission.cn.ASSOCIATE_START_UP"

        /**
         * 特殊权限
         */
        const val BACKGROUND_ACTIVITY_START_UP = "com.android.permission.cn.ACTIVITY_BACKGROUND_START_UP"

        /**
         * Key strings for the title, rationale, negative and positive button texts and theme
         * values.
         */
        const val KEY_TITLE = "key_title"
        const val KEY_RATIONALE = "key_rationale"
        const val KEY_NEGATIVE = "key_negative"
        const val KEY_POSITIVE = "key_positive"
        const val KEY_THEME = "key_theme"
        const val FLAG_PERMANENTLY_DENIED_CLOSE = 0x80

        /**
         * Priorities run from Int.MIN_VALUE through steps of ten up to Int.MAX_VALUE, leaving room
         * between the named levels for custom values.
         */
        const val PRIORITY_LEVEL_LOWEST = Int.MIN_VALUE
        const val PRIORITY_LEVEL_1 = 10
        const val PRIORITY_LEVEL_2 = 20
        const val PRIORITY_LEVEL_3 = 30
        const val PRIORITY_LEVEL_4 = 40
        const val PRIORITY_LEVEL_5 = 50
        const val PRIORITY_LEVEL_6 = 60
        const val PRIORITY_LEVEL_7 = 70
        const val PRIORITY_LEVEL_8 = 80
        const val PRIORITY_LEVEL_9 = 90
        const val PRIORITY_LEVEL_HIGHEST = Int.MAX_VALUE

        const val TAG: String = "PermissionsDog"

        /**
         * The dialog texts and theme kept in a Bundle under the KEY_* names.
         */
        @JvmStatic
        fun toArguments(bundle: Bundle): Arguments = Arguments().apply {
            title = bundle.getString(KEY_TITLE)
            description = bundle.getString(KEY_RATIONALE)
            positive = bundle.getString(KEY_POSITIVE)
            negative = bundle.getString(KEY_NEGATIVE)
            theme = bundle.getInt(KEY_THEME)
        }

        @JvmStatic
        fun goPermissionPage(starter: HolderTarget, requestCode: Int) {
            // Any Throwable, including the NotFoundException for an unlisted phone type and the
            // NullPointerException for a missing context, leads to the app settings page instead.
            try {
                switchPermissionPage(starter, requestCode)
            } catch (e: Throwable) {
                goAppSettings(starter, requestCode)
            }
        }

        @JvmStatic
        private fun switchPermissionPage(starter: HolderTarget, requestCode: Int) {
            val phoneType = getPhoneType()
            // fails fast when the starter has no context
            starter.context!!
            // Each listed phone type code selects one vendor helper; the same starter and request
            // code are passed through unchanged.
            when (phoneType) {
                PHONE_TYPE_MEI_ZU -> {
                    MeiZu.goPermissionSettings(starter, requestCode)
                }
                PHONE_TYPE_XIAO_MI -> {
                    XiaoMi.goPermissionSettings(starter, requestCode)
                }
                PHONE_TYPE_OPPO -> {
                    OPPO.goPermissionSettings(starter, requestCode)
                }
                PHONE_TYPE_LS -> {
                    LeShi.goPermissionSettings(starter, requestCode)
                }
                PHONE_TYPE_SAMSUNG -> {
                    Samsung.goPermissionSettings(starter, requestCode)
                }
                PHONE_TYPE_SONY -> {
                    SONY.goPermissionSettings(starter, requestCode)
                }
                PHONE_TYPE_LG -> {
                    LG.goPermissionSettings(starter, requestCode)
                }
                PHONE_TYPE_QIKU -> {
                    QiKu.goPermissionSettings(starter, requestCode)
                }
                else -> {
                    // Phone types without a vendor branch end here, so that goPermissionPage falls
                    // back to goAppSettings.
                    throw Resources.NotFoundException()
                }
            }
        }
    }
}
