package com.facebook.ads;

public final class R {
    public static final class anim {
        public static final int abc_fade_in = 2130771968;
        public static final int abc_fade_out = 2130771969;
        public static final int abc_grow_fade_in_from_bottom = 2130771970;
        public static final int abc_popup_enter = 2130771971;
        public static final int abc_popup_exit = 2130771972;
        public static final int abc_shrink_fade_out_from_bottom = 2130771973;
        public static final int abc_slide_in_bottom = 2130771974;
        public static final int abc_slide_in_top = 2130771975;
        public static final int abc_slide_out_bottom = 2130771976;
        public static final int abc_slide_out_top = 2130771977;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;
        public static final int abc_allow_stacked_button_bar = 2130968577;
        public static final int abc_config_actionMenuItemAllCaps = 2130968578;
        public static final int abc_config_closeDialogWhenTouchOutside = 2130968579;
        public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 2130968580;
    }

    public static final class layout {
        public static final int abc_action_bar_title_item = 2131361792;
        public static final int abc_action_bar_up_container = 2131361793;
        public static final int abc_action_bar_view_list_nav_layout = 2131361794;
        public static final int abc_action_menu_item_layout = 2131361795;
        public static final int abc_action_menu_layout = 2131361796;
        public static final int abc_action_mode_bar = 2131361797;
        public static final int abc_action_mode_close_item_material = 2131361798;
        public static final int abc_activity_chooser_view = 2131361799;
        public static final int abc_activity_chooser_view_list_item = 2131361800;
        public static final int abc_alert_dialog_button_bar_material = 2131361801;
        public static final int abc_alert_dialog_material = 2131361802;
        public static final int abc_alert_dialog_title_material = 2131361803;
        public static final int abc_dialog_title_material = 2131361804;
        public static final int abc_expanded_menu_layout = 2131361805;
        public static final int abc_list_menu_item_checkbox = 2131361806;
        public static final int abc_list_menu_item_icon = 2131361807;
        public static final int abc_list_menu_item_layout = 2131361808;
        public static final int abc_list_menu_item_radio = 2131361809;
        public static final int abc_popup_menu_header_item_layout = 2131361810;
        public static final int abc_popup_menu_item_layout = 2131361811;
        public static final int abc_screen_content_include = 2131361812;
        public static final int abc_screen_simple = 2131361813;
        public static final int abc_screen_simple_overlay_action_mode = 2131361814;
        public static final int abc_screen_toolbar = 2131361815;
        public static final int abc_search_dropdown_item_icons_2line = 2131361816;
        public static final int abc_search_view = 2131361817;
        public static final int abc_select_dialog_material = 2131361818;
        public static final int exo_playback_control_view = 2131361861;
        public static final int exo_simple_player_view = 2131361862;
        public static final int notification_action = 2131361873;
        public static final int notification_action_tombstone = 2131361874;
        public static final int notification_media_action = 2131361875;
        public static final int notification_media_cancel_action = 2131361876;
        public static final int notification_template_big_media = 2131361877;
        public static final int notification_template_big_media_custom = 2131361878;
        public static final int notification_template_big_media_narrow = 2131361879;
        public static final int notification_template_big_media_narrow_custom = 2131361880;
        public static final int notification_template_custom_big = 2131361881;
        public static final int notification_template_icon_group = 2131361882;
        public static final int notification_template_lines_media = 2131361883;
        public static final int notification_template_media = 2131361884;
        public static final int notification_template_media_custom = 2131361885;
        public static final int notification_template_part_chronometer = 2131361886;
        public static final int notification_template_part_time = 2131361887;
        public static final int select_dialog_item_material = 2131361900;
        public static final int select_dialog_multichoice_material = 2131361901;
        public static final int select_dialog_singlechoice_material = 2131361902;
        public static final int support_simple_spinner_dropdown_item = 2131361904;
    }

    public static final class styleable {

