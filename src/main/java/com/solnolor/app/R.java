package com.solnolor.app;

public final class R {
    private R() {}

    public static final class layout {
        public static final int widget_jot = 2131165194;
        public static final int widget_jot_bar = 2131165195;
        public static final int widget_cal_today = 2131165193;
        public static final int widget_cal_date = 2131165191;
        public static final int widget_cal_month = 2131165192;

        private layout() {}
    }

    public static final class id {
        public static final int jot_root = 2131034308;
        public static final int jot_text = 2131034309;

        public static final int cal_root = 2131034268;
        public static final int cal_head = 2131034218;
        public static final int cal_sub = 2131034276;
        public static final int cal_big = 2131034160;
        public static final int cal_date = 2131034217;
        public static final int cal_add = 2131034152;
        public static final int cal_bar0 = 2131034153;
        public static final int cal_time0 = 2131034277;
        public static final int cal_title0 = 2131034284;
        public static final int cal_check0 = 2131034203;
        public static final int cal_row0 = 2131034269;
        public static final int cal_bar1 = 2131034154;
        public static final int cal_time1 = 2131034278;
        public static final int cal_title1 = 2131034285;
        public static final int cal_check1 = 2131034204;
        public static final int cal_row1 = 2131034270;
        public static final int cal_bar2 = 2131034155;
        public static final int cal_time2 = 2131034279;
        public static final int cal_title2 = 2131034286;
        public static final int cal_check2 = 2131034205;
        public static final int cal_row2 = 2131034271;
        public static final int cal_bar3 = 2131034156;
        public static final int cal_time3 = 2131034280;
        public static final int cal_title3 = 2131034287;
        public static final int cal_check3 = 2131034206;
        public static final int cal_row3 = 2131034272;
        public static final int cal_bar4 = 2131034157;
        public static final int cal_time4 = 2131034281;
        public static final int cal_title4 = 2131034288;
        public static final int cal_check4 = 2131034207;
        public static final int cal_row4 = 2131034273;
        public static final int cal_bar5 = 2131034158;
        public static final int cal_time5 = 2131034282;
        public static final int cal_title5 = 2131034289;
        public static final int cal_check5 = 2131034208;
        public static final int cal_row5 = 2131034274;
        public static final int cal_bar6 = 2131034159;
        public static final int cal_time6 = 2131034283;
        public static final int cal_title6 = 2131034290;
        public static final int cal_check6 = 2131034209;
        public static final int cal_row6 = 2131034275;
        public static final int cal_month = 2131034261;
        public static final int cal_prev = 2131034267;
        public static final int cal_next = 2131034263;
        public static final int cal_week0 = 2131034291;
        public static final int cal_week1 = 2131034292;
        public static final int cal_week2 = 2131034293;
        public static final int cal_week3 = 2131034294;
        public static final int cal_week4 = 2131034295;
        public static final int cal_week5 = 2131034296;
        public static final int cal_c0 = 2131034161;
        public static final int cal_c1 = 2131034162;
        public static final int cal_c2 = 2131034173;
        public static final int cal_c3 = 2131034184;
        public static final int cal_c4 = 2131034195;
        public static final int cal_c5 = 2131034198;
        public static final int cal_c6 = 2131034199;
        public static final int cal_c7 = 2131034200;
        public static final int cal_c8 = 2131034201;
        public static final int cal_c9 = 2131034202;
        public static final int cal_c10 = 2131034163;
        public static final int cal_c11 = 2131034164;
        public static final int cal_c12 = 2131034165;
        public static final int cal_c13 = 2131034166;
        public static final int cal_c14 = 2131034167;
        public static final int cal_c15 = 2131034168;
        public static final int cal_c16 = 2131034169;
        public static final int cal_c17 = 2131034170;
        public static final int cal_c18 = 2131034171;
        public static final int cal_c19 = 2131034172;
        public static final int cal_c20 = 2131034174;
        public static final int cal_c21 = 2131034175;
        public static final int cal_c22 = 2131034176;
        public static final int cal_c23 = 2131034177;
        public static final int cal_c24 = 2131034178;
        public static final int cal_c25 = 2131034179;
        public static final int cal_c26 = 2131034180;
        public static final int cal_c27 = 2131034181;
        public static final int cal_c28 = 2131034182;
        public static final int cal_c29 = 2131034183;
        public static final int cal_c30 = 2131034185;
        public static final int cal_c31 = 2131034186;
        public static final int cal_c32 = 2131034187;
        public static final int cal_c33 = 2131034188;
        public static final int cal_c34 = 2131034189;
        public static final int cal_c35 = 2131034190;
        public static final int cal_c36 = 2131034191;
        public static final int cal_c37 = 2131034192;
        public static final int cal_c38 = 2131034193;
        public static final int cal_c39 = 2131034194;
        public static final int cal_c40 = 2131034196;
        public static final int cal_c41 = 2131034197;
        public static final int cal_m0 = 2131034219;
        public static final int cal_m1 = 2131034220;
        public static final int cal_m2 = 2131034231;
        public static final int cal_m3 = 2131034242;
        public static final int cal_m4 = 2131034253;
        public static final int cal_m5 = 2131034256;
        public static final int cal_m6 = 2131034257;
        public static final int cal_m7 = 2131034258;
        public static final int cal_m8 = 2131034259;
        public static final int cal_m9 = 2131034260;
        public static final int cal_m10 = 2131034221;
        public static final int cal_m11 = 2131034222;
        public static final int cal_m12 = 2131034223;
        public static final int cal_m13 = 2131034224;
        public static final int cal_m14 = 2131034225;
        public static final int cal_m15 = 2131034226;
        public static final int cal_m16 = 2131034227;
        public static final int cal_m17 = 2131034228;
        public static final int cal_m18 = 2131034229;
        public static final int cal_m19 = 2131034230;
        public static final int cal_m20 = 2131034232;
        public static final int cal_m21 = 2131034233;
        public static final int cal_m22 = 2131034234;
        public static final int cal_m23 = 2131034235;
        public static final int cal_m24 = 2131034236;
        public static final int cal_m25 = 2131034237;
        public static final int cal_m26 = 2131034238;
        public static final int cal_m27 = 2131034239;
        public static final int cal_m28 = 2131034240;
        public static final int cal_m29 = 2131034241;
        public static final int cal_m30 = 2131034243;
        public static final int cal_m31 = 2131034244;
        public static final int cal_m32 = 2131034245;
        public static final int cal_m33 = 2131034246;
        public static final int cal_m34 = 2131034247;
        public static final int cal_m35 = 2131034248;
        public static final int cal_m36 = 2131034249;
        public static final int cal_m37 = 2131034250;
        public static final int cal_m38 = 2131034251;
        public static final int cal_m39 = 2131034252;
        public static final int cal_m40 = 2131034254;
        public static final int cal_m41 = 2131034255;
        public static final int cal_d0 = 2131034210;
        public static final int cal_d1 = 2131034211;
        public static final int cal_d2 = 2131034212;
        public static final int cal_d3 = 2131034213;
        public static final int cal_d4 = 2131034214;
        public static final int cal_d5 = 2131034215;
        public static final int cal_d6 = 2131034216;

