package com.samsung.android.app.FileShareServer;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int imageBorder_backgroundColor = 0x7f060000;
        public static final int imageBorder_color = 0x7f060001;
    }
    public static final class dimen {
        public static final int activity_width = 0x7f070001;
        public static final int activity_width_land = 0x7f070000;
    }
    public static final class drawable {
        public static final int fileshare_amr_thumb = 0x7f020000;
        public static final int fileshare_doc_thumb = 0x7f020001;
        public static final int fileshare_eml_thumb = 0x7f020002;
        public static final int fileshare_eml_thumb_att = 0x7f020003;
        public static final int fileshare_etc_thumb = 0x7f020004;
        public static final int fileshare_failed_thumb = 0x7f020005;
        public static final int fileshare_image_thumb = 0x7f020006;
        public static final int fileshare_music_thumb = 0x7f020007;
        public static final int fileshare_vcalender_thumb = 0x7f020008;
        public static final int fileshare_vcard_thumb = 0x7f020009;
        public static final int fileshare_video_palyicon = 0x7f02000a;
        public static final int fileshare_video_playicon = 0x7f02000b;
        public static final int fileshare_video_thumb = 0x7f02000c;
        public static final int header_cancel_disabled = 0x7f02000d;
        public static final int header_cancel_enable = 0x7f02000e;
        public static final int ic_wifi_direct_receiving = 0x7f02000f;
        public static final int image_border = 0x7f020010;
        public static final int permission_noti_wireless = 0x7f020011;
        public static final int tw_fullscreen_background_dark = 0x7f020012;
        public static final int tw_fullscreen_background_left_dark = 0x7f020013;
        public static final int tw_fullscreen_background_left_light = 0x7f020014;
        public static final int tw_fullscreen_background_right_dark = 0x7f020015;
        public static final int tw_fullscreen_background_right_light = 0x7f020016;
        public static final int tw_list_section_divider = 0x7f020017;
    }
    public static final class id {
        public static final int blank_layout = 0x7f0a0012;
        public static final int border_imageView = 0x7f0a0018;
        public static final int center_container = 0x7f0a0014;
        public static final int complete_textView = 0x7f0a0007;
        public static final int count_textView = 0x7f0a0010;
        public static final int divider = 0x7f0a001c;
        public static final int download_progressBar = 0x7f0a000e;
        public static final int fileInfo_fileSize = 0x7f0a001b;
        public static final int fileInfo_textView = 0x7f0a001a;
        public static final int fileName_textView = 0x7f0a000d;
        public static final int inbound_item_complete_layout = 0x7f0a0006;
        public static final int inbound_item_progress_layout = 0x7f0a000a;
        public static final int inbound_status_layout = 0x7f0a0000;
        public static final int inbound_subheader = 0x7f0a0003;
        public static final int item_complete = 0x7f0a0002;
        public static final int item_progress = 0x7f0a0001;
        public static final int left_container = 0x7f0a0013;
        public static final int linearLayout3 = 0x7f0a000c;
        public static final int listFragment = 0x7f0a0015;
        public static final int progressRate_textView = 0x7f0a0011;
        public static final int progress_layout = 0x7f0a000f;
        public static final int receiveFiles_TextView = 0x7f0a0004;
        public static final int receiveFiles_listView = 0x7f0a0005;
        public static final int right_container = 0x7f0a0016;
        public static final int senderName_textView1 = 0x7f0a000b;
        public static final int thumbNail_imageView = 0x7f0a0017;
        public static final int totalsize_textView = 0x7f0a0009;
        public static final int transferInfo_textView = 0x7f0a0008;
        public static final int videoThumbnail_imageView = 0x7f0a0019;
    }
    public static final class layout {
        public static final int inbound_fragment = 0x7f040000;
        public static final int inbound_item_complete = 0x7f040001;
        public static final int inbound_item_progress = 0x7f040002;
        public static final int inbound_layout = 0x7f040003;
        public static final int inbound_list_item_adaptor = 0x7f040004;
    }
    public static final class mipmap {
        public static final int wireless = 0x7f030000;
    }
    public static final class raw {
        public static final int devicedescription = 0x7f050000;
        public static final int filetransport = 0x7f050001;
    }
    public static final class string {
        public static final int all_file_transfer_cancelled = 0x7f08000d;
        public static final int app_name = 0x7f08001b;
        public static final int cancel = 0x7f080009;
        public static final int file_list = 0x7f080005;
        public static final int file_received_ps = 0x7f08001a;
        public static final int files_received = 0x7f08000a;
        public static final int files_received_ps = 0x7f080019;
        public static final int from = 0x7f080010;
        public static final int inbound_transfer = 0x7f080000;
        public static final int not_enough_memory = 0x7f08000f;
        public static final int open_file = 0x7f080008;
        public static final int pd_cancelled = 0x7f08000c;
        public static final int pd_failed = 0x7f080013;
        public static final int pd_more = 0x7f080017;
        public static final int pd_received = 0x7f08000b;
        public static final int ps_and_pd_more = 0x7f080018;
        public static final int received_files = 0x7f080004;
        public static final int receiving = 0x7f080001;
        public static final int receiving_cancelled = 0x7f080011;
        public static final int receiving_failed = 0x7f080014;
        public static final int receiving_filename = 0x7f08000e;
        public static final int receiving_from_devicename = 0x7f080012;
        public static final int saved_folder = 0x7f08001c;
        public static final int sender = 0x7f080003;
        public static final int start_to_receive_files_from = 0x7f080002;
        public static final int stms_appgroup = 0x7f08001e;
        public static final int stms_version = 0x7f08001d;
        public static final int tap_to_open = 0x7f080006;
        public static final int this_file_does_not_exist = 0x7f080015;
        public static final int total = 0x7f080016;
        public static final int unknown_file = 0x7f080007;
    }
    public static final class style {
        public static final int HorizontalLayout = 0x7f090005;
        public static final int InboundThumbnailImage = 0x7f090018;
        public static final int LargeFont = 0x7f09000e;
        public static final int Layout0 = 0x7f090001;
        public static final int Layout1 = 0x7f090002;
        public static final int Layout2 = 0x7f090003;
        public static final int Layout3 = 0x7f090004;
        public static final int ListBackground = 0x7f09000c;
        public static final int ListItemLayout = 0x7f090009;
        public static final int MediumFont = 0x7f09000f;
        public static final int ReceiveFileList = 0x7f090017;
        public static final int RecieverListDivider = 0x7f09000b;
        public static final int SectionDivider = 0x7f09000a;
        public static final int SmallFont = 0x7f090010;
        public static final int StatusLayout = 0x7f090007;
        public static final int SubHeader = 0x7f090015;
        public static final int SubHeaderText = 0x7f090016;
        public static final int SubText1 = 0x7f090013;
        public static final int SubText2 = 0x7f090014;
        public static final int SubTextFont = 0x7f090011;
        public static final int Text = 0x7f09000d;
        public static final int Theme_App = 0x7f090000;
        public static final int ThumbnailLayout = 0x7f090008;
        public static final int TitleText = 0x7f090012;
        public static final int VerticalLayout = 0x7f090006;
        public static final int VideoThumbNailPlayImage = 0x7f090019;
    }
}
