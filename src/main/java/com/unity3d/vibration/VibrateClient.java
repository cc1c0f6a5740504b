/*
 * Plays vibrations through a Vibrator fetched once from Unity's current activity and cached in a
 * static field. Each public vibrate method first checks for the vibrator, and the pattern,
 * one-shot and predefined ones cancel any running vibration before starting. They use
 * VibrationEffect on API 26 and above and the older vibrate overloads below it. HapticFeedback
 * maps three strength levels to short patterns through VibrateMode. When VibrateMode returns
 * false, it falls back to the window decor view's built-in haptic feedback.
 */
package com.unity3d.vibration;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class VibrateClient {

    private static final String TAG = "VibrateClient";

    /**
     * Cached after the first lookup that finds a vibrator.
     */
    private static Vibrator sVibrator = null;

    /**
     * Level codes accepted by HapticFeedback and VibrateMode; any other value makes VibrateMode
     * return false.
     */
    private static final int HapticModeLight = 0;
    private static final int HapticModeMedium = 1;
    private static final int HapticModeHeavy = 2;

    /**
     * Legacy patterns: index 0 is the 50 ms wait before vibrating, and index 1 is the vibration
     * length.
     */
    private static final long[] PATTERN_LIGHT = {50, 50};    //50 ms
    private static final long[] PATTERN_MEDIUM = {50, 100};  //100ms
    private static final long[] PATTERN_HEAVY = {50, 120};   //120ms

    //Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    private static final long[] AmplitudePattern = {0, 10};
    /**
     * Paired with AmplitudePattern: a zero-length first segment at amplitude 1, then 10 ms at 30,
     * 40 or 70 out of 255 for light, medium and heavy.
     */
    private static final int[] amplitudesLight = {1, 30};
    private static final int[] amplitudesMedium = {1, 40};
    private static final int[] amplitudesHeavy = {1, 70};

    /**
     * Returns true at once when a Vibrator is cached; one is cached only once hasVibrator has
     * passed.
     */
    private static boolean CheckVibrator() {
        if (sVibrator != null) {
            return true;
        }

        // Failures are not cached, so each call repeats the lookup until a vibrator is found.
        Activity playerActivity = UnityPlayer.currentActivity;
        if (playerActivity == null) {
            Log.e(TAG, "PlayerActivity is null.");
            return false;
        }
        Vibrator vibrator = (Vibrator) playerActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            Log.e(TAG, "The device does not have vibrator service.");
            return false;
        }
        if (!vibrator.hasVibrator()) {
            Log.e(TAG, "The device does not have a vibrator.");
            return false;
        }
        sVibrator = vibrator;

        return true;
    }

    /**
     * 可以使用此方法检测当前设备是否支持调节振动振幅
     *
     * @return 可以调节振幅返回true，不可调节返回false
     */
    public static boolean hasAmplitudeControl() {
        // Calling this can also fill the vibrator cache as a side effect of CheckVibrator.
        if (CheckVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return sVibrator.hasAmplitudeControl();//仅Android 8.0 (API level 26)及以上版本可以使用此方法
            } else {
                // Before API 26 amplitude cannot be set.
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * 取消振动
     *
     */
    public static void Cancel() {
        // Does nothing until an earlier call has cached a vibrator; it does not perform the lookup
        // itself.
        if (sVibrator == null) {
            return;
        }

        sVibrator.cancel();
    }

    ////////////////////////////////震动API////////////////////////////////////////

    /**
     * 震动指定时长的时间
     *
     * @param milliseconds 震动的时长，毫秒
     */
    public static boolean Vibrate(long milliseconds) {
        if (!CheckVibrator()) {
            return false;
        }

        // Uses DEFAULT_AMPLITUDE, and unlike the other vibrate methods it does not cancel a
        // running vibration first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //***Vibration via Vibrator is deprecated as of API level 26.
            sVibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            sVibrator.vibrate(milliseconds);
        }
        return true;
    }

    /**
     * 模式化震动，Android 8.0 (API level 26)以上使用不推荐，推荐使用带振幅和重复次数参数的方法
     * Android 8.0 (API level 26)和以下通用
     *
     * @param pattern      震动模式，索引0为震动前的等待时长，之后交替为震动时长和等待时长。单位ms
     * @param repeatIndex  重复开始的索引，-1为不重复，小于-1返回false
     * @return 参数错误或设备不支持振动时返回false，否则返回true
     */
    public static boolean VibratePattern(long[] pattern, int repeatIndex) {
        if (!CheckVibrator()) {
            return false;
        }

        if (repeatIndex < -1) {
            return false;
        }
        // Stops any current vibration so the new pattern replaces it rather than overlapping;
        // repeatIndex -1 plays once, while 0 or more loops from that index until Cancel.
        sVibrator.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //***Vibration via Vibrator is deprecated as of API level 26.
            sVibrator.vibrate(VibrationEffect.createWaveform(pattern, repeatIndex));
        } else {
            sVibrator.vibrate(pattern, repeatIndex);
        }

        return true;
    }

    /**
     * 模式化震动，振幅仅在Android 8.0 (API level 26)及以上生效
     *
     * @param timings         震动模式，索引0为震动前的等待时长，之后交替为震动时长和等待时长。单位ms
     * @param amplitudes      震动模式的振幅，其长度与timings相等，值0-255
     * @param repeatIndex     重复开始的索引，-1为不重复，小于-1返回false
     * @return 参数错误或设备不支持振动时返回false，否则返回true
     */
    public static boolean VibratePattern(long[] timings, int[] amplitudes, int repeatIndex) {
        if (!CheckVibrator()) {
            return false;
        }
        if (repeatIndex < -1) {
            return false;
        }

        sVibrator.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 the amplitudes are dropped and only the timings play.
            sVibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, repeatIndex));
        } else {
            sVibrator.vibrate(timings, repeatIndex);
        }

        return true;
    }

    /**
     * 预定义震动，Android 10 (API level 29)及以上
     *
     * @param effectId 参考VibrationEffect, EFFECT_CLICK, EFFECT_DOUBLE_CLICK, EFFECT_TICK
     */
    public static boolean VibratePredefined(int effectId) {
        if (!CheckVibrator()) {
            return false;
        }
        // Cancellation happens before the version check, so below API 29 a running vibration is
        // still stopped even though nothing new plays and false is returned.
        sVibrator.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sVibrator.vibrate(VibrationEffect.createPredefined(effectId));

            return true;
        }

        return false;
    }

    /**
     * 单次震动一定时长，振幅仅在Android 8.0 (API level 26)及以上生效
     *
     * @param milliseconds 时长
     * @param amplitude    振幅，[1, 255] 或 VibrationEffect.DEFAULT_AMPLITUDE
     * @return 设备不支持振动时返回false，否则返回true
     */
    public static boolean VibrateOneShot(long milliseconds, int amplitude) {
        if (!CheckVibrator()) {
            return false;
        }
        sVibrator.cancel();
        // Below API 26 the amplitude argument is ignored and the device's default strength is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            sVibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
        else {
            sVibrator.vibrate(milliseconds);
        }

        return true;
    }


    private static boolean VibrateMode(int hapticMode) {
        if (!CheckVibrator()) {
            return false;
        }


        // Amplitude-based patterns need both API 26 and hardware amplitude control; otherwise the
        // same level falls through to the fixed-length legacy patterns, where strength comes only
        // from duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && sVibrator.hasAmplitudeControl()) {
            switch (hapticMode) {
                case HapticModeLight: {
                    return VibratePattern(AmplitudePattern, amplitudesLight, -1);
                }
                case HapticModeMedium: {
                    return VibratePattern(AmplitudePattern, amplitudesMedium, -1);
                }
                case HapticModeHeavy: {
                    return VibratePattern(AmplitudePattern, amplitudesHeavy, -1);
                }
                default:
                    return false;
            }
        }


        switch (hapticMode) {
            case HapticModeLight: {
                return VibratePattern(PATTERN_LIGHT, -1);
            }
            case HapticModeMedium: {
                return VibratePattern(PATTERN_MEDIUM, -1);
            }
            case HapticModeHeavy: {
                return VibratePattern(PATTERN_HEAVY, -1);
            }
            default:
                return false;
        }

    }


    /**
     * 触觉反馈，按3档强度振动，振动失败时回退为View的触觉反馈
     *
     * @param mode 3档触觉反馈
     *             - 0 轻触
     *             - 1 中触
     *             - 2 重触
     */
    public static boolean HapticFeedback(int mode) {
        Activity playerActivity = UnityPlayer.currentActivity;
        if (playerActivity == null) {
            Log.e(TAG, "PlayerActivity is null.");
            return false;
        }

        // The fallback covers every case where VibrateMode fails, including no vibrator and an
        // unknown mode code; its own result is not checked, so the method then returns true.
        if (!VibrateMode(mode)) {
            View view = playerActivity.getWindow().getDecorView();
            if (view == null) {
                Log.e(TAG, "PlayerActivity decorView is null.");
                return false;
            }
            // Both ignore flags make the long-press feedback play even when the user or the view
            // has haptic feedback disabled.
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }

        return true;
    }
}
