package com.solnolor.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * The Jot widget: shows the text of Jot.md. Short widgets get a single line, taller ones as many
 * lines as fit. Tapping anywhere opens the Jot editor, or the app when the vault cannot be read.
 */
public class JotWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // goAsync keeps the broadcast alive while rendering runs on the I/O thread; refresh
        // finishes it in every case.
        refresh(context, goAsync());
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle opts) {
        refresh(context, goAsync());
    }

    /** A vault file was written; re-render when it was Jot.md. */
    static void touched(Context context, String path) {
        // No broadcast is involved here, so there is no pending result to finish.
        if (WidgetText.JOT.equals(path)) refresh(context, null);
    }

    static void refresh(Context context, BroadcastReceiver.PendingResult pending) {
        // The application context is kept, since the task runs after this call returns.
        Context app = context.getApplicationContext();
        VaultIo.IO.execute(() -> {
            // Rendered on the I/O thread; a failed render leaves the widget as it was, and the
            // broadcast's pending result is always finished.
            try {
                render(app);
            } catch (Exception ignored) {
            } finally {
                if (pending != null) pending.finish();
            }
        });
    }

    static void render(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, JotWidget.class));
        // With no widget placed, the vault is never read.
        if (ids.length == 0) return;

        String text = null;
        String problem = null;
        boolean keyed = false;
        try {
            String key = VaultIo.currentKey(ctx);
            if (key == null) {
                problem = "Rune 에서 보관함을 먼저 열어 주세요";
            } else {
                text = VaultIo.read(ctx, key, WidgetText.JOT).text;
                keyed = true;
            }
        } catch (Exception e) {
            problem = "Jot 을 읽지 못했어요 — Rune 을 한 번 열어 주세요";
        }

        WidgetTheme theme = WidgetTheme.of(ctx);
        // Without a readable vault the tap opens the app instead of the Jot editor.
        Intent intent = keyed ? new Intent(ctx, JotActivity.class) : new Intent(ctx, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One PendingIntent, built once per render, is shared by every widget.
        PendingIntent pi = PendingIntent.getActivity(ctx, 7001, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        for (int id : ids) {
            Bundle opts = mgr.getAppWidgetOptions(id);
            // A height of 0 means the host reported none; that case is treated as tall, not as a
            // bar.
            int h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
            boolean bar = h > 0 && h < 100;

            // A problem message replaces the note text. A null text (no Jot.md yet) renders as
            // empty.
            String base = problem != null ? problem : bar ? WidgetText.oneLine(text) : WidgetText.shown(text);
            boolean empty = base.isEmpty();
            // An empty note shows an invitation to write instead.
            String line = empty ? "Jot · 눌러서 적기" : base;
            int color = (empty || problem != null) ? theme.ink3 : theme.ink;

            RemoteViews v = new RemoteViews(ctx.getPackageName(),
                    (bar || empty) ? R.layout.widget_jot_bar : R.layout.widget_jot);
            v.setInt(R.id.jot_root, "setBackgroundResource", theme.bg);
            v.setTextViewText(R.id.jot_text, line);
            v.setTextColor(R.id.jot_text, color);
            // Lines that fit at 22 per line after 24 of padding: height 200 gives (200-24)/22 = 8.
            // An unknown height assumes 120, giving 5. Never fewer than 1.
            int lines = bar ? 1 : Math.max(1, (h > 0 ? h - 24 : 120) / 22);
            v.setInt(R.id.jot_text, "setMaxLines", lines);
            v.setOnClickPendingIntent(R.id.jot_root, pi);
            mgr.updateAppWidget(id, v);
        }

    }
}
