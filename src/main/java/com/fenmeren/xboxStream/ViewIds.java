/*
 * Holds a flat table of named int constants and nothing else: there are no methods and no instance
 * state, and the class cannot be subclassed. Every value shares the high half 0x7f08, and the low
 * half counts up by one in declaration order, from 0x0000 at ALT to 0x0169 at zoom, so each name
 * has its own value and there are no gaps. Most fields get their value where they are declared.
 * The rest are declared blank and receive their values in the static initializer at the end, and
 * each of those values fills the slot its name's position leaves in the same running sequence.
 * Callers simply read the fields; the JVM runs that initializer before code outside the class can
 * read any of them.
 */
package com.fenmeren.xboxStream;

/**
 * A final class with only static fields, so it acts purely as a namespace. The values are plain
 * ints, so the compiler cannot stop one of them being passed where an unrelated int is expected;
 * only their distinct numbers tell the names apart.
 */
public final class ViewIds {
    /**
     * Names are ordered by character code, not alphabetically without regard to case. The
     * upper-case names from ALT through Wave come first because upper-case letters sort before
     * lower-case ones, and the numbering follows that order: ALT is 0x7f080000, Wave is
     * 0x7f080014, and a_btn, the first lower-case name, is 0x7f080015, the 22nd value.
     */
    public static final int ALT = 0x7f080000;
    public static final int CTRL = 0x7f080001;
    public static final int ChasingDots = 0x7f080002;
    public static final int Circle = 0x7f080003;
    public static final int CubeGrid = 0x7f080004;
    public static final int DoubleBounce = 0x7f080005;
    public static final int FUNCTION = 0x7f080006;
    public static final int FadingCircle = 0x7f080007;
    public static final int FoldingCube = 0x7f080008;
    public static final int META = 0x7f080009;
    public static final int MultiplePulse = 0x7f08000a;
    public static final int MultiplePulseRing = 0x7f08000b;
    public static final int Pulse = 0x7f08000c;
    public static final int PulseRing = 0x7f08000d;
    public static final int RotatingCircle = 0x7f08000e;
    public static final int RotatingPlane = 0x7f08000f;
    public static final int SHIFT = 0x7f080010;
    public static final int SYM = 0x7f080011;
    public static final int ThreeBounce = 0x7f080012;
    public static final int WanderingCubes = 0x7f080013;
    public static final int Wave = 0x7f080014;
    public static final int a_btn = 0x7f080015;
    public static final int accessibility_action_clickable_span = 0x7f080016;
    /**
     * The numbered suffixes sort as text, not as numbers, so _10 to _19 fall between _1 and _2.
     * For example, _0 is 0x7f080017, _1 is 0x7f080018, _10 is 0x7f080019, and _2 only comes at
     * 0x7f080023, after the ten values of the teens.
     */
    public static final int accessibility_custom_action_0 = 0x7f080017;
    public static final int accessibility_custom_action_1 = 0x7f080018;
    public static final int accessibility_custom_action_10 = 0x7f080019;
    public static final int accessibility_custom_action_11 = 0x7f08001a;
    public static final int accessibility_custom_action_12 = 0x7f08001b;
    public static final int accessibility_custom_action_13 = 0x7f08001c;
    public static final int accessibility_custom_action_14 = 0x7f08001d;
    public static final int accessibility_custom_action_15 = 0x7f08001e;
    public static final int accessibility_custom_action_16 = 0x7f08001f;
    public static final int accessibility_custom_action_17 = 0x7f080020;
    public static final int accessibility_custom_action_18 = 0x7f080021;
    public static final int accessibility_custom_action_19 = 0x7f080022;
    public static final int accessibility_custom_action_2 = 0x7f080023;
    public static final int accessibility_custom_action_20 = 0x7f080024;
    public static final int accessibility_custom_action_21 = 0x7f080025;
    public static final int accessibility_custom_action_22 = 0x7f080026;
    public static final int accessibility_custom_action_23 = 0x7f080027;
    public static final int accessibility_custom_action_24 = 0x7f080028;
    public static final int accessibility_custom_action_25 = 0x7f080029;
    public static final int accessibility_custom_action_26 = 0x7f08002a;
    public static final int accessibility_custom_action_27 = 0x7f08002b;
    public static final int accessibility_custom_action_28 = 0x7f08002c;
    public static final int accessibility_custom_action_29 = 0x7f08002d;
    public static final int accessibility_custom_action_3 = 0x7f08002e;
    public static final int accessibility_custom_action_30 = 0x7f08002f;
    public static final int accessibility_custom_action_31 = 0x7f080030;
    public static final int accessibility_custom_action_4 = 0x7f080031;
    public static final int accessibility_custom_action_5 = 0x7f080032;
    public static final int accessibility_custom_action_6 = 0x7f080033;
    public static final int accessibility_custom_action_7 = 0x7f080034;
    public static final int accessibility_custom_action_8 = 0x7f080035;
    /**
     * _9 closes the run of 32 suffixes, 0 through 31, at 0x7f080036. Adding a name at its sorted
     * place anywhere in the table keeps the one-step sequence only if every value after it is
     * renumbered.
     */
    public static final int accessibility_custom_action_9 = 0x7f080036;
    public static final int action0 = 0x7f080037;
    public static final int action_bar = 0x7f080038;
    public static final int action_bar_activity_content = 0x7f080039;
    public static final int action_bar_container = 0x7f08003a;
    public static final int action_bar_root = 0x7f08003b;
    public static final int action_bar_spinner = 0x7f08003c;
    public static final int action_bar_subtitle = 0x7f08003d;
    public static final int action_bar_title = 0x7f08003e;
    public static final int action_container = 0x7f08003f;
    public static final int action_context_bar = 0x7f080040;
    public static final int action_divider = 0x7f080041;
    public static final int action_image = 0x7f080042;
    public static final int action_menu_divider = 0x7f080043;
    public static final int action_menu_presenter = 0x7f080044;
    public static final int action_mode_bar = 0x7f080045;
    public static final int action_mode_bar_stub = 0x7f080046;
    public static final int action_mode_close_button = 0x7f080047;
    public static final int action_text = 0x7f080048;
    public static final int actions = 0x7f080049;
    public static final int activity_chooser_view_content = 0x7f08004a;
    public static final int add = 0x7f08004b;
    public static final int adjust_height = 0x7f08004c;
    public static final int adjust_width = 0x7f08004d;
    public static final int alertTitle = 0x7f08004e;
    public static final int all = 0x7f08004f;
    public static final int always = 0x7f080050;
    public static final int async = 0x7f080051;
    public static final int auto = 0x7f080052;
    public static final int b_btn = 0x7f080053;
    public static final int back_btn = 0x7f080054;
    public static final int barrier = 0x7f080055;
    public static final int beginning = 0x7f080056;
    public static final int blocking = 0x7f080057;
    public static final int bottom = 0x7f080058;
    public static final int browser_actions_header_text = 0x7f080059;
    public static final int browser_actions_menu_item_icon = 0x7f08005a;
    public static final int browser_actions_menu_item_text = 0x7f08005b;
    public static final int browser_actions_menu_items = 0x7f08005c;
    public static final int browser_actions_menu_view = 0x7f08005d;
    public static final int buttonPanel = 0x7f08005e;
    public static final int cancel_action = 0x7f08005f;
    /**
     * A blank final: it has no initializer here and is assigned 0x7f080060 in the static block,
     * exactly the gap between cancel_action (0x7f08005f) and center (0x7f080061). Its value comes
     * from a static initializer rather than a constant expression, so it is not a compile-time
     * constant. Unlike its neighbours, it cannot be a case label in a switch, and other classes
     * read it from this class at run time instead of having the number compiled in.
     */
    public static final int cancel_btn;
    /**
     * A field initialized with a literal, like this one, is a constant variable. Other classes
     * that read it get the number compiled into their own code, so a change here reaches them only
     * when they are recompiled as well.
     */
    public static final int center = 0x7f080061;
    public static final int center_horizontal = 0x7f080062;
    public static final int center_star = 0x7f080063;
    public static final int center_vertical = 0x7f080064;
    public static final int chains = 0x7f080065;
    public static final int checkbox = 0x7f080066;
    public static final int checked = 0x7f080067;
    public static final int checked_iv = 0x7f080068;
    public static final int chronometer = 0x7f080069;
    public static final int clip_horizontal = 0x7f08006a;
    public static final int clip_vertical = 0x7f08006b;
    /**
     * Another blank final; its static-block value 0x7f08006c fills the slot between clip_vertical
     * (0x7f08006b) and collapseActionView (0x7f08006d). Each blank final must be assigned exactly
     * once in that block, or the class does not compile.
     */
    public static final int close_btn;
    public static final int collapseActionView = 0x7f08006d;
    public static final int content = 0x7f08006e;
    public static final int contentPanel = 0x7f08006f;
    public static final int controller_iv = 0x7f080070;
    public static final int controls_container = 0x7f080071;
    /**
     * Two blank finals in a row: the static block gives this one 0x7f080072 and crown_iv
     * 0x7f080073, continuing straight on from controls_container at 0x7f080071.
     */
    public static final int controls_layout_container;
    public static final int crown_iv;
    public static final int custom = 0x7f080074;
    public static final int customPanel = 0x7f080075;
    public static final int custom_action_left_button = 0x7f080076;
    public static final int custom_action_right_button = 0x7f080077;
    public static final int dark = 0x7f080078;
    public static final int decor_content_parent = 0x7f080079;
    public static final int default_activity_button = 0x7f08007a;
    public static final int device_ip_tv = 0x7f08007b;
    public static final int device_iv = 0x7f08007c;
    public static final int device_name_tv = 0x7f08007d;
    public static final int devices_lv = 0x7f08007e;
    public static final int dialog_button = 0x7f08007f;
    public static final int dimensions = 0x7f080080;
    public static final int direct = 0x7f080081;
    public static final int disableHome = 0x7f080082;
    public static final int dpad_down_btn = 0x7f080083;
    public static final int dpad_left_btn = 0x7f080084;
    public static final int dpad_right_btn = 0x7f080085;
    public static final int dpad_up_btn = 0x7f080086;
    public static final int draggable_action_container = 0x7f080087;
    public static final int draggable_d_pads_container = 0x7f080088;
    public static final int draggable_left_shoulder_container = 0x7f080089;
    /**
     * The two thumb names are blank finals set to 0x7f08008a and 0x7f08008c. They alternate with
     * inline-initialized shoulder containers holding 0x7f080089, 0x7f08008b and 0x7f08008d, which
     * shows the two kinds of field sharing one sequence.
     */
    public static final int draggable_left_thumb_jv;
    public static final int draggable_right_shoulder_container = 0x7f08008b;
    public static final int draggable_right_thumb_jv;
    public static final int draggable_system_container = 0x7f08008d;
    public static final int drop_shadow_bottom = 0x7f08008e;
    public static final int drop_shadow_top = 0x7f08008f;
    public static final int edit_query = 0x7f080090;
    public static final int end = 0x7f080091;
    public static final int end_padder = 0x7f080092;
    /**
     * The exo_ names form one run of 21 values, from 0x7f080093 to 0x7f0800a7. All of them are set
     * inline, so each is a compile-time constant usable in switch labels.
     */
    public static final int exo_artwork = 0x7f080093;
    public static final int exo_buffering = 0x7f080094;
    public static final int exo_content_frame = 0x7f080095;
    public static final int exo_controller = 0x7f080096;
    public static final int exo_controller_placeholder = 0x7f080097;
    public static final int exo_duration = 0x7f080098;
    public static final int exo_error_message = 0x7f080099;
    public static final int exo_ffwd = 0x7f08009a;
    public static final int exo_next = 0x7f08009b;
    public static final int exo_overlay = 0x7f08009c;
    public static final int exo_pause = 0x7f08009d;
    public static final int exo_play = 0x7f08009e;
    public static final int exo_position = 0x7f08009f;
    public static final int exo_prev = 0x7f0800a0;
    public static final int exo_progress = 0x7f0800a1;
    public static final int exo_repeat_toggle = 0x7f0800a2;
    public static final int exo_rew = 0x7f0800a3;
    public static final int exo_shuffle = 0x7f0800a4;
    public static final int exo_shutter = 0x7f0800a5;
    public static final int exo_subtitles = 0x7f0800a6;
    public static final int exo_track_selection_view = 0x7f0800a7;
    public static final int expand_activities_button = 0x7f0800a8;
    public static final int expanded_menu = 0x7f0800a9;
    /**
     * Because bottom sorts before top, this name gets the lower of the pair's static-block values,
     * 0x7f0800aa against 0x7f0800ab for explanation_top_tv.
     */
    public static final int explanation_bottom_tv;
    public static final int explanation_top_tv;
    public static final int extra_views_container = 0x7f0800ac;
    public static final int fill = 0x7f0800ad;
    public static final int fill_horizontal = 0x7f0800ae;
    public static final int fill_vertical = 0x7f0800af;
    public static final int fit = 0x7f0800b0;
    public static final int fixed_height = 0x7f0800b1;
    public static final int fixed_width = 0x7f0800b2;
    public static final int forever = 0x7f0800b3;
    public static final int fullscreen_button = 0x7f0800b4;
    public static final int gone = 0x7f0800b5;
    public static final int group_divider = 0x7f0800b6;
    public static final int groups = 0x7f0800b7;
    public static final int guide_btn = 0x7f0800b8;
    public static final int help_icon_iv = 0x7f0800b9;
    public static final int help_menu_title = 0x7f0800ba;
    public static final int help_name_tv = 0x7f0800bb;
    /**
     * help_rv and three of the four help_section names are blank finals, covering 0x7f0800bc to
     * 0x7f0800c0 except 0x7f0800be, which help_section_papa_layout sets inline. The sequence stays
     * unbroken however the two kinds of field interleave.
     */
    public static final int help_rv;
    public static final int help_section_description_tv;
    public static final int help_section_papa_layout = 0x7f0800be;
    public static final int help_section_player_view;
    public static final int help_section_title_tv;
    public static final int home = 0x7f0800c1;
    public static final int homeAsUp = 0x7f0800c2;
    public static final int icon = 0x7f0800c3;
    public static final int icon_group = 0x7f0800c4;
    public static final int icon_only = 0x7f0800c5;
    public static final int ifRoom = 0x7f0800c6;
    public static final int image = 0x7f0800c7;
    public static final int image_container;
    public static final int image_iv;
    public static final int info = 0x7f0800ca;
    public static final int input_et;
    public static final int invisible = 0x7f0800cc;
    public static final int italic = 0x7f0800cd;
    public static final int item_touch_helper_previous_elevation = 0x7f0800ce;
    public static final int items_rv;
    public static final int left = 0x7f0800d0;
    public static final int left_center = 0x7f0800d1;
    public static final int left_shoulder_btn = 0x7f0800d2;
    public static final int left_trigger_btn = 0x7f0800d3;
    public static final int light = 0x7f0800d4;
    /**
     * line1 is followed directly by line3 at the next value, 0x7f0800d6. The numbering counts only
     * names that exist, so no slot is kept back for absent ones.
     */
    public static final int line1 = 0x7f0800d5;
    public static final int line3 = 0x7f0800d6;
    public static final int listMode = 0x7f0800d7;
    public static final int list_item = 0x7f0800d8;
    public static final int list_item_main_menu_name_tv = 0x7f0800d9;
    public static final int list_item_options_decimal_et = 0x7f0800da;
    public static final int list_item_options_name_tv = 0x7f0800db;
    public static final int list_item_options_subtitle_tv = 0x7f0800dc;
    public static final int list_item_options_switch = 0x7f0800dd;
    public static final int live_video_indicator = 0x7f0800de;
    /**
     * Across loading_cancel_btn to main_menu_rv, four of the five values (0x7f0800df, 0x7f0800e1,
     * 0x7f0800e2, 0x7f0800e3) come from the static block; only loading_lav, at 0x7f0800e0, is set
     * inline.
     */
    public static final int loading_cancel_btn;
    public static final int loading_lav = 0x7f0800e0;
    public static final int loading_tv;
    public static final int main_menu_cv;
    public static final int main_menu_rv;
    public static final int main_menu_title_tv = 0x7f0800e4;
    public static final int media_actions = 0x7f0800e5;
    public static final int menu_button = 0x7f0800e6;
    public static final int menu_root = 0x7f0800e7;
    public static final int message = 0x7f0800e8;
    public static final int middle = 0x7f0800e9;
    public static final int multiply = 0x7f0800ea;
    public static final int never = 0x7f0800eb;
    public static final int no_ads_activity_title_tv = 0x7f0800ec;
    public static final int no_ads_plea_2 = 0x7f0800ed;
    public static final int no_ads_plea_tv;
    public static final int no_ads_top_iv = 0x7f0800ef;
    public static final int no_ads_user_paid_tv = 0x7f0800f0;
    public static final int no_devices_found_tv;
    public static final int no_rate_btn;
    public static final int none = 0x7f0800f3;
    public static final int normal = 0x7f0800f4;
    public static final int notification_background = 0x7f0800f5;
    public static final int notification_main_column = 0x7f0800f6;
    public static final int notification_main_column_container = 0x7f0800f7;
    public static final int off = 0x7f0800f8;
    public static final int on = 0x7f0800f9;
    public static final int one = 0x7f0800fa;
    public static final int options_menu_title = 0x7f0800fb;
    public static final int packed = 0x7f0800fc;
    public static final int paid_tv = 0x7f0800fd;
    public static final int panel = 0x7f0800fe;
    /**
     * Takes 0x7f0800ff from the static block, the last value before the low half reaches 0x0100 at
     * parent. The carry stays inside the low 16 bits, so the 0x7f08 prefix is unchanged.
     */
    public static final int papa_view;
    public static final int parent = 0x7f080100;
    public static final int parentPanel = 0x7f080101;
    /**
     * The three pay_ names are consecutive blank finals, assigned 0x7f080102, 0x7f080103 and
     * 0x7f080104 in the static block, between parentPanel and percent.
     */
    public static final int pay_btn;
    public static final int pay_container;
    public static final int pay_flipper;
    public static final int percent = 0x7f080105;
    public static final int play_pause_button = 0x7f080106;
    /**
     * Set in the static block to 0x7f080107, between play_pause_button (0x7f080106) and
     * player_view_container (0x7f080108). So, unlike those two, it cannot serve as a switch case
     * label.
     */
    public static final int player_view;
    public static final int player_view_container = 0x7f080108;
    public static final int progress = 0x7f080109;
    public static final int progress_bar;
    public static final int progress_circular = 0x7f08010b;
    public static final int progress_horizontal = 0x7f08010c;
    public static final int progress_view;
    public static final int radio = 0x7f08010e;
    /**
     * rate_btn and record_iv take 0x7f08010f and 0x7f080110, the slots between radio at 0x7f08010e
     * and recycler_view at 0x7f080111.
     */
    public static final int rate_btn;
    public static final int record_iv;
    public static final int recycler_view = 0x7f080111;
    public static final int refresh_btn = 0x7f080112;
    public static final int right = 0x7f080113;
    public static final int right_icon = 0x7f080114;
    public static final int right_shoulder_btn = 0x7f080115;
    public static final int right_side = 0x7f080116;
    public static final int right_star = 0x7f080117;
    public static final int right_trigger_btn = 0x7f080118;
    public static final int screen = 0x7f080119;
    public static final int scrollIndicatorDown = 0x7f08011a;
    public static final int scrollIndicatorUp = 0x7f08011b;
    public static final int scrollView = 0x7f08011c;
    public static final int scroll_view = 0x7f08011d;
    public static final int scroll_view_content = 0x7f08011e;
    /**
     * Assigned 0x7f08011f in the static block; its title counterpart, one line down, is inline at
     * 0x7f080120.
     */
    public static final int search_activity_description_tv;
    public static final int search_activity_title_tv = 0x7f080120;
    public static final int search_badge = 0x7f080121;
    public static final int search_bar = 0x7f080122;
    public static final int search_button = 0x7f080123;
    public static final int search_close_btn = 0x7f080124;
    public static final int search_edit_frame = 0x7f080125;
    public static final int search_go_btn = 0x7f080126;
    /**
     * Set in the static block to 0x7f080127, amid inline search_ values on either side.
     */
    public static final int search_indication_flipper;
    public static final int search_mag_icon = 0x7f080128;
    public static final int search_plate = 0x7f080129;
    public static final int search_src_text = 0x7f08012a;
    public static final int search_voice_btn = 0x7f08012b;
    public static final int select_dialog_listview = 0x7f08012c;
    public static final int shortcut = 0x7f08012d;
    public static final int showCustom = 0x7f08012e;
    public static final int showHome = 0x7f08012f;
    public static final int showTitle = 0x7f080130;
    /**
     * Assigned 0x7f080131 in the static block, after showTitle at 0x7f080130.
     */
    public static final int show_me_btn;
    public static final int spacer = 0x7f080132;
    public static final int split_action_bar = 0x7f080133;
    public static final int spread = 0x7f080134;
    public static final int spread_inside = 0x7f080135;
    public static final int src_atop = 0x7f080136;
    public static final int src_in = 0x7f080137;
    public static final int src_over = 0x7f080138;
    public static final int standard = 0x7f080139;
    public static final int start = 0x7f08013a;
    public static final int start_btn = 0x7f08013b;
    public static final int status_bar_latest_event_content = 0x7f08013c;
    /**
     * status_tv and submit_btn take 0x7f08013d and 0x7f080140; the names between them keep their
     * inline values 0x7f08013e and 0x7f08013f.
     */
    public static final int status_tv;
    public static final int submenuarrow = 0x7f08013e;
    public static final int submit_area = 0x7f08013f;
    public static final int submit_btn;
    public static final int surface_view = 0x7f080141;
    public static final int tabMode = 0x7f080142;
    public static final int tag_accessibility_actions = 0x7f080143;
    public static final int tag_accessibility_clickable_spans = 0x7f080144;
    public static final int tag_accessibility_heading = 0x7f080145;
    public static final int tag_accessibility_pane_title = 0x7f080146;
    public static final int tag_screen_reader_focusable = 0x7f080147;
    public static final int tag_state_description = 0x7f080148;
    public static final int tag_transition_group = 0x7f080149;
    public static final int tag_unhandled_key_event_manager = 0x7f08014a;
    public static final int tag_unhandled_key_listeners = 0x7f08014b;
    public static final int text = 0x7f08014c;
    public static final int text2 = 0x7f08014d;
    public static final int textSpacerNoButtons = 0x7f08014e;
    public static final int textSpacerNoTitle = 0x7f08014f;
    public static final int texture_view = 0x7f080150;
    public static final int time = 0x7f080151;
    public static final int title = 0x7f080152;
    public static final int titleDividerNoCustom = 0x7f080153;
    public static final int title_template = 0x7f080154;
    public static final int title_top_constr = 0x7f080155;
    /**
     * Assigned 0x7f080156 in the static block, between title_top_constr (0x7f080155) and top
     * (0x7f080157).
     */
    public static final int title_tv;
    public static final int top = 0x7f080157;
    public static final int topPanel = 0x7f080158;
    public static final int unchecked = 0x7f080159;
    public static final int uniform = 0x7f08015a;
    public static final int up = 0x7f08015b;
    public static final int useLogo = 0x7f08015c;
    public static final int video_title = 0x7f08015d;
    public static final int wide = 0x7f08015e;
    public static final int wifi_iv = 0x7f08015f;
    public static final int wifi_separator_iv = 0x7f080160;
    public static final int wifi_tv;
    public static final int withText = 0x7f080162;
    public static final int wrap = 0x7f080163;
    public static final int wrap_content = 0x7f080164;
    public static final int x_btn = 0x7f080165;
    public static final int y_btn = 0x7f080166;
    public static final int youtube_button = 0x7f080167;
    public static final int youtube_player_seekbar = 0x7f080168;
    /**
     * Ends the table at 0x7f080169. 0x169 is 361, so counting from zero there are 362 names, and a
     * value appended after this one would be 0x7f08016a.
     */
    public static final int zoom = 0x7f080169;

