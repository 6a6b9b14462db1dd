/*
 * Stores a capped list of timed reminders in the "alarms" preferences and schedules each one as an
 * AlarmManager broadcast that later posts a notification. replace cancels every alarm of the
 * stored list, saves the new list and arms it, and restore re-cleans the saved list against the
 * current time and arms it again. Each alarm carries its title, text and time as extras, so Fire
 * posts the notification without reading preferences. replace and restore are synchronized on the
 * class, so a restore cannot interleave with a cancel-save-arm pass.
 */
package com.solnolor.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 시각이 붙은 항목의 알림 예약. AlarmManager 로 예약해 두고, 그 시각에 Fire 수신기가 예약 때
 * 새겨 둔 문구로 알림을 띄움. 목록은 프리퍼런스에 저장되고, 재부팅·앱 업데이트 후에는 Boot 수신기가
 * 다시 등록함.
 */
final class Alarms {
    static final String ACTION = "com.solnolor.app.ALARM";
    static final String CHANNEL = "reminders";
    /**
     * clean stops copying once its output holds this many entries, so valid entries after the 64th
     * are dropped whatever their time.
     */
    static final int LIMIT = 64;

    private Alarms() { }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
    }

    /** 목록을 정제 — 잘못되었거나 이미 때가 지난 항목은 조용히 거르고, 최대 LIMIT 개까지만 남김. */
    static JSONArray clean(JSONArray in, long now) {
        JSONArray out = new JSONArray();
        // Input order is kept and nothing is sorted, so the earliest valid entries in the array
        // take the 64 slots; a null input gives an empty list.
        for (int i = 0; in != null && i < in.length() && out.length() < LIMIT; i++) {
            JSONObject a = in.optJSONObject(i);
            if (a == null) {
                continue;
            }
            // Missing fields fall back to empty or zero, so an entry without "at" reads as 0 and
            // fails the test below; an "at" equal to now also fails, as only strictly future times
            // pass.
            String id = a.optString("id", "");
            String title = a.optString("title", "");
            long at = a.optLong("at", 0L);
            if (id.isEmpty() || id.length() > 1024 || title.isEmpty() || at <= now) {
                continue;
            }
            try {
                // Only the four known fields are copied, and title and text are cut to 200 chars,
                // so a 250-char title keeps its first 200; a failing put skips just that entry.
                out.put(new JSONObject()
                        .put("id", id)
                        .put("at", at)
                        .put("title", clip(title, 200))
                        .put("text", clip(a.optString("text", ""), 200)));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** id 고유의 intent — 수신기/취소가 같은 id 를 한 슬롯으로 다루도록. */
    private static Intent intent(Context context, String id) {
        // PendingIntent matching compares action, component and data but not extras, so the id in
        // the data URI is what separates alarms that all use request code 0; Uri.encode keeps an
        // id with ':' or spaces from changing the URI's structure.
        return new Intent(context, Fire.class).setAction(ACTION)
                .setData(Uri.parse("rune-alarm:" + Uri.encode(id)));
    }

    private static PendingIntent pending(Context context, String id, int flags) {
        return PendingIntent.getBroadcast(context, 0, intent(context, id),
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 새 목록으로 교체 — 기존 예약을 모두 취소한 뒤 새 목록을 저장하고 등록. */
    static synchronized void replace(Context context, JSONArray list) {
        JSONArray old = load(context);
        AlarmManager am = context.getSystemService(AlarmManager.class);
        for (int i = 0; i < old.length(); i++) {
            // FLAG_NO_CREATE returns null instead of creating an intent when no alarm exists for
            // this id, so only live alarms are cancelled; cancelling the PendingIntent as well
            // frees its slot.
            PendingIntent pi = pending(context, old.optJSONObject(i).optString("id"),
                    PendingIntent.FLAG_NO_CREATE);
            if (pi != null) {
                am.cancel(pi);
                pi.cancel();
            }
        }
        // apply() writes asynchronously; the list is stored and then armed exactly as passed.
        prefs(context).edit().putString("list", list.toString()).apply();
        arm(context, list);
    }

    /** 재부팅 복원 — 저장된 목록을 현재 시각 기준으로 다시 정제해 등록. */
    static synchronized void restore(Context context) {
        // AlarmManager alarms do not survive a reboot, so they are rebuilt from storage; past
        // entries are skipped here, but the stored list itself is not rewritten.
        arm(context, clean(load(context), System.currentTimeMillis()));
    }

    static JSONArray load(Context context) {
        try {
            // A parse failure on corrupt stored text yields an empty list instead of an exception.
            return new JSONArray(prefs(context).getString("list", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static void arm(Context context, JSONArray list) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i);
            // Same identity as pending() plus extras; FLAG_UPDATE_CURRENT overwrites the extras of
            // an existing slot, so arming an id again reschedules it with the new title, text and
            // time.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    intent(context, a.optString("id")).putExtra("id", a.optString("id"))
                            .putExtra("title", a.optString("title")).putExtra("text", a.optString("text"))
                            .putExtra("at", a.optLong("at")),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long at = a.optLong("at");
            try {
                // On API 31+ exact alarms need a permission the user can withhold; without it, or
                // when the exact call throws SecurityException, the alarm is inexact and may fire
                // later than "at".
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                    // 정밀 알람 권한이 없으면 여유 있는 예약으로.
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                }
            } catch (SecurityException e) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        }
    }

    /** 알림 채널 — 시각이 붙은 것은 그 시각에 울려야 함(중요 채널). */
    static void channel(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "퀘스트 · 일정 알림", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("시각이 붙은 퀘스트 · 일정이 그 시각에 알려 줍니다.");
        context.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /** 발화 — 예약 시각에 알람이 깨움. 문구는 예약 당시에 새겨 둔 것을 그대로 올림. */
    public static final class Fire extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION.equals(intent.getAction())) {
                return;
            }
            // Without the runtime permission on API 33+ the reminder is dropped silently and never
            // retried.
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The channel is created on every fire so it exists before posting, whatever ran
            // before this broadcast.
            channel(context);
            String id = intent.getStringExtra("id");
            String title = intent.getStringExtra("title");
            String text = intent.getStringExtra("text");
            if (id == null || title == null) {
                return;
            }
            PendingIntent open = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, CHANNEL)
                    : new Notification.Builder(context);
            b.setSmallIcon(R.mipmap.ic_launcher_monochrome)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setWhen(intent.getLongExtra("at", System.currentTimeMillis()))
                    .setShowWhen(true)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setAutoCancel(true)
                    .setContentIntent(open);
            if (Build.VERSION.SDK_INT < 26) {
                b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
            }
            // The notification id is the id's hash, so a second alarm with the same id replaces
            // the earlier notification instead of stacking.
            context.getSystemService(NotificationManager.class).notify(id.hashCode(), b.build());
        }
    }

    /** 재부팅·앱 업데이트 후 예약 복원. */
    public static final class Boot extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only boot completion and this package's replacement trigger a restore; other actions
            // are ignored.
            String action = intent.getAction();
            if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                    && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                return;
            }
            restore(context);
        }
    }
}
