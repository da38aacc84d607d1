package com.beldeto.staff;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent = 2131034159;
    public static int colorPrimary = 2131034160;
    public static int colorPrimaryDark = 2131034161;
    public static int ic_launcher_background = 2131034221;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165354;
    public static int ic_launcher_foreground = 2131165355;
    public static int ic_stat_waiters = 2131165365;
    public static int splash = 2131165441;
    public static int waiters_call_logo = 2131165445;

    private drawable() {}
  }

  public static final class layout {
    public static int activity_main = 2131427358;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558401;
    public static int ic_launcher_foreground = 2131558402;
    public static int ic_launcher_round = 2131558403;

    private mipmap() {}
  }

  public static final class raw {
    public static int wc_new_request = 2131689473;
    public static int wc_new_request_bell_v2 = 2131689474;
    public static int wc_reminder = 2131689475;
    public static int wc_reminder_bell_v2 = 2131689476;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 2131755036;
    public static int custom_url_scheme = 2131755072;
    public static int gcm_defaultSenderId = 2131755079;
    public static int google_api_key = 2131755080;
    public static int google_app_id = 2131755081;
    public static int google_crash_reporting_api_key = 2131755082;
    public static int google_storage_bucket = 2131755083;
    public static int package_name = 2131755195;
    public static int project_id = 2131755201;
    public static int title_activity_main = 2131755209;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131820555;
    public static int AppTheme_NoActionBar = 2131820556;
    public static int AppTheme_NoActionBarLaunch = 2131820557;

    private style() {}
  }

  public static final class xml {
    public static int config = 2131951616;
    public static int file_paths = 2131951617;
    public static int session_backup_rules = 2131951624;
    public static int session_extraction_rules = 2131951625;

    private xml() {}
  }
}
