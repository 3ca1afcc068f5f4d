package pt.liga.iptv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "pt.liga.iptv";
  public static final String BUILD_TYPE = "debug";
  public static final String BUILD_ID = "b3d2cfbb2bf8b12b83e8bc4ece7594a6c26ce573";
  public static final int VERSION_CODE = 3257;
  public static final String VERSION_NAME = "1.0-rc.3";
  public static final String IDENTITY_ORIGIN = "https://liga-identity-v2.example";
  public static final String PORTAL_STAGING_ORIGIN = "https://liga-portal.example";
  public static final String RELAY_ORIGIN = "";
  public static final boolean PORTAL_PRODUCTION = true;
  public static final boolean PORTAL_TRIAL = false;
  public static final String UPDATE_ORIGIN = "https://liga-updates.example";
}
