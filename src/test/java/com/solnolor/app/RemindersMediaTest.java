/*
 * Robolectric tests for reminders and the media panel: alarms scheduled through the bridge or
 * through Alarms directly, their delivery as notifications, rearming after boot, the cleaning of
 * reminder lists, and the FlowMedia foreground service with its notification actions and media
 * session. Alarms are fired by sending their stored PendingIntents, and session buttons are
 * pressed through MediaSession's private callback stub. Each is followed by Host.settle, so queued
 * work has finished before the checks.
 */
package com.solnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindersMediaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the same managers the app uses, so what it schedules or posts shows up here.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * One timestamp per test instance; every item is placed relative to it.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void fresh() throws Exception {
        Host.fresh();
    }

    private static JSONObject item(String id, String title, long at) throws Exception {
        // Each item carries the text "soon", which becomes the notification body.
        return new JSONObject().put("id", id).put("title", title).put("at", at).put("text", "soon");
    }

    @Test
    public void aScheduledReminderFiresItsNotification() throws Exception {
        Host host = Host.launch();
        host.ask("alarms", new JSONObject().put("alarms", new JSONArray().put(item("a", "Call mum", now + 60_000))));
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // Without POST_NOTIFICATIONS granted, the alarm fires but nothing is posted.
        alarm.operation.send();
        Host.settle();
        assertEquals(0, shadowOf(notifications).size());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once granted, sending the same PendingIntent again posts the reminder.
        alarm.operation.send();
        Host.settle();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Call mum", shadowOf(shown).getContentTitle());
        assertEquals("soon", shadowOf(shown).getContentText());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootRearmsWhatIsStillAhead() throws Exception {
        // The saved list holds one past and one future item; only the future one is rearmed.
        app.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().putString("list", new JSONArray()
                .put(item("past", "Gone", now - 1000)).put(item("next", "Ahead", now + 60_000)).toString()).commit();
        // sendBroadcast reaches the app's BOOT_COMPLETED receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 60_000, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void replaceCancelsTheOldListAndFallsBackToInexact() throws Exception {
        Alarms.replace(app, new JSONArray().put(item("a", "A", now + 1000)).put(item("b", "B", now + 2000)));
        // Both future items are scheduled.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // With exact alarms denied, replace still schedules, but with a window that is not exact.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Alarms.replace(app, new JSONArray().put(item("c", "C", now + 3000)));
        List<ScheduledAlarm> left = alarms.getScheduledAlarms();
        // The first list is cancelled, leaving only "c".
        assertEquals(1, left.size());
        assertEquals(now + 3000, left.get(0).getTriggerAtMs());
        assertTrue(left.get(0).getWindowLengthMs() != ShadowAlarmManager.WINDOW_EXACT);
    }

    @Test
    public void cleanKeepsValidFutureItemsClipped() throws Exception {
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 300) longText.append("x");
        // Rejected are the empty id, the empty title, "at" equal to now rather than after it, the
        // 1,200-character id and the non-object entry; only "c" survives, its 300-character title
        // cut to 200.
        JSONArray in = new JSONArray().put(item("", "no id", now + 1)).put(item("a", "", now + 1))
                .put(item("b", "past", now)).put(item(longText.toString() + longText + longText + longText, "long id", now + 1))
                .put("junk").put(item("c", longText.toString(), now + 1));
        JSONArray out = Alarms.clean(in, now);
        assertEquals(1, out.length());
        assertEquals(200, out.getJSONObject(0).getString("title").length());
        JSONArray many = new JSONArray();
        for (int i = 0; i < 70; i++) many.put(item("i" + i, "t", now + 1));
        // 70 valid items come back capped at Alarms.LIMIT.
        assertEquals(Alarms.LIMIT, Alarms.clean(many, now).length());
        // A null list gives an empty array rather than an exception.
        assertEquals(0, Alarms.clean(null, now).length());
    }

    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Calls the session as the system's media controls do. */
    private static void press(String button) throws Exception {
        // FlowMedia.session is a private static; the mCbStub of its MediaSession is the binder
        // stub that system media controls call.
        Object stub = field(MediaSession.class, "mCbStub", field(FlowMedia.class, "session", null));
        // Each button method takes a caller package name and two ints; settle then lets the posted
        // callback run.
        stub.getClass().getMethod(button, String.class, int.class, int.class).invoke(stub, "com.android.systemui", 0, 0);
        Host.settle();
    }

    @Test
    public void flowPanelKeepsPlaybackAliveAndSendsControlsToThePage() throws Exception {
        Host host = Host.launch();
        host.ask("media", new JSONObject().put("title", "Rain").put("about", "calm").put("playing", true));
        Intent start = shadowOf(app).getNextStartedService();
        // Builds the service from the intent the app started and runs its start command, which
        // puts it in the foreground with the panel.
        ServiceController<FlowMedia.Keep> keep = Robolectric.buildService(FlowMedia.Keep.class, start).create().startCommand(0, 1);
        Notification panel = shadowOf(keep.get()).getLastForegroundNotification();
        assertEquals("Rain", shadowOf(panel).getContentTitle());
        // While playing, the first action's title is "멈춤"; once paused it is "재생".
        assertEquals("멈춤", panel.actions[0].title);
        // Discards the scripts from launch and from the media request.
        host.events();
        panel.actions[0].actionIntent.send();
        press("onPlay");
        press("onStop");
        List<String> events = host.events();
        // The panel action, then session play and stop, each reach the page as one event: pause,
        // play, pause, so stop arrives as a pause.
        assertEquals(3, events.size());
        assertTrue(events.get(0).contains("detail:\"pause\"") && events.get(1).contains("detail:\"play\"") && events.get(2).contains("detail:\"pause\""));

        host.ask("media", new JSONObject().put("title", "Rain").put("playing", false));
        // Pausing stops the service, and the panel stays as an ordinary notification.
        assertTrue(shadowOf(keep.get()).isStoppedBySelf());
        Notification paused = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("재생", paused.actions[0].title);
        // Sending the deleteIntent, as dismissing the notification does, removes it, clears the
        // session and starts no service again.
        paused.deleteIntent.send();
        Host.settle();
        assertEquals(0, shadowOf(notifications).size());
        assertNull(field(FlowMedia.class, "session", null));
        assertFalse(shadowOf(app).getNextStartedService() != null);
    }
}
