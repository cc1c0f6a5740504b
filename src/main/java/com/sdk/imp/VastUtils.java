/*
 * Static helpers for a video ad player. They read inline base64 text, system volume, screen
 * orientation and video metadata, and open click-through URLs. They also serialize objects to
 * streams, turn VAST tracking offsets into milliseconds, and build image or GIF views. Most
 * helpers catch their own exceptions and return 0, -1, null or "" instead of throwing. Every
 * method is static and keeps no state of its own; long values are stored through MarketConfig.
 */
package com.sdk.imp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sdk.imp.internal.loader.MarketConfig;
import com.sdk.utils.Commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Random;

public class VastUtils {

    public static String getStringFromBase64(String base64) {
        // Null or empty input gives ""; otherwise the bytes are decoded and turned into text with
        // the platform default charset.
        return TextUtils.isEmpty(base64) ? "" : new String(Base64.decode(base64.getBytes(), Base64.DEFAULT));
    }

    /**
     * Returns the current music-stream volume index, or 0 when no AudioManager is available;
     * dividing it by getStreamMaxVolume gives a 0..1 level.
     */
    public static float getSystemVolume(Context context) {
        float previousVolume = 0;
        final AudioManager audMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audMgr != null) {
            previousVolume = audMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return previousVolume;
    }

    public static float getStreamMaxVolume(Context context) {
        float maxVolume = 0;
        final AudioManager audMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audMgr != null) {
            maxVolume = audMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        return maxVolume;
    }

    public static void openUrl(Context context, String urlString) {
        if (!TextUtils.isEmpty(urlString)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the context may not be an Activity, and starting an
            // activity from a non-Activity context without it throws.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(urlString));

            //查找是否存在默认的安卓自带的浏览器
            boolean isHasSysBrowser = Commons.isHasPackageContainSysApp(context, "com.android.browser", true);
            if (isHasSysBrowser) { //如果存在，直接打开浏览器
                // When the system browser package is found, the intent is limited to that package,
                // which picks its own activity; otherwise the chooser resolves ACTION_VIEW.
                i.setPackage("com.android.browser");
            }

            // A failure to start, such as no app handling the URL, is swallowed, so the click
            // simply does nothing.
            try {
                context.startActivity(i);
            } catch (Exception e) {
            }
        }
    }

