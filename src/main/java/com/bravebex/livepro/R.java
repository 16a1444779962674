package com.bravebex.livepro;

/**
 * Resource IDs of the app.
 */
public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int f1_poster = 0x7f050053;
        public static int tv_banner = 0x7f050067;
    }

    public static final class font {
        private font() { }

        public static int rubik = 0x7f060001;
        public static int syne_bold = 0x7f060002;
        public static int syne_extrabold = 0x7f060003;
        public static int syne_medium = 0x7f060004;
        public static int syne_regular = 0x7f060005;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class plurals {
        private plurals() { }

        public static int bouquet_channel_count = 0x7f0b0000;
        public static int bouquet_delete_channels = 0x7f0b0001;
        public static int detail_seasons = 0x7f0b0002;
    }

    public static final class string {
        private string() { }

        public static int app_name = 0x7f0c0001;
        public static int home_tab = 0x7f0c0000;

        // ---- Bouquet management
        public static int bouquet_add_channels = 0x7f0c0003;
        public static int bouquet_add_done = 0x7f0c0004;
        public static int bouquet_add_to_title = 0x7f0c0005;
        public static int bouquet_back_cancels = 0x7f0c0006;
        public static int bouquet_builder = 0x7f0c0007;
        public static int bouquet_builder_count = 0x7f0c0008;
        public static int bouquet_builder_empty = 0x7f0c0009;
        public static int bouquet_create_add = 0x7f0c000a;
        public static int bouquet_delete_body = 0x7f0c000b;
        public static int bouquet_delete_title = 0x7f0c000c;
        public static int bouquet_done = 0x7f0c000d;
        public static int bouquet_label_icon = 0x7f0c000e;
        public static int bouquet_label_name = 0x7f0c000f;
        public static int bouquet_more_added = 0x7f0c0010;
        public static int bouquet_name_placeholder = 0x7f0c0011;
        public static int bouquet_name_placeholder2 = 0x7f0c0012;
        public static int bouquet_new_dots = 0x7f0c0013;
        public static int bouquet_new_section = 0x7f0c0014;
        public static int bouquet_new_title = 0x7f0c0015;
        public static int bouquet_rename = 0x7f0c0016;
        public static int bouquet_your_bouquets = 0x7f0c0017;

        // ---- Bouquets
        public static int bouquets_subtitle = 0x7f0c0018;
        public static int bouquets_title = 0x7f0c0019;

        // ---- Live TV categories
        public static int cat_favorites = 0x7f0c0021;
        public static int cat_recently_watched = 0x7f0c0022;
        public static int cats_error_empty = 0x7f0c0023;
        public static int cats_error_load = 0x7f0c0024;

        // ---- Content descriptions
        public static int cd_decrease = 0x7f0c0025;
        public static int cd_dismiss = 0x7f0c0026;
        public static int cd_done_editing = 0x7f0c0027;
        public static int cd_edit_categories = 0x7f0c0028;
        public static int cd_edit_channels = 0x7f0c0029;
        public static int cd_episodes = 0x7f0c002a;
        public static int cd_exit_fullscreen = 0x7f0c002b;
        public static int cd_favorite = 0x7f0c002c;
        public static int cd_forward = 0x7f0c002d;
        public static int cd_forward_10 = 0x7f0c002e;
        public static int cd_fullscreen = 0x7f0c002f;
        public static int cd_increase = 0x7f0c0030;
        public static int cd_next = 0x7f0c0031;
        public static int cd_next_channel = 0x7f0c0032;
        public static int cd_next_episode = 0x7f0c0033;
        public static int cd_pause = 0x7f0c0034;
        public static int cd_play = 0x7f0c0035;
        public static int cd_playback_speed = 0x7f0c0036;
        public static int cd_prev_channel = 0x7f0c0037;
        public static int cd_previous = 0x7f0c0038;
        public static int cd_rewind = 0x7f0c0039;
        public static int cd_rewind_10 = 0x7f0c003a;
        public static int cd_drag_to_reorder = 0x7f0c003b;

        // ---- Common dialog / button actions
        public static int common_back = 0x7f0c003d;
        public static int common_cancel = 0x7f0c003e;
        public static int common_checking = 0x7f0c003f;
        public static int common_create = 0x7f0c0040;
        public static int common_delete = 0x7f0c0041;
        public static int common_discard = 0x7f0c0042;
        public static int common_exit = 0x7f0c0043;
        public static int common_none = 0x7f0c0044;
        public static int common_off = 0x7f0c0045;
        public static int common_ok = 0x7f0c0046;
        public static int common_remove = 0x7f0c0047;
        public static int common_rename = 0x7f0c0048;
        public static int common_save = 0x7f0c0049;

        // ---- Login / connect
        public static int connect_error_invalid = 0x7f0c004a;

        // ---- Content types
        public static int content_live_tv = 0x7f0c004b;
        public static int content_movies = 0x7f0c004c;
        public static int content_nothing_watched = 0x7f0c004d;
        public static int content_select_category = 0x7f0c004e;
        public static int content_series = 0x7f0c004f;

        // ---- Dashboard time chips / rows
        public static int dash_continue_watching = 0x7f0c0050;
        public static int dash_favorite_channels = 0x7f0c0051;
        public static int dash_favorite_movies = 0x7f0c0052;
        public static int dash_favorite_series = 0x7f0c0053;
        public static int dash_latest_movies = 0x7f0c0054;
        public static int dash_latest_series = 0x7f0c0055;
        public static int dash_live_events = 0x7f0c0056;
        public static int dash_no_live_events = 0x7f0c0057;
        public static int dash_time_today = 0x7f0c0058;
        public static int dash_time_tomorrow = 0x7f0c0059;

        // ---- Relative-day labels
        public static int day_today = 0x7f0c005a;
        public static int day_tomorrow = 0x7f0c005b;
        public static int day_yesterday = 0x7f0c005c;

        // ---- Detail view
        public static int detail_cast = 0x7f0c005f;
        public static int detail_continue_watching = 0x7f0c0060;
        public static int detail_episode = 0x7f0c0061;
        public static int detail_episodes = 0x7f0c0062;
        public static int detail_season = 0x7f0c0063;
        public static int detail_watch_now = 0x7f0c0064;

        // ---- EPG
        public static int epg_badge_ended = 0x7f0c0066;
        public static int epg_badge_now = 0x7f0c0067;
        public static int epg_badge_upcoming = 0x7f0c0068;
        public static int epg_ended = 0x7f0c0069;
        public static int epg_gap_hm = 0x7f0c006a;
        public static int epg_gap_min = 0x7f0c006b;
        public static int epg_go_to_channel = 0x7f0c006c;
        public static int epg_ignore = 0x7f0c006d;
        public static int epg_is_starting_on = 0x7f0c006e;
        public static int epg_min_left = 0x7f0c006f;
        public static int epg_no_description = 0x7f0c0070;
        public static int epg_pct_watched = 0x7f0c0071;
        public static int epg_reminder_set = 0x7f0c0072;
        public static int epg_set_reminder = 0x7f0c0073;
        public static int epg_starting_now = 0x7f0c0074;
        public static int epg_starts_in = 0x7f0c0075;
        public static int epg_synopsis = 0x7f0c0076;
        public static int epg_watch_now = 0x7f0c0077;

        // ---- Player error / reconnect
        public static int error_4k_sub_live = 0x7f0c0078;
        public static int error_4k_sub_vod = 0x7f0c0079;
        public static int error_4k_title = 0x7f0c007a;
        public static int error_dead_sub = 0x7f0c007b;
        public static int error_dead_title_live = 0x7f0c007c;
        public static int error_dead_title_vod = 0x7f0c007d;
        public static int error_unavailable_sub = 0x7f0c007e;
        public static int error_unavailable_title_live = 0x7f0c007f;
        public static int error_unavailable_title_vod = 0x7f0c0080;

        // ---- Hints / overlays
        public static int hint_back_close = 0x7f0c00b5;
        public static int hint_navigate = 0x7f0c00b6;
        public static int hint_ok_select = 0x7f0c00b7;

        // ---- Live TV
        public static int live_add_to_bouquet = 0x7f0c00ba;
        public static int live_bouquet_empty = 0x7f0c00bb;
        public static int live_cats_load_failed = 0x7f0c00bc;
        public static int live_channels_header = 0x7f0c00bd;
        public static int live_channels_load_failed = 0x7f0c00be;
        public static int live_downloading_epg = 0x7f0c00bf;
        public static int live_empty_category = 0x7f0c00c0;
        public static int live_epg_failed = 0x7f0c00c1;
        public static int live_epg_loaded = 0x7f0c00c2;
        public static int live_exit_body = 0x7f0c00c3;
        public static int live_exit_title = 0x7f0c00c4;
        public static int live_manage_bouquets = 0x7f0c00c5;
        public static int live_no_categories = 0x7f0c00c6;
        public static int live_no_fav_channels = 0x7f0c00c7;
        public static int live_no_guide = 0x7f0c00c8;
        public static int live_press_back_exit = 0x7f0c00c9;
        public static int live_save_body = 0x7f0c00ca;
        public static int live_save_title = 0x7f0c00cb;
        public static int live_select_add_channels = 0x7f0c00cc;
        public static int live_select_browse_channels = 0x7f0c00cd;
        public static int live_select_channel = 0x7f0c00ce;
        public static int live_select_channel_guide = 0x7f0c00cf;
        public static int live_tv = 0x7f0c00d0;

        // ---- Login screen
        public static int login_auto_detect = 0x7f0c00d1;
        public static int login_auto_detect_sub = 0x7f0c00d2;
        public static int login_choose_host = 0x7f0c00d3;
        public static int login_error_blocked = 0x7f0c00d4;
        public static int login_error_empty = 0x7f0c00d5;
        public static int login_error_invalid = 0x7f0c00d6;
        public static int login_error_network = 0x7f0c00d7;
        public static int login_hint = 0x7f0c00d8;
        public static int login_host_label = 0x7f0c00d9;
        public static int login_password = 0x7f0c00da;
        public static int login_playlist_name = 0x7f0c00db;
        public static int login_service_detected = 0x7f0c00dc;
        public static int login_submit = 0x7f0c00dd;
        public static int login_subtitle = 0x7f0c00de;
        public static int login_username = 0x7f0c00df;
        public static int login_back = 0x7f0c00e0;

        // ---- Overflow / popup menus
        public static int menu_add_favorites = 0x7f0c011a;
        public static int menu_add_to_bouquet = 0x7f0c011b;
        public static int menu_bouquet_options = 0x7f0c011c;
        public static int menu_category_options = 0x7f0c011d;
        public static int menu_channel_options = 0x7f0c011e;
        public static int menu_delete_bouquet = 0x7f0c011f;
        public static int menu_hide_category = 0x7f0c0120;
        public static int menu_hide_channel = 0x7f0c0121;
        public static int menu_move_rearrange = 0x7f0c0122;
        public static int menu_move_reorder = 0x7f0c0123;
        public static int menu_remove_favorites = 0x7f0c0124;
        public static int menu_remove_from_bouquet = 0x7f0c0125;
        public static int menu_reorder_bouquet = 0x7f0c0126;

        // ---- Movies grid
        public static int movies_empty_category = 0x7f0c0127;
        public static int movies_load_failed = 0x7f0c0128;
        public static int movies_no_favorites = 0x7f0c0129;
        public static int movies_select_to_browse = 0x7f0c012a;

        // ---- Player settings panel
        public static int player_audio_n = 0x7f0c012d;
        public static int player_audio_tracks = 0x7f0c012e;
        public static int player_chip_subs_audio = 0x7f0c012f;
        public static int player_closed_captions = 0x7f0c0130;
        public static int player_next_episode_countdown = 0x7f0c0131;
        public static int player_off_disabled = 0x7f0c0132;
        public static int player_pill_audio = 0x7f0c0133;
        public static int player_pill_scaling = 0x7f0c0134;
        public static int player_pill_speed = 0x7f0c0135;
        public static int player_pill_subtitles = 0x7f0c0136;
        public static int player_playback_speed = 0x7f0c0137;
        public static int player_reconnecting = 0x7f0c0138;
        public static int player_resume_body = 0x7f0c0139;
        public static int player_resume_continue = 0x7f0c013a;
        public static int player_resume_start_over = 0x7f0c013b;
        public static int player_resume_title = 0x7f0c013c;
        public static int player_scale_fit = 0x7f0c013d;
        public static int player_scale_stretch = 0x7f0c013e;
        public static int player_scale_zoom = 0x7f0c013f;
        public static int player_subtitle_appearance = 0x7f0c0140;
        public static int player_subtitle_n = 0x7f0c0141;
        public static int player_tab_audio = 0x7f0c0142;
        public static int player_tab_subtitles = 0x7f0c0143;
        public static int player_up_next = 0x7f0c0144;
        public static int player_video_scaling = 0x7f0c0145;

        // ---- Profile picker
        public static int profiles_add_playlist = 0x7f0c0146;
        public static int profiles_connect_failed_title = 0x7f0c0147;
        public static int profiles_connecting = 0x7f0c0148;
        public static int profiles_hold_to_remove = 0x7f0c0149;
        public static int profiles_reload = 0x7f0c014a;
        public static int profiles_reloading = 0x7f0c014b;
        public static int profiles_remove_body = 0x7f0c014c;
        public static int profiles_remove_title = 0x7f0c014d;
        public static int profiles_who_watching = 0x7f0c014e;

        // ---- Search dialog
        public static int search_building = 0x7f0c0151;
        public static int search_clear = 0x7f0c0152;
        public static int search_field_placeholder = 0x7f0c0153;
        public static int search_hint = 0x7f0c0154;
        public static int search_index_failed = 0x7f0c0155;
        public static int search_no_results = 0x7f0c0156;
        public static int search_placeholder = 0x7f0c0157;
        public static int search_retry = 0x7f0c0158;
        public static int search_still_indexing = 0x7f0c0159;

        // ---- Series grid / detail
        public static int series_empty_category = 0x7f0c015b;
        public static int series_info_failed = 0x7f0c015c;
        public static int series_load_failed = 0x7f0c015d;
        public static int series_no_episodes = 0x7f0c015e;
        public static int series_no_favorites = 0x7f0c015f;
        public static int series_select_to_browse = 0x7f0c0160;

        // ---- Settings screen
        public static int settings_add_playlist_sub = 0x7f0c0161;
        public static int settings_app_version = 0x7f0c0162;
        public static int settings_cant_update_body = 0x7f0c0163;
        public static int settings_cant_update_title = 0x7f0c0164;
        public static int settings_check_updates = 0x7f0c0165;
        public static int settings_check_updates_checking = 0x7f0c0166;
        public static int settings_checking_status = 0x7f0c0167;
        public static int settings_clear_cache = 0x7f0c0168;
        public static int settings_clear_cache_confirm = 0x7f0c0169;
        public static int settings_clear_cache_desc = 0x7f0c016a;
        public static int settings_clear_favorites = 0x7f0c016b;
        public static int settings_clear_favorites_confirm = 0x7f0c016c;
        public static int settings_clear_favorites_desc = 0x7f0c016d;
        public static int settings_clear_history = 0x7f0c016e;
        public static int settings_clear_history_confirm = 0x7f0c016f;
        public static int settings_clear_history_desc = 0x7f0c0170;
        public static int settings_connections = 0x7f0c0171;
        public static int settings_device_id_caps = 0x7f0c0172;
        public static int settings_device_sub = 0x7f0c0173;
        public static int settings_device_title = 0x7f0c0174;
        public static int settings_download_failed = 0x7f0c0175;
        public static int settings_downloader_code = 0x7f0c0176;
        public static int settings_downloading = 0x7f0c0177;
        public static int settings_downloading_pct = 0x7f0c0178;
        public static int settings_epg_offset_desc = 0x7f0c0179;
        public static int settings_epg_sub = 0x7f0c017a;
        public static int settings_epg_title = 0x7f0c017b;
        public static int settings_events_master = 0x7f0c017c;
        public static int settings_events_master_sub = 0x7f0c017d;
        public static int settings_events_sub = 0x7f0c017e;
        public static int settings_events_title = 0x7f0c017f;
        public static int settings_expires = 0x7f0c0180;
        public static int settings_guide_downloading = 0x7f0c0181;
        public static int settings_guide_failed = 0x7f0c0182;
        public static int settings_guide_force = 0x7f0c0183;
        public static int settings_guide_updated = 0x7f0c0184;
        public static int settings_language_sub = 0x7f0c0185;
        public static int settings_leagues = 0x7f0c0186;
        public static int settings_local_ip = 0x7f0c0187;
        public static int settings_offset_none = 0x7f0c0188;
        public static int settings_package = 0x7f0c0189;
        public static int settings_pill_current = 0x7f0c018a;
        public static int settings_player_sub = 0x7f0c018b;
        public static int settings_playlists_sub = 0x7f0c018c;
        public static int settings_refresh_guide = 0x7f0c018d;
        public static int settings_remove_playlist_title = 0x7f0c018e;
        public static int settings_reset_confirm_label = 0x7f0c018f;
        public static int settings_reset_events = 0x7f0c0190;
        public static int settings_reset_events_confirm = 0x7f0c0191;
        public static int settings_reset_events_desc = 0x7f0c0192;
        public static int settings_reset_latest = 0x7f0c0193;
        public static int settings_reset_latest_confirm = 0x7f0c0194;
        public static int settings_reset_latest_desc = 0x7f0c0195;
        public static int settings_reset_order = 0x7f0c0196;
        public static int settings_reset_order_confirm = 0x7f0c0197;
        public static int settings_reset_order_desc = 0x7f0c0198;
        public static int settings_reset_sub = 0x7f0c0199;
        public static int settings_reset_subs = 0x7f0c019a;
        public static int settings_reset_subs_confirm = 0x7f0c019b;
        public static int settings_reset_subs_desc = 0x7f0c019c;
        public static int settings_reset_title = 0x7f0c019d;
        public static int settings_section_device = 0x7f0c019e;
        public static int settings_section_epg = 0x7f0c019f;
        public static int settings_section_language = 0x7f0c01a0;
        public static int settings_section_live_events = 0x7f0c01a1;
        public static int settings_section_player = 0x7f0c01a2;
        public static int settings_section_playlists = 0x7f0c01a3;
        public static int settings_section_reset = 0x7f0c01a4;
        public static int settings_section_startup = 0x7f0c01a5;
        public static int settings_section_update = 0x7f0c01a6;
        public static int settings_seek_step = 0x7f0c01a7;
        public static int settings_seek_step_desc = 0x7f0c01a8;
        public static int settings_startup_dashboard = 0x7f0c01a9;
        public static int settings_startup_dashboard_sub = 0x7f0c01aa;
        public static int settings_startup_last_channel = 0x7f0c01ab;
        public static int settings_startup_last_channel_sub = 0x7f0c01ac;
        public static int settings_startup_live = 0x7f0c01ad;
        public static int settings_startup_live_sub = 0x7f0c01ae;
        public static int settings_startup_sub = 0x7f0c01af;
        public static int settings_status_active = 0x7f0c01b0;
        public static int settings_status_expired = 0x7f0c01b1;
        public static int settings_switch_to_this = 0x7f0c01b2;
        public static int settings_tap_download = 0x7f0c01b3;
        public static int settings_time_offset = 0x7f0c01b4;
        public static int settings_title = 0x7f0c01b5;
        public static int settings_trial = 0x7f0c01b6;
        public static int settings_unavailable = 0x7f0c01b7;
        public static int settings_up_to_date = 0x7f0c01b8;
        public static int settings_update_available_caps = 0x7f0c01b9;
        public static int settings_update_banner_sub = 0x7f0c01ba;
        public static int settings_update_banner_title = 0x7f0c01bb;
        public static int settings_update_check_failed = 0x7f0c01bc;
        public static int settings_update_locked = 0x7f0c01bd;
        public static int settings_update_locked_sub = 0x7f0c01be;
        public static int settings_update_now = 0x7f0c01bf;
        public static int settings_update_short = 0x7f0c01c0;
        public static int settings_update_title = 0x7f0c01c1;
        public static int settings_update_version = 0x7f0c01c2;
        public static int settings_version_available = 0x7f0c01c3;
        public static int settings_version_label = 0x7f0c01c4;

        // ---- Subtitle settings panel
        public static int sub_adjust_hint = 0x7f0c01ca;
        public static int sub_appearance_caps = 0x7f0c01cb;
        public static int sub_background = 0x7f0c01cc;
        public static int sub_bg_solid = 0x7f0c01cd;
        public static int sub_bg_translucent = 0x7f0c01ce;
        public static int sub_color_black = 0x7f0c01cf;
        public static int sub_color_cyan = 0x7f0c01d0;
        public static int sub_color_gray = 0x7f0c01d1;
        public static int sub_color_green = 0x7f0c01d2;
        public static int sub_color_white = 0x7f0c01d3;
        public static int sub_color_yellow = 0x7f0c01d4;
        public static int sub_edge_colour = 0x7f0c01d5;
        public static int sub_edge_depressed = 0x7f0c01d6;
        public static int sub_edge_drop_shadow = 0x7f0c01d7;
        public static int sub_edge_outline = 0x7f0c01d8;
        public static int sub_edge_raised = 0x7f0c01d9;
        public static int sub_edge_style = 0x7f0c01da;
        public static int sub_reset = 0x7f0c01db;
        public static int sub_sample = 0x7f0c01dc;
        public static int sub_text_colour = 0x7f0c01dd;
        public static int sub_text_size = 0x7f0c01de;
        public static int sub_vertical_position = 0x7f0c01df;

        // ---- Toasts
        public static int toast_added_favorites = 0x7f0c01e3;
        public static int toast_removed_favorites = 0x7f0c01e4;

        // ---- Welcome screen
        public static int welcome_device_id = 0x7f0c01e7;
        public static int welcome_get_started = 0x7f0c01e8;
        public static int welcome_load_playlist = 0x7f0c01e9;
        public static int welcome_no_playlist = 0x7f0c01ea;
        public static int welcome_subtitle = 0x7f0c01eb;
        public static int welcome_tagline = 0x7f0c01ec;
    }

    public static final class style {
        private style() { }

        public static int Theme_BravebexLivePro = 0x7f0d0029;
    }

    public static final class xml {
        private xml() { }

        public static int file_paths = 0x7f0f0000;
    }
}