        public static final int[] AdsAttrs = new int[]{2130903077, 2130903078, 2130903080};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = new int[]{2130903141, 2130903256, 2130903257};
        public static final int[] SignInButton = new int[]{2130903128, 2130903159, 2130903359};


        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] RecyclerView = new int[]{16842948, 16842993, 2130903225, 2130903226, 2130903227, 2130903228, 2130903229, 2130903274, 2130903355, 2130903376, 2130903384};
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131624263;
    }

    public static final class string {
        public static final int accept = 2131558598;
        public static final int common_google_play_services_enable_button = 2131558649;
        public static final int common_google_play_services_enable_text = 2131558650;
        public static final int common_google_play_services_enable_title = 2131558651;
        public static final int common_google_play_services_install_button = 2131558652;
        public static final int common_google_play_services_install_text = 2131558653;
        public static final int common_google_play_services_install_title = 2131558654;
        public static final int common_google_play_services_notification_ticker = 2131558655;
        public static final int common_google_play_services_unknown_issue = 2131558656;
        public static final int common_google_play_services_unsupported_text = 2131558657;
        public static final int common_google_play_services_update_button = 2131558658;
        public static final int common_google_play_services_update_text = 2131558659;
        public static final int common_google_play_services_update_title = 2131558660;
        public static final int common_google_play_services_updating_text = 2131558661;
        public static final int common_google_play_services_wear_update_text = 2131558662;
        public static final int common_open_on_phone = 2131558663;
        public static final int common_signin_button_text = 2131558664;
        public static final int common_signin_button_text_long = 2131558665;
        public static final int create_calendar_message = 2131558675;
        public static final int create_calendar_title = 2131558676;
        public static final int debug_menu_ad_information = 2131558677;
        public static final int debug_menu_creative_preview = 2131558678;
        public static final int debug_menu_title = 2131558679;
        public static final int debug_menu_troubleshooting = 2131558680;
        public static final int decline = 2131558681;
        public static final int store_picture_message = 2131558860;
        public static final int store_picture_title = 2131558861;
    }

    public static final class raw {

        public static final int gtm_analytics = 2131492872;
    }

    public static final class integer {

        public static final int google_play_services_version = 2131296263;
    }

    public static final class id {

        public static final int adjust_height = 2131230749;
        public static final int adjust_width = 2131230750;
        public static final int auto = 2131230757;
        public static final int button = 2131230791;
        public static final int center = 2131230797;
        public static final int dark = 2131230854;
        public static final int icon_only = 2131230921;
        public static final int item_touch_helper_previous_elevation = 2131230941;
        public static final int light = 2131230946;
        public static final int none = 2131230985;
        public static final int normal = 2131230986;
        public static final int radio = 2131231126;
        public static final int standard = 2131231202;
        public static final int text = 2131231239;
        public static final int text2 = 2131231240;
        public static final int toolbar = 2131231482;
        public static final int wide = 2131231502;
        public static final int wrap_content = 2131231508;
    }

    public static final class drawable {

        public static final int common_full_open_on_phone = 2131165447;
        public static final int common_google_signin_btn_icon_dark = 2131165448;
        public static final int common_google_signin_btn_icon_dark_disabled = 2131165449;
        public static final int common_google_signin_btn_icon_dark_focused = 2131165450;
        public static final int common_google_signin_btn_icon_dark_normal = 2131165451;
        public static final int common_google_signin_btn_icon_dark_pressed = 2131165452;
        public static final int common_google_signin_btn_icon_light = 2131165453;
        public static final int common_google_signin_btn_icon_light_disabled = 2131165454;
        public static final int common_google_signin_btn_icon_light_focused = 2131165455;
        public static final int common_google_signin_btn_icon_light_normal = 2131165456;
        public static final int common_google_signin_btn_icon_light_pressed = 2131165457;
        public static final int common_google_signin_btn_text_dark = 2131165458;
        public static final int common_google_signin_btn_text_dark_disabled = 2131165459;
        public static final int common_google_signin_btn_text_dark_focused = 2131165460;
        public static final int common_google_signin_btn_text_dark_normal = 2131165461;
        public static final int common_google_signin_btn_text_dark_pressed = 2131165462;
        public static final int common_google_signin_btn_text_light = 2131165463;
        public static final int common_google_signin_btn_text_light_disabled = 2131165464;
        public static final int common_google_signin_btn_text_light_focused = 2131165465;
        public static final int common_google_signin_btn_text_light_normal = 2131165466;
        public static final int common_google_signin_btn_text_light_pressed = 2131165467;
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099908;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099909;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099910;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131034183;
        public static final int common_google_signin_btn_text_dark_default = 2131034184;
        public static final int common_google_signin_btn_text_dark_disabled = 2131034185;
        public static final int common_google_signin_btn_text_dark_focused = 2131034186;
        public static final int common_google_signin_btn_text_dark_pressed = 2131034187;
        public static final int common_google_signin_btn_text_light = 2131034188;
        public static final int common_google_signin_btn_text_light_default = 2131034189;
        public static final int common_google_signin_btn_text_light_disabled = 2131034190;
        public static final int common_google_signin_btn_text_light_focused = 2131034191;
        public static final int common_google_signin_btn_text_light_pressed = 2131034192;
    }

    public static final class attr {

        public static final int adSize = 2130903077;
        public static final int adSizes = 2130903078;
        public static final int adUnitId = 2130903080;
        public static final int buttonSize = 2130903128;
        public static final int circleCrop = 2130903141;
        public static final int colorScheme = 2130903159;
        public static final int imageAspectRatio = 2130903256;
        public static final int imageAspectRatioAdjust = 2130903257;
        public static final int layoutManager = 2130903274;
        public static final int reverseLayout = 2130903355;
        public static final int scopeUris = 2130903359;
        public static final int spanCount = 2130903376;
        public static final int stackFromEnd = 2130903384;
    }
}
