package com.vungle;

public final class R {
    public static final class styleable {
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {R.attr.font, R.attr.fontStyle, R.attr.fontWeight};
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624216;
        public static final int TextAppearance_Compat_Notification_Info = 2131624217;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131624218;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624219;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131624220;
        public static final int TextAppearance_Compat_Notification_Media = 2131624221;
        public static final int TextAppearance_Compat_Notification_Time = 2131624222;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131624223;
        public static final int TextAppearance_Compat_Notification_Title = 2131624224;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131624225;
        public static final int Widget_Compat_NotificationActionContainer = 2131624346;
        public static final int Widget_Compat_NotificationActionText = 2131624347;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131558855;
    }

    public static final class layout {
        public static final int notification_action = 2131361871;
        public static final int notification_action_tombstone = 2131361872;
        public static final int notification_media_action = 2131361873;
        public static final int notification_media_cancel_action = 2131361874;
        public static final int notification_template_big_media = 2131361875;
        public static final int notification_template_big_media_custom = 2131361876;
        public static final int notification_template_big_media_narrow = 2131361877;
        public static final int notification_template_big_media_narrow_custom = 2131361878;
        public static final int notification_template_custom_big = 2131361879;
        public static final int notification_template_icon_group = 2131361880;
        public static final int notification_template_lines_media = 2131361881;
        public static final int notification_template_media = 2131361882;
        public static final int notification_template_media_custom = 2131361883;
        public static final int notification_template_part_chronometer = 2131361884;
        public static final int notification_template_part_time = 2131361885;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131296260;
        public static final int status_bar_notification_info_maxnum = 2131296266;
    }

    public static final class id {
        public static final int action0 = 2131230726;
        public static final int action_container = 2131230734;
        public static final int action_divider = 2131230736;
        public static final int action_image = 2131230737;
        public static final int action_text = 2131230743;
        public static final int actions = 2131230744;
        public static final int async = 2131230756;
        public static final int blocking = 2131230780;
        public static final int cancel_action = 2131230793;
        public static final int chronometer = 2131230811;
        public static final int end_padder = 2131230871;
        public static final int forever = 2131230882;
        public static final int icon = 2131230919;
        public static final int icon_group = 2131230920;
        public static final int info = 2131230924;
        public static final int italic = 2131230940;
        public static final int line1 = 2131230947;
        public static final int line3 = 2131230948;
        public static final int media_actions = 2131230967;
        public static final int normal = 2131230986;
        public static final int notification_background = 2131230987;
        public static final int notification_main_column = 2131230988;
        public static final int notification_main_column_container = 2131230989;
        public static final int right_icon = 2131231146;
        public static final int right_side = 2131231147;
        public static final int status_bar_latest_event_content = 2131231235;
        public static final int text = 2131231239;
        public static final int text2 = 2131231240;
        public static final int time = 2131231476;
        public static final int title = 2131231478;
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165704;
        public static final int notification_bg = 2131165705;
        public static final int notification_bg_low = 2131165706;
        public static final int notification_bg_low_normal = 2131165707;
        public static final int notification_bg_low_pressed = 2131165708;
        public static final int notification_bg_normal = 2131165709;
        public static final int notification_bg_normal_pressed = 2131165710;
        public static final int notification_icon_background = 2131165711;
        public static final int notification_template_icon_bg = 2131165712;
        public static final int notification_template_icon_low_bg = 2131165713;
        public static final int notification_tile_bg = 2131165714;
        public static final int notify_panel_notification_icon_bg = 2131165715;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099755;
        public static final int compat_button_inset_vertical_material = 2131099756;
        public static final int compat_button_padding_horizontal_material = 2131099757;
        public static final int compat_button_padding_vertical_material = 2131099758;
        public static final int compat_control_corner_material = 2131099759;
        public static final int notification_action_icon_size = 2131099957;
        public static final int notification_action_text_size = 2131099958;
        public static final int notification_big_circle_margin = 2131099959;
        public static final int notification_content_margin_start = 2131099960;
        public static final int notification_large_icon_height = 2131099961;
        public static final int notification_large_icon_width = 2131099962;
        public static final int notification_main_column_padding_top = 2131099963;
        public static final int notification_media_narrow_margin = 2131099964;
        public static final int notification_right_icon_size = 2131099965;
        public static final int notification_right_side_padding_top = 2131099966;
        public static final int notification_small_icon_background_padding = 2131099967;
        public static final int notification_small_icon_size_as_large = 2131099968;
        public static final int notification_subtext_size = 2131099969;
        public static final int notification_top_pad = 2131099970;
        public static final int notification_top_pad_large_text = 2131099971;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034234;
        public static final int notification_icon_bg_color = 2131034235;
        public static final int notification_material_background_media_default_color = 2131034236;
        public static final int primary_text_default_material_dark = 2131034246;
        public static final int ripple_material_light = 2131034251;
        public static final int secondary_text_default_material_dark = 2131034252;
        public static final int secondary_text_default_material_light = 2131034253;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class attr {
        public static final int font = 2130903230;
        public static final int fontProviderAuthority = 2130903232;
        public static final int fontProviderCerts = 2130903233;
        public static final int fontProviderFetchStrategy = 2130903234;
        public static final int fontProviderFetchTimeout = 2130903235;
        public static final int fontProviderPackage = 2130903236;
        public static final int fontProviderQuery = 2130903237;
        public static final int fontStyle = 2130903238;
        public static final int fontWeight = 2130903239;
    }
}
