package ir.zalvorix.bazaar;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "ir.zalvorix.melderel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "melderel";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3.0";
  public static final String MARKET = "melderel";
  public static final String MARKET_PACKAGE = "ir.mservices.market";
  public static final String MARKET_PUBLIC_KEY = "YOUR_MARKET_PUBLIC_KEY";
}
