package de.welvovex;

public final class R {

    public static final class drawable {
        public static int sharan_photo=2130771968;
        public static int sharan_side_cutout=2130771969;
        public static int sharan_top_cutout=2130771970;
        public static int welvovex_icon=2130771971;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme=2130837504;

        private style() {
        }
    }

    private R() {
    }
}
