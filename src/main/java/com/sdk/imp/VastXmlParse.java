/*
 * Resolves a VAST ad response into a VastModel and reports the outcome to a listener on the UI
 * thread. parseXml starts on an IO thread and accepts either inline XML or a URL to fetch. Each
 * document is walked with a pull parser, and the pull parser writes into one model whose section
 * flags (Linear, CompanionAds, Extensions and others) route each start tag. When a document marks
 * itself as a Wrapper with a tag URI, the URI is fetched and parsed into the same model until
 * inline media is found or the wrapper count exceeds the limit. Start and end reports bracket each
 * run and read the Ad given by setAd.
 */
package com.sdk.imp;

import android.text.TextUtils;
import android.util.Log;

import com.sdk.api.AdSdk;
import com.sdk.api.InternalAdError;
import com.sdk.imp.internal.ReportFactory;
import com.sdk.imp.internal.loader.Ad;
import com.sdk.utils.BackgroundThread;
import com.sdk.utils.Logger;
import com.sdk.utils.Networking;
import com.sdk.utils.ThreadHelper;

import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * vast xml parse
 */
public class VastXmlParse {
    public static String TAG = "BrandFeedItemAd";
    //wapper times
    private static final int WAPPER_FREQUENCY = 5;
    private static final String OMID ="omid";

    /**
     * Last error recorded during a run. It is written by the parse step and by notifyResult, and
     * it carries a duration or exception error out of parse, which only returns null.
     */
    private InternalAdError adError;
    /**
     * Source of the package and position id used in the start and end reports. It must be set
     * before parseXml runs.
     */
    private Ad mAd;


    /**
     * Receives exactly one callback per parseXml run, on the UI thread. The failure code is 100
     * for exceptions, parse failures and duration rejection, 301 for empty data or a network
     * error, 302 for the wrapper limit and 401 when no media URL is found.
     */
    public interface IParseVastListener{
        void parseSuccess(VastModel model);
        void parseFail(VastModel  model, InternalAdError error, int errorCode);
    }

