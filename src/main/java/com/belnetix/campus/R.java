package com.belnetix.campus;

public final class R {
    private R() {
    }

    public static final class string {
        public static int adblock_off = 2131820571;
        public static int adblock_on = 2131820572;
        public static int adblock_start = 2131820573;
        public static int adblock_stop = 2131820574;
        public static int app_name = 2131820576;
        public static int tab_adblock = 2131820718;
        public static int tab_grades = 2131820719;
        public static int tab_settings = 2131820720;
        public static int tab_timetable = 2131820721;

        private string() {
        }
    }

    public static final class layout {
        public static int activity_course_edit = 2131427356;
        public static int activity_grades = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_schedule_settings = 2131427359;
        public static int activity_target_edit = 2131427360;
        public static int activity_timetable_settings = 2131427361;
        public static int activity_web = 2131427362;
        public static int fragment_adblock = 2131427379;
        public static int fragment_campus = 2131427380;
        public static int fragment_grades = 2131427381;
        public static int fragment_settings = 2131427382;
        public static int item_campus_card = 2131427383;
        public static int item_grade_card = 2131427384;
        public static int item_target_edit = 2131427385;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {
        }
    }

    public static final class id {
        public static int adblock_hero_card = 2131230790;
        public static int btn_add = 2131230819;
        public static int btn_add_course = 2131230820;
        public static int btn_add_session = 2131230821;
        public static int btn_back_to_current_week = 2131230822;
        public static int btn_clear_local_data = 2131230823;
        public static int btn_course_back = 2131230824;
        public static int btn_course_save = 2131230825;
        public static int btn_days_five = 2131230826;
        public static int btn_days_seven = 2131230827;
        public static int btn_del = 2131230828;
        public static int btn_delete_course = 2131230829;
        public static int btn_delete_session = 2131230830;
        public static int btn_dns_lookup = 2131230831;
        public static int btn_dns_pause = 2131230832;
        public static int btn_dns_test = 2131230833;
        public static int btn_edit_back = 2131230834;
        public static int btn_edit_targets = 2131230835;
        public static int btn_empty_sync_grades = 2131230836;
        public static int btn_export_timetable = 2131230837;
        public static int btn_grades_back = 2131230838;
        public static int btn_import_page = 2131230839;
        public static int btn_import_timetable = 2131230840;
        public static int btn_load_demo_grades = 2131230841;
        public static int btn_more = 2131230842;
        public static int btn_reset_targets = 2131230843;
        public static int btn_save = 2131230844;
        public static int btn_schedule_back = 2131230845;
        public static int btn_schedule_reset = 2131230846;
        public static int btn_schedule_save = 2131230847;
        public static int btn_seed_demo_all = 2131230848;
        public static int btn_semester_start = 2131230849;
        public static int btn_semester_switch = 2131230850;
        public static int btn_settings_back_general = 2131230851;
        public static int btn_settings_back_tt = 2131230852;
        public static int btn_settings_open_portal = 2131230853;
        public static int btn_settings_sync_now = 2131230854;
        public static int btn_sync_grades = 2131230855;
        public static int btn_test = 2131230856;
        public static int btn_timetable_settings_back = 2131230857;
        public static int btn_timetable_settings_save = 2131230858;
        public static int btn_toggle = 2131230859;
        public static int btn_toggle_fit = 2131230860;
        public static int btn_web_back = 2131230861;
        public static int btn_web_refresh = 2131230862;
        public static int card_about = 2131230867;
        public static int card_badge = 2131230868;
        public static int card_settings_grades = 2131230869;
        public static int card_settings_schedule = 2131230870;
        public static int card_settings_timetable = 2131230871;
        public static int card_subtitle = 2131230872;
        public static int card_title = 2131230873;
        public static int content_container = 2131230899;
        public static int course_color_row = 2131230905;
        public static int day_selector_row = 2131230912;
        public static int dock_blur = 2131230932;
        public static int edit_container = 2131230947;
        public static int edit_path = 2131230948;
        public static int edit_title = 2131230950;
        public static int empty_grades_card = 2131230953;
        public static int et_course_name = 2131230958;
        public static int et_course_note = 2131230959;
        public static int et_course_teacher = 2131230960;
        public static int et_dns_lookup = 2131230961;
        public static int et_first_class_start = 2131230962;
        public static int et_session_location = 2131230963;
        public static int et_total_weeks = 2131230964;
        public static int et_weeks_value = 2131230965;
        public static int grade_color_bar = 2131230989;
        public static int grades_list_container = 2131230990;
        public static int grades_sync_host = 2131230991;
        public static int hair_settings_campus = 2131230997;
        public static int host_status_text = 2131231004;
        public static int iv_settings_school_badge = 2131231019;
        public static int nav_adblock = 2131231092;
        public static int nav_settings = 2131231093;
        public static int nav_timetable = 2131231094;
        public static int progress = 2131231134;
        public static int row_export_ics = 2131231146;
        public static int row_settings_campus = 2131231148;
        public static int row_settings_classmates = 2131231149;
        public static int row_settings_general_page = 2131231150;
        public static int row_settings_school = 2131231151;
        public static int row_settings_timetable_page = 2131231152;
        public static int section_selector_row = 2131231187;
        public static int section_settings_container = 2131231188;
        public static int seg_night_mode = 2131231189;
        public static int seg_theme = 2131231190;
        public static int semester_pill_container = 2131231194;
        public static int session_chip_container = 2131231195;
        public static int settings_page_general = 2131231196;
        public static int settings_page_root = 2131231197;
        public static int settings_page_timetable = 2131231198;
        public static int settings_scroll = 2131231199;
        public static int stat_allow_count = 2131231231;
        public static int stat_block_count = 2131231232;
        public static int stat_observe_count = 2131231233;
        public static int status_subtext = 2131231236;
        public static int status_text = 2131231237;
        public static int switch_block_observe = 2131231243;
        public static int switch_grade_notify = 2131231244;
        public static int switch_show_inactive = 2131231245;
        public static int sync_host = 2131231246;
        public static int text_dock = 2131231268;
        public static int timetable_view = 2131231279;
        public static int tt_settings_body = 2131231295;
        public static int tv_about_more = 2131231296;
        public static int tv_about_star = 2131231297;
        public static int tv_about_version = 2131231298;
        public static int tv_course_edit_title = 2131231299;
        public static int tv_current_week_preview = 2131231300;
        public static int tv_dns_lookup_detail = 2131231301;
        public static int tv_dns_lookup_title = 2131231302;
        public static int tv_dns_test_result = 2131231303;
        public static int tv_empty_grades_sub = 2131231304;
        public static int tv_empty_grades_title = 2131231305;
        public static int tv_export_sub = 2131231306;
        public static int tv_first_course_preview = 2131231307;
        public static int tv_gpa_value = 2131231308;
        public static int tv_grade_course_meta = 2131231309;
        public static int tv_grade_course_name = 2131231310;
        public static int tv_grade_index = 2131231311;
        public static int tv_grade_score_badge = 2131231312;
        public static int tv_grades_credit_summary = 2131231313;
        public static int tv_grades_scope_tag = 2131231314;
        public static int tv_grades_subtitle = 2131231315;
        public static int tv_ics_sub = 2131231316;
        public static int tv_import_sub = 2131231317;
        public static int tv_semester_start_value = 2131231318;
        public static int tv_semester_subtitle = 2131231319;
        public static int tv_settings_data_summary = 2131231320;
        public static int tv_settings_grade_new = 2131231321;
        public static int tv_settings_grade_summary = 2131231322;
        public static int tv_settings_node_badge = 2131231323;
        public static int tv_settings_schedule_summary = 2131231324;
        public static int tv_settings_school_index = 2131231325;
        public static int tv_settings_school_sub = 2131231326;
        public static int tv_settings_status_line = 2131231327;
        public static int tv_settings_timetable_summary = 2131231328;
        public static int tv_settings_tt_page_sub = 2131231329;
        public static int tv_shield_badge = 2131231330;
        public static int tv_shield_mode_hint = 2131231331;
        public static int tv_total_weeks_label = 2131231332;
        public static int tv_week_title = 2131231333;
        public static int tv_weeks_preview = 2131231334;
        public static int tv_weighted_value = 2131231335;
        public static int web_hint = 2131231350;
        public static int web_hint_close = 2131231351;
        public static int web_hint_text = 2131231352;
        public static int web_title = 2131231353;
        public static int webview = 2131231354;
        public static int week_chip_container = 2131231355;
        public static int week_mode_row = 2131231356;

