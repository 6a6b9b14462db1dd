/*
 * Shows the track Flow is playing as a media-style notification tied to a MediaSession, and keeps
 * the process alive during playback through the Keep foreground service. User control comes from
 * the session callback and from the notification buttons handled by Action, and both forward
 * "play" or "pause" to the static sink. The session is created on the first update and reused
 * until clear releases it. current holds the last built notification; update must set it before
 * starting Keep, because Keep's onStartCommand posts exactly that object.
 */
package com.solnolor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Flow 가 트는 곡 — 알림창 재생 패널과 미디어 세션. 조작은 Sink 로 그대로 돌려보내고,
 * 재생 중에는 포그라운드 서비스로 백그라운드에서도 살아 있게 합니다.
 */
final class FlowMedia {
    private static final int ID = 7301;
    private static final String CHANNEL = "flow-media";

    /** 사용자 조작("play"/"pause")을 넘겨받는 통로. */
    static Sink sink;
    /**
     * Shared by every update call; null until the first update and again after clear.
     */
    private static MediaSession session;
    /**
     * Written by update and read by Keep.onStartCommand and keep, so it must be assigned before
     * the service is started.
     */
    private static Notification current;

    interface Sink {
        void send(String action);
    }

    private FlowMedia() { }

    /** playing=재생 중 여부 — 포그라운드 서비스 + 재생 중 표시, 멈춤이면 서비스를 내리고 알림만 남김. */
    static void update(Context context, String title, String artist, boolean playing) {
        Context app = context.getApplicationContext();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel is created once; a null lookup means it does not exist yet.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Flow 재생",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Flow 가 트는 곡 — 알림창에서 멈추고 다시 켠다");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // Only clear releases the session, after which the next update creates a new one.
        if (session == null) {
            session = new MediaSession(app, "RuneFlow");
            // 미디어 버튼 조작은 Sink 로 넘깁니다.
            session.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    send("play");
                }

                @Override
                public void onPause() {
                    send("pause");
                }

