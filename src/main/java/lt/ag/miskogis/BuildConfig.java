package lt.ag.miskogis;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lt.ag.miskogis";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 129;
  public static final String VERSION_NAME = "2.0.0-stable-rc3.21";
  public static final boolean OFFLINE_EDITION = false;
}
