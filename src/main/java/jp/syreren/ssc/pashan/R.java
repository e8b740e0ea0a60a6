package jp.syreren.ssc.pashan;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bubble=0x7f020000;
        public static final int camera=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int kirakira01=0x7f020004;
        public static final int kirakira02=0x7f020005;
        public static final int number_texture=0x7f020006;
        public static final int shutter=0x7f020007;
        public static final int star02=0x7f020008;
    }
    public static final class id {
        public static final int ad=0x7f050003;
        public static final int adLayout=0x7f050002;
        public static final int camera_preview=0x7f050001;
        public static final int mainLayout=0x7f050000;
        public static final int nend=0x7f050004;
        public static final int takepicture=0x7f050005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int camera_save_failed=0x7f040007;
        public static final int camera_save_failed_sd_card=0x7f040008;
        public static final int camera_saving_message=0x7f040006;
        public static final int dialog_message_camera_open_failed=0x7f04000a;
        public static final int dialog_message_mail_confirmation=0x7f04000c;
        public static final int dialog_message_mailer_not_installed=0x7f04000d;
        public static final int dialog_message_sensor_not_detected=0x7f040009;
        public static final int dialog_message_start_recording_failed=0x7f04000b;
        public static final int mail_default_text=0x7f04000f;
        public static final int mail_default_title=0x7f04000e;
        public static final int menu_item_clear_background_image=0x7f040005;
        public static final int menu_item_generate_bubbles_automatically=0x7f040002;
        public static final int menu_item_generate_bubbles_automatically_stop=0x7f040003;
        public static final int menu_item_select_background_image=0x7f040004;
        public static final int start_dialog=0x7f040001;
    }
}
