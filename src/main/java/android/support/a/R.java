package android.support.a;

public final class R
{

    public static final class styleable
    {

        public static final int ColorStateListItem[];
        public static final int ColorStateListItem_alpha;
        public static final int ColorStateListItem_android_alpha;
        public static final int ColorStateListItem_android_color;
        public static final int FontFamily[];
        public static final int FontFamilyFont[];
        public static final int FontFamilyFont_android_font;
        public static final int FontFamilyFont_android_fontStyle;
        public static final int FontFamilyFont_android_fontVariationSettings;
        public static final int FontFamilyFont_android_fontWeight;
        public static final int FontFamilyFont_android_ttcIndex;
        public static final int FontFamilyFont_font;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamilyFont_fontVariationSettings;
        public static final int FontFamilyFont_fontWeight;
        public static final int FontFamilyFont_ttcIndex;
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderQuery;
        public static final int GradientColor[];
        public static final int GradientColorItem[];
        public static final int GradientColorItem_android_color;
        public static final int GradientColorItem_android_offset;
        public static final int GradientColor_android_centerColor;
        public static final int GradientColor_android_centerX;
        public static final int GradientColor_android_centerY;
        public static final int GradientColor_android_endColor;
        public static final int GradientColor_android_endX;
        public static final int GradientColor_android_endY;
        public static final int GradientColor_android_gradientRadius;
        public static final int GradientColor_android_startColor;
        public static final int GradientColor_android_startX;
        public static final int GradientColor_android_startY;
        public static final int GradientColor_android_tileMode;
        public static final int GradientColor_android_type;

        static 
        {
            ColorStateListItem_alpha = 2;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_android_color = 0;
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFetchStrategy = 2;
            FontFamily_fontProviderFetchTimeout = 3;
            FontFamily_fontProviderPackage = 4;
            FontFamily_fontProviderQuery = 5;
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
            GradientColor_android_centerColor = 7;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_endColor = 1;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_startColor = 0;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_tileMode = 6;
            GradientColor_android_type = 2;
            ColorStateListItem = (new int[] {
                16843173, 16843551, 2130903082
            });
            FontFamily = (new int[] {
                2130903172, 2130903173, 2130903174, 2130903175, 2130903176, 2130903177
            });
            FontFamilyFont = (new int[] {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130903170, 2130903178, 2130903179, 2130903180, 2130903367
            });
            GradientColor = (new int[] {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 
                16844050, 16844051
            });
            GradientColorItem = (new int[] {
                16843173, 16844052
            });
        }
    }

    public static final class id
    {

        public static final int action_container = 2131230736;
        public static final int action_divider = 2131230738;
        public static final int action_image = 2131230742;
        public static final int action_text = 2131230752;
        public static final int actions = 2131230753;
        public static final int async = 2131230761;
        public static final int blocking = 2131230765;
        public static final int chronometer = 2131230792;
        public static final int forever = 2131230818;
        public static final int icon = 2131230824;
        public static final int icon_group = 2131230825;
        public static final int info = 2131230840;
        public static final int italic = 2131230842;
        public static final int line1 = 2131230868;
        public static final int line3 = 2131230869;
        public static final int normal = 2131230883;
        public static final int notification_background = 2131230884;
        public static final int notification_main_column = 2131230885;
        public static final int notification_main_column_container = 2131230886;
        public static final int right_icon = 2131230897;
        public static final int right_side = 2131230898;
        public static final int tag_transition_group = 2131230941;
        public static final int tag_unhandled_key_event_manager = 2131230942;
        public static final int tag_unhandled_key_listeners = 2131230943;
        public static final int text = 2131230944;
        public static final int text2 = 2131230946;
        public static final int time = 2131230980;
        public static final int title = 2131230983;

        public id()
        {
        }
    }

    public static final class dimen
    {

        public static final int compat_button_inset_horizontal_material = 2131099729;
        public static final int compat_button_inset_vertical_material = 2131099730;
        public static final int compat_button_padding_horizontal_material = 2131099731;
        public static final int compat_button_padding_vertical_material = 2131099732;
        public static final int compat_control_corner_material = 2131099733;
        public static final int compat_notification_large_icon_max_height = 2131099734;
        public static final int compat_notification_large_icon_max_width = 2131099735;
        public static final int notification_action_icon_size = 2131099746;
        public static final int notification_action_text_size = 2131099747;
        public static final int notification_big_circle_margin = 2131099748;
        public static final int notification_content_margin_start = 2131099749;
        public static final int notification_large_icon_height = 2131099750;
        public static final int notification_large_icon_width = 2131099751;
        public static final int notification_main_column_padding_top = 2131099752;
        public static final int notification_media_narrow_margin = 2131099753;
        public static final int notification_right_icon_size = 2131099754;
        public static final int notification_right_side_padding_top = 2131099755;
        public static final int notification_small_icon_background_padding = 2131099756;
        public static final int notification_small_icon_size_as_large = 2131099757;
        public static final int notification_subtext_size = 2131099758;
        public static final int notification_top_pad = 2131099759;
        public static final int notification_top_pad_large_text = 2131099760;

        public dimen()
        {
        }
    }

    public static final class attr
    {

        public static final int alpha = 2130903082;
        public static final int font = 2130903170;
        public static final int fontProviderAuthority = 2130903172;
        public static final int fontProviderCerts = 2130903173;
        public static final int fontProviderFetchStrategy = 2130903174;
        public static final int fontProviderFetchTimeout = 2130903175;
        public static final int fontProviderPackage = 2130903176;
        public static final int fontProviderQuery = 2130903177;
        public static final int fontStyle = 2130903178;
        public static final int fontVariationSettings = 2130903179;
        public static final int fontWeight = 2130903180;
        public static final int ttcIndex = 2130903367;

        public attr()
        {
        }
    }

}
