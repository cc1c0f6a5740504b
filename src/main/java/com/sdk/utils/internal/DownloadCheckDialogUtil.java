/*
 * Gates a download on the network type. Off mobile data it calls handleDownload at once. On mobile
 * data it asks the user to confirm in an AlertDialog whose buttons lead to handleDownload or
 * cancelDownload. On MIUI above API 22 with an Application context it shows a toast and proceeds
 * without asking. If the dialog cannot be shown, cancelDownload is called.
 */
package com.sdk.utils.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sdk.api.R;
import com.sdk.utils.Commons;
import com.sdk.utils.NetworkUtil;

public class DownloadCheckDialogUtil {

    public interface DownloadCheckListener {
        void handleDownload();

        void cancelDownload();
    }

    public static void showDialog(Context context, DownloadCheckListener listener) {
        // With a null context or listener nothing happens, and neither callback fires.
        if (context == null || listener == null) {
            return;
        }
        if (NetworkUtil.isMobileNetWork(context)) {
            // This case skips confirmation: a long toast is shown and the download proceeds.
            if (Commons.isMiui() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && context instanceof Application) {
                Toast.makeText(context, context.getString(R.string.downloading_minu_toast), Toast.LENGTH_LONG).show();
                listener.handleDownload();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.gps_prompt_title)
                        .setMessage(R.string.gps_prompt_context)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The dialog is dismissed before the listener runs, on either
                                // button.
                                dialogInterface.dismiss();
                                listener.cancelDownload();
                            }
                        })
                        .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                listener.handleDownload();
                            }
                        })
                        .create();

                // This must run before show(), because a window feature cannot be requested once
                // the dialog's content has been set.
                alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                // The window type is set so the dialog can appear from a context that is not an
                // Activity; an Activity's own window needs none, and newer systems refuse a toast
                // window to apps.
                if (Commons.isMiui() ) {
                    // On MIUI only API 22 and below changes the window type; newer MIUI keeps the
                    // default type.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
                    }
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        // Off MIUI, API 22 and below uses a system-alert window for every context,
                        // while newer systems set a toast window only for contexts that are not an
                        // Activity.
                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    } else if (!(context instanceof Activity)) {
                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
                    }
                }

                try {
                    // If show() throws, for example because the window type is refused, the caller
                    // gets cancelDownload instead of no callback at all.
                    alertDialog.show();
                } catch (Exception e) {
                    if (listener != null) {
                        listener.cancelDownload();
                    }
                }
            }
        } else {
            listener.handleDownload();
        }
    }
}
