package com.sdk.api;

public final class R {

  private R() {
  }

  public static final class attr {

    private attr() {
    }

    public static final int gif = 2130969099;

    public static final int gifMoviewViewStyle = 2130969100;

    public static final int height_aspect_view = 2130969107;

    public static final int paused = 2130969439;

    public static final int width_aspect_view = 2130969814;
  }

  public static final class color {

    private color() {
    }

    public static final int common_ad_black_bg = 2131099755;

    public static final int common_ad_default_bg = 2131099756;

    public static final int common_ad_gray_bg = 2131099757;

    public static final int common_ad_trans_bg = 2131099758;

  }

  public static final class drawable {

    private drawable() {
    }

    public static final int ad_btn_bg = 2131230815;

    public static final int ad_btn_normal = 2131230816;

    public static final int ad_btn_pressed = 2131230817;

    public static final int app_wall_rating_bar_selector_small = 2131230864;

    public static final int app_wall_rating_full_star = 2131230865;

    public static final int app_wall_rating_full_star_small = 2131230866;

    public static final int app_wall_rating_half_star = 2131230867;

    public static final int app_wall_rating_half_star_small = 2131230868;

    public static final int app_wall_rating_none_star = 2131230869;

    public static final int app_wall_rating_none_star_small = 2131230870;

    public static final int brand_replay = 2131230956;

    public static final int brand_vc_button_bg = 2131230957;

    public static final int brand_vc_progress_bar = 2131230958;

    public static final int brand_volume_off = 2131230959;

    public static final int brand_volume_on = 2131230960;

    public static final int brand_watch_button_bg = 2131230961;

    public static final int broswer_close_icon = 2131230962;

    public static final int browser_background = 2131230963;

    public static final int browser_close = 2131230964;

    public static final int browser_left_arrow = 2131230965;

    public static final int browser_refresh = 2131230966;

    public static final int browser_right_arrow = 2131230967;

    public static final int browser_unleft_arrow = 2131230968;

    public static final int browser_unright_arrow = 2131230969;

    public static final int btn_count_down_style = 2131230974;

    public static final int btnstyle = 2131230980;

    public static final int clean_title_background_img = 2131230984;

    public static final int close_button_normal = 2131230985;

    public static final int close_button_pressed = 2131230986;

    public static final int common_ad_default_icon = 2131231011;

    public static final int common_rating_bar_selector = 2131231031;

    public static final int common_rating_full_star = 2131231032;

    public static final int common_rating_half_star = 2131231033;

    public static final int common_rating_none_star = 2131231034;

    public static final int del = 2131231046;

    public static final int gdpr_agree_btn = 2131231148;

    public static final int iab_close_icon = 2131231198;

    public static final int ic_china_ad = 2131231208;

    public static final int icon_commom_default_bg = 2131231224;

    public static final int image_default_icon = 2131231225;

    public static final int iv_close_icon = 2131231226;

    public static final int load_more_arrow_icon = 2131231227;

    public static final int main_menu_btn_normal = 2131231228;

    public static final int main_menu_btn_press = 2131231229;

    public static final int nc_icon_network_error = 2131231501;

    public static final int pause = 2131231516;

    public static final int pick_loading_circle = 2131231517;

    public static final int play = 2131231518;

    public static final int rating_btn_hightlight_normal = 2131231535;

    public static final int rating_btn_hightlight_press = 2131231536;

    public static final int sdk_btn_calltoaction_bg = 2131231537;

    public static final int sdk_btn_calltoaction_bg_rect = 2131231538;

    public static final int sdk_interstital_body_bg = 2131231539;

    public static final int sdk_loading_pbar = 2131231540;

    public static final int sdk_market_top_gp = 2131231541;

    public static final int sdk_vast_close_incentive = 2131231542;

    public static final int sdk_vast_download_bg_incentive = 2131231543;

    public static final int title_btn_bg = 2131231572;

    public static final int title_left_btn_pressed_bg = 2131231573;

    public static final int vast_fullview_close_incentive = 2131231769;

    public static final int vast_progress_style = 2131231770;

