package com.r0adkll.drop.ui;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int drop_ic_copy = 2131099650;

        private drawable() {
        }
    }

    public static final class plurals {
        public static int drop_code_waiting = 2131427328;

        private plurals() {
        }
    }

    public static final class string {
        public static int drop_already_installed_body = 2131492881;
        public static int drop_already_installed_title = 2131492882;
        public static int drop_cancel = 2131492883;
        public static int drop_cancel_download = 2131492884;
        public static int drop_channel_ended_body = 2131492885;
        public static int drop_channel_ended_newest = 2131492886;
        public static int drop_channel_ended_nothing = 2131492887;
        public static int drop_channel_ended_title = 2131492888;
        public static int drop_channel_ended_title_pr = 2131492889;
        public static int drop_close = 2131492890;
        public static int drop_code_expired_body = 2131492891;
        public static int drop_code_expired_title = 2131492892;
        public static int drop_code_step_approve = 2131492893;
        public static int drop_code_step_open = 2131492894;
        public static int drop_code_step_return = 2131492895;
        public static int drop_code_title = 2131492896;
        public static int drop_copy_code = 2131492897;
        public static int drop_done = 2131492898;
        public static int drop_downloading_body = 2131492899;
        public static int drop_downloading_progress = 2131492900;
        public static int drop_downloading_title = 2131492901;
        public static int drop_expired_body = 2131492902;
        public static int drop_expired_title = 2131492903;
        public static int drop_failed_kept = 2131492904;
        public static int drop_failed_title = 2131492905;
        public static int drop_get_new_code = 2131492906;
        public static int drop_hide = 2131492907;
        public static int drop_install = 2131492908;
        public static int drop_install_this_build = 2131492909;
        public static int drop_installing = 2131492910;
        public static int drop_later = 2131492911;
        public static int drop_no_access_body = 2131492912;
        public static int drop_no_access_subtitle = 2131492913;
        public static int drop_no_access_title = 2131492914;
        public static int drop_not_now = 2131492915;
        public static int drop_open_build_page = 2131492916;
        public static int drop_open_github = 2131492917;
        public static int drop_open_settings = 2131492918;
        public static int drop_opened_switch = 2131492919;
        public static int drop_opened_switch_pr = 2131492920;
        public static int drop_permission_body = 2131492921;
        public static int drop_permission_then = 2131492922;
        public static int drop_permission_title = 2131492923;
        public static int drop_ready_next = 2131492924;
        public static int drop_ready_step_confirm = 2131492925;
        public static int drop_ready_step_play_protect = 2131492926;
        public static int drop_ready_step_reopen = 2131492927;
        public static int drop_ready_subtitle = 2131492928;
        public static int drop_ready_title = 2131492929;
        public static int drop_reinstall_open = 2131492930;
        public static int drop_reinstall_signer = 2131492931;
        public static int drop_reinstall_step_install = 2131492932;
        public static int drop_reinstall_step_uninstall = 2131492933;
        public static int drop_reinstall_step_uninstall_cost = 2131492934;
        public static int drop_reinstall_title = 2131492935;
        public static int drop_reinstall_unknown = 2131492936;
        public static int drop_reinstall_version_code = 2131492937;
        public static int drop_remove_download = 2131492938;
        public static int drop_sign_in_action = 2131492939;
        public static int drop_sign_in_body = 2131492940;
        public static int drop_sign_in_failed = 2131492941;
        public static int drop_sign_in_starting = 2131492942;
        public static int drop_sign_in_subtitle = 2131492943;
        public static int drop_sign_in_title = 2131492944;
        public static int drop_sign_in_unavailable = 2131492945;
        public static int drop_signed_in_checking = 2131492946;
        public static int drop_switch_to = 2131492947;
        public static int drop_try_again = 2131492948;
        public static int drop_up_to_date = 2131492949;
        public static int drop_update = 2131492950;
        public static int drop_update_available = 2131492951;
        public static int drop_update_meta = 2131492952;
        public static int drop_use_another_account = 2131492953;
        public static int drop_version = 2131492954;
        public static int drop_version_no_name = 2131492955;
        public static int drop_what_changed = 2131492956;
        public static int drop_whats_new_less = 2131492957;
        public static int drop_whats_new_more = 2131492958;

        private string() {
        }
    }
}
