package com.jalvirex.lunaoverlay;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
        public static int ic_tile_circle = 2130968584;
        public static int luna_home_bg_1 = 2130968585;
        public static int luna_home_bg_2 = 2130968586;
        public static int luna_home_bg_3 = 2130968587;
        public static int luna_home_bg_4 = 2130968588;
        public static int luna_logo = 2130968589;
        public static int uui_add = 2130968603;
        public static int uui_alarm_clock = 2130968604;
        public static int uui_archive = 2130968605;
        public static int uui_arrow_up = 2130968606;
        public static int uui_assistant = 2130968607;
        public static int uui_back = 2130968608;
        public static int uui_bell = 2130968609;
        public static int uui_books = 2130968610;
        public static int uui_briefcase = 2130968611;
        public static int uui_bulb = 2130968612;
        public static int uui_calendar = 2130968613;
        public static int uui_camera = 2130968614;
        public static int uui_camera_flip = 2130968615;
        public static int uui_check = 2130968616;
        public static int uui_check_circle = 2130968617;
        public static int uui_chevron_right = 2130968618;
        public static int uui_copy = 2130968619;
        public static int uui_download = 2130968620;
        public static int uui_edit = 2130968621;
        public static int uui_feed = 2130968622;
        public static int uui_file = 2130968623;
        public static int uui_flash = 2130968624;
        public static int uui_folder = 2130968625;
        public static int uui_folder_plus = 2130968626;
        public static int uui_globe = 2130968627;
        public static int uui_globe_off = 2130968628;
        public static int uui_hand = 2130968629;
        public static int uui_home = 2130968630;
        public static int uui_image = 2130968631;
        public static int uui_laptop = 2130968632;
        public static int uui_lightbulb_01 = 2130968633;
        public static int uui_lightbulb_02 = 2130968634;
        public static int uui_lock = 2130968635;
        public static int uui_logout = 2130968636;
        public static int uui_mail = 2130968637;
        public static int uui_memo = 2130968638;
        public static int uui_memory = 2130968639;
        public static int uui_menu = 2130968640;
        public static int uui_message_x_circle = 2130968641;
        public static int uui_mic = 2130968642;
        public static int uui_mic_off = 2130968643;
        public static int uui_money = 2130968644;
        public static int uui_more = 2130968645;
        public static int uui_music = 2130968646;
        public static int uui_new_chat = 2130968647;
        public static int uui_overlay = 2130968648;
        public static int uui_palette = 2130968649;
        public static int uui_pause = 2130968650;
        public static int uui_phone = 2130968651;
        public static int uui_phone_call = 2130968652;
        public static int uui_play = 2130968653;
        public static int uui_plug = 2130968654;
        public static int uui_power = 2130968655;
        public static int uui_qr_code = 2130968656;
        public static int uui_recording = 2130968657;
        public static int uui_retry = 2130968658;
        public static int uui_rocket = 2130968659;
        public static int uui_scan = 2130968660;
        public static int uui_search = 2130968661;
        public static int uui_settings = 2130968662;
        public static int uui_share = 2130968663;
        public static int uui_shield = 2130968664;
        public static int uui_sparkle = 2130968665;
        public static int uui_stop = 2130968666;
        public static int uui_stop_square = 2130968667;
        public static int uui_thermometer = 2130968668;
        public static int uui_tile = 2130968669;
        public static int uui_toolbox = 2130968670;
        public static int uui_trash = 2130968671;
        public static int uui_user = 2130968672;
        public static int uui_user_plus = 2130968673;
        public static int uui_users = 2130968674;
        public static int uui_video = 2130968675;
        public static int uui_voice_wave = 2130968676;
        public static int uui_wifi = 2130968677;
        public static int uui_x = 2130968678;
        public static int uui_zap = 2130968679;
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_description = 2131361792;
        public static int app_name = 2131361794;
    }

    public static final class xml {
        private xml() {
        }

        public static int luna_accessibility_service = 2131558400;
        public static int luna_voice_interaction_service = 2131558401;
        public static int network_security_config = 2131558402;
        public static int update_file_paths = 2131558403;
    }

    public static final class color {
        private color() {
        }

        public static int luna_blue = 2130837508;
        public static int luna_ink = 2130837509;
        public static int luna_paper = 2130837510;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131427328;
        public static int OnboardingTheme = 2131427329;
    }

    public static final class raw {
        private raw() {
        }

        public static int luna_connected = 2131296256;
        public static int luna_voice_coral = 2131296257;
        public static int luna_voice_marin = 2131296258;
        public static int luna_voice_sage = 2131296259;
        public static int luna_voice_shimmer = 2131296260;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }
}
