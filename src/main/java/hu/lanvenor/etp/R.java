package hu.lanvenor.etp;

public final class R {
    public static final class drawable {
        public static final int ic_exit = 0x7f010000;
        public static final int ic_notification = 0x7f010001;
        public static final int ic_settings = 0x7f010002;
        public static final int ic_theme = 0x7f010003;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class raw {
        public static final int etp_measure = 0x7f030000;
        public static final int etp_med = 0x7f030001;
        public static final int etp_routine = 0x7f030002;
        public static final int etp_sos = 0x7f030003;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
}