                @Override
                public void onStop() {
                    // 정지도 멈춤으로 넘깁니다 — 알림은 그대로 남습니다.
                    send("pause");
                }
            });
        }
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Flow")
                .build());
        // The state mirrors playing so system controls show the matching button; the position is
        // unknown because no progress is reported.
        int state = playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE)
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
        session.setActive(true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        PendingIntent open = launch == null ? null : PendingIntent.getActivity(app, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 재생/멈춤 단추, 그리고 알림을 치울 때 받는 dismiss.
        PendingIntent toggle = PendingIntent.getBroadcast(app, 1,
                new Intent(app, Action.class).setAction(playing ? "pause" : "play"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Request codes 1 and 2 plus distinct actions keep toggle and close as separate
        // PendingIntents. The toggle carries the opposite of the current state, so while playing
        // it sends pause.
        PendingIntent close = PendingIntent.getBroadcast(app, 2,
                new Intent(app, Action.class).setAction("dismiss"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(app, CHANNEL) : new Notification.Builder(app);
        // Ongoing only while playing, so a paused notification can be swiped away, which fires
        // close and so clear; the single action sits at index 0, which
        // setShowActionsInCompactView(0) shows in the collapsed view.
        b.setSmallIcon(R.mipmap.ic_launcher_monochrome)
                .setContentTitle(title)
                .setContentText(artist)
                .setSubText("Flow")
                .setShowWhen(false)
                .setOngoing(playing)
                .setDeleteIntent(close)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .addAction(new Notification.Action.Builder(
                        playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "멈춤" : "재생", toggle).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0));
        if (open != null) {
            b.setContentIntent(open);
        }
        // Must precede keep(), since a newly started service reads current in onStartCommand.
        current = b.build();
        // 재생 중일 때만 포그라운드 서비스로 올리고, 아니면 서비스를 내리고 알림만 띄웁니다.
        if (playing && keep(app)) {
            return;
        }
        // Reached when paused or when the service could not start; detaching keeps the foreground
        // notification on screen, and notify then replaces it under the same ID.
        unkeep(false);
        try {
            nm.notify(ID, current);
        } catch (SecurityException ignored) {
        }
    }

    private static boolean keep(Context app) {
        if (Keep.running != null) {
            // 이미 떠 있는 서비스면 같은 ID 로 알림만 갈아 끼웁니다.
            try {
                app.getSystemService(NotificationManager.class).notify(ID, current);
            } catch (SecurityException ignored) {
            }
            return true;
        }
        // true means the service will show the notification; for a new service that happens later,
        // in onStartCommand.
        Intent svc = new Intent(app, Keep.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                app.startForegroundService(svc);
            } else {
                app.startService(svc);
            }
            return true;
        } catch (Exception e) {
            // 서비스 시작이 거부되면 일반 알림으로.
            return false;
        }
    }

    /**
     * remove chooses between leaving the notification visible (DETACH) and taking it down with the
     * service (REMOVE); running is cleared at once instead of waiting for onDestroy, so a
     * following keep starts a fresh service.
     */
    private static void unkeep(boolean remove) {
        Keep svc = Keep.running;
        if (svc == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            NewerApis.stopForeground(svc,
                    remove ? Service.STOP_FOREGROUND_REMOVE : Service.STOP_FOREGROUND_DETACH);
        } else {
            svc.stopForeground(remove);
        }
        svc.stopSelf();
        Keep.running = null;
    }

    /** 서비스를 내리고 알림과 세션을 정리. */
    static void clear(Context context) {
        // Removes the notification along with the service; the session is released so no media
        // controls remain.
        unkeep(true);
        current = null;
        context.getApplicationContext().getSystemService(NotificationManager.class).cancel(ID);
        if (session != null) {
            session.setActive(false);
            session.release();
            session = null;
        }
    }

    private static void send(String action) {
        // The field is read once so a sink cleared between the check and the call cannot cause a
        // null call.
        Sink s = sink;
        if (s != null) {
            s.send(action);
        }
    }

    /** 백그라운드에서도 살아 있게 — 알림을 띄우는 포그라운드 서비스. 서비스는 생존·wakelock 만 맡음. */
    public static final class Keep extends Service {
        /**
         * Non-null only between onCreate and stop or destroy; FlowMedia uses it to tell whether
         * the service is up.
         */
        static Keep running;
        private PowerManager.WakeLock lock;

        @Override
        public void onCreate() {
            super.onCreate();
            running = this;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // 올릴 알림이 없거나 포그라운드로 올리지 못하면 스스로 내립니다.
            Notification n = current;
            try {
                // startForeground needs a notification, so a missing one takes the same stop path
                // as a failed start.
                if (n == null) {
                    throw new IllegalStateException("no notification");
                }
                // API 29+ needs the foreground type matching media playback.
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(ID, n);
                }
            } catch (Exception e) {
                // Clearing running lets the next keep attempt a fresh start.
                running = null;
                stopSelf();
                return START_NOT_STICKY;
            }
            // One wake lock per service instance; because it is not reference counted, one release
            // frees it. It expires after 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours, even if
            // never released.
            if (lock == null) {
                PowerManager pm = getSystemService(PowerManager.class);
                lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Rune:FlowPlayback");
                lock.setReferenceCounted(false);
                lock.acquire(6L * 60 * 60 * 1000);
            }
            // If the system kills the service it is not restarted until a new start request comes
            // in.
            return START_NOT_STICKY;
        }

        @Override
        public void onDestroy() {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
            lock = null;
            // Leaves running alone if a newer instance has already replaced it.
            if (running == this) {
                running = null;
            }
            super.onDestroy();
        }
    }

    /** 알림 단추 — 재생/멈춤은 Sink 로 넘기고, dismiss 면 정리. */
    public static final class Action extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String a = intent.getAction();
            // Swiping away the paused notification sends dismiss, which takes down the service,
            // the notification and the session.
            if ("dismiss".equals(a)) {
                clear(context);
                return;
            }
            // Any other action is ignored.
            if ("play".equals(a) || "pause".equals(a)) {
                send(a);
            }
        }
    }
}
