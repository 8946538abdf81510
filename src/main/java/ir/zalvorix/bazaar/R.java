package ir.zalvorix.bazaar;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_cream = 0x7f050021;

    public static int brand_teal = 0x7f050022;

    public static int brand_teal_dark = 0x7f050023;

    public static int ic_launcher_background = 0x7f050062;

    public static int splash_background = 0x7f050302;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070094;

    public static int ic_launcher_foreground = 0x7f070095;

    public static int ic_splash_brand = 0x7f07009f;

    public static int ic_splash_icon = 0x7f0700a0;

    public static int logo = 0x7f0700a3;

    public static int splash_screen = 0x7f0700ed;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;

    public static int download_complete = 0x7f100037;

    public static int download_started = 0x7f100038;

    public static int error_message = 0x7f10003d;

    public static int error_title = 0x7f10003e;

    public static int loading = 0x7f100047;

    public static int no_connection_snackbar = 0x7f1000e6;

    public static int notification_channel_desc = 0x7f1000e8;

    public static int notification_channel_name = 0x7f1000e9;

    public static int offline_message = 0x7f1000ea;

    public static int offline_title = 0x7f1000eb;

    public static int permission_required = 0x7f1000f1;

    public static int retry = 0x7f1000f4;

    public static int site_url = 0x7f1000fc;

    private string() {}
  }

  public static final class style {
    public static int Theme_ZalvoRix = 0x7f11022c;

    public static int Theme_ZalvoRix_Splash = 0x7f11022d;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    public static int file_paths = 0x7f130002;

    public static int network_security_config = 0x7f130003;

    private xml() {}
  }
}