    /**
     * Sends the end report on the calling thread, which is usually the IO thread. The listener
     * call is then posted to the UI thread, so the report is always sent before the callback runs.
     */
    private void notifyLoadResult(final VastModel model, final boolean isSuccess, final IParseVastListener listener, final InternalAdError error, final int vastError){
        doParseEndReport(isSuccess, error);
        if (listener != null) {
            ThreadHelper.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isSuccess) {
                        Logger.i(TAG,"vast:xml parse success");
                        listener.parseSuccess(model);
                    } else {
                        // Only reached with a non-null error, because notifyResult substitutes
                        // UNKNOWN_ERROR when none is given.
                        Logger.i(TAG,"vast:xml parse fail ,error:"+error.getErrorCode()+error.getErrorMessage());
                        listener.parseFail(model, error, vastError);
                    }
                }
            });
        }
    }

    /**
     * start parse vast (url or vast xml)
     */
    public void parseXml(final String vastTag, final IParseVastListener parseVastListener){
        // The start report is sent synchronously on the caller's thread before any work is queued.
        // It reads mAd, so setAd must have been called first.
        doParseStartReport();
        BackgroundThread.postOnIOThread(new Runnable() {
            @Override
            public void run() {
                parseVastOnIO(vastTag, parseVastListener);
            }
        });

    }

    /**
     * Creates a fresh model for the run and keeps the raw tag on it. It then picks the inline-XML
     * path or the fetch path from the content of the string. Any exception thrown on the way,
     * including one from the parse helpers, ends the run as failure code 100.
     */
    private void parseVastOnIO(final String vastTag, final IParseVastListener listener) {
        final VastModel vastModel=new VastModel();
        vastModel.setVastTag(vastTag);

        boolean isXmlData = VastUtils.isXmlData(vastTag);
        Logger.i(TAG,"vast:xml to parse, and is xml data:"+isXmlData);
        try {
            if(isXmlData){
                parseVastXmlFollowingWrapperIO(vastModel, vastTag, listener);
            } else {
                parseVastUrl(vastModel, vastTag, listener);
            }
        }  catch (Exception e ) {
            Logger.i(TAG,"vast:xml parse failed :"+e.getMessage());
            notifyResult(vastModel,InternalAdError.EXCEPTION_ERROR.withException(e), 100,listener);
        }
    }


    /**
     * Success requires both a null error and a non-null model. Any other case is reported as a
     * failure, and a missing error becomes UNKNOWN_ERROR.
     */
    private void notifyResult(VastModel model, InternalAdError error,
                              int vastError, IParseVastListener listener) {
        adError = error;
        if(error !=null || model==null){
            notifyLoadResult(model,false, listener,error != null?error:InternalAdError.UNKNOWN_ERROR, vastError);
        }else{
            notifyLoadResult( model,true, listener,null, vastError);
        }
    }

    /**
     * parse vast url
     */
    private void parseVastUrl(final VastModel model, String vastUrl, final IParseVastListener innerListener) {
        // The callback may arrive on a networking thread, so the body is read to a string there
        // and the parse is posted back to the IO thread. The same model object is carried through,
        // which lets data from the wrapper accumulate into the final result.
        Networking.get(vastUrl, new Networking.HttpListener() {
            @Override
            public void onResponse(int statusCode, HashMap<String, String> headers, InputStream body, String charset, int contentLength) {
                String parseString = Networking.readString(body, charset);
                parseVastXmlFollowingWrapper(model, parseString, innerListener);
            }

            @Override
            public void onError(int statusCode, InternalAdError error) {
                // Every fetch failure, whether for the first URL or for a wrapper URI, is reported
                // with code 301 and the error from the networking layer.
                notifyResult(model,error, 301,innerListener);
            }
        });
    }

    /**
     * start parse for vast xml
     */
    private void parseVastXmlFollowingWrapper(final VastModel model,final String vastXml, final IParseVastListener innerListener) {
        BackgroundThread.postOnIOThread(new Runnable() {
            @Override
            public void run() {
                parseVastXmlFollowingWrapperIO(model, vastXml, innerListener);
            }
        });
    }

    /**
     * Checks for empty data first, then the wrapper limit, then parses. The result is either the
     * next hop of the chain, a failure with no media, or success. For example, a model with a
     * count of 6 stops with 302 before its document is even parsed.
     */
    private void parseVastXmlFollowingWrapperIO(final VastModel model,String vastXml, IParseVastListener listener){
        if (TextUtils.isEmpty(vastXml)) {
            notifyResult(model,InternalAdError.XML_NO_AD_DATA_ERROR, 301,listener);
            return;
        }else if(model.getWapperFrequency() > WAPPER_FREQUENCY){
            notifyResult(model,InternalAdError.WRAPPER_LIMIT_ERROR,302,listener);
            return;
        }
        VastModel newModel = parse(model, vastXml);
        if (newModel != null) {
            String vastAdTagUrl = newModel.getVastAdTagUrl();
            // A wrapper is followed only when it supplies a non-empty VASTAdTagURI. Otherwise the
            // merged model must already hold a playable video URL.
            if(newModel.isWapperType() && !TextUtils.isEmpty(vastAdTagUrl)){
                parseVastUrl(newModel, vastAdTagUrl, listener);
            }else if(TextUtils.isEmpty(newModel.getVideolUrl(AdSdk.getContext()))){
                notifyResult(newModel,InternalAdError.NO_MEDIA_URL_ERROR, 401,listener);
            } else {
                notifyResult(newModel,null,0,listener);
            }
        } else {
            // A null result from parse means a tag was rejected or an exception was thrown.
            // adError holds the cause in both cases.
            notifyResult(model,adError, 100,listener);
        }
    }

    /**
     * parse xml
     */
    private VastModel parse(VastModel oldModel, String vastXml) {
        // Returns the passed model filled with this document's data, or null when any tag is
        // rejected or the parser throws.
        VastModel model = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();

            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(new StringReader(vastXml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // Reuses the incoming model so that tracking URLs and fields from earlier
                        // wrappers stay in the final result. The wrapper flag is cleared so that
                        // only this document's own Wrapper tag can request another hop.
                        model = model != null ? model : oldModel != null ? oldModel : new VastModel();
                        model.setIsWapperType(false);
                        break;
                    case XmlPullParser.START_TAG:
                        // When a start handler returns false, model becomes null. All later events
                        // of the document are then skipped, and parse returns null.
                        if(model != null &&  !fillStart(model, parser))
                            model = null;
                        break;
                    case XmlPullParser.END_TAG:
                        if(model != null)
                            fillEnd(model, parser);
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            return model;
        } catch (Exception e) {
            Logger.i(TAG,"vast:xml parse failed :"+vastXml);
            Log.e("stacktrace_tag"  , "stackerror:",e);
            adError=InternalAdError.EXCEPTION_ERROR.withException(e);
            return null;
        }
    }

    /**
     * Routes each start tag by the section that is currently open. Inside Linear, CompanionAds,
     * Extensions or AdVerifications, only that section's handler runs. Tags inside NonLinearAds
     * are ignored. Elsewhere, top-level tags set fields, collect report URLs or open a section.
     * Only fillLinear can return false, and only for an overlong duration.
     */
    private boolean fillStart(VastModel model, XmlPullParser parser) throws Exception {
        if(model == null || parser == null) {
            return false;
        }
        String name = parser.getName();
        if (model.isLinearParsing()) {
            return fillLinear(model, parser, name);
        } else if (model.isCompanionParsing()) {
            return fillCompanionAds(model, parser, name);
        } else if (model.isExtensionParsing()) {
            return fillExtensions(model, parser, name);
        } else if(model.isAdVerificationParsing()){
            return fillAdVerifications(model, parser, name);
        } else if (model.isNonLinearParsing()) {
            return true;
        } else if("Wrapper".equals(name)){
            model.setIsWapperType(true);
            // Each Wrapper element adds one to the count kept on the shared model, so the count
            // grows across the whole chain of fetched documents.
            model.setWapperFrequency(model.getWapperFrequency()+1);
        } else if ("VASTAdTagURI".equals(name)) {
            String uri = parser.nextText();
            if (!TextUtils.isEmpty(uri))
                model.setVastAdTagUrl(uri.trim());
        } else if ("Ad".equals(name)) {
            model.setId(parser.getAttributeValue(null, "id"));
        } else if ("AdTitle".equals(name)) {
            model.setAdTitle(parser.nextText());
        } else if ("Description".equals(name)) {
            model.setDescription(parser.nextText());
        } else if ("Button".equals(name)) {
            parser.getAttributeValue(null,"name");

        } else if ("Error".equals(name)) {
            // Error and Impression URLs go into the model's report map, keyed by the event that
            // getEvent maps the tag name to. Repeated tags append to the list for that event.
            appendList(model, VastAgent.ReportEvent.getEvent(name),
                    parser.nextText());
        } else if ("Impression".equals(name)) {
            appendList(model, VastAgent.ReportEvent.getEvent(name),
                    parser.nextText());
        } else if ("Linear".equals(name)) {
            model.setLinearParsing(true);
        } else if ("CompanionAds".equals(name)) {
            model.setCompanionParsing(true);
        } else if ("NonLinearAds".equals(name)) {
            model.setNonLinearParsing(true);
        } else if ("Extensions".equals(name)) {
            model.setExtensionParsing(true);
        } else if ("AdVerifications".equalsIgnoreCase(name)){
            model.setAdVerificationParsing(true);
        }
        return true;
    }

    /**
     * Reads the extension fields into the model. Button text is taken only when the name attribute
     * equals "orion"; other buttons are skipped. Tags that are not recognised are ignored.
     */
    private boolean fillExtensions(VastModel model, XmlPullParser parser, String name) throws Exception {
        if ("MType".equals(name)) {
            model.setMType(parser.nextText());
        } else if ("DeepLink".equals(name)) {
            model.setDeepLink(parser.nextText());
        } else if ("Button".equals(name)) {
            String buttonName=parser.getAttributeValue(null,"name");
            if("orion".equals(buttonName)) {
                model.setButtonTxt(parser.nextText());
            }
        }else if("Rating".equals(name)){
            model.setRating(parser.nextText());
        }else if("DownloadNum".equals(name)){
            model.setDownloadNum(parser.nextText());
        }
        return true;
    }

    /**
     * Each new Companion is inserted at index 0, so the companion currently being filled is always
     * the first element. Later StaticResource and Tracking tags write into get(0). Once parsing
     * ends, the list is in reverse document order.
     */
    private boolean fillCompanionAds(VastModel model, XmlPullParser parser, String name) throws Exception {
        if ("Companion".equals(name)) {
            List<VastModel.CompanionAds> companionAds = model.getCompanionAds();
            companionAds = companionAds != null ? companionAds : new ArrayList<VastModel.CompanionAds>();
            VastModel.CompanionAds item = fillCompanionAd(parser);
            if(item != null)
            companionAds.add(0, item);
            model.setCompanionAds(companionAds);
        } else if ("StaticResource".equals(name)) {
            List<VastModel.CompanionAds> companionAds = model.getCompanionAds();
            if (companionAds != null && companionAds.size() > 0) {
                List<String> list = companionAds.get(0).getStaticResourceList();
                list = list != null ? list : new ArrayList<String>();
                String staticRegourse = parser.nextText();
                // Empty resources are dropped. Non-empty ones are also prepended, so they end up
                // in reverse order within the companion.
                if(!TextUtils.isEmpty(staticRegourse)) {
                    list.add(0, staticRegourse);
                    companionAds.get(0).setStaticResourceList(list);
                }
            }
        } else if ("Tracking".equals(name) || "CompanionClickTracking".equals(name)) {
            String event = null;
            // Tracking entries are keyed by their event attribute. CompanionClickTracking entries
            // use the tag name itself as the event key.
            if("Tracking".equals(name))
                event = parser.getAttributeValue(null,"event");
            else if("CompanionClickTracking".equals(name))
                event = name;
            String url = parser.nextText();
            VastAgent.ReportEvent eventType = VastAgent.ReportEvent
                    .getEvent(event);
            List<VastModel.CompanionAds> companionAds = model.getCompanionAds();
            // Tracking that appears before any Companion element has no target and is discarded,
            // even though its text has already been consumed.
            if (companionAds != null && companionAds.size() > 0) {
                List<String> list = companionAds.get(0).getCompanionReportUrls().get(eventType);
                if (list == null) {
                    list = new ArrayList<String>();
                    companionAds.get(0).getCompanionReportUrls().put(eventType, list);
                }
                list.add(url);
            }
        }
        return true;
    }

    /**
     * A temporary VastModel is created only to construct the inner CompanionAds instance. Width
     * and height are set only when they consist of digits, so "300px" is ignored. A digit string
     * too large for an int throws, and that exception makes parse return null.
     */
    private VastModel.CompanionAds fillCompanionAd(XmlPullParser parser) throws Exception {
        VastModel model = new VastModel();
        VastModel.CompanionAds ads = model.new CompanionAds();
        String width = parser.getAttributeValue(null, "width");
        String height = parser.getAttributeValue(null, "height");
        String id = parser.getAttributeValue(null, "id");
        if(!TextUtils.isEmpty(width) && width.matches("[0-9]+"))
            ads.setAdWidth(Integer.parseInt(width));
        if(!TextUtils.isEmpty(height) && height.matches("[0-9]+"))
            ads.setAdHeight(Integer.parseInt(height));
        if(!TextUtils.isEmpty(id))
            ads.setAdId(id);
        return ads;

    }

    /**
     * Handles tags inside Linear. While an Icon is open, only its StaticResource is read, as the
     * icon URL, and any other tag inside the icon is ignored. Duration is the only case that can
     * reject the whole ad.
     */
    private boolean fillLinear(VastModel model, XmlPullParser parser, String name) throws Exception {
        if ("Icon".equals(name)) {
            model.setIconParsing(true);
        } else if(model.isIconParsing()) {
            if("StaticResource".equals(name)){
                model.setIconUrl(parser.nextText());
            }
        }else if ("Tracking".equals(name)) {
            // Tracking entries are delegated, and they can still record URLs from here.
            return fillTrackingData(model, parser);
        } else if ("ClickThrough".equals(name)) {
            String clicThrough = parser.nextText();
            if (!TextUtils.isEmpty(clicThrough))
                model.setClickThrough(clicThrough.trim());
        } else if ("ClickTracking".equals(name)) {
            appendList(model, VastAgent.ReportEvent.getEvent(name),
                    parser.nextText());
        } else if ("MediaFile".equals(name)) {
            List<VastModel.MediaFile> mediaFiles = model.getMediaFile();
            mediaFiles = mediaFiles != null ? mediaFiles : new ArrayList<VastModel.MediaFile>();
            VastModel.MediaFile file = fillMediaFile(parser);
            // A file that is unsupported or has no URL comes back as null and is skipped. The list
            // keeps document order.
            if(file != null)
                mediaFiles.add(file);
            model.setMediaFile(mediaFiles);
        } else if("Duration".equals(name)) {
            try {
                String durationStr = parser.nextText();
                // An 8-character value such as "00:00:30" is parsed as HH:mm:ss. Any other length
                // uses milliseconds, as in "00:00:30.500". Because the zone is UTC, the epoch time
                // equals the duration, so "00:00:30" gives 30000 ms.
                SimpleDateFormat df = durationStr.length() == 8 ? new SimpleDateFormat("HH:mm:ss") : new SimpleDateFormat("HH:mm:ss.SSS");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = df.parse(durationStr);
                // Only values strictly above 60000 ms are rejected. For example, "00:01:05" gives
                // 65000 and sets MEDIA_DURATION_ERROR, while "00:01:00" is accepted.
                if (date.getTime() > 60 * 1000) { //If it over 60s, Return false.
                    adError = InternalAdError.MEDIA_DURATION_ERROR;
                    return false;
                }
                model.setDuration(date.getTime());
                return true;
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    private boolean fillAdVerifications(VastModel model, XmlPullParser parser, String name) throws Exception {
        if("JavaScriptResource".equals(name)){
        }
        return true;
    }

    /**
     * Clears section flags on closing tags. While an icon is open inside Linear, the first closing
     * tag of any kind ends icon mode and nothing else. For example, </StaticResource> closes the
     * icon, so later siblings are read as normal Linear content.
     */
    private void fillEnd(VastModel model, XmlPullParser parser) {
        String name = parser.getName();
        if (model.isLinearParsing() && model.isIconParsing()) {
            model.setIconParsing(false);
        } else if ("Linear".equals(name)) {
            model.setLinearParsing(false);
        } else if ("CompanionAds".equals(name)) {
            model.setCompanionParsing(false);
        } else if ("NonLinearAds".equals(name)) {
            model.setNonLinearParsing(false);
        }else if ("Extensions".equals(name)){
            model.setExtensionParsing(false);
        } else if ("AdVerifications".equals(name)){
            model.setAdVerificationParsing(false);
        }
    }

    /**
     * parse video
     */
    private VastModel.MediaFile fillMediaFile(XmlPullParser parser) throws Exception {
        // Attributes must be read before nextText, because nextText moves the parser past the
        // start tag.
        String deliveryType = parser.getAttributeValue(null, "delivery");
        String type = parser.getAttributeValue(null, "type");
        String bitrate = parser.getAttributeValue(null, "bitrate");
        String width = parser.getAttributeValue(null, "width");
        String height = parser.getAttributeValue(null, "height");
        String id = parser.getAttributeValue(null, "id");
        String scalable = parser.getAttributeValue(null, "scalable");
        String encode = parser.getAttributeValue(null, "encode");
        String maintainAspectRatio = parser.getAttributeValue(null, "maintainAspectRatio");
        String text = parser.nextText();

        if(TextUtils.isEmpty(text))
            return null;
        String extension = text.substring(text.lastIndexOf(".") + 1);
        if (TextUtils.isEmpty(extension) && TextUtils.isEmpty(type))
            return null;
        if (type == null)
            type = "";
        boolean supportedFileType = false;
        // A recognised extension wins. Otherwise the MIME type decides, so a type of "video/mp4"
        // with an unmatched extension is stored as "mp4". When neither matches, null is returned.
        if ("mp4".equals(extension.trim()) || "3gp".equals(extension.trim()) || "webm".equals(extension.trim())) {
            supportedFileType = true;
        }else if(type.contains("mp4")){
            supportedFileType = true;
            extension="mp4";
        }else if(type.contains("3gp")){
            supportedFileType = true;
            extension="3gp";
        }else if(type.contains("webm")){
            supportedFileType = true;
            extension="webm";
        }
        VastModel.MediaFile mediaFile = null;
        if (supportedFileType){
            mediaFile = new VastModel.MediaFile();
            int videoWidth = 0, videoHeight = 0;
            if(!TextUtils.isEmpty(bitrate) && bitrate.matches("[0-9]+"))
                mediaFile.setBitrate(Integer.parseInt(bitrate));
            if(!TextUtils.isEmpty(width) && width.matches("[0-9]+"))
                mediaFile.setVideoWidth(videoWidth = Integer.parseInt(width));
            if(!TextUtils.isEmpty(height) && height.matches("[0-9]+"))
                mediaFile.setVideoHeight(videoHeight = Integer.parseInt(height));
            mediaFile.setScalable("true".equals(scalable));
            mediaFile.setMaintainAspectRatio("true".equals(maintainAspectRatio));
            mediaFile.setDelivery(deliveryType);
            mediaFile.setId(id);
            mediaFile.setURLAvailable(true);
            mediaFile.setVideoType(extension);
            mediaFile.setVideoUrl(text.trim());
            mediaFile.setEncode(encode);
            // Width and height default to 0 when they are missing or not numeric. A file without
            // both dimensions is therefore not marked landscape, and for example 1280x720 is
            // landscape while 720x1280 is not.
            mediaFile.setLandscape(videoWidth > videoHeight);
        }
        return mediaFile;
    }

    /**
     * parse tracking
     */
    private boolean fillTrackingData(VastModel model, XmlPullParser parser)
            throws Exception {
        // Tracking entries without an event or URL are dropped but still return true, so they
        // never reject the ad. The URL text has already been consumed at that point.
        if(model == null)
            return false;
        String event = parser.getAttributeValue(null, "event");
        String offset = parser.getAttributeValue(null, "offset");
        String trackingUrl =  parser.nextText();
        if(TextUtils.isEmpty(event) || TextUtils.isEmpty(trackingUrl))
            return true;
        VastModel.LinearTracking tracking = new VastModel.LinearTracking();
        tracking.setEvent(event);
        tracking.setOffset(offset);
        tracking.setTrackingUrl(trackingUrl);

        // Each valid entry is stored twice under the same event key: once with its offset, for
        // timed playback tracking, and once as a plain URL in the general report map.
        appendLinearTracking(model, VastAgent.ReportEvent
                .getEvent(event),tracking);
        appendList(model, VastAgent.ReportEvent
                .getEvent(event),trackingUrl);
        return true;
    }


    private void appendLinearTracking(VastModel model,
                                      VastAgent.ReportEvent event, VastModel.LinearTracking tracking) {
        // Creates the event's list on first use. Later entries for the same event append in
        // document order, and duplicates are kept.
        List<VastModel.LinearTracking> trackings=model.getMapLinearTracking().get(event);
        if (trackings == null) {
            trackings = new ArrayList<VastModel.LinearTracking>();
            model.getMapLinearTracking().put(event, trackings);
        }
        trackings.add(tracking);
    }

    private void appendList(VastModel model, VastAgent.ReportEvent event, String url) {
        // Shared by the Error, Impression, ClickTracking and Tracking handlers. Lists are created
        // lazily per event, and identical URLs are not merged.
        List<String> urls = model.getReportEventUrls().get(event);
        if (urls == null) {
            urls = new ArrayList<String>();
            model.getReportEventUrls().put(event, urls);
        }
        urls.add(url);
    }


    // ===========================================================
    // orion report
    // ===========================================================

    public void setAd(Ad ad) {
        this.mAd = ad;
    }

    /**
     * Requires mAd to be set, because it is dereferenced for the package and position id.
     */
    public void doParseStartReport() {
        Logger.i(TAG,"vast:to report xml parse start,pkg:"+mAd.getPkg());
        ReportFactory.report( "vast_parse_start", this.mAd, mAd.getPosid(), null);
    }

    public void doParseEndReport(boolean success, InternalAdError error) {
        Logger.i(TAG,"vast:to report xml parse end:,result: "+success+",pkg:"+mAd.getPkg());
        Map<String, String> paramMap = new HashMap<>();
        // Encodes the outcome as "1" for success and "2" for failure. The error itself is not
        // added to the parameters.
        paramMap.put("vps", success? "1" : "2");
        ReportFactory.report("vast_parse_end", this.mAd, mAd.getPosid(), null, paramMap);
    }

}