        public static final int cal_more = 2131034262;
        public static final int cal_next_row = 2131034264;
        public static final int cal_next_title = 2131034265;
        public static final int cal_next_when = 2131034266;

        private id() {}
    }

    public static final class xml {
        public static final int widget_jot = 2131558403;
        public static final int widget_cal_today = 2131558402;
        public static final int widget_cal_date = 2131558400;
        public static final int widget_cal_month = 2131558401;

        private xml() {}
    }

    public static final class drawable {
        public static final int widget_bg_dark = 2130968588;
        public static final int widget_bg_light = 2130968589;
        public static final int widget_dot = 2130968594;

        public static final int widget_ic_left = 2130968595;
        public static final int widget_ic_right = 2130968597;
        public static final int widget_ic_plus = 2130968596;

        public static final int widget_now_dark = 2130968598;
        public static final int widget_now_light = 2130968599;
        public static final int widget_today_dark = 2130968600;
        public static final int widget_today_light = 2130968601;

        public static final int widget_check_off_dark = 2130968590;
        public static final int widget_check_off_light = 2130968591;
        public static final int widget_check_on_dark = 2130968592;
        public static final int widget_check_on_light = 2130968593;

        private drawable() {}
    }

    public static final class string {
        public static final int widget_jot_label = 2131361797;
        public static final int widget_jot_desc = 2131361796;
        public static final int widget_today_label = 2131361801;
        public static final int widget_today_desc = 2131361800;
        public static final int widget_date_label = 2131361795;
        public static final int widget_date_desc = 2131361794;
        public static final int widget_month_label = 2131361799;
        public static final int widget_month_desc = 2131361798;

        public static final int asset_statements = 2131361792;

        private string() {}
    }

    public static final class style {
        public static final int RuneJot = 2131427328;

        private style() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131296256;
        public static final int ic_launcher_round = 2131296259;
        public static final int ic_launcher_foreground = 2131296257;
        public static final int ic_launcher_monochrome = 2131296258;
        public static final int ic_launcher_round_foreground = 2131296260;
        public static final int ic_launcher_round_monochrome = 2131296261;

        private mipmap() {}
    }

    public static final class color {
        public static final int icon_background = 2130837506;
        public static final int status_bar = 2130837509;

        private color() {}
    }
}
