package com.huawei.ads;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968630;
        public static int coordinatorLayoutStyle = 2130968946;
        public static int font = 2130969167;
        public static int fontProviderAuthority = 2130969169;
        public static int fontProviderCerts = 2130969170;
        public static int fontProviderFetchStrategy = 2130969172;
        public static int fontProviderFetchTimeout = 2130969173;
        public static int fontProviderPackage = 2130969174;
        public static int fontProviderQuery = 2130969175;
        public static int fontStyle = 2130969177;
        public static int fontVariationSettings = 2130969178;
        public static int fontWeight = 2130969179;
        public static int keylines = 2130969301;
        public static int layout_anchor = 2130969317;
        public static int layout_anchorGravity = 2130969318;
        public static int layout_behavior = 2130969319;
        public static int layout_dodgeInsetEdges = 2130969368;
        public static int layout_insetEdge = 2130969381;
        public static int layout_keyline = 2130969382;
        public static int statusBarBackground = 2130969781;
        public static int ttcIndex = 2130970024;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131100614;
        public static int notification_icon_bg_color = 2131100615;
        public static int primary_text_default_material_dark = 2131100621;
        public static int ripple_material_light = 2131100626;
        public static int secondary_text_default_material_dark = 2131100627;
        public static int secondary_text_default_material_light = 2131100628;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165273;
        public static int compat_button_inset_vertical_material = 2131165274;
        public static int compat_button_padding_horizontal_material = 2131165275;
        public static int compat_button_padding_vertical_material = 2131165276;
        public static int compat_control_corner_material = 2131165277;
        public static int compat_notification_large_icon_max_height = 2131165278;
        public static int compat_notification_large_icon_max_width = 2131165279;
        public static int notification_action_icon_size = 2131166204;
        public static int notification_action_text_size = 2131166205;
        public static int notification_big_circle_margin = 2131166206;
        public static int notification_content_margin_start = 2131166207;
        public static int notification_large_icon_height = 2131166208;
        public static int notification_large_icon_width = 2131166209;
        public static int notification_main_column_padding_top = 2131166210;
        public static int notification_media_narrow_margin = 2131166211;
        public static int notification_right_icon_size = 2131166212;
        public static int notification_right_side_padding_top = 2131166213;
        public static int notification_small_icon_background_padding = 2131166214;
        public static int notification_small_icon_size_as_large = 2131166215;
        public static int notification_subtext_size = 2131166216;
        public static int notification_top_pad = 2131166217;
        public static int notification_top_pad_large_text = 2131166218;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131231203;
        public static int notification_bg = 2131231204;
        public static int notification_bg_low = 2131231205;
        public static int notification_bg_low_normal = 2131231206;
        public static int notification_bg_low_pressed = 2131231207;
        public static int notification_bg_normal = 2131231208;
        public static int notification_bg_normal_pressed = 2131231209;
        public static int notification_icon_background = 2131231210;
        public static int notification_template_icon_bg = 2131231212;
        public static int notification_template_icon_low_bg = 2131231213;
        public static int notification_tile_bg = 2131231214;
        public static int notify_panel_notification_icon_bg = 2131231215;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2131361871;
        public static int action_divider = 2131361873;
        public static int action_image = 2131361874;
        public static int action_text = 2131361880;
        public static int actions = 2131361881;
        public static int async = 2131361911;
        public static int blocking = 2131361934;
        public static int bottom = 2131361935;
        public static int chronometer = 2131362016;
        public static int end = 2131362138;
        public static int forever = 2131362220;
        public static int icon = 2131362254;
        public static int icon_group = 2131362261;
        public static int info = 2131362288;
        public static int italic = 2131362304;
        public static int left = 2131362369;
        public static int line1 = 2131362372;
        public static int line3 = 2131362373;
        public static int none = 2131362508;
        public static int normal = 2131362509;
        public static int notification_background = 2131362511;
        public static int notification_main_column = 2131362512;
        public static int notification_main_column_container = 2131362513;
        public static int right = 2131362669;
        public static int right_icon = 2131362671;
        public static int right_side = 2131362672;
        public static int start = 2131362777;
        public static int tag_transition_group = 2131362827;
        public static int tag_unhandled_key_event_manager = 2131362828;
        public static int tag_unhandled_key_listeners = 2131362829;
        public static int text = 2131362834;
        public static int text2 = 2131362835;
        public static int time = 2131362854;
        public static int title = 2131362855;
        public static int top = 2131362864;

        private id() {
        }
    }

    public static final class integer {
        public static int cancel_button_image_alpha = 2131427332;
        public static int status_bar_notification_info_maxnum = 2131427400;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131558597;
        public static int notification_action_tombstone = 2131558598;
        public static int notification_template_custom_big = 2131558599;
        public static int notification_template_icon_group = 2131558600;
        public static int notification_template_part_chronometer = 2131558601;
        public static int notification_template_part_time = 2131558602;

        private layout() {
        }
    }

    public static final class string {
        public static int identifier_hiad_str_2 = 2131951710;
        public static int identifier_hiad_str_3 = 2131951711;
        public static int status_bar_notification_info_overflow = 2131951970;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2132017688;
        public static int TextAppearance_Compat_Notification_Info = 2132017689;
        public static int TextAppearance_Compat_Notification_Line2 = 2132017690;
        public static int TextAppearance_Compat_Notification_Time = 2132017691;
        public static int TextAppearance_Compat_Notification_Title = 2132017692;
        public static int Widget_Compat_NotificationActionContainer = 2132018091;
        public static int Widget_Compat_NotificationActionText = 2132018092;
        public static int Widget_Support_CoordinatorLayout = 2132018430;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968630, 2130969302};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] CoordinatorLayout = {2130969301, 2130969781};
        public static int[] CoordinatorLayout_Layout = {16842931, 2130969317, 2130969318, 2130969319, 2130969368, 2130969381, 2130969382};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] FontFamily = {2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969167, 2130969177, 2130969178, 2130969179, 2130970024};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;

        private styleable() {
        }
    }
}
