package com.fenveto.tracker;

/** Ressourcen-IDs. */
public final class R {

    private R() {}

    /** Theme-Referenzen. */
    public static final class style {
        public static int AppTheme = 0x7F040000;

        private style() {}
    }

    /** Lokalisierte Zeichenkettenreferenzen. */
    public static final class string {
        public static int about_made = 0x7F030000;
        public static int about_privacy_h = 0x7F030001;
        public static int about_privacy_p = 0x7F030002;
        public static int about_fenveto_h = 0x7F030003;
        public static int about_fenveto_p = 0x7F030004;
        public static int about_tracker_h = 0x7F030005;
        public static int about_tracker_p = 0x7F030006;
        public static int app_name = 0x7F030007;
        public static int avg_speed = 0x7F030008;
        public static int back = 0x7F030009;
        public static int btn_pause = 0x7F03000A;
        public static int btn_resume = 0x7F03000B;
        public static int btn_start = 0x7F03000C;
        public static int btn_stop = 0x7F03000D;
        public static int cancel = 0x7F03000E;
        public static int date_pattern = 0x7F03000F;
        public static int date_short_pattern = 0x7F030010;
        public static int delete = 0x7F030011;
        public static int delete_files = 0x7F030012;
        public static int delete_files_failed = 0x7F030013;
        public static int delete_msg = 0x7F030014;
        public static int delete_title = 0x7F030015;
        public static int deleted = 0x7F030016;
        public static int elevation_label = 0x7F030017;
        public static int empty_route = 0x7F030018;
        public static int err_file = 0x7F030019;
        public static int err_no_location = 0x7F03001A;
        public static int err_save = 0x7F03001B;
        public static int error = 0x7F03001C;
        public static int files_hint = 0x7F03001D;
        public static int files_not_found = 0x7F03001E;
        public static int gps_active = 0x7F03001F;
        public static int gps_no_permission = 0x7F030020;
        public static int gps_off = 0x7F030021;
        public static int gps_ready = 0x7F030022;
        public static int gps_searching = 0x7F030023;
        public static int gps_time_sync = 0x7F030024;
        public static int howto_intro = 0x7F030025;
        public static int howto_phase_export = 0x7F030026;
        public static int howto_phase_record = 0x7F030027;
        public static int howto_phase_fenveto = 0x7F030028;
        public static int howto_s1_b = 0x7F030029;
        public static int howto_s1_t = 0x7F03002A;
        public static int howto_s2_b = 0x7F03002B;
        public static int howto_s2_t = 0x7F03002C;
        public static int howto_s3_b = 0x7F03002D;
        public static int howto_s3_t = 0x7F03002E;
        public static int howto_s4_b = 0x7F03002F;
        public static int howto_s4_t = 0x7F030030;
        public static int howto_s5_b = 0x7F030031;
        public static int howto_s5_t = 0x7F030032;
        public static int howto_s6_b = 0x7F030033;
        public static int howto_s6_t = 0x7F030034;
        public static int howto_s7_b = 0x7F030035;
        public static int howto_s7_t = 0x7F030036;
        public static int howto_s8_b = 0x7F030037;
        public static int howto_s8_t = 0x7F030038;
        public static int howto_tip_b = 0x7F030039;
        public static int howto_tip_t = 0x7F03003A;
        public static int info_active = 0x7F03003B;
        public static int info_distance = 0x7F03003C;
        public static int info_end = 0x7F03003D;
        public static int info_first = 0x7F03003E;
        public static int info_last = 0x7F03003F;
        public static int info_pauses = 0x7F030040;
        public static int info_points = 0x7F030041;
        public static int info_segments = 0x7F030042;
        public static int info_start = 0x7F030043;
        public static int info_total = 0x7F030044;
        public static int info_utc = 0x7F030045;
        public static int lang_de = 0x7F030046;
        public static int lang_en = 0x7F030047;
        public static int lang_system = 0x7F030048;
        public static int last_ride_n = 0x7F030049;
        public static int menu_about = 0x7F03004A;
        public static int menu_howto = 0x7F03004B;
        public static int menu_language = 0x7F03004C;
        public static int menu_record = 0x7F03004D;
        public static int menu_rides = 0x7F03004E;
        public static int menu_website = 0x7F03004F;
        public static int note = 0x7F030050;
        public static int note_file_hint = 0x7F030051;
        public static int note_hint = 0x7F030052;
        public static int note_saved = 0x7F030053;
        public static int note_title = 0x7F030054;
        public static int notif_pause = 0x7F030055;
        public static int notif_paused = 0x7F030056;
        public static int notif_rec = 0x7F030057;
        public static int notif_resume = 0x7F030058;
        public static int notification_channel = 0x7F030059;
        public static int open_menu = 0x7F03005A;
        public static int open_ride = 0x7F03005B;
        public static int paused_points = 0x7F03005C;
        public static int paused_short = 0x7F03005D;
        public static int ready = 0x7F03005E;
        public static int rec_points = 0x7F03005F;
        public static int ride_meta = 0x7F030060;
        public static int ride_n = 0x7F030061;
        public static int ride_title_n = 0x7F030062;
        public static int rides_empty = 0x7F030063;
        public static int save = 0x7F030064;
        public static int saving = 0x7F030065;
        public static int share = 0x7F030066;
        public static int share_title = 0x7F030067;
        public static int stat_accuracy = 0x7F030068;
        public static int stat_distance = 0x7F030069;
        public static int stat_speed = 0x7F03006A;
        public static int stop_msg = 0x7F03006B;
        public static int stop_no = 0x7F03006C;
        public static int stop_title = 0x7F03006D;
        public static int stop_yes = 0x7F03006E;
        public static int total_distance = 0x7F03006F;
        public static int total_rides = 0x7F030070;
        public static int total_time = 0x7F030071;
        public static int version = 0x7F030072;
        public static int waiting_gps = 0x7F030073;

        private string() {}
    }

    /** Zeichenbare Ressourcenreferenzen. */
    public static final class drawable {
        public static int ic_arrow_left = 0x7F010000;
        public static int ic_chevron_right = 0x7F010001;
        public static int ic_external = 0x7F010002;
        public static int ic_globe = 0x7F010003;
        public static int ic_help = 0x7F010004;
        public static int ic_info = 0x7F010005;
        public static int ic_launcher = 0x7F010006;
        public static int ic_launcher_background = 0x7F010007;
        public static int ic_launcher_foreground = 0x7F010008;
        public static int ic_list = 0x7F010009;
        public static int ic_menu = 0x7F01000A;
        public static int ic_message = 0x7F01000B;
        public static int ic_pause = 0x7F01000C;
        public static int ic_play = 0x7F01000D;
        public static int ic_record = 0x7F01000E;
        public static int ic_share = 0x7F01000F;
        public static int ic_stop = 0x7F010010;
        public static int ic_trash = 0x7F010011;
        public static int logo_mark = 0x7F010012;
        public static int logo_word = 0x7F010013;

        private drawable() {}
    }

    /** Schriftartreferenzen. */
    public static final class font {
        public static int geist_medium = 0x7F020000;
        public static int geist_mono_medium = 0x7F020001;
        public static int geist_mono_semibold = 0x7F020002;
        public static int geist_regular = 0x7F020003;
        public static int geist_semibold = 0x7F020004;

        private font() {}
    }
}
