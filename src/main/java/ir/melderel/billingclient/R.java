package ir.melderel.billingclient;

public final class R {
  private R() {}

  public static final class color {
    public static int logo_type_color = 0x7f050063;

    private color() {}
  }

  public static final class dimen {
    public static int bottom_dialog_horizontal_margin = 0x7f060052;

    private dimen() {}
  }

  public static final class drawable {
    public static int button_bg = 0x7f070082;

    public static int ic_logo_gradient = 0x7f070096;

    public static int payment_logo_type = 0x7f0700ec;

    private drawable() {}
  }

  public static final class font {
    public static int iransans = 0x7f080000;

    private font() {}
  }

  public static final class id {
    public static int btnInstall = 0x7f090059;

    public static int header_divider = 0x7f0900bb;

    public static int layout = 0x7f0900d5;

    public static int logo = 0x7f0900de;

    public static int logo_type = 0x7f0900df;

    public static int text = 0x7f0901a0;

    private id() {}
  }

  public static final class layout {
    public static int activity = 0x7f0c001c;

    public static int dialog = 0x7f0c002d;

    private layout() {}
  }

  public static final class string {
    public static int dialog_botton_text = 0x7f100035;

    public static int dialog_text = 0x7f100036;

    public static int error_browser_not_found = 0x7f10003b;

    private string() {}
  }

  public static final class style {
    public static int Theme_Transparent = 0x7f110284;

    private style() {}
  }
}
