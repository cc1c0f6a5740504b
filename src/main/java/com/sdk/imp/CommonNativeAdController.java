/*
 * Drives one native ad for the shared controller layer. adControl creates a NativeAd for the Ad,
 * attaches load and impression listeners, and starts loading. On load the inner listener inflates
 * a native layout, fills in the icon, cover image, title, body and button, registers the parent
 * view with the ad, and hands the view to the control callback. Impression and click events are
 * forwarded to the same callback, and the lifecycle and click methods reach the NativeAd once it
 * exists. Images arrive later through FileFetcher callbacks, after the view has already been
 * handed on.
 */
package com.sdk.imp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.sdk.api.InternalAdError;
import com.sdk.api.NativeAd;
import com.sdk.api.R;
import com.sdk.imp.download.FileFetcher;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.utils.Logger;

import java.io.FileInputStream;

public class CommonNativeAdController extends AbstractCommonAdController {

    /**
     * Same object as mCommonAdInt, kept with its concrete type; null until adControl runs.
     */
    private NativeAd mNativeAd;

    public CommonNativeAdController(Context context, String pid, CommonAdControlInterface controlInterface) {
        super(context, pid, controlInterface);
    }

    public boolean canShow() {
        // False before adControl has run; otherwise whatever the NativeAd reports.
        return mNativeAd != null && mNativeAd.isAvailAble();
    }

