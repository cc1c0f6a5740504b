/*
 * Shows a full-screen end card for a VAST video ad and handles its close and click-through
 * controls. startActivity stores the ad agent and orientation in static fields, then launches this
 * activity or its landscape variant. onCreate binds the views, starts background fetches of a
 * companion image and an icon into weak references, and reports a create-view event. onResume
 * fills the views from the model, using fetched bitmaps if they are ready and a video thumbnail
 * otherwise. The static agent and listeners are shared by every instance, so they must be set
 * before the screen opens.
 */
package com.sdk.imp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sdk.api.AdSdk;
import com.sdk.api.Const;
import com.sdk.api.IncentiveVideoAd;
import com.sdk.api.InternalAdError;
import com.sdk.api.R;
import com.sdk.imp.dislrucache.CacheUtil;
import com.sdk.imp.download.FileFetcher;
import com.sdk.imp.internal.BrandReport;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.utils.ThreadHelper;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class VideoAdDetailActivity extends Activity implements View.OnClickListener {

    /**
     * Click-source codes sent as "click_from" in the extra map of the click report.
     */
    private static final int FROM_IMAGE = 1;
    private static final int FROM_ICON = 2;
    private static final int FROM_BUTTON = 3;
    
    private FrameLayout tv_title_layout;
    private FrameLayout iv_icon_layout;
    private TextView tvAdTitle;
    private TextView tvDownLoadNum;
    private ImageView ivIcon;
    private ImageView ivCoverImage;
    private RatingBar itemRating;
    private Button btnCallToAction;
    private ViewGroup app_download_info;
    private ImageView ivClose;
    private ImageView ivReplay;

    /**
     * Static so that startActivity can hand the agent to the instance the system creates; onCreate
     * finishes at once when it is null.
     */
    private static VastAgent sVastAgent;
    private static boolean sIsLandscape = false;

    /**
     * Filled by the fetch callbacks; fillAdData checks get() on each use and falls back when the
     * bitmap is missing or reclaimed.
     */
    private WeakReference<Bitmap> mCoverImage ;
    private WeakReference<Bitmap> mLogoImage ;

    /**
     * Shared by all instances and set through setIncentiveVideoAdListener; when null, close and
     * back skip the exit report and clicks skip the notification.
     */
    private static IncentiveVideoAd.IncentiveVideoAdListener sListener;
    private static IncentiveVideoAd.IncentiveUserBehaviorListener sListenerBehavior;
    
    /**
     * Set at the end of onCreate; doAdClickAction subtracts it to get the stay time in
     * milliseconds.
     */
    private long mEnterTime;


    public static void setIncentiveVideoAdListener(IncentiveVideoAd.IncentiveVideoAdListener listener, IncentiveVideoAd.IncentiveUserBehaviorListener behaviorListener){
        sListener = listener;
        sListenerBehavior = behaviorListener;
    }

    /**
     * Returns false without launching when either argument is null. FLAG_ACTIVITY_NEW_TASK lets a
     * non-activity context such as the application start the screen.
     */
    public static boolean startActivity(Context context, VastAgent vastAgent, boolean landscape) {
        if (context == null || vastAgent == null) {
            return false;
        }
        sVastAgent = vastAgent;
        sIsLandscape = landscape;
        if(sIsLandscape){
            Intent intent = new Intent(context, VideoAdDetailLandscapeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else{
            Intent intent = new Intent(context, VideoAdDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_detail);

        // With no stored agent there is nothing to show, so the screen closes before any view is
        // touched.
        if (sVastAgent == null) {
            finish();
            return;
        }
        initUI();
        preloadImageForLandingPage();

        // report "create"
        if (sVastAgent.getReportCompanionAd() != null) {
            reportEvent(VastAgent.ReportEvent.CREATE_VIEW);
        }
        mEnterTime =  System.currentTimeMillis();
    }
    
    /**
     * Chooses a companion ad, stores it on the agent and fetches its first image; the icon is
     * fetched separately. Results land in the weak references only, and fillAdData picks them up
     * on a later onResume.
     */
    private void preloadImageForLandingPage(){
        VastModel vastModel = sVastAgent.getVastModel();
        if (vastModel == null) {
            return;
        }
        List<VastModel.CompanionAds> companionAds = vastModel.getCompanionAds();
        if (companionAds != null && companionAds.size() > 0) {
            // pick the companion ad whose aspect ratio is closest to 1.2
            float min = Float.MAX_VALUE;
            VastModel.CompanionAds ad = null;
            for (VastModel.CompanionAds item : companionAds) {
                // Only companions of at least 300x250 qualify. For example, 300x250 gives 1.2
                // exactly and ends the loop, while 320x480 gives about 0.667, a distance of about
                // 0.533, kept only if no closer one is found.
                if (item.getAdWidth() >= 300 && item.getAdHeight() >= 250 && item.getStaticResourceList() != null && item.getStaticResourceList().size() >= 0) {
                    float value = (float) item.getAdWidth() / item.getAdHeight();
                    if (value == 1.2f) {
                        ad = item;
                        break;
                    }
                    float tmp = value - 1.2f;
                    if (Math.abs(tmp) < min) {
                        ad = item;
                        min = Math.abs(tmp);
                    }                       
                }
            }
            if (ad != null) {
                // Stored even when its image URL is empty, so the create-view report in onCreate
                // still happens.
                sVastAgent.setReportCompanionAd(ad);
                List<String> urllist = ad.getStaticResourceList();
                if(urllist != null && urllist.size() > 0 && !TextUtils.isEmpty(urllist.get(0))){
                    // Only the first static resource URL is fetched.
                    FileFetcher.fetch(AdSdk.getContext(), urllist.get(0), false, new FileFetcher.FetchListener() {

                        @Override
                        public void onComplete(String url, String filePath, boolean success) {
                            try{
                                // A failed or null decode leaves mCoverImage null; catching
                                // Throwable keeps decode errors inside the callback.
                                Bitmap bitmapCover = BitmapFactory.decodeFile(filePath);
                                if(bitmapCover != null){
                                    mCoverImage = new WeakReference<Bitmap>(bitmapCover);
                                }else{
                                    mCoverImage = null;
                                }
                            }catch(Throwable e){}
                        }

                        @Override
                        public void onFailed(String url, InternalAdError error) {
                            mCoverImage = null;
                        }
                    });
                }else{
                    mCoverImage = null;
                }
            }
        }
       
        // Fetched whether or not a companion was found; an empty icon URL clears the reference.
        if(!TextUtils.isEmpty(vastModel.getIconUrl())){
            FileFetcher.fetch(AdSdk.getContext(), vastModel.getIconUrl(), false, new FileFetcher.FetchListener() {

                @Override
                public void onComplete(String url, String filePath, boolean success) {
                    try{
                        Bitmap bitmapLogo = BitmapFactory.decodeFile(filePath);
                        if(bitmapLogo != null){
                            mLogoImage =  new WeakReference<Bitmap>(bitmapLogo);
                        }else{
                            mLogoImage = null;
                        }
                    }catch(Throwable e){}
                }

                @Override
                public void onFailed(String url, InternalAdError error) {
                    mLogoImage = null;
                }
            });
        }else{
            mLogoImage = null;
        }
    }

    private void reportEvent(final VastAgent.ReportEvent event) {
        if (sVastAgent != null) {
            sVastAgent.reportComEvent(event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        fillAdData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a listener the back key is passed straight to the default handling with nothing
        // reported; with one, the exit report and onFinished are posted before that handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && sListener != null) {
            ThreadHelper.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sVastAgent.reportEvent(VastAgent.ReportEvent.EXIT_FULL_SCREEN, sVastAgent.getDuration(), 0);
                    sListener.onFinished();
                }
            });
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The replay control is hidden on this screen. Icon, cover, button and both close views all
     * route to onClick.
     */
    private void initUI() {
        ivReplay = (ImageView) findViewById(R.id.iv_replay);
        ivReplay.setVisibility(View.GONE);

        ivClose = (ImageView) findViewById(R.id.iv_close);
        tvAdTitle = (TextView) findViewById(R.id.tv_title);
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        ivCoverImage = (ImageView) findViewById(R.id.iv_cover_image);
        tvDownLoadNum = (TextView) findViewById(R.id.tv_download_num);
        btnCallToAction = (Button) findViewById(R.id.btn_calltoaction);
        itemRating = (RatingBar) findViewById(R.id.item_rating);
        app_download_info = (ViewGroup) findViewById(R.id.app_download_info);
        iv_icon_layout = (FrameLayout) findViewById(R.id.iv_icon_layout);
        tv_title_layout = (FrameLayout) findViewById(R.id.tv_title_layout);
        
        ivIcon.setOnClickListener(this);
        findViewById(R.id.close_layout).setOnClickListener(this);
        ivClose.setOnClickListener(this);
        btnCallToAction.setOnClickListener(this);
        ivCoverImage.setOnClickListener(this);
    }

    /**
     * Runs on every onResume, so bitmaps fetched after an earlier resume are shown on the next
     * one.
     */
    private void fillAdData() {
        if (sVastAgent == null || sVastAgent.getVastModel() == null) {
            return;
        }

        Bitmap bitmap = null;
        // load cover image
        if (mCoverImage != null && mCoverImage.get() != null) {
            ivCoverImage.setImageBitmap(mCoverImage.get());
            bitmap = mCoverImage.get();
        } else {
            // Fallback: a thumbnail made from the cached copy of the video file.
            Bitmap videoThumbnail = VastUtils.createVideoThumbnail(CacheUtil.getFilePath(sVastAgent.getVastModel().getVideolUrl(this)));
            if (videoThumbnail != null) {
                ivCoverImage.setImageBitmap(videoThumbnail);
                bitmap = videoThumbnail;
            }
        }
        
        String btnTxt = sVastAgent.getVastModel().getButtonTxt();
        // A blank value or the literal text "null" keeps the button's layout text.
        if(!TextUtils.isEmpty(btnTxt) && !"null".equals(btnTxt.trim())){
            btnCallToAction.setText(btnTxt);
        } 
        
        String title = sVastAgent.getVastModel().getAdTitle();
        // Same "null" rule; the description replaces a missing title.
        if(TextUtils.isEmpty(title) || "null".equals(title.trim())){
            title = sVastAgent.getVastModel().getDescription();
        }
        tvAdTitle.setText(title);
          
        // Without a fetched icon, the cover or thumbnail bitmap chosen above is reused as the
        // icon.
        if (mLogoImage != null && mLogoImage.get() != null) {
            ivIcon.setImageBitmap(mLogoImage.get());
        } else if (bitmap != null){
            ivIcon.setImageBitmap(bitmap);
        }

        VastModel model = sVastAgent.getVastModel();
        // Only download and deep-link ads show the rating and download count; other ads hide that
        // block.
        if (model != null && model.getAd() != null && (model.getAd().isDownloadType() || model.getAd().isDeepLink())) {
            float rating = (float) model.getRating();
            // A rating of 0 is replaced by a value in [4.0, 5.0) and written back into the model,
            // so later resumes show the same number and it always passes the 3.0 check.
            if (rating == 0) {
                rating = (float) (4.0 + new Random().nextFloat() * 1.0f);
                model.setRating(String.valueOf(rating));
            }
            // INVISIBLE rather than GONE keeps the block's space in the layout.
            if(rating >= 3.0){
                itemRating.setRating(rating);
                app_download_info.setVisibility(View.VISIBLE);    
                String loadNum = model.getDownloadNum();
                if(TextUtils.isEmpty(loadNum)){
                    // nextInt(9999999) + 1000000 gives 1,000,000 to 10,999,998, formatted with
                    // locale grouping, e.g. "(1,234,567)", and stored back into the model like the
                    // rating.
                    int randomNum = new Random().nextInt(9999999) + 1000000;
                    loadNum = "(" + NumberFormat.getInstance().format(randomNum) + ")";
                    model.setDownloadNum(loadNum);
                }
                tvDownLoadNum.setText(loadNum);           
            }else{
                app_download_info.setVisibility(View.INVISIBLE);    
            }
        } else {
            app_download_info.setVisibility(View.INVISIBLE);
            // With no icon at all, the icon layout is removed and the title layout gets weight 4
            // so it fills the row.
            if(ivIcon.getDrawable() == null){
                iv_icon_layout.setVisibility(View.GONE);
                if(tv_title_layout != null){
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,4f);
                    tv_title_layout.setLayoutParams(param); 
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close || id == R.id.close_layout) {
            // With a listener set, the close controls finish the activity from inside the posted
            // runnable; without one they finish it at once.
            if (sListener != null) {
                ThreadHelper.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sVastAgent.reportEvent(VastAgent.ReportEvent.EXIT_FULL_SCREEN, sVastAgent.getDuration(), 0);
                        sListener.onFinished();
                        VideoAdDetailActivity.this.finish();
                    }
                });
            } else {
                finish();
            }
        } else if (id == R.id.btn_calltoaction || id == R.id.iv_cover_image || id == R.id.iv_icon) {
            // The ID checks below cover all three views, so this default is always replaced.
            int clickFrom = FROM_IMAGE;
            if (id == R.id.btn_calltoaction) {
                clickFrom = FROM_BUTTON;
            } else if (id == R.id.iv_cover_image) {
                clickFrom = FROM_IMAGE;
            } else if (id == R.id.iv_icon) {
                clickFrom = FROM_ICON;
            }
            
            // Notified for every click on these views, even when doAdClickAction does nothing.
            if(sListenerBehavior != null){
                ThreadHelper.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sListenerBehavior.onVideoClicked();
                    }
                });
            }
            doAdClickAction(clickFrom);
        }
    }
    
    /**
     * Acts only when the ad has a non-empty package URL: it opens the target, sends click and
     * companion-click tracking, then sends a click report with the stay time and click source.
     */
    private void doAdClickAction(int from) {
        if (sVastAgent.getVastModel().getAd() != null && !TextUtils.isEmpty(sVastAgent.getVastModel().getAd().getPkgUrl())) {
            sVastAgent.goTartgetUrl(VideoAdDetailActivity.this);
            reportEvent(VastAgent.ReportEvent.CLICK_TRACKING);
            reportEvent(VastAgent.ReportEvent.COMPANION_CLICK_TRACKING);
            Ad ad = sVastAgent.getVastModel().getAd();
            // For example, entering at 10,000 ms and clicking at 13,500 ms gives a stay time of
            // 3,500 ms.
            long stayTime = System.currentTimeMillis() -mEnterTime;
            HashMap<String, String> extraMap = new HashMap<String, String>();
            extraMap.put("click_from", String.valueOf(from));
            BrandReport.report( Const.Event.REPORT_CLICK, ad, ad.getPosid(), 0,  stayTime, extraMap);
        }
    }
}
