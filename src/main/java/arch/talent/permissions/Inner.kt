package arch.talent.permissions

/**
 * The ROM behind DevieCompat's queries: the phone type from the vendor handlers and the manufacturer
 * (found once), the MIUI and EMUI versions from system properties.
 */
internal object Inner {

    private val type: Int by lazy {
        when {
            MeiZu.isDevice() -> PHONE_TYPE_MEI_ZU
            manufacturer.contains("HUAWEI") -> PHONE_TYPE_HUA_WEI
            OPPO.isDevice() -> PHONE_TYPE_OPPO
            QiKu.isDevice() -> PHONE_TYPE_QIKU
            XiaoMi.isDevice() -> PHONE_TYPE_XIAO_MI
            manufacturer.contains("VIVO") -> PHONE_TYPE_VIVO
            LeShi.isDevice() -> PHONE_TYPE_LS
            manufacturer.contains("COOLPAD") -> PHONE_TYPE_COOLPAD
            Samsung.isDevice() -> PHONE_TYPE_SAMSUNG
            SONY.isDevice() -> PHONE_TYPE_SONY
            LG.isDevice() -> PHONE_TYPE_LG
            manufacturer.contains("SMARTISAN") -> PHONE_TYPE_SMARTISAN
            else -> PHONE_TYPE_PROTOGENESIS
        }
    }

    fun getPhoneType(): Int = type

    /**
     * A vendor ROM: below Android 6 its own permission manager is not seen by checkSelfPermission.
     */
    fun isSpecialApplyDevice(): Boolean = type != PHONE_TYPE_PROTOGENESIS

    /**
     * "V12" gives 12; -1 when the ROM is not MIUI.
     */
    fun getMiUIVersion(): Int =
        getSystemProperty("ro.miui.ui.version.name")?.removePrefix("V")?.toIntOrNull() ?: -1

    fun getHWEmuiVersion(): String = getSystemProperty("ro.build.version.emui") ?: ""
}
