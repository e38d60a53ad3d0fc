package pages.dev.em_tasks.twa;

public final class R {
    public static final class bool { public static final int owner_app = 0x7f010000; }
    public static final class color { public static final int backgroundColor = 0x7f020000; }
    public static final class drawable { public static final int dhikr_logo = 0x7f030000; public static final int ic_large = 0x7f030001; public static final int ic_stat = 0x7f030002; public static final int splash = 0x7f030003; public static final int splash_bg = 0x7f030004; public static final int splash_empty = 0x7f030005; }
    public static final class mipmap { public static final int ic_launcher = 0x7f040000; public static final int ic_maskable = 0x7f040001; }
    public static final class raw { public static final int default_tone = 0x7f050000; }
    public static final class style { public static final int AppTheme = 0x7f060000; public static final int LaunchTheme = 0x7f060001; }
}