    public static long getFileSize(String filePath) {
        long fileSize = 0;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                // The size is the stream's available() count read right after opening; a missing
                // file or any exception leaves it at 0.
                fileSize = fis.available();
                fis.close();
            }
        } catch (Exception e) {
        }
        return fileSize;
    }

    public static void update(String key, long value) {
        MarketConfig.putLong(key, value);
    }

    public static long getLong(String key) {
        // A key that was never stored is read with 0 as its default.
        return MarketConfig.getLong(key, 0);
    }

    /**
     * 序列化
     */
    public static boolean serialize(Object obj, OutputStream outputStream) {
        ObjectOutputStream objectOutputStream = null;
        boolean isSuccess = false;
        try {
            // Both this wrapper and the caller's stream are closed in the finally block, so the
            // stream cannot be reused after the call; true is returned only when writing and
            // flushing both succeed.
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(obj);
            objectOutputStream.flush();
            isSuccess = true;
        } catch (Exception e) {
            Log.e("stacktrace_tag", "stackerror:", e);
        } finally {
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return isSuccess;
    }

    /**
     * 反序列化
     */
    public static Object deserialize(InputStream inputStream) {
        Object object = null;
        ObjectInputStream objectInputStream = null;
        try {
            // Any failure, including a class that cannot be resolved, is logged and gives null;
            // the caller's stream is always closed afterwards.
            objectInputStream = new ObjectInputStream(inputStream);
            object = objectInputStream.readObject();
        } catch (Exception e) {
            object = null;
            Log.e("stacktrace_tag", "stackerror:", e);
        } finally {
            try {
                if (objectInputStream != null) {
                    objectInputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return object;
    }

    public static boolean isXmlData(String document) {
        // Text is treated as an inline VAST document when it mentions VAST and is not a URL; an
        // "http..." string is taken as an address to fetch.
        return !TextUtils.isEmpty(document) && document.contains("VAST") && (!document.startsWith("http"));
    }


    public static Bitmap createVideoThumbnail(String mediaUri) {
        Bitmap bitmap = null;
        try {
            FileInputStream inputStream = new FileInputStream(mediaUri);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The stream is closed and the retriever released even when reading fails.
            try {
                retriever.setDataSource(inputStream.getFD());

                // The time is in microseconds, so 0 asks for the very first frame; when that
                // yields no bitmap, the no-argument call lets the retriever pick a frame itself.
                bitmap = retriever.getFrameAtTime(0);
                if (bitmap == null) {
                    bitmap = retriever.getFrameAtTime();
                }
            } finally {
                inputStream.close();
                retriever.release();
            }
        } catch (Exception e) {
            // Any exception, such as a missing file or a failed data source, gives null rather
            // than a partial bitmap.
            return null;
        }
        return bitmap;
    }


    public static int getVideoLengthInSeconds(String mediaUri) {
        int s = 0;
        try {
            String time = extractMetadata(mediaUri, MediaMetadataRetriever.METADATA_KEY_DURATION);

            // Missing duration metadata comes back as null, which Long.valueOf rejects; the catch
            // then leaves the result at 0.
            long ms = Long.valueOf(time);
            // Rounded to the nearest second, so 2999 ms gives 3 seconds.
            s = Math.round(ms / 1000f);
        } catch (Exception e) {
        }
        return s;
    }

    public static long getVideoLengthInMs(String mediaUri) {
        long ms = 0;
        try {
            String time = extractMetadata(mediaUri, MediaMetadataRetriever.METADATA_KEY_DURATION);

            // Same fallback as the seconds variant: unreadable or missing duration gives 0.
            ms = Long.valueOf(time);
        } catch (Exception e) {
        }
        return ms;
    }

    public static int getVideoWidth(String mediaUri) {
        int width = 0;
        try {
            String w = extractMetadata(mediaUri, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

            // Width and height both come from separate extractMetadata calls, each opening the
            // file again, and give 0 when the key is absent.
            width = Integer.valueOf(w);
        } catch (Exception e) {
        }
        return width;
    }

    public static int getVideoHeight(String mediaUri) {
        int height = 0;
        try {
            String h = extractMetadata(mediaUri, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            height = Integer.valueOf(h);
        } catch (Exception e) {
        }
        return height;
    }

    // The stream is closed and the retriever released even when reading fails.
    private static String extractMetadata(String mediaUri, int keyCode) throws IOException {
        FileInputStream inputStream = new FileInputStream(mediaUri);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(inputStream.getFD());
            return retriever.extractMetadata(keyCode);
        } finally {
            inputStream.close();
            retriever.release();
        }
    }

    public static int getScreenOrientation(Context context) {
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if (context == null)
            return orientation;

        // The application context's configuration is read, so the result follows the device
        // orientation rather than a single activity's.
        Context cxt = context.getApplicationContext();
        Resources res = cxt.getResources();
        if (res != null) {
            orientation = res.getConfiguration().orientation;
        }
        return orientation;
    }

    public static boolean isScreenLandscape(Context context) {
        return getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String getRandomNum() {
        try {
            Random rand = new Random();
            // nextInt(99999999) gives 0..99999998, so the result lies between 10000000 and
            // 109999998: eight digits, or nine at the upper end.
            int s = rand.nextInt(99999999) + 10000000;
            // Plain digits, whatever the locale's grouping separator.
            return String.valueOf(s);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取Tracking的偏移毫秒数
     * @param duration 视频的总时长
     * @param value Timestamp or Percentage   标准是 00:00:00 进度条格式
     * @return 偏移毫秒数
     */
    public static long getProgressOffsetMillisecond(long duration, String value) {
        try {
            // A null value throws here, which the catch turns into -1, the same result as an empty
            // or malformed value.
            if (!TextUtils.isEmpty(value.trim()) ) {
                if (value.endsWith("%")) {
                    String percentage = value.substring(0, value.indexOf("%"));
                    double percentageOfDuration = (Double.valueOf(percentage) / 100);
                    // Example: "25%" with a duration of 8000 gives 8000 * 0.25 = 2000; anything
                    // over 100% is capped at the duration.
                    long offset = (long) (duration * percentageOfDuration);

                    if (offset < duration) {
                        return offset;
                    } else {
                        return duration;
                    }

                } else {
                    String s = value;
                    if(s.contains(".")) { //去除毫秒
                        // Example: "00:01:05.500" becomes "00:01:05", which gives (0*3600 + 1*60 +
                        // 5) * 1000 = 65000 ms; a value without exactly three colon-separated
                        // parts gives -1.
                        s = s.substring(0, s.indexOf("."));
                    }
                    String[] split = s.split(":");
                    if(split.length == 3) {
                        int h = Integer.parseInt(split[0]);
                        int m = Integer.parseInt(split[1]);
                        int sec = Integer.parseInt(split[2]);

                        return (h * 60 * 60 + m * 60 + sec) * 1000;
                    }else{
                        return -1;
                    }
                }
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(String filePath, int inSampleSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills the options' out fields without allocating pixels; the
        // second pass then decodes at 1/inSampleSize of each dimension.
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * The options must already hold outWidth and outHeight from a bounds-only decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的宽度和高度
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // 取实际宽高的一半
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;
            // The factor doubles while both half-dimensions still reach the request. Example:
            // 2000x1000 with a 500x250 request: the halves are 1000 and 500, and the factor goes
            // 1, 2, 4 and stops at 4. An image already within the request gets 1.
            while (heightRatio / inSampleSize >= reqHeight
                    && widthRatio / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    public static void setWindow(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        // Translucent status bars are only requested above API 18, that is from KitKat on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        // The changed params take effect only once they are set back on the window; the visibility
        // value 0 then clears any earlier system UI flags.
        window.setAttributes(params);
        window.getDecorView().setSystemUiVisibility(0);
        // These flags let the ad window show over the lock screen and dismiss the keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    public static boolean checkImageType(String uri){
        String mediaType = getMediaType(uri);

        // The match ignores case but accepts only these three extensions, so "jpeg" or "webp"
        // yields false.
        return "png".equalsIgnoreCase(mediaType) || "jpg".equalsIgnoreCase(mediaType) || "gif".equalsIgnoreCase(mediaType);
    }

    public static String getMediaType(String uri){
        if(TextUtils.isEmpty(uri)){
            // The text after the last dot of the last path segment is used, trimmed; the query and
            // fragment are left out, and a segment without a dot gives "".
            return "";
        }
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || !name.contains("."))
            return "";
        // Example: a last segment "banner.final.JPG" splits on dots into three parts and gives
        // "JPG".
        String[] split_type =  name.split("\\.");
        String mediaType = split_type.length > 0 ? split_type[split_type.length-1] : "";
        mediaType = mediaType.trim();
        return mediaType;
    }

    public static View getGifView(InputStream inputStream, Context context) {
        // The view fills the parent's width and takes only the height it needs.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        GifMovieView gifMovieView = new GifMovieView(context);
        gifMovieView.setLayoutParams(lp);
        // When build reports failure, null is returned, so callers must check before adding the
        // view.
        boolean isSucceed = gifMovieView.build(inputStream);

        return isSucceed ? gifMovieView : null;
    }

    public static View getStaticView(Bitmap bitmap, Context context){
        ImageView imageview = new ImageView(context);
        imageview.setImageBitmap(bitmap);
        // FIT_XY stretches the bitmap to the view's bounds and does not keep its aspect ratio.
        imageview.setScaleType(ImageView.ScaleType.FIT_XY);

        return imageview;
    }

}
