/*
 * Singleton hub for the mediation debug tools. init stores the host activity and message bridge
 * once, registers a broadcast receiver and can start DevicePoseMonitor. Commands reach the bridge
 * from the public methods or from broadcasts, and replies such as the mediation config return
 * through Callback lambdas. The config fetched by refreshConfig is cached in mConfig and read by
 * getConfig, the monitor-mode methods and saveAndReloadConfig, so those calls depend on a config
 * having been loaded first.
 */
package com.unity3d.ads.plugins.debugger;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.ads.plugins.debugger.bridge.Callback;
import com.unity3d.ads.plugins.debugger.bridge.IDebuggerMessageProtocol;
import com.unity3d.ads.plugins.debugger.data.MediationConfigData;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MediationDebugger {
    /**
     * Built eagerly in the static block; the private constructor keeps it the only instance.
     */
    private static final MediationDebugger sInstance;
    public static final String TAG = "MDebugger";
    /**
     * Set only after registration finishes, so an init that throws before the end can run again.
     */
    private volatile boolean isInit = false;
    private Activity mCurActivity;
    private MediationConfigData mConfig;
    private OnMediationConfigRefreshListener mListener;
    private IDebuggerMessageProtocol messageBridge;

    static {
        sInstance = new MediationDebugger();
    }

    private MediationDebugger() {
    }

    /**
     * A single slot: a new listener replaces the old one and null clears it; refreshConfig
     * notifies it after parsing a reply.
     */
    public void setListener(OnMediationConfigRefreshListener listener) {
        mListener = listener;
    }


    public static MediationDebugger getInstance() {
        return sInstance;
    }

    /**
     * 初始化Debugger（只执行一次），注册广播接收器，
     * 并根据参数决定是否开启PoseMonitor。
     */
    public void init(Activity activity, boolean enablePoseMonitor, IDebuggerMessageProtocol msgBridge) {
        // Later calls are ignored entirely, even with a different activity, bridge or pose-monitor
        // flag.
        if (isInit) {
            return;
        }

        mCurActivity = activity;
        messageBridge = msgBridge;
        // Registered on the application context, so the registration is not tied to this
        // activity's lifecycle.
        registerBroadcastReceiver(mCurActivity.getApplicationContext());

        if (enablePoseMonitor) {
            DevicePoseMonitor.Instance.init(activity);
        }
        isInit = true;
    }


    /**
     * 开启Adapter 日志
     */
    public void showLog() {
        // 打开插件里面所有的打印
        try {
            // 反射获取 com.unity3d.ads.plugins.utils.L 类中的 showLog 静态变量
            Class<?> logClass = Class.forName("com.unity3d.ads.plugins.utils.L");
            // If L is not on the classpath, Class.forName throws; the exception is only logged
            // below, and the bridge is still told to show logs.
            Field field = logClass.getDeclaredField("showLog");
            field.setAccessible(true); //关闭访问安全检测
            // The receiver argument is null because the field is static.
            field.set(null, true); //静态变量，对象参数传 null
        } catch (Exception e) {
            Log.i(TAG, "showLog=>" + e);
        }
        // 通知消息桥开启打印
        if (messageBridge == null) {
            Log.i(TAG, "showLog => messageBridge is null");
        } else {
            messageBridge.SendMessage(IDebuggerMessageProtocol.CMD_SHOW_LOG, null);
        }

    }

    /**
     * 根据 SDK AppLovin 中 showMediationDebugger 方法提供的配置页
     */
    public void showMaxMediationDebugger() {
        // 反射调用 SDK AppLovin Debugger
        try {
            // Looked up by reflection; when the AppLovin SDK is absent the exception is only
            // logged and nothing is shown.
            Class<?> sdkClass = Class.forName("com.applovin.sdk.AppLovinSdk");
            Method getMethod = sdkClass.getDeclaredMethod("getInstance", Context.class);
            // Uses the activity stored by init as the Context for getInstance.
            Object instance = getMethod.invoke(null, mCurActivity);

            Method showMethod = sdkClass.getDeclaredMethod("showMediationDebugger");
            showMethod.invoke(instance);
        } catch (Exception e) {
            Log.i(TAG, "showMaxMediationDebugger=>" + e);
        }
    }

    /** 使用预制件监控
     *
     */
    public void usePrefabMonitor() {
        // The local mode mirrors the type that is sent (1 prefab, 2 normal, 0 closed). It is set
        // without waiting for a reply and needs mConfig to be loaded.
        sendOperationMessage(IDebuggerMessageProtocol.CMD_CHANGE_AD_MONITOR_MODE + "?type=1", null);
        mConfig.setAd_monitor_mode(1);
    }
    /** 使用普通监控
     *
     */
    public void useNormalMonitor() {
        sendOperationMessage(IDebuggerMessageProtocol.CMD_CHANGE_AD_MONITOR_MODE + "?type=2", null);
        mConfig.setAd_monitor_mode(2);
    }
    /** 关闭监控
     *
     */
    public void closeMonitor() {
        sendOperationMessage(IDebuggerMessageProtocol.CMD_CLOSE_AD_MONITOR, null);
        mConfig.setAd_monitor_mode(0);
    }


    /**
     * 刷新 Mediation 配置文件
     */
    public void refreshConfig() {
        // Once a config is cached, later calls neither fetch again nor notify the listener;
        // callers read the cached value with getConfig.
        if (mConfig != null)
            return;
        sendOperationMessage(IDebuggerMessageProtocol.CMD_READ_MEDIATION_CONFIG, json -> {
            // Without a bridge the callback gets null, and Gson returns null for null input, so
            // mConfig stays null but the listener still fires; the activity treats that as a read
            // failure.
            mConfig = new Gson().fromJson(json, MediationConfigData.class);
            if (mListener != null)
                mListener.onSuccess();
        });
    }

    /** 获取mediation配置文件
     * @return mediation配置文件
     */
    public MediationConfigData getConfig() {
        return mConfig;
    }

    /** Debugger内操作消息跳转
     * @param msg 消息
     * @param callback 回调
     */
    private void sendOperationMessage(String msg, Callback<String> callback) {
        // Without a bridge the callback is still answered, with null, so callers waiting on it are
        // not left pending.
        if (messageBridge == null) {
            Log.i(TAG, "showLog => messageBridge is null");
            if (callback != null)
                callback.onResult(null);
        } else {
            messageBridge.SendMessage(msg, callback);
        }
    }

    /**
     * 异步保存和重载Mediation配置文件，并刷新配置
     *
     */
    public void saveAndReloadConfig(String jsonStr, OnSaveConfigListener onSaveConfigListener) {
        // Writes to the monitor file path taken from the loaded config, so mConfig must be
        // non-null here.
        CacheFileUtils.writeAllContentToFileByPathAsync(mConfig.getAd_config().getMonitor_file_path(), jsonStr, new CacheFileUtils.WriteFileCallback() {
            @Override
            public void onFinish(File file) {
                // The reload is sent only after a successful write; success is reported to the
                // caller right away, not after the reload reply.
                sendOperationMessage(IDebuggerMessageProtocol.CMD_RELOAD_MEDIATION_CONFIG, (data) -> {
                    Log.d(TAG, "reloadConfig -> complete");
                });
                onSaveConfigListener.onSuccess();
            }

            @Override
            public void onError() {
                Log.d(TAG, "saveConfig -> error");
                onSaveConfigListener.onError();
            }
        });
    }

    //启动Debugger跳转
    public void startDebuggerActivity() {
        MediationDebuggerActivity.start(mCurActivity);
    }


    private void registerBroadcastReceiver(Context ctx) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.unity3d.ads.mediation.debugger");

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 根据广播中的 cmd 分发操作
                String cmd = intent.getStringExtra("cmd");
                Log.i(TAG, "cmd => " + cmd);
                // Broadcasts without a cmd extra are dropped.
                if (cmd == null) {
                    return;
                }
                switch (cmd) {
                    case "show_max_debugger":
                        showMaxMediationDebugger();
                        break;
                    case "show_log":
                        showLog();
                        break;
                    default:
                        if (messageBridge == null) {
                            Log.i(TAG, "showLog => messageBridge is null");
                        } else {
                            messageBridge.SendMessage("um://cmd/" + cmd, null);
                        }
                }
            }
        };

        // Only a sender holding DUMP (the adb shell, not another app) reaches the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The overload with flags exists from Android O; the receiver is marked exported so
            // broadcasts sent from outside the app process can arrive.
            ctx.registerReceiver(broadcastReceiver, filter, Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(broadcastReceiver, filter, Manifest.permission.DUMP, null);
        }
    }

    /**
     * Called once for each refreshConfig fetch that gets a reply, even when parsing yields null.
     */
    interface OnMediationConfigRefreshListener {
        void onSuccess();
    }
    /**
     * Reports the outcome of the file write in saveAndReloadConfig, not of the later reload.
     */
    interface OnSaveConfigListener {
        void onSuccess();
        void onError();
    }
}
