package com.jallaza.pinlockview;

public final class R {
    private R() {}

    public static final class attr {
        public static final int id_dotColor = 0x7f010253;
        public static final int id_dotDiameter = 0x7f010254;
        public static final int id_dotMargin = 0x7f010255;
        public static final int id_emptyDotDrawable = 0x7f010256;
        public static final int id_filledDotDrawable = 0x7f010257;
        public static final int id_indicatorType = 0x7f010258;
        public static final int plv_buttonBackgroundColor = 0x7f010393;
        public static final int plv_buttonSize = 0x7f010394;
        public static final int plv_deleteButtonDrawable = 0x7f010395;
        public static final int plv_deleteButtonSize = 0x7f010396;
        public static final int plv_horizontalSpacing = 0x7f010397;
        public static final int plv_pinLength = 0x7f010398;
        public static final int plv_showButtonPressAnimation = 0x7f010399;
        public static final int plv_showDeleteButton = 0x7f01039a;
        public static final int plv_textColor = 0x7f01039b;
        public static final int plv_textSize = 0x7f01039c;
        public static final int plv_verticalSpacing = 0x7f01039d;
        public static final int plv_vibrate = 0x7f01039e;

        private attr() {}
    }

    public static final class color {
        public static final int white = 0x7f050319;

        private color() {}
    }

    public static final class dimen {
        public static final int default_button_size = 0x7f060061;
        public static final int default_delete_button_size = 0x7f060062;
        public static final int default_dot_diameter = 0x7f060063;
        public static final int default_dot_spacing = 0x7f060064;
        public static final int default_horizontal_spacing = 0x7f060065;
        public static final int default_text_size = 0x7f060076;
        public static final int default_vertical_spacing = 0x7f060077;

        private dimen() {}
    }

    public static final class drawable {
        public static final int circular_background = 0x7f070083;
        public static final int dot_empty = 0x7f07008c;
        public static final int dot_filled = 0x7f07008d;
        public static final int ic_delete = 0x7f070197;
        public static final int ic_delete_background = 0x7f070198;
        public static final int ic_delete_foreground = 0x7f070199;

        private drawable() {}
    }

    public static final class id {
        public static final int background = 0x7f0800b0;
        public static final int button = 0x7f0800ba;
        public static final int fill = 0x7f080138;
        public static final int fillWithAnimation = 0x7f080139;
        public static final int fixed = 0x7f080143;
        public static final int foreground = 0x7f080146;
        public static final int image = 0x7f080161;
        public static final int number = 0x7f0801f2;

        private id() {}
    }

    public static final class layout {
        public static final int layout_delete_item = 0x7f0b003f;
        public static final int layout_number_item = 0x7f0b0041;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 0x7f11001d;

        private string() {}
    }

    public static final class styleable {
        public static final int IndicatorDots_id_dotColor = 0x00000000;
        public static final int IndicatorDots_id_dotDiameter = 0x00000001;
        public static final int IndicatorDots_id_dotMargin = 0x00000002;
        public static final int IndicatorDots_id_emptyDotDrawable = 0x00000003;
        public static final int IndicatorDots_id_filledDotDrawable = 0x00000004;
        public static final int IndicatorDots_id_indicatorType = 0x00000005;
        public static final int PinLockView_plv_buttonBackgroundColor = 0x00000000;
        public static final int PinLockView_plv_buttonSize = 0x00000001;
        public static final int PinLockView_plv_deleteButtonDrawable = 0x00000002;
        public static final int PinLockView_plv_deleteButtonSize = 0x00000003;
        public static final int PinLockView_plv_horizontalSpacing = 0x00000004;
        public static final int PinLockView_plv_pinLength = 0x00000005;
        public static final int PinLockView_plv_showButtonPressAnimation = 0x00000006;
        public static final int PinLockView_plv_showDeleteButton = 0x00000007;
        public static final int PinLockView_plv_textColor = 0x00000008;
        public static final int PinLockView_plv_textSize = 0x00000009;
        public static final int PinLockView_plv_verticalSpacing = 0x0000000A;
        public static final int PinLockView_plv_vibrate = 0x0000000B;
        public static final int[] IndicatorDots = {
                0x7f010253, 0x7f010254, 0x7f010255, 0x7f010256, 0x7f010257, 0x7f010258
        };
        public static final int[] PinLockView = {
                0x7f010393, 0x7f010394, 0x7f010395, 0x7f010396, 0x7f010397, 0x7f010398,
                0x7f010399, 0x7f01039a, 0x7f01039b, 0x7f01039c, 0x7f01039d, 0x7f01039e
        };

        private styleable() {}
    }
}
