package jp.gr.java_conf.approid.voice;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int backcolor=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int kuraudiasd1=0x7f020002;
        public static final int kuraudiasd2=0x7f020003;
        public static final int kuraudiasd3=0x7f020004;
        public static final int kuraudiasd4=0x7f020005;
        public static final int kuraudiasd5=0x7f020006;
        public static final int yjdn_attbtn1_125_17=0x7f020007;
    }
    public static final class id {
        public static final int allframe=0x7f050000;
        public static final int dammyframe=0x7f05000b;
        public static final int dammyframeMsg=0x7f050001;
        public static final int editRoman=0x7f050004;
        public static final int editWord=0x7f050003;
        public static final int imageYahoo=0x7f050005;
        public static final int imageView1=0x7f050006;
        public static final int layoutmain=0x7f050002;
        public static final int textMs=0x7f050007;
        public static final int textView12=0x7f05000a;
        public static final int framearea_ov=0x7f050008;
        public static final int linearLayout1=0x7f050009;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int app_title=0x7f040001;
        public static final int app_title_box=0x7f040002;
        public static final int msg_disablewifi=0x7f040003;
        public static final int msg_xbee_initerror=0x7f040004;
        public static final int xbee_init=0x7f040005;
        public static final int aquestalk_reset=0x7f040006;
        public static final int roman_visible=0x7f040007;
        public static final int input_message=0x7f040008;
        public static final int input_japan=0x7f040009;
        public static final int xbee_send=0x7f04000a;
        public static final int yahoo_appid=0x7f04000b;
        public static final int ms_copy_right=0x7f04000c;
        public static final int yahoo_link=0x7f04000d;
    }
}
