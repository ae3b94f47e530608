package net.selvalin.genyou;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131099682;

    public static int ic_launcher_background = 2131099714;

    public static int purple_200 = 2131099737;

    public static int purple_500 = 2131099738;

    public static int purple_700 = 2131099739;

    public static int teal_200 = 2131099752;

    public static int teal_700 = 2131099753;

    public static int white = 2131099758;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131230836;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131623964;

    public static int camera_capture_button = 2131623976;

    public static int camera_flash_toggle = 2131623977;

    public static int camera_permission_required = 2131623978;

    public static int camera_photo_signed = 2131623979;

    public static int camera_signing_photo = 2131623980;

    public static int camera_switch_camera = 2131623981;

    public static int camera_title = 2131623982;

    public static int cancel = 2131623983;

    public static int enrollment_button_enroll = 2131624042;

    public static int enrollment_button_re_enroll = 2131624043;

    public static int enrollment_certificate_expiry = 2131624044;

    public static int enrollment_error = 2131624045;

    public static int enrollment_in_progress = 2131624046;

    public static int enrollment_security_level = 2131624047;

    public static int enrollment_status_enrolled = 2131624048;

    public static int enrollment_status_not_enrolled = 2131624049;

    public static int enrollment_success = 2131624050;

    public static int enrollment_title = 2131624051;

    public static int error_certificate_expired = 2131624052;

    public static int error_generic = 2131624053;

    public static int error_hardware_not_supported = 2131624054;

    public static int error_network = 2131624055;

    public static int error_verification_failed = 2131624056;

    public static int loading = 2131624070;

    public static int no = 2131624073;

    public static int ok = 2131624076;

    public static int permission_camera_rationale = 2131624078;

    public static int permission_denied = 2131624079;

    public static int permission_location_rationale = 2131624080;

    public static int photo_delete_button = 2131624081;

    public static int photo_export_button = 2131624082;

    public static int photo_list_empty = 2131624083;

    public static int photo_list_title = 2131624084;

    public static int photo_metadata_title = 2131624085;

    public static int photo_not_verified = 2131624086;

    public static int photo_verified = 2131624087;

    public static int photo_verify_button = 2131624088;

    public static int retry = 2131624091;

    public static int settings_about = 2131624095;

    public static int settings_clear_confirmation = 2131624096;

    public static int settings_clear_enrollment = 2131624097;

    public static int settings_export_certificates = 2131624098;

    public static int settings_server_url = 2131624099;

    public static int settings_title = 2131624100;

    public static int settings_version = 2131624101;

    public static int warning_rooted_device = 2131624122;

    public static int warning_software_backed = 2131624123;

    public static int yes = 2131624124;

    private string() {}
  }

  public static final class style {
    public static int Theme_PhotoAuth = 2131689741;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131820544;

    public static int data_extraction_rules = 2131820545;

    public static int file_paths = 2131820546;

    private xml() {}
  }
}
