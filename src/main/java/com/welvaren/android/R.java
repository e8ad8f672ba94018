package com.welvaren.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int bg_down_res_1=0x7f020000;
        public static int bg_down_res_2=0x7f020001;
        public static int bg_login=0x7f020002;
        public static int bg_login_bottom_1=0x7f020003;
        public static int bg_login_bottom_2=0x7f020004;
        public static int bg_login_top=0x7f020005;
        public static int bg_progress=0x7f020006;
        public static int bg_progress_inner=0x7f020007;
        public static int btn_down_res_blank=0x7f020008;
        public static int btn_down_res_hd=0x7f020009;
        public static int btn_down_res_highlight=0x7f02000a;
        public static int btn_down_res_sd=0x7f02000b;
        public static int button=0x7f02000c;
        public static int button_normal=0x7f02000d;
        public static int button_pressed=0x7f02000e;
        public static int button_res_highlight=0x7f02000f;
        public static int down_icon=0x7f020010;
        public static int down_icon_1=0x7f020011;
        public static int down_icon_2=0x7f020012;
        public static int down_icon_3=0x7f020013;
        public static int down_icon_4=0x7f020014;
        public static int down_icon_5=0x7f020015;
        public static int download_progress=0x7f020016;
        public static int frame_animal=0x7f020017;
        public static int ic=0x7f020018;
        public static int ic_animal_1=0x7f020019;
        public static int ic_animal_2=0x7f02001a;
        public static int ic_animal_3=0x7f02001b;
        public static int ic_animal_4=0x7f02001c;
        public static int ic_animal_5=0x7f02001d;
        public static int ic_animal_6=0x7f02001e;
        public static int ic_cloud=0x7f02001f;
        public static int icon=0x7f020020;
        public static int loading=0x7f020021;
        public static int loading_1=0x7f020022;
        public static int loading_notify=0x7f020023;
        public static int login_bg=0x7f020024;
        public static int ssjjsybg=0x7f020025;
        public static int ssjjsyclose=0x7f020026;
        public static int ssjjsylogo=0x7f020027;
    }
    public static final class string {
        public static int SDK_VERSION=0x7f070017;
        public static int account_bind_failure_info_text=0x7f070010;
        public static int account_bind_hint=0x7f070016;
        public static int account_bind_info_text=0x7f07000f;
        public static int account_bind_success=0x7f070011;
        public static int role_name=0x7f070012;
        public static int role_name_info=0x7f070014;
        public static int server_name=0x7f070013;
        public static int server_name_info=0x7f070015;
        public static int app_name=0x7f070007;
        public static int hello=0x7f070006;
        public static int cancel=0x7f070005;
        public static int ok=0x7f070004;
        public static int delete_all=0x7f070003;
        public static int attention=0x7f070002;
        public static int ssjjsylogodesc=0x7f070000;
        public static int ssjjsyclosedesc=0x7f070001;
        public static int send=0x7f070008;
        public static int close=0x7f070009;
        public static int share_dialog_title=0x7f07000a;
        public static int please_login=0x7f07000b;
        public static int send_sucess=0x7f07000c;
        public static int send_failed=0x7f07000d;
        public static int del_pic=0x7f07000e;
        public static int notify=0x7f070018;
        public static int out_of_game=0x7f070019;
        public static int confirm=0x7f07001a;
        public static int download=0x7f07001b;
        public static int exit=0x7f07001c;
        public static int downlonging=0x7f07001d;
        public static int err_sdcard1=0x7f07001e;
        public static int err_sdcard2=0x7f07001f;
        public static int err_sdcard3=0x7f070020;
        public static int err_parse=0x7f070021;
        public static int err_upgrade=0x7f070022;
        public static int err_download=0x7f070023;
        public static int err_network=0x7f070024;
        public static int err_get_info=0x7f070025;
        public static int tip_update_res=0x7f070026;
        public static int tip_downloading=0x7f070027;
        public static int tip_update_cancel=0x7f070028;
        public static int tip_checking=0x7f07002a;
        public static int tip_new_version=0x7f070029;
        public static int tip_empty_account=0x7f07002b;
        public static int tip_error_updatelist=0x7f07002c;
        public static int tip_error_platform=0x7f07002d;
        public static int tip_parse_assets=0x7f07002e;
        public static int tip_uc_new_version=0x7f07002f;
        public static int tip_uc_confirm=0x7f070030;
        public static int tip_dj_new_version=0x7f070031;
        public static int tip_dj_confirm=0x7f070032;
    }
    public static final class layout {
        public static int act_main=0x7f030000;
        public static int act_main_new=0x7f030001;
        public static int game_demo=0x7f030002;
        public static int notification=0x7f030003;
        public static int page_activity=0x7f030004;
        public static int progress=0x7f030005;
        public static int title_bar=0x7f030006;
        public static int view_animal=0x7f030007;
    }
    public static final class id {
        public static int textview_title=0x7f090001;
        public static int animalsview_main_act=0x7f09000e;
        public static int animalsview_main_assets_act=0x7f090000;
        public static int layout_loading_notify=0x7f090004;
        public static int progressbar_loading_resource=0x7f090002;
        public static int textview_loading_content=0x7f090003;
        public static int button_download_cancel=0x7f090006;
        public static int button_download_ok=0x7f090005;
        public static int imageview_down_res_bg=0x7f090007;
        public static int layout_down_continue=0x7f090008;
        public static int layout_down_choose=0x7f090009;
        public static int imageview_download_1=0x7f09000a;
        public static int button_download_1=0x7f09000b;
        public static int imageview_download_2=0x7f09000c;
        public static int button_download_2=0x7f09000d;
        public static int textField=0x7f09000f;
        public static int game_gl_surfaceview=0x7f090010;
        public static int layout_loading=0x7f090011;
        public static int test_edittext=0x7f090012;
        public static int test_button=0x7f090013;
        public static int test_memory=0x7f090014;
        public static int update_notification_downname=0x7f090015;
        public static int update_notification_progresstext=0x7f090016;
        public static int update_notification_progressblock=0x7f090017;
        public static int update_notification_progressbar=0x7f090018;
        public static int v_page=0x7f090019;
        public static int progress=0x7f09001a;
        public static int ssjjsylogo=0x7f09001b;
        public static int ssjjsyclose=0x7f09001c;
        public static int imageview_cloud_left=0x7f09001d;
        public static int imageview_cloud_right=0x7f09001e;
        public static int imageview_animal=0x7f09001f;
        public static int imageview_login_top=0x7f090020;
        public static int imageview_login_bottom_1=0x7f090021;
        public static int imageview_login_bottom_2=0x7f090022;
    }
    public static final class style {
        public static int custom_window_title_background=0x7f080001;
        public static int custom_title=0x7f080002;
        public static int Dialog_Fullscreen=0x7f080003;
        public static int download_progres_style=0x7f080004;
        public static int ContentOverlay=0x7f080000;
    }
    public static final class color {
        public static int text_num_gray=0x7f050001;
        public static int transparent=0x7f050000;
        public static int dialog_title_blue=0x7f050002;
        public static int page_title_bar_color=0x7f050003;
        public static int txt_color=0x7f050004;
        public static int hint_color=0x7f050005;
    }
    public static final class dimen {
        public static int dialog_bottom_margin=0x7f060003;
        public static int dialog_btn_close_right_margin=0x7f060004;
        public static int dialog_btn_close_top_margin=0x7f060005;
        public static int dialog_left_margin=0x7f060000;
        public static int dialog_right_margin=0x7f060002;
        public static int dialog_title_height=0x7f060007;
        public static int dialog_title_logo_left_margin=0x7f060006;
        public static int dialog_top_margin=0x7f060001;
    }
    public static final class anim {
        public static int fade_out_and_exit=0x7f040000;
    }
}
