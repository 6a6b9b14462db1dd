/*
 * Each static method makes one call that needs a newer Android API level: building a notification
 * or a channel by channel id, reading an activity's back dispatcher, and starting or stopping
 * FlowMedia.Keep in the foreground. The methods hold no state and add no checks of their own.
 */
package com.solnolor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.window.OnBackInvokedDispatcher;

/**
 * Static wrappers for calls to newer APIs. Callers reach them only behind their own SDK_INT
 * checks.
 */
public final class NewerApis {
    public static Notification.Builder notificationBuilder(Context context, String channel) {
        // The two-argument builder ties the notification to the channel id given, so that
        // channel's settings apply to it.
        return new Notification.Builder(context, channel);
    }

    public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Two overloads, one per activity type, each only returning that activity's dispatcher for
     * back callbacks.
     */
    public static OnBackInvokedDispatcher backDispatcher(JotActivity jotActivity) {
        return jotActivity.getOnBackInvokedDispatcher();
    }

    public static OnBackInvokedDispatcher backDispatcher(MainActivity mainActivity) {
        return mainActivity.getOnBackInvokedDispatcher();
    }

    /**
     * stopForeground(int) exists from API 24; FlowMedia.unkeep calls this only behind that check.
     */
    public static void stopForeground(FlowMedia.Keep keep, int flags) {
        keep.stopForeground(flags);
    }

    public static void startForeground(FlowMedia.Keep keep, int id, Notification notification, int type) {
        // This startForeground overload takes the foreground service type as its last argument.
        keep.startForeground(id, notification, type);
    }
}
