package com.r0adkll.drop.ui;

public final class R {
  private R() {}

  public static final class string {
    private string() {}
    public static int drop_update = 0x7f0b0041;
    public static int drop_switch_to = 0x7f0b003e;
    public static int drop_install = 0x7f0b0023;
    public static int drop_install_this_build = 0x7f0b0024;
    public static int drop_later = 0x7f0b0026;
    public static int drop_not_now = 0x7f0b0027;
    public static int drop_close = 0x7f0b0019;
    public static int drop_hide = 0x7f0b0022;
    public static int drop_update_available = 0x7f0b0042;
    public static int drop_version = 0x7f0b0044;
    public static int drop_update_meta = 0x7f0b0043;
    public static int drop_version_no_name = 0x7f0b0045;
    public static int drop_whats_new_less = 0x7f0b0047;
    public static int drop_whats_new_more = 0x7f0b0048;
    public static int drop_permission_title = 0x7f0b002e;
    public static int drop_permission_body = 0x7f0b002c;
    public static int drop_permission_then = 0x7f0b002d;
    public static int drop_open_settings = 0x7f0b0029;
    public static int drop_downloading_title = 0x7f0b001d;
    public static int drop_downloading_body = 0x7f0b001b;
    public static int drop_downloading_progress = 0x7f0b001c;
    public static int drop_cancel_download = 0x7f0b0013;
    public static int drop_remove_download = 0x7f0b003d;
    public static int drop_ready_title = 0x7f0b0034;
    public static int drop_ready_subtitle = 0x7f0b0033;
    public static int drop_ready_step_confirm = 0x7f0b0030;
    public static int drop_ready_step_play_protect = 0x7f0b0031;
    public static int drop_ready_step_reopen = 0x7f0b0032;
    public static int drop_installing = 0x7f0b0025;
    public static int drop_opened_switch = 0x7f0b002a;
    public static int drop_opened_switch_pr = 0x7f0b002b;
    public static int drop_done = 0x7f0b001a;
    public static int drop_ready_next = 0x7f0b002f;
    public static int drop_open_build_page = 0x7f0b0028;
    public static int drop_failed_title = 0x7f0b0021;
    public static int drop_failed_kept = 0x7f0b0020;
    public static int drop_try_again = 0x7f0b003f;
    public static int drop_expired_title = 0x7f0b001f;
    public static int drop_expired_body = 0x7f0b001e;
    public static int drop_reinstall_unknown = 0x7f0b003b;
    public static int drop_reinstall_title = 0x7f0b003a;
    public static int drop_channel_ended_title_pr = 0x7f0b0018;
    public static int drop_channel_ended_title = 0x7f0b0017;
    public static int drop_channel_ended_body = 0x7f0b0014;
    public static int drop_reinstall_step_uninstall = 0x7f0b0038;
    public static int drop_reinstall_step_uninstall_cost = 0x7f0b0039;
    public static int drop_reinstall_step_install = 0x7f0b0037;
    public static int drop_reinstall_signer = 0x7f0b0036;
    public static int drop_reinstall_version_code = 0x7f0b003c;
    public static int drop_reinstall_open = 0x7f0b0035;
    public static int drop_up_to_date = 0x7f0b0040;
    public static int drop_what_changed = 0x7f0b0046;
    public static int drop_channel_ended_newest = 0x7f0b0015;
    public static int drop_channel_ended_nothing = 0x7f0b0016;
    public static int drop_already_installed_title = 0x7f0b0012;
    public static int drop_already_installed_body = 0x7f0b0011;
  }
}
