package com.fenrevio.android;

public final class R {
    public static final class array {
        public static final int xwalk_resources_list = 2131427328;
    }

    public static final class attr {
        public static final int select_dialog_multichoice = 2130771968;
        public static final int select_dialog_singlechoice = 2130771969;
    }

    public static final class color {
        public static final int color_picker_background_color = 2131165185;
        public static final int color_picker_border_color = 2131165184;
        public static final int dropdown_dark_divider_color = 2131165187;
        public static final int dropdown_divider_color = 2131165186;
        public static final int keyboard_accessory_suggestion_background_color = 2131165188;
        public static final int white = 2131165189;
    }

    public static final class dimen {
        public static final int color_button_height = 2131230722;

        public static final int color_picker_gradient_margin = 2131230721;

        public static final int link_preview_overlay_radius = 2131230720;

        public static final int config_min_scaling_span = 2131230725;

        public static final int config_min_scaling_touch_major = 2131230726;

        public static final int dropdown_item_divider_height = 2131230724;

        public static final int dropdown_item_height = 2131230723;

        public static final int incoming_call = 2131230727;
    }

    public static final class drawable {
        public static final int bubble = 2130837504;
        public static final int bubble_arrow_up = 2130837505;
        public static final int color_button_background = 2130837506;
        public static final int color_picker_advanced_select_handle = 2130837507;
        public static final int color_picker_border = 2130837508;
        public static final int crosswalk = 2130837509;
        public static final int dropdown_popup_background = 2130837510;
        public static final int dropdown_popup_background_down = 2130837511;
        public static final int dropdown_popup_background_up = 2130837512;
        public static final int ic_launcher = 2130837513; 
        public static final int ic_menu_share_holo_light = 2130837514;
        public static final int ic_search = 2130837515;
        public static final int ic_warning = 2130837516;
        public static final int launchscreen_bg = 2130837517;
        public static final int ondemand_overlay = 2130837518;
        public static final int verify_checkmark = 2130837519;
    }

    public static final class id {
        public static final int accept = 2131361818;
        public static final int ampm = 2131361825;
        public static final int arrow_image = 2131361832;
        public static final int avatar = 2131361816;
        public static final int color_button_swatch = 2131361835;
        public static final int color_picker_advanced = 2131361797;
        public static final int color_picker_simple = 2131361798;
        public static final int conferenceAlias = 2131361815;
        public static final int conferenceLabel = 2131361814;
        public static final int date_picker = 2131361804;
        public static final int date_time_suggestion = 2131361806;
        public static final int date_time_suggestion_label = 2131361808;
        public static final int date_time_suggestion_value = 2131361807;
        public static final int deny = 2131361817;
        public static final int dropdown_icon = 2131361812;
        public static final int dropdown_label = 2131361810;
        public static final int dropdown_label_wrapper = 2131361809;
        public static final int dropdown_popup_window = 2131361792;
        public static final int dropdown_sublabel = 2131361811;
        public static final int gradient = 2131361795;
        public static final int gradient_border = 2131361794;
        public static final int gridLayout = 2131361813;
        public static final int hour = 2131361819;
        public static final int icon_view = 2131361830;
        public static final int main_text = 2131361833;
        public static final int milli = 2131361824;
        public static final int minute = 2131361820;
        public static final int more_colors_button = 2131361800;
        public static final int more_colors_button_border = 2131361799;
        public static final int pickers = 2131361826;
        public static final int position_in_year = 2131361827;
        public static final int second = 2131361822;
        public static final int second_colon = 2131361821;
        public static final int second_dot = 2131361823;
        public static final int seek_bar = 2131361796;
        public static final int select_action_menu_copy = 2131361838;
        public static final int select_action_menu_cut = 2131361837;
        public static final int select_action_menu_paste = 2131361839;
        public static final int select_action_menu_select_all = 2131361836;
        public static final int select_action_menu_share = 2131361840;
        public static final int select_action_menu_web_search = 2131361841;
        public static final int selected_color_view = 2131361803;
        public static final int selected_color_view_border = 2131361802;
        public static final int sub_text = 2131361834;
        public static final int text = 2131361793;
        public static final int text_wrapper = 2131361831;
        public static final int time_picker = 2131361805;
        public static final int title = 2131361801;
        public static final int top_view = 2131361829;
        public static final int year = 2131361828;
    }

    public static final class layout {
        public static final int autofill_suggestion_item = 2130968576;
        public static final int color_picker_advanced_component = 2130968577;
        public static final int color_picker_dialog_content = 2130968578;
        public static final int color_picker_dialog_title = 2130968579;
        public static final int date_time_picker_dialog = 2130968580;
        public static final int date_time_suggestion = 2130968581;
        public static final int dropdown_item = 2130968582;
        public static final int incoming_call = 2130968583;
        public static final int main = 2130968584;
        public static final int multi_field_time_picker_dialog = 2130968585;
        public static final int two_field_date_picker = 2130968586;
        public static final int validation_message_bubble = 2130968587;
    }

    public static final class menu {
        public static final int select_action_menu = 2131492864;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class raw {
        public static final int contacts_api = 2131034112;
        public static final int device_capabilities_api = 2131034113;
        public static final int icudtl = 2131034114;
        public static final int launch_screen_api = 2131034115;
        public static final int messaging_api = 2131034116;
        public static final int presentation_api = 2131034117;
        public static final int xwalk = 2131034118;
    }

