package com.solnolor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.window.OnBackInvokedDispatcher;

/**
 * Static wrappers for calls to newer APIs. Callers reach them only behind their own SDK_INT
 * checks.
 */
public final class Alarms$$ExternalSyntheticApiModelOutline0 {
    public static Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static OnBackInvokedDispatcher m(JotActivity jotActivity) {
        return jotActivity.getOnBackInvokedDispatcher();
    }

    public static OnBackInvokedDispatcher m(MainActivity mainActivity) {
        return mainActivity.getOnBackInvokedDispatcher();
    }

    /**
     * stopForeground(int) exists from API 24; FlowMedia.unkeep calls this only behind that check.
     */
    public static void m(FlowMedia.Keep keep, int i) {
        keep.stopForeground(i);
    }

    public static void m(FlowMedia.Keep keep, int i, Notification notification, int i2) {
        keep.startForeground(i, notification, i2);
    }
}
