package com.solvevia.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int dark_status_bar_bg_color = 2131034171;
        public static int light_status_bar_bg_color = 2131034220;
        public static int loading_circle_color = 2131034221;
        public static int main_color = 2131034654;
        public static int notification_accent_color = 2131034874;
        public static int progress_bar_color = 2131034885;
        public static int secondary_color = 2131034888;
        public static int splash_page_bg = 2131034893;
        public static int status_page_bg = 2131034894;
        public static int warning_title_color = 2131034903;
        public static int white = 2131034904;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_maintenance = 2131165303;
        public static int app_update = 2131165304;
        public static int default_splash_logo = 2131165334;
        public static int ic_large_notification_icon = 2131165352;
        public static int ic_notification = 2131165360;
        public static int no_internet = 2131165421;
        public static int warning_image = 2131165438;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int app_update_version_code = 2131755037;
        public static int gcm_defaultSenderId = 2131755080;
        public static int google_api_key = 2131755081;
        public static int google_app_id = 2131755082;
        public static int google_crash_reporting_api_key = 2131755083;
        public static int google_storage_bucket = 2131755084;
        public static int no_internet_description = 2131755188;
        public static int no_internet_title = 2131755189;
        public static int on_failure_description = 2131755190;
        public static int on_failure_title = 2131755191;
        public static int project_id = 2131755197;
        public static int use_center_loading_circle = 2131755205;
        public static int use_top_progress_bar = 2131755206;
        public static int website_url = 2131755207;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_WooApp = 2131821169;

        private style() {
        }
    }

    public static final class id {
        public static int center_progress_bar = 2131230832;
        public static int default_splash_layout = 2131230869;
        public static int default_splash_logo_image = 2131230870;
        public static int error_message = 2131230908;
        public static int error_title = 2131230909;
        public static int layout_app_update = 2131230966;
        public static int layout_error = 2131230967;
        public static int layout_maintenance = 2131230968;
        public static int layout_on_failure = 2131230969;
        public static int main_container = 2131230980;
        public static int maintenance_description = 2131230981;
        public static int maintenance_image = 2131230982;
        public static int maintenance_more_info = 2131230983;
        public static int maintenance_title = 2131230984;
        public static int no_internet_description = 2131231056;
        public static int no_internet_image = 2131231057;
        public static int no_internet_layout = 2131231058;
        public static int no_internet_retry_button = 2131231059;
        public static int no_internet_title = 2131231060;
        public static int on_failure_description = 2131231070;
        public static int on_failure_image = 2131231071;
        public static int on_failure_retry_button = 2131231072;
        public static int on_failure_title = 2131231073;
        public static int server_splash_background = 2131231142;
        public static int server_splash_footer_image = 2131231143;
        public static int server_splash_footer_text = 2131231144;
        public static int server_splash_layout = 2131231145;
        public static int server_splash_logo = 2131231146;
        public static int server_splash_text = 2131231147;
        public static int splash_root = 2131231165;
        public static int status_root = 2131231182;
        public static int swipe_refresh_layout = 2131231188;
        public static int top_progress_bar = 2131231228;
        public static int update_description = 2131231242;
        public static int update_image = 2131231243;
        public static int update_now_button = 2131231244;
        public static int update_title = 2131231245;
        public static int warning_image = 2131231258;
        public static int web_view = 2131231259;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_splash = 2131427357;
        public static int activity_status = 2131427358;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }
}