    public static final class string {
        public static final int accessibility_date_picker_month = 2131099677;
        public static final int accessibility_date_picker_week = 2131099681;
        public static final int accessibility_date_picker_year = 2131099678;
        public static final int accessibility_datetime_picker_date = 2131099695;
        public static final int accessibility_datetime_picker_time = 2131099696;
        public static final int accessibility_time_picker_ampm = 2131099690;
        public static final int accessibility_time_picker_hour = 2131099686;
        public static final int accessibility_time_picker_milli = 2131099689;
        public static final int accessibility_time_picker_minute = 2131099687;
        public static final int accessibility_time_picker_second = 2131099688;
        public static final int actionbar_share = 2131099648;
        public static final int actionbar_web_search = 2131099649;
        public static final int media_player_error_button = 2131099653;
        public static final int media_player_error_text_invalid_progressive_playback = 2131099651;
        public static final int media_player_error_text_unknown = 2131099652;
        public static final int media_player_error_title = 2131099650;
        public static final int media_player_loading_video = 2131099654;
        public static final int profiler_error_toast = 2131099658;
        public static final int profiler_no_storage_toast = 2131099657;
        public static final int profiler_started_toast = 2131099655;
        public static final int profiler_stopped_toast = 2131099656;
        public static final int copy_to_clipboard_failure_message = 2131099676;
        public static final int date_picker_dialog_set = 2131099679;
        public static final int date_time_picker_dialog_title = 2131099694;
        public static final int crosswalk_install_title = 2131099715;
        public static final int low_memory_error = 2131099659;
        public static final int opening_file_error = 2131099660;
        public static final int color_picker_button_more = 2131099661;
        public static final int color_picker_hue = 2131099662;
        public static final int color_picker_saturation = 2131099663;
        public static final int color_picker_value = 2131099664;
        public static final int color_picker_button_set = 2131099665;
        public static final int color_picker_button_cancel = 2131099666;
        public static final int color_picker_dialog_title = 2131099667;
        public static final int color_picker_button_red = 2131099668;
        public static final int color_picker_button_cyan = 2131099669;
        public static final int color_picker_button_blue = 2131099670;
        public static final int color_picker_button_green = 2131099671;
        public static final int color_picker_button_magenta = 2131099672;
        public static final int color_picker_button_yellow = 2131099673;
        public static final int color_picker_button_black = 2131099674;
        public static final int color_picker_button_white = 2131099675;
        public static final int date_picker_dialog_clear = 2131099699;
        public static final int autofill_popup_content_description = 2131099700;
        public static final int password_generation_popup_content_description = 2131099701;
        public static final int js_alert_title = 2131099702;
        public static final int js_confirm_title = 2131099703;
        public static final int js_prompt_title = 2131099704;
        public static final int download_start_toast = 2131099705;
        public static final int download_no_permission_toast = 2131099706;
        public static final int download_already_exists_toast = 2131099707;
        public static final int download_failed_toast = 2131099708;
        public static final int download_finished_toast = 2131099709;
        public static final int date_picker_dialog_other_button_label = 2131099697;
        public static final int date_picker_dialog_title = 2131099698;
        public static final int http_auth_log_in = 2131099714;
        public static final int http_auth_password = 2131099713;
        public static final int http_auth_title = 2131099711;
        public static final int http_auth_user_name = 2131099712;
        public static final int ssl_alert_title = 2131099710;
        public static final int decompression_progress_message = 2131099716;
        public static final int download_progress_message = 2131099717;
        public static final int download_failed_message = 2131099718;
        public static final int download_failed_device_not_found = 2131099719;
        public static final int download_failed_insufficient_space = 2131099720;
        public static final int download_failed_time_out = 2131099721;
        public static final int market_open_failed_message = 2131099722;
        public static final int startup_not_found_title = 2131099723;
        public static final int startup_not_found_message = 2131099724;
        public static final int startup_architecture_mismatch_title = 2131099725;
        public static final int startup_architecture_mismatch_message = 2131099726;
        public static final int startup_signature_check_error_title = 2131099727;
        public static final int startup_signature_check_error_message = 2131099728;
        public static final int startup_older_version_title = 2131099729;
        public static final int startup_older_version_message = 2131099730;
        public static final int startup_newer_version_title = 2131099731;
        public static final int startup_newer_version_message = 2131099732;
        public static final int xwalk_cancel = 2131099733;
        public static final int xwalk_continue = 2131099734;
        public static final int xwalk_close = 2131099735;
        public static final int xwalk_retry = 2131099736;
        public static final int download_from_url = 2131099737;
        public static final int download_from_store = 2131099738;
        public static final int dialog_title_update_runtime_lib = 2131099739;
        public static final int dialog_message_update_runtime_lib = 2131099740;
        public static final int dialog_title_update_runtime_lib_warning = 2131099741;
        public static final int dialog_message_update_runtime_lib_warning = 2131099742;
        public static final int dialog_title_install_runtime_lib = 2131099743;
        public static final int dialog_message_install_runtime_lib = 2131099744;
        public static final int time_picker_dialog_am = 2131099683;
        public static final int time_picker_dialog_hour_minute_separator = 2131099691;
        public static final int time_picker_dialog_minute_second_separator = 2131099692;
        public static final int time_picker_dialog_pm = 2131099684;
        public static final int time_picker_dialog_second_subsecond_separator = 2131099693;
        public static final int time_picker_dialog_title = 2131099685;
        public static final int week_picker_dialog_title = 2131099682;
        public static final int month_picker_dialog_title = 2131099680;
    }

    public static final class style {
        public static final int AppTheme = 2131296260;
        public static final int DropdownPopupWindow = 2131296259;
        public static final int SelectActionMenuShare = 2131296257;
        public static final int SelectActionMenuWebSearch = 2131296258;
        public static final int SelectPopupDialog = 2131296256;
    }
}