        private id() {
        }
    }

    public static final class color {
        public static int g_accent = 2131034203;
        public static int g_card = 2131034204;
        public static int g_chip = 2131034205;
        public static int g_hair = 2131034206;
        public static int g_ink = 2131034207;
        public static int g_ink_08 = 2131034208;
        public static int g_ink_12 = 2131034209;
        public static int g_ink_18 = 2131034210;
        public static int g_line = 2131034211;
        public static int g_mute = 2131034212;
        public static int g_ok = 2131034213;
        public static int g_on_ink = 2131034214;
        public static int g_paper = 2131034215;
        public static int g_paper_c8 = 2131034216;
        public static int g_paper_e8 = 2131034217;
        public static int g_stroke = 2131034218;
        public static int g_sub = 2131034219;
        public static int g_sub2 = 2131034220;
        public static int g_warn = 2131034221;
        public static int glass_accent = 2131034222;
        public static int glass_bd_1 = 2131034223;
        public static int glass_bd_2 = 2131034224;
        public static int glass_bd_3 = 2131034225;
        public static int glass_bd_4 = 2131034226;
        public static int glass_bd_base = 2131034227;
        public static int glass_card = 2131034228;
        public static int glass_card_stroke = 2131034229;
        public static int glass_chip = 2131034230;
        public static int glass_dialog = 2131034231;
        public static int glass_dialog_sheet = 2131034232;
        public static int glass_dock_bottom = 2131034233;
        public static int glass_dock_top = 2131034234;
        public static int glass_hair = 2131034235;
        public static int glass_ink = 2131034236;
        public static int glass_ink_08 = 2131034237;
        public static int glass_ink_12 = 2131034238;
        public static int glass_ink_18 = 2131034239;
        public static int glass_line = 2131034240;
        public static int glass_mute = 2131034241;
        public static int glass_nav = 2131034242;
        public static int glass_on_ink = 2131034243;
        public static int glass_paper = 2131034244;
        public static int glass_stroke = 2131034245;
        public static int glass_sub = 2131034246;
        public static int glass_sub2 = 2131034247;
        public static int ic_launcher_background = 2131034250;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_gauge_dialog = 2131165305;
        public static int bg_gauge_ink = 2131165306;
        public static int bg_gauge_input = 2131165307;
        public static int bg_gauge_menu = 2131165308;
        public static int bg_gauge_outline = 2131165309;
        public static int bg_glass_backdrop = 2131165310;
        public static int bg_glass_dialog = 2131165311;
        public static int bg_text_dock = 2131165312;
        public static int ic_add = 2131165326;
        public static int ic_back = 2131165328;
        public static int ic_chevron_left = 2131165329;
        public static int ic_chevron_right = 2131165330;
        public static int ic_nav_campus = 2131165341;
        public static int ic_nav_grades = 2131165342;
        public static int ic_nav_settings = 2131165343;
        public static int ic_nav_shield = 2131165344;
        public static int ic_nav_timetable = 2131165345;
        public static int ic_refresh = 2131165346;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class style {
        public static int G = 2131886364;
        public static int G_Card = 2131886365;
        public static int G_Hair = 2131886366;
        public static int G_PageTitle = 2131886367;
        public static int G_Row = 2131886368;
        public static int G_RowChevron = 2131886370;
        public static int G_RowIndex = 2131886371;
        public static int G_RowSub = 2131886372;
        public static int G_RowTitle = 2131886373;
        public static int G_Row_Tight = 2131886369;
        public static int G_SectionLabel = 2131886374;
        public static int G_SectionLabel_Tight = 2131886375;
        public static int Gauge_Button = 2131886376;
        public static int Gauge_Button_Outline = 2131886377;
        public static int Gauge_Button_Text = 2131886378;
        public static int Gauge_Dialog = 2131886379;
        public static int Gauge_Dialog_Framework = 2131886380;
        public static int Gauge_Shape_Medium = 2131886381;
        public static int Gauge_Shape_Small = 2131886382;
        public static int Glass_Button = 2131886383;
        public static int Glass_Dialog = 2131886384;
        public static int Glass_Dialog_Framework = 2131886385;
        public static int Glass_Shape_Medium = 2131886386;
        public static int Glass_Shape_Small = 2131886387;
        public static int ThemeOverlay_Tangli_Glass = 2131886832;
        public static int Theme_EcutCampus = 2131886646;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017153;

        private xml() {
        }
    }

    public static final class bool {
        public static int g_light_bars = 2130968581;

        private bool() {
        }
    }

    public static final class attr {
        public static int gAccent = 2130903554;
        public static int gBg = 2130903555;
        public static int gCard = 2130903556;
        public static int gCardRadius = 2130903557;
        public static int gCardStroke = 2130903558;
        public static int gChip = 2130903559;
        public static int gDialog = 2130903560;
        public static int gGlass = 2130903561;
        public static int gHair = 2130903562;
        public static int gInk = 2130903563;
        public static int gInk08 = 2130903564;
        public static int gInk12 = 2130903565;
        public static int gInk18 = 2130903566;
        public static int gLine = 2130903567;
        public static int gMute = 2130903568;
        public static int gOk = 2130903569;
        public static int gOnInk = 2130903570;
        public static int gPaper = 2130903571;
        public static int gPaperC8 = 2130903572;
        public static int gPaperE8 = 2130903573;
        public static int gSmallRadius = 2130903574;
        public static int gStroke = 2130903575;
        public static int gSub = 2130903576;
        public static int gSub2 = 2130903577;
        public static int gWarn = 2130903578;

        private attr() {
        }
    }
}