    public static final int vast_volume_off_incentive = 2131231771;

    public static final int vast_volume_on_incentive = 2131231772;

    public static final int vast_watchagain_incentive = 2131231773;

    public static final int video_cta_selector = 2131231774;

    public static final int web_progress_bar_style = 2131231777;
  }

  public static final class id {

    private id() {
    }

    public static final int ac_container = 2131361821;

    public static final int app_download_info = 2131361951;

    public static final int brand_replay_button = 2131362004;

    public static final int brand_replay_layout = 2131362005;

    public static final int brand_replay_text = 2131362006;

    public static final int brand_vc_button_learn_more = 2131362007;

    public static final int brand_vc_button_mute_unmute = 2131362008;

    public static final int brand_vc_button_seconds = 2131362009;

    public static final int brand_vc_mp4_viewer = 2131362010;

    public static final int brand_vc_mp4_viewer_container = 2131362011;

    public static final int brand_vc_mp4_viewer_cover = 2131362012;

    public static final int brand_vc_mp4_viewer_shadow = 2131362013;

    public static final int brand_vc_progress_bar = 2131362014;

    public static final int brand_vc_replay_button = 2131362015;

    public static final int brand_vc_replay_layout = 2131362016;

    public static final int brand_vc_sponsored_view = 2131362017;

    public static final int browser_close = 2131362023;

    public static final int btn_calltoaction = 2131362032;

    public static final int button_learn_more = 2131362040;

    public static final int button_mute_unmute = 2131362041;

    public static final int button_seconds = 2131362042;

    public static final int button_skip = 2131362043;

    public static final int close_button = 2131362076;

    public static final int close_layout = 2131362078;

    public static final int common_ad_container = 2131362093;

    public static final int full_screen_brand_root_view = 2131362262;

    public static final int item_rating = 2131362422;

    public static final int iv_close = 2131362433;

    public static final int iv_cover_image = 2131362435;

    public static final int iv_icon = 2131362436;

    public static final int iv_icon_layout = 2131362437;

    public static final int iv_replay = 2131362438;

    public static final int ll_ad_body_inner = 2131362464;

    public static final int ll_ad_container = 2131362465;

    public static final int loading_cicle = 2131362468;

    public static final int native_cta = 2131362712;

    public static final int native_des = 2131362713;

    public static final int native_icon_image = 2131362714;

    public static final int native_main_image = 2131362715;

    public static final int native_outer_view = 2131362717;

    public static final int native_title = 2131362718;

    public static final int panel_ll = 2131362755;

    public static final int progress_layout = 2131362807;

    public static final int progressbar_Horizontal = 2131362808;

    public static final int rl_parent = 2131362836;

    public static final int root_parent = 2131362843;

    public static final int root_scan = 2131362844;

    public static final int root_view = 2131362845;

    public static final int seconds_view = 2131362873;

    public static final int sponsored_seconds_layout = 2131362924;

    public static final int sponsored_view = 2131362925;

    public static final int tv_agree = 2131363020;

    public static final int tv_download_num = 2131363029;

    public static final int tv_reject = 2131363036;

    public static final int tv_title = 2131363040;

    public static final int tv_title_layout = 2131363041;

    public static final int video_cta = 2131363057;

    public static final int video_desc = 2131363059;

    public static final int video_icon_image = 2131363060;

    public static final int video_title = 2131363063;

    public static final int wait_progressbar = 2131363076;

    public static final int web_view_layout = 2131363079;

    public static final int webview = 2131363081;

    public static final int webview_title = 2131363083;

    public static final int webview_url = 2131363084;
  }

  public static final class layout {

    private layout() {
    }

    public static final int activity_app_web = 2131558428;

    public static final int activity_gdpr_dialog = 2131558430;

    public static final int activity_iab_interstitial = 2131558431;

    public static final int activity_incentive_video = 2131558432;

    public static final int activity_interstitial_new = 2131558433;

    public static final int activity_video_detail = 2131558436;

    public static final int brand_learn_more = 2131558462;

    public static final int brand_learn_more_small = 2131558463;

    public static final int brand_mute_unmute = 2131558464;

