package jp.co.telladex.foundyou;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int b_back=0x7f020000;
        public static final int b_back2=0x7f020001;
        public static final int b_sound1=0x7f020002;
        public static final int b_sound1_2=0x7f020003;
        public static final int b_sound2=0x7f020004;
        public static final int b_sound2_2=0x7f020005;
        public static final int bar1=0x7f020006;
        public static final int bar2=0x7f020007;
        public static final int bar3=0x7f020008;
        public static final int bar4=0x7f020009;
        public static final int bar5=0x7f02000a;
        public static final int bar_01=0x7f02000b;
        public static final int bar_02=0x7f02000c;
        public static final int bar_03=0x7f02000d;
        public static final int bar_04=0x7f02000e;
        public static final int bar_05=0x7f02000f;
        public static final int bg=0x7f020010;
        public static final int bg_light=0x7f020011;
        public static final int bg_pattern=0x7f020012;
        public static final int bg_pattern_touka=0x7f020013;
        public static final int box1=0x7f020014;
        public static final int box2=0x7f020015;
        public static final int box3=0x7f020016;
        public static final int character_box=0x7f020017;
        public static final int check=0x7f020018;
        public static final int clear=0x7f020019;
        public static final int clear_bg=0x7f02001a;
        public static final int comp=0x7f02001b;
        public static final int credit=0x7f02001c;
        public static final int effect=0x7f02001d;
        public static final int effect2=0x7f02001e;
        public static final int hanabi=0x7f02001f;
        public static final int hikouki=0x7f020020;
        public static final int ic_launcher=0x7f020021;
        public static final int idac_logo=0x7f020022;
        public static final int ita=0x7f020023;
        public static final int ita_chara_question=0x7f020024;
        public static final int ita_mask=0x7f020025;
        public static final int kaiten=0x7f020026;
        public static final int kyoukaisen=0x7f020027;
        public static final int logo_e=0x7f020028;
        public static final int logo_j=0x7f020029;
        public static final int no00=0x7f02002a;
        public static final int no01=0x7f02002b;
        public static final int no02=0x7f02002c;
        public static final int no03=0x7f02002d;
        public static final int no04=0x7f02002e;
        public static final int no05=0x7f02002f;
        public static final int no06=0x7f020030;
        public static final int no07=0x7f020031;
        public static final int no08=0x7f020032;
        public static final int no09=0x7f020033;
        public static final int no10=0x7f020034;
        public static final int now_01=0x7f020035;
        public static final int now_02=0x7f020036;
        public static final int now_03=0x7f020037;
        public static final int now_04=0x7f020038;
        public static final int now_05=0x7f020039;
        public static final int now_06=0x7f02003a;
        public static final int now_07=0x7f02003b;
        public static final int now_08=0x7f02003c;
        public static final int now_09=0x7f02003d;
        public static final int now_10=0x7f02003e;
        public static final int sentaku1=0x7f02003f;
        public static final int sentaku2=0x7f020040;
        public static final int sentaku3=0x7f020041;
        public static final int sound1=0x7f020042;
        public static final int sound2=0x7f020043;
        public static final int star1=0x7f020044;
        public static final int star2=0x7f020045;
        public static final int start=0x7f020046;
        public static final int start2=0x7f020047;
        public static final int touch=0x7f020048;
    }
    public static final class raw {
        public static final int bgm01=0x7f030000;
        public static final int bgm02=0x7f030001;
        public static final int se00=0x7f030002;
        public static final int se01=0x7f030003;
        public static final int se02=0x7f030004;
        public static final int se03=0x7f030005;
        public static final int se04=0x7f030006;
        public static final int se05=0x7f030007;
        public static final int se06=0x7f030008;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int network_not_available=0x7f040001;
        public static final int data_load_error=0x7f040002;
        public static final int retry=0x7f040003;
    }
}