    static {
        // Runs once, during class initialization, before outside code can read these fields. The
        // assignments are independent: each targets a different blank final and none reads
        // another, so their order here has no effect on the results. Each value lands in the gap
        // its name's sorted place leaves in the inline sequence.
        cancel_btn = 0x7f080060;
        close_btn = 0x7f08006c;
        controls_layout_container = 0x7f080072;
        crown_iv = 0x7f080073;
        draggable_left_thumb_jv = 0x7f08008a;
        draggable_right_thumb_jv = 0x7f08008c;
        explanation_bottom_tv = 0x7f0800aa;
        explanation_top_tv = 0x7f0800ab;
        help_rv = 0x7f0800bc;
        help_section_description_tv = 0x7f0800bd;
        help_section_player_view = 0x7f0800bf;
        help_section_title_tv = 0x7f0800c0;
        image_container = 0x7f0800c8;
        image_iv = 0x7f0800c9;
        input_et = 0x7f0800cb;
        items_rv = 0x7f0800cf;
        loading_cancel_btn = 0x7f0800df;
        loading_tv = 0x7f0800e1;
        main_menu_cv = 0x7f0800e2;
        main_menu_rv = 0x7f0800e3;
        no_ads_plea_tv = 0x7f0800ee;
        no_devices_found_tv = 0x7f0800f1;
        no_rate_btn = 0x7f0800f2;
        papa_view = 0x7f0800ff;
        pay_btn = 0x7f080102;
        pay_container = 0x7f080103;
        pay_flipper = 0x7f080104;
        player_view = 0x7f080107;
        progress_bar = 0x7f08010a;
        progress_view = 0x7f08010d;
        rate_btn = 0x7f08010f;
        record_iv = 0x7f080110;
        search_activity_description_tv = 0x7f08011f;
        search_indication_flipper = 0x7f080127;
        show_me_btn = 0x7f080131;
        status_tv = 0x7f08013d;
        submit_btn = 0x7f080140;
        title_tv = 0x7f080156;
        // Fills the last gap in the sequence: 0x7f080161, between wifi_separator_iv (0x7f080160)
        // and withText (0x7f080162).
        wifi_tv = 0x7f080161;
    }
}
