package pt.liga.iptv;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_liga = 2131099735;
    public static int tv_banner = 2131099749;

    private drawable() {}
  }

  public static final class style {
    public static int Theme_Liga = 2131558442;
    public static int Theme_Liga_Base = 2131558443;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131689472;
    public static int data_extraction_rules = 2131689473;
    public static int network_security_config = 2131689474;
    public static int ota_file_paths = 2131689475;

    private xml() {}
  }
}