    public static final int brand_mute_unmute_small = 2131558465;

    public static final int brand_replay = 2131558466;

    public static final int brand_replay_small = 2131558467;

    public static final int brand_skip = 2131558468;

    public static final int brand_skip_small = 2131558469;

    public static final int brand_sponsored_seconds = 2131558470;

    public static final int brand_sponsored_seconds_small = 2131558471;

    public static final int brand_vc_learn_more = 2131558472;

    public static final int brand_vc_mute_unmute = 2131558473;

    public static final int brand_vc_progress_bar = 2131558474;

    public static final int brand_vc_replay_layout = 2131558475;

    public static final int brand_vc_seconds = 2131558476;

    public static final int brand_vc_skip = 2131558477;

    public static final int brand_vc_sponsored = 2131558478;

    public static final int brand_vc_video = 2131558479;

    public static final int brand_vc_video_landscape = 2131558480;

    public static final int common_ad_layout = 2131558488;

    public static final int common_native_ad_layout = 2131558489;

    public static final int common_video_ad_layout = 2131558490;

    public static final int common_video_default = 2131558491;

    public static final int sdk_gp_loading = 2131558741;
  }

  public static final class string {

    private string() {
    }

    public static final int SinglePartExpandableAd = 2131886086;

    public static final int banner_btn_text = 2131886192;

    public static final int brand_learn_more_text = 2131886195;

    public static final int brand_replay_text = 2131886196;

    public static final int brand_skip_text = 2131886197;

    public static final int brand_spnosored_seconds = 2131886198;

    public static final int brand_sponsored_iab_text = 2131886199;

    public static final int brand_sponsored_text = 2131886200;

    public static final int cancel = 2131886211;

    public static final int common_ad_learn_more = 2131886247;

    public static final int content_description_delete = 2131886267;

    public static final int content_description_pause = 2131886268;

    public static final int down_now = 2131886288;

    public static final int download = 2131886289;

    public static final int downloading = 2131886290;

    public static final int downloading_minu_toast = 2131886291;

    public static final int gdpr_ages = 2131886378;

    public static final int gdpr_agree = 2131886379;

    public static final int gdpr_content = 2131886380;

    public static final int gdpr_reject = 2131886381;

    public static final int gdpr_tips = 2131886382;

    public static final int gdpr_title = 2131886383;

    public static final int gps_prompt_context = 2131886388;

    public static final int gps_prompt_title = 2131886389;

    public static final int interstitial_default_button_text = 2131886427;

    public static final int learn_more_text_incentive = 2131886432;

    public static final int native_sponsored_text = 2131886555;

    public static final int open_now = 2131886576;

    public static final int vast_detail_text_incentive = 2131886788;

    public static final int vast_model_title_incentive = 2131886789;

    public static final int vast_time_sec_tag = 2131886790;

    public static final int vast_watch_text_incentive = 2131886791;

    public static final int vast_wifi_text_incentive = 2131886792;

    public static final int video_des_text = 2131886793;

    public static final int video_title_text = 2131886794;
  }

  public static final class style {

    private style() {
    }

    public static final int NoTitleTranslucentTheme = 2131951967;

    public static final int Widget_GifMoviewView = 2131952377;

    public static final int app_wall_common_rating_style_small = 2131952498;

    public static final int common_rating_style = 2131952536;

    public static final int interstital = 2131952555;

    public static final int video_load_more_btn_style_incentive = 2131952587;
  }

  public static final class styleable {

    private styleable() {
    }

    public static final int[] CustomTheme = new int[] {
        2130969100
    };

    public static final int CustomTheme_gifMoviewViewStyle = 0;

    public static final int[] DynamicImageView_incentive = new int[] {
        2130969107, 2130969814
    };

    public static final int DynamicImageView_incentive_height_aspect_view = 0;

    public static final int DynamicImageView_incentive_width_aspect_view = 1;

    public static final int[] GifMoviewView = new int[] {
        2130969099, 2130969439
    };

    public static final int GifMoviewView_gif = 0;

    public static final int GifMoviewView_paused = 1;
  }
}
