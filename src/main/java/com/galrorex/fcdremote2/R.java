package com.galrorex.fcdremote2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int slide_in=0x7f040000;
        public static final int slide_out=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int bg_color=0x7f070003;
        public static final int text_active_color=0x7f070001;
        public static final int text_color=0x7f070000;
        public static final int transparent_color=0x7f070002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class drawable {
        public static final int button_9patch=0x7f020000;
        public static final int custom_button=0x7f020001;
        public static final int custom_button_text=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int icon_down=0x7f020004;
        public static final int icon_next=0x7f020005;
        public static final int icon_pause=0x7f020006;
        public static final int icon_pause_1=0x7f020007;
        public static final int icon_play=0x7f020008;
        public static final int icon_play_1=0x7f020009;
        public static final int icon_prev=0x7f02000a;
        public static final int icon_repeat=0x7f02000b;
        public static final int icon_repeat_1=0x7f02000c;
        public static final int icon_repeat_2=0x7f02000d;
        public static final int icon_shuffle=0x7f02000e;
        public static final int icon_shuffle_1=0x7f02000f;
        public static final int icon_stop=0x7f020010;
        public static final int icon_stop_1=0x7f020011;
        public static final int icon_up=0x7f020012;
    }
    public static final class id {
        public static final int ImageView1=0x7f0c0044;
        public static final int LinearLayout1=0x7f0c0042;
        public static final int LinearLayout2=0x7f0c004d;
        public static final int RelativeLayout1=0x7f0c001c;
        public static final int TextView01=0x7f0c0025;
        public static final int TextView02=0x7f0c001e;
        public static final int TextView03=0x7f0c0040;
        public static final int TimePicker1=0x7f0c000e;
        public static final int action_settings=0x7f0c0065;
        public static final int btnACRA=0x7f0c0005;
        public static final int btnAccept=0x7f0c000c;
        public static final int btnApplog=0x7f0c0008;
        public static final int btnCancel=0x7f0c000d;
        public static final int btnChangelog=0x7f0c0006;
        public static final int btnCheckUpdate=0x7f0c0007;
        public static final int btnDownload=0x7f0c0050;
        public static final int btnEject=0x7f0c0059;
        public static final int btnExit=0x7f0c0051;
        public static final int btnLessonDown=0x7f0c001f;
        public static final int btnLessonUp=0x7f0c001d;
        public static final int btnLock=0x7f0c005a;
        public static final int btnManual=0x7f0c0034;
        public static final int btnManualConnect=0x7f0c0032;
        public static final int btnMenu=0x7f0c0057;
        public static final int btnMidiIOOutputLxr=0x7f0c005b;
        public static final int btnNext=0x7f0c0060;
        public static final int btnOptions=0x7f0c0056;
        public static final int btnPaste=0x7f0c004c;
        public static final int btnPause=0x7f0c005f;
        public static final int btnPlay=0x7f0c0020;
        public static final int btnPlayDeep=0x7f0c0019;
        public static final int btnPlayMedium=0x7f0c0017;
        public static final int btnPlaySoft=0x7f0c0018;
        public static final int btnPlaylist=0x7f0c0054;
        public static final int btnPrev=0x7f0c005e;
        public static final int btnRadio=0x7f0c005c;
        public static final int btnRecord=0x7f0c005d;
        public static final int btnRepeat=0x7f0c0061;
        public static final int btnRetry=0x7f0c002e;
        public static final int btnScan=0x7f0c004e;
        public static final int btnShuffle=0x7f0c0062;
        public static final int btnSources=0x7f0c0053;
        public static final int btnStop=0x7f0c0021;
        public static final int btnTempoDown=0x7f0c0026;
        public static final int btnTempoUp=0x7f0c0024;
        public static final int btnUp=0x7f0c004a;
        public static final int btnVolumeDown=0x7f0c0023;
        public static final int btnVolumeUp=0x7f0c0022;
        public static final int button1=0x7f0c0028;
        public static final int button2=0x7f0c0027;
        public static final int checkBox1=0x7f0c0043;
        public static final int checkBoxAutoConnect=0x7f0c002d;
        public static final int container=0x7f0c002c;
        public static final int datePicker1=0x7f0c000b;
        public static final int editText=0x7f0c003d;
        public static final int fileList=0x7f0c004f;
        public static final int frameOptions=0x7f0c0058;
        public static final int item1=0x7f0c0069;
        public static final int item2=0x7f0c006a;
        public static final int item3=0x7f0c006b;
        public static final int item4=0x7f0c006c;
        public static final int itemBrowser=0x7f0c006d;
        public static final int itemClear=0x7f0c0068;
        public static final int itemCopy=0x7f0c0066;
        public static final int itemList=0x7f0c0038;
        public static final int itemSend=0x7f0c0067;
        public static final int itemTest=0x7f0c006f;
        public static final int itemTransfer=0x7f0c006e;
        public static final int layoutBottom=0x7f0c004b;
        public static final int layoutTop=0x7f0c0048;
        public static final int lbArtist=0x7f0c0013;
        public static final int lbMenu=0x7f0c0037;
        public static final int lbSong=0x7f0c0012;
        public static final int lbTime=0x7f0c0011;
        public static final int lbTitle=0x7f0c0039;
        public static final int lbValue=0x7f0c003e;
        public static final int linearLayout1=0x7f0c0000;
        public static final int linearLayout2=0x7f0c0015;
        public static final int linearLayoutBrowser=0x7f0c002b;
        public static final int linearLayoutControls=0x7f0c0033;
        public static final int linearLayoutManualEntry=0x7f0c002f;
        public static final int listView1=0x7f0c000f;
        public static final int localstorage_fragment=0x7f0c0035;
        public static final int progressBar=0x7f0c003a;
        public static final int progressBar1=0x7f0c002a;
        public static final int relativeLayout1=0x7f0c003b;
        public static final int relativeLayout2=0x7f0c0055;
        public static final int relativeLayout3=0x7f0c0052;
        public static final int relativeLayout4=0x7f0c0016;
        public static final int sliderAccompaniment=0x7f0c0014;
        public static final int sliderVolume=0x7f0c001b;
        public static final int songList=0x7f0c0063;
        public static final int sourcesList=0x7f0c0064;
        public static final int spinner1=0x7f0c0049;
        public static final int textDesc=0x7f0c0047;
        public static final int textHostAddress=0x7f0c0031;
        public static final int textLabel=0x7f0c003c;
        public static final int textManualEntry=0x7f0c0030;
        public static final int textMsg=0x7f0c0036;
        public static final int textNetworkInfo=0x7f0c0029;
        public static final int textPath=0x7f0c0045;
        public static final int textSongInfo=0x7f0c0004;
        public static final int textTitle=0x7f0c0010;
        public static final int textView1=0x7f0c0001;
        public static final int textView2=0x7f0c0046;
        public static final int textView3=0x7f0c001a;
        public static final int textView4=0x7f0c0002;
        public static final int textView5=0x7f0c0041;
        public static final int txtChangeLog=0x7f0c000a;
        public static final int txtLog=0x7f0c0009;
        public static final int txtNetworkInfo=0x7f0c0003;
        public static final int valueSlider=0x7f0c003f;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_applog=0x7f030001;
        public static final int activity_changelog=0x7f030002;
        public static final int activity_generic_date=0x7f030003;
        public static final int activity_generic_time=0x7f030004;
        public static final int activity_localstorage=0x7f030005;
        public static final int activity_radio=0x7f030006;
        public static final int activity_test=0x7f030007;
        public static final int browser=0x7f030008;
        public static final int device_item=0x7f030009;
        public static final int fragment_localstorage=0x7f03000a;
        public static final int fragment_remotestorage=0x7f03000b;
        public static final int generic_dialog=0x7f03000c;
        public static final int generic_list=0x7f03000d;
        public static final int generic_progress=0x7f03000e;
        public static final int generic_string=0x7f03000f;
        public static final int generic_value=0x7f030010;
        public static final int help=0x7f030011;
        public static final int item_file=0x7f030012;
        public static final int item_media=0x7f030013;
        public static final int item_transfer=0x7f030014;
        public static final int layout_localstorage=0x7f030015;
        public static final int layout_remotestorage=0x7f030016;
        public static final int layout_serverbrowser=0x7f030017;
        public static final int layout_servertest=0x7f030018;
        public static final int layout_transfers=0x7f030019;
        public static final int licence=0x7f03001a;
        public static final int main=0x7f03001b;
        public static final int playlist=0x7f03001c;
        public static final int playlist_item=0x7f03001d;
        public static final int sources_item=0x7f03001e;
        public static final int sources_list=0x7f03001f;
    }
    public static final class menu {
        public static final int generic_string=0x7f0b0000;
        public static final int log_options=0x7f0b0001;
        public static final int main_options=0x7f0b0002;
    }
    public static final class raw {
        public static final int changelog=0x7f060000;
    }
    public static final class string {
        public static final int about=0x7f090009;
        public static final int about_network_info=0x7f09003b;
        public static final int accept=0x7f090010;
        public static final int accompaniment=0x7f090019;
        public static final int acra_crash_dialog_comment_prompt=0x7f090042;
        public static final int acra_crash_dialog_email_prompt=0x7f090043;
        public static final int acra_crash_dialog_text=0x7f090041;
        public static final int acra_crash_notif_text=0x7f090040;
        public static final int acra_crash_notif_ticker_text=0x7f09003e;
        public static final int acra_crash_notif_title=0x7f09003f;
        public static final int acra_crash_toast_text=0x7f090044;
        public static final int acra_report_button=0x7f090045;
        public static final int acra_report_text=0x7f090046;
        public static final int action_settings=0x7f090049;
        public static final int app_description=0x7f090031;
        public static final int app_device_browser_title=0x7f09004c;
        public static final int app_fullname=0x7f090002;
        public static final int app_name=0x7f090000;
        public static final int app_playlist_title=0x7f090039;
        public static final int app_sources_title=0x7f090038;
        public static final int app_version=0x7f090001;
        public static final int auto_connect=0x7f090008;
        public static final int cancel=0x7f090013;
        public static final int close=0x7f090030;
        public static final int connect=0x7f09002e;
        public static final int copyright=0x7f090005;
        public static final int deep=0x7f090023;
        public static final int device_browser=0x7f090007;
        public static final int dialog_connecting_to=0x7f09002c;
        public static final int dialog_connection_close=0x7f09002d;
        public static final int dialog_connection_lost=0x7f09002b;
        public static final int dialog_host_entry=0x7f09002a;
        public static final int dialog_no=0x7f09003d;
        public static final int dialog_no_connection=0x7f090047;
        public static final int dialog_please_wait=0x7f090027;
        public static final int dialog_wifi_disabled=0x7f090028;
        public static final int dialog_wifi_error=0x7f090029;
        public static final int dialog_yes=0x7f09003c;
        public static final int download=0x7f09000b;
        public static final int eject=0x7f09001d;
        public static final int enable=0x7f090025;
        public static final int exit=0x7f090011;
        public static final int hello_world=0x7f09004b;
        public static final int help=0x7f09000a;
        public static final int help_connecting_p=0x7f090036;
        public static final int help_intro_p=0x7f090032;
        public static final int help_requirements_p=0x7f090033;
        public static final int help_title=0x7f09000e;
        public static final int help_title_connecting=0x7f090034;
        public static final int help_title_requirements=0x7f090035;
        public static final int install=0x7f09000c;
        public static final int licence_copyright=0x7f090004;
        public static final int licence_note=0x7f090012;
        public static final int licence_title1=0x7f090003;
        public static final int manual_host_entry=0x7f090024;
        public static final int medium=0x7f090022;
        public static final int menu=0x7f090016;
        public static final int no_connection=0x7f090037;
        public static final int not_available=0x7f09003a;
        public static final int options=0x7f090017;
        public static final int piano_expression=0x7f090020;
        public static final int playlist=0x7f09001a;
        public static final int preferences=0x7f09000f;
        public static final int radio=0x7f09001e;
        public static final int reconnect=0x7f09002f;
        public static final int record=0x7f09001c;
        public static final int repeat=0x7f090015;
        public static final int retry=0x7f090014;
        public static final int settings=0x7f090006;
        public static final int soft=0x7f090021;
        public static final int sources=0x7f09001b;
        public static final int test=0x7f09000d;
        public static final int title_activity_generic_dialog=0x7f090048;
        public static final int title_activity_generic_string=0x7f09004a;
        public static final int toast_download=0x7f090026;
        public static final int unlock=0x7f09001f;
        public static final int volume=0x7f090018;
    }
    public static final class style {
        public static final int CustomSeekBar=0x7f0a0000;
        public static final int autoscroll=0x7f0a0001;
        public static final int ellipsize_start=0x7f0a0002;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
    }
}