    /**
     * Listeners are attached before loadCommonAd, so the load result and later impressions and
     * clicks reach this controller's callback.
     */
    public void adControl(Ad ad) {
        mCommonAdInt = new NativeAd(mPosid);
        mNativeAd = (NativeAd) mCommonAdInt;
        mNativeAd.setCommonRawAd(ad);
        mNativeAd.setListener(new UsNativeAdListener());
        mNativeAd.setImpressionListener(new NativeAd.NativeImpressionListener() {
            @Override
            public void onAdImpression() {
                Log.d("CommonAdView", "onAdImpression: ");
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onImpresssion();
                }
            }

            @Override
            public void onAdClick() {
                Log.d("CommonAdView", "onAdClick: ");
                if (mCommonAdControlCallBack != null) {
                    mCommonAdControlCallBack.onAdClick();
                }
            }
        });
        mNativeAd.loadCommonAd();
    }

    public void onPause() {
        Logger.d("CommonAdView", "CommonNativeAdController onPause");
        if (mNativeAd != null) {
            mNativeAd.onPause();
        }
    }

    public void onResume() {
        Logger.d("CommonAdView", "CommonNativeAdController onResume");
        if (mNativeAd != null) {
            mNativeAd.onResume();
        }
    }

    public void onDestroy() {
        Logger.d("CommonAdView", "CommonNativeAdController onDestroy");
        if (mNativeAd != null) {
            mNativeAd.destroy();
        }
    }

    public void handleClick() {
        Logger.d("CommonAdView", "CommonNativeAdController handleClick");
        if (mNativeAd != null) {
            mNativeAd.handleClick();
        }
    }

    private class UsNativeAdListener implements NativeAd.NativeListener {
        @Override
        public void onAdLoaded(NativeAd nativeAd) {
            // A null ad produces neither a view nor a failure callback.
            if (nativeAd == null) {
                return;
            }
            View inflateView = View.inflate(mContext, R.layout.common_native_ad_layout, null);
            String iconUrl = nativeAd.getIconUrl();
            ImageView iconView = (ImageView) inflateView.findViewById(R.id.native_icon_image);
            // Icon and cover load asynchronously; the view below is passed to the callback before
            // either image arrives.
            loadStaticImage(mContext, iconView, iconUrl);

            String coverImageUrl = nativeAd.getCoverImageUrl();
            Logger.d("CommonAdView", "CommonVideoAdController cover image:" + coverImageUrl);
            // Without a cover URL the main image view is left as the layout defines it.
            if (!TextUtils.isEmpty(coverImageUrl)) {
                GifImageView mainIconView = (GifImageView) inflateView.findViewById(R.id.native_main_image);
                loadGifImageView(mContext, mainIconView, coverImageUrl);
            }

            AutoResizeTextView nativeTitle = (AutoResizeTextView) inflateView.findViewById(R.id.native_title);
            AutoResizeTextView nativeDesc = (AutoResizeTextView) inflateView.findViewById(R.id.native_des);
            Button nativeCta = (Button) inflateView.findViewById(R.id.native_cta);

            String title = nativeAd.getTitle();
            if (TextUtils.isEmpty(title)) {
                // INVISIBLE rather than GONE keeps the title's space, so the rest of the layout
                // does not shift.
                nativeTitle.setVisibility(View.INVISIBLE);

            } else {
                nativeTitle.setText(title);
            }
            String desText = nativeAd.getAdBody();
            if (TextUtils.isEmpty(desText)) {
                nativeDesc.setVisibility(View.INVISIBLE);

            } else {
                nativeDesc.setText(desText);
            }
            String buttonTxt = nativeAd.getButtonTxt();
            // Without button text the layout's own label stays.
            if (!TextUtils.isEmpty(buttonTxt)) {
                nativeCta.setText(buttonTxt);
            }
            // Registers rl_parent, rather than the inflated root, with the NativeAd for
            // interaction.
            nativeAd.registerViewForInteraction(inflateView.findViewById(R.id.rl_parent));

            if (mCommonAdControlCallBack != null) {
                mCommonAdControlCallBack.onViewPrepared(inflateView);
            }
        }

        @Override
        public void onFailed(int code) {
            Logger.d("CommonAdView", "CommonNativeAdController onFailed:" + code);
            if (mCommonAdControlCallBack != null) {
                mCommonAdControlCallBack.onViewPrepareFailed(code);
            }
        }
    }

    /**
     * The view is made visible only once the file arrives. For an empty URL, a null view or a
     * failed fetch, it is left unchanged. BitmapFactory.decodeFile returns null for a file it
     * cannot decode, which sets an empty image.
     */
    public void loadStaticImage(Context ctx, final ImageView imageView, String url) {
        if (TextUtils.isEmpty(url) || imageView == null) {
            return;
        }
        FileFetcher.fetch(ctx, url, false, new FileFetcher.FetchListener() {
            @Override
            public void onComplete(String url, String filePath, boolean isCache) {
                imageView.setVisibility(View.VISIBLE);
                Bitmap image = BitmapFactory.decodeFile(filePath);
                imageView.setImageBitmap(image);
            }

            @Override
            public void onFailed(String url, InternalAdError reason) {

            }
        });
    }

    public void loadGifImageView(Context ctx, final GifImageView gifImageView, String url) {
        if (TextUtils.isEmpty(url) || gifImageView == null) {
            return;
        }
        FileFetcher.fetch(ctx, url, false, new FileFetcher.FetchListener() {

            @Override
            public void onComplete(String url, String filePath, boolean isCache) {
                // The choice between GIF and bitmap decoding uses the media type VastUtils derives
                // from the URL, not the file contents; anything other than "gif" is decoded as a
                // bitmap.
                String endName = VastUtils.getMediaType(url);
                try {
                    if ("gif".equalsIgnoreCase(endName)) {
                        FileInputStream fis = new FileInputStream(filePath);
                        gifImageView.setGifImage(fis);
                    } else {
                        Bitmap image = BitmapFactory.decodeFile(filePath);
                        gifImageView.setImageBitmap(image);
                    }
                    gifImageView.setVisibility(View.VISIBLE);
                } catch (Throwable el) {
                    Log.d("CommonAdView", "download image error: " + el.getMessage());
                }

            }

            @Override
            public void onFailed(String url, InternalAdError reason) {

            }
        });
    }
}
