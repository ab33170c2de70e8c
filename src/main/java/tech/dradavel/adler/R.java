package tech.dradavel.adler;

public final class R {
    private R() { }

    public static final class style {
        public static int Theme_Adler = 0x7f0a0007;

        private style() { }
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() { }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;

        private xml() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() { }
    }

    public static final class drawable {
        public static int ic_adler_foreground = 0x7f040000;

        private drawable() { }
    }

    public static final class color {
        public static int adler_copper = 0x7f020000;
        public static int adler_ink = 0x7f020001;
        public static int adler_paper = 0x7f020002;

        private color() { }
    }
}
