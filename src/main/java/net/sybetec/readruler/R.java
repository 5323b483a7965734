package net.sybetec.readruler;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 0x7f020002;
        public static int primary = 0x7f020007;
        public static int primary_container = 0x7f020008;
        public static int secondary = 0x7f020009;
        public static int surface = 0x7f02000a;
        public static int tint_cream = 0x7f02000b;
        public static int tint_mint = 0x7f02000c;
        public static int tint_rose = 0x7f02000d;
        public static int tint_sky_blue = 0x7f02000e;
        public static int tint_soft_amber = 0x7f02000f;

        private color() {}
    }

    public static final class drawable {
        public static int handle_background = 0x7f040000;
        public static int ic_handle_grip = 0x7f040007;
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int ic_qs_ruler = 0x7f04000a;
        public static int ic_ruler = 0x7f04000b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int action_settings = 0x7f090000;
        public static int action_stop = 0x7f090001;
        public static int app_name = 0x7f090005;
        public static int app_tagline = 0x7f090006;
        public static int channel_description = 0x7f09000e;
        public static int channel_name = 0x7f09000f;
        public static int notification_text = 0x7f09005b;
        public static int notification_title = 0x7f09005c;
        public static int tile_label = 0x7f090068;

        private string() {}
    }

    public static final class style {
        public static int Theme_ReadRuler = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;

        private xml() {}
    }
}
