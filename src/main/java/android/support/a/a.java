/*
 * Integer constant tables for library resources, grouped into nested classes by resource kind:
 * color, dimen, drawable, id, integer, layout, string and styleable. Code elsewhere reads a field
 * to pass a resource identifier to the platform, such as a layout to inflate or a view id to look
 * up. Only two static initializers run here: one assigns the color fields and one builds the two
 * styleable arrays, whose slots are named by the int index fields beside them.
 */
package android.support.a;

public final class a {

    /**
     * Color resource identifiers; unlike the other groups, these fields are final but assigned in
     * a static block rather than at their declaration.
     */
    public static final class color {
        public static final int notification_action_color_filter;
        public static final int notification_icon_bg_color;
        public static final int ripple_material_light;
        public static final int secondary_text_default_material_light;

        static {
            // Because these values are set in the initializer rather than by a constant
            // expression, the fields are not constant variables under the Java language rules, so
            // they cannot be used where a constant expression is required, such as a switch case
            // label.
            notification_action_color_filter = 2131623936;
            notification_icon_bg_color = 2131624172;
            ripple_material_light = 2131624241;
            secondary_text_default_material_light = 2131624243;
        }
    }

    /**
     * Dimension resource identifiers for compat button insets, padding and corners and for
     * notification measurements; each is a compile-time constant.
     */
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        public static final int notification_big_circle_margin = 2131361970;
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width = 2131361972;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_right_icon_size = 2131361973;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_small_icon_background_padding = 2131361974;
        public static final int notification_small_icon_size_as_large = 2131361975;
        public static final int notification_subtext_size = 2131361976;
        public static final int notification_top_pad = 2131361977;
        public static final int notification_top_pad_large_text = 2131361978;
    }

    /**
     * Drawable resource identifiers for notification and icon backgrounds, including normal, low
     * and pressed variants.
     */
    public static final class drawable {
        public static final int notification_action_background = 2130837674;
        public static final int notification_bg = 2130837675;
        public static final int notification_bg_low = 2130837676;
        public static final int notification_bg_low_normal = 2130837677;
        public static final int notification_bg_low_pressed = 2130837678;
        public static final int notification_bg_normal = 2130837679;
        public static final int notification_bg_normal_pressed = 2130837680;
        public static final int notification_icon_background = 2130837681;
        public static final int notification_template_icon_bg = 2130837700;
        public static final int notification_template_icon_low_bg = 2130837701;
        public static final int notification_tile_bg = 2130837682;
        public static final int notify_panel_notification_icon_bg = 2130837683;
    }

    /**
     * Identifiers in the id group; the names cover notification template views such as title, time
     * and right_icon as well as entries such as async, blocking and italic.
     */
    public static final class id {
        public static final int action_container = 2131689762;
        public static final int action_divider = 2131689769;
        public static final int action_image = 2131689763;
        public static final int action_text = 2131689764;
        public static final int actions = 2131689778;
        public static final int async = 2131689618;
        public static final int blocking = 2131689619;
        public static final int chronometer = 2131689774;
        public static final int forever = 2131689620;
        public static final int icon = 2131689656;
        public static final int icon_group = 2131689779;
        public static final int info = 2131689775;
        public static final int italic = 2131689621;
        public static final int line1 = 2131689504;
        public static final int line3 = 2131689505;
        public static final int normal = 2131689590;
        public static final int notification_background = 2131689777;
        public static final int notification_main_column = 2131689771;
        public static final int notification_main_column_container = 2131689770;
        public static final int right_icon = 2131689776;
        public static final int right_side = 2131689772;
        public static final int tag_transition_group = 2131689527;
        public static final int text = 2131689528;
        public static final int text2 = 2131689529;
        public static final int time = 2131689773;
        public static final int title = 2131689535;
    }

    /**
     * One integer resource identifier; its name pairs it with the overflow entry in the string
     * group.
     */
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131558410;
    }

    /**
     * Layout resource identifiers for notification action rows and template parts such as the
     * chronometer and time pieces.
     */
    public static final class layout {
        public static final int notification_action = 2130903100;
        public static final int notification_action_tombstone = 2130903101;
        public static final int notification_template_custom_big = 2130903108;
        public static final int notification_template_icon_group = 2130903109;
        public static final int notification_template_part_chronometer = 2130903113;
        public static final int notification_template_part_time = 2130903114;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131230761;
    }

    /**
     * A styled-attributes lookup returns values in the order of the array passed in, so each index
     * field tells which slot of its array holds which attribute.
     */
    public static final class styleable {
        /**
         * Holds the six FontFamily attribute ids; slots 0 to 5 are named by the FontFamily_ fields
         * below.
         */
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        /**
         * Each FontFamilyFont_ index selects one slot of the six-slot array, so
         * FontFamilyFont_fontWeight = 5 reads the last entry and FontFamilyFont_android_fontWeight
         * = 1 the second.
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        /**
         * The FontFamily_ indexes cover 0 to 5 once each, matching the six entries built in the
         * static block.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;

        static {
            // Entry order must stay in step with the index fields above, since moving an id shifts
            // which attribute each index reads.
            FontFamily = new int[]{2130772315, 2130772316, 2130772317, 2130772318, 2130772319, 2130772320};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772321, 2130772322, 2130772323};
        }
    }
}
