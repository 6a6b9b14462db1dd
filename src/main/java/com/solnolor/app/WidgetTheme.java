/*
 * Picks the widgets' palette. of() reads the saved background colour, or a default chosen by
 * system night mode, and turns its luminance into one dark flag; the constructor then derives
 * every ARGB colour and drawable id from that flag alone.
 */
package com.solnolor.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

/**
 * Widget colours and drawables, dark or light depending on the app's saved background.
 */
final class WidgetTheme {
    private WidgetTheme(boolean dark) {
        this.dark = dark;
        surface = dark ? 0xFF1F1E1A : 0xFFFBFAF7;
        ink = dark ? 0xFFEEE6DA : 0xFF2A2723;
        ink2 = dark ? 0xFFB4AB9E : 0xFF57554D;
        ink3 = dark ? 0xFF7A7368 : 0xFF8F8C82;
        line2 = dark ? 0xFF3D3A33 : 0xFFC6C3B8;
        ember = dark ? 0xFFFF8A4C : 0xFFC2541F;
        onEmber = dark ? 0xFF1F1E1A : 0xFFFFFFFF;
        bg = dark ? R.drawable.widget_bg_dark : R.drawable.widget_bg_light;
        now = dark ? R.drawable.widget_now_dark : R.drawable.widget_now_light;
        today = dark ? R.drawable.widget_today_dark : R.drawable.widget_today_light;
        checkOff = dark ? R.drawable.widget_check_off_dark : R.drawable.widget_check_off_light;
        checkOn = dark ? R.drawable.widget_check_on_dark : R.drawable.widget_check_on_light;
    }

    final boolean dark;

    final int surface;

    final int ink;

    final int ink2;

    final int ink3;

    final int line2;
    final int ember;
    final int onEmber;

    /**
     * These fields hold drawable resource ids, not colours, so they go to calls such as
     * setBackgroundResource.
     */
    final int bg;

    final int now;

    final int today;
    final int checkOff;

    final int checkOn;

    /**
     * Dark when the app's saved background colour (defaulting by the system night mode) has a
     * luminance below 128.
     */
    static WidgetTheme of(Context ctx) {
        boolean system = (ctx.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // A saved value always wins; night mode only chooses the fallback.
        int bg = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE)
                .getInt("background", system ? 0xFF191814 : 0xFFF5F4EF);
        // Weighted RGB sum on 0–255: the dark default 0xFF191814 gives 0.299·25 + 0.587·24 +
        // 0.114·20 ≈ 23.8, which is dark; the light default 0xFFF5F4EF gives ≈ 243.7, which is
        // light.
        double lum = 0.299 * Color.red(bg) + 0.587 * Color.green(bg) + 0.114 * Color.blue(bg);
        return new WidgetTheme(lum < 128);
    }
}
