/*
 * Renders three home-screen widget kinds (a today list, a month grid and a date card) from one
 * JSON snapshot stored in the "widgets" preferences under "calendar", and handles their taps.
 * store replaces the snapshot and calls refreshAll, which repaints every placed instance of the
 * three providers. Each render method reads the snapshot once and then builds one RemoteViews per
 * widget id. The month grid's per-widget offset lives in the same preferences under "month:<id>"
 * and only the Month receiver changes it. A check tap travels through the Today receiver to
 * applyToggle on a background executor, which rewrites the vault file, patches the snapshot in
 * place and repaints on the main thread.
 */
package com.solnolor.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 달력 위젯 셋 — 오늘 일정 / 월 / 날짜. 위젯은 저장된 days/marks만 칠합니다. */
final class CalWidgets {

    /**
     * Custom broadcast actions let each receiver's onReceive tell its own taps apart from the
     * standard widget broadcasts, which are passed on to AppWidgetProvider.
     */
    static final String ACTION_MONTH = "com.solnolor.app.widget.MONTH";
    static final String ACTION_TOGGLE = "com.solnolor.app.widget.TOGGLE";

    /**
     * Holds only static helpers and nested receivers, so it is never instantiated.
     */
    private CalWidgets() {}

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday comes first; renderDate shows only the
     * first character.
     */
    private static final String[] DOW = {"일요일", "월요일", "화요일", "수요일", "목요일", "금요일", "토요일"};
    /**
     * ROW, BAR, CHECK, TIME and TITLE are parallel by index: slot i of each belongs to the same
     * list row. Their length of seven caps how many rows renderToday can draw.
     */
    private static final int[] ROW = {R.id.cal_row0, R.id.cal_row1, R.id.cal_row2, R.id.cal_row3,
            R.id.cal_row4, R.id.cal_row5, R.id.cal_row6};
    private static final int[] BAR = {R.id.cal_bar0, R.id.cal_bar1, R.id.cal_bar2, R.id.cal_bar3,
            R.id.cal_bar4, R.id.cal_bar5, R.id.cal_bar6};
    private static final int[] CHECK = {R.id.cal_check0, R.id.cal_check1, R.id.cal_check2, R.id.cal_check3,
            R.id.cal_check4, R.id.cal_check5, R.id.cal_check6};
    private static final int[] TIME = {R.id.cal_time0, R.id.cal_time1, R.id.cal_time2, R.id.cal_time3,
            R.id.cal_time4, R.id.cal_time5, R.id.cal_time6};
    private static final int[] TITLE = {R.id.cal_title0, R.id.cal_title1, R.id.cal_title2, R.id.cal_title3,
            R.id.cal_title4, R.id.cal_title5, R.id.cal_title6};
    /**
     * There are 42 cells for six weeks of seven days: cell i sits in week i / 7 and column i % 7,
     * with column 0 being Sunday. MARK is parallel to CELL.
     */
    private static final int[] CELL = {
            R.id.cal_c0, R.id.cal_c1, R.id.cal_c2, R.id.cal_c3, R.id.cal_c4, R.id.cal_c5, R.id.cal_c6,
            R.id.cal_c7, R.id.cal_c8, R.id.cal_c9, R.id.cal_c10, R.id.cal_c11, R.id.cal_c12, R.id.cal_c13,
            R.id.cal_c14, R.id.cal_c15, R.id.cal_c16, R.id.cal_c17, R.id.cal_c18, R.id.cal_c19, R.id.cal_c20,
            R.id.cal_c21, R.id.cal_c22, R.id.cal_c23, R.id.cal_c24, R.id.cal_c25, R.id.cal_c26, R.id.cal_c27,
            R.id.cal_c28, R.id.cal_c29, R.id.cal_c30, R.id.cal_c31, R.id.cal_c32, R.id.cal_c33, R.id.cal_c34,
            R.id.cal_c35, R.id.cal_c36, R.id.cal_c37, R.id.cal_c38, R.id.cal_c39, R.id.cal_c40, R.id.cal_c41};
    private static final int[] MARK = {
            R.id.cal_m0, R.id.cal_m1, R.id.cal_m2, R.id.cal_m3, R.id.cal_m4, R.id.cal_m5, R.id.cal_m6,
            R.id.cal_m7, R.id.cal_m8, R.id.cal_m9, R.id.cal_m10, R.id.cal_m11, R.id.cal_m12, R.id.cal_m13,
            R.id.cal_m14, R.id.cal_m15, R.id.cal_m16, R.id.cal_m17, R.id.cal_m18, R.id.cal_m19, R.id.cal_m20,
            R.id.cal_m21, R.id.cal_m22, R.id.cal_m23, R.id.cal_m24, R.id.cal_m25, R.id.cal_m26, R.id.cal_m27,
            R.id.cal_m28, R.id.cal_m29, R.id.cal_m30, R.id.cal_m31, R.id.cal_m32, R.id.cal_m33, R.id.cal_m34,
            R.id.cal_m35, R.id.cal_m36, R.id.cal_m37, R.id.cal_m38, R.id.cal_m39, R.id.cal_m40, R.id.cal_m41};

    // === 저장된 데이터 ===
    private static SharedPreferences prefs(Context ctx) {
        // A single private file holds both the calendar snapshot and the per-widget month offsets,
        // so both are read through this helper.
        return ctx.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }

    static void store(Context ctx, JSONObject payload) {
        // The whole snapshot is replaced rather than merged. apply writes to disk later, but the
        // in-memory preferences already hold the new string, so refreshAll reads it.
        prefs(ctx).edit().putString("calendar", payload.toString()).apply();
        refreshAll(ctx);
    }

    static JSONObject data(Context ctx) {
        // Returns null both when nothing has been stored yet and when the stored text fails to
        // parse. Every render treats null as "no data".
        try {
            String raw = prefs(ctx).getString("calendar", null);
            return raw == null ? null : new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    static void refreshAll(Context ctx) {
        // Each render method returns at once when its provider has no placed instances, so calling
        // all three costs little.
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        renderToday(ctx, m, m.getAppWidgetIds(new ComponentName(ctx, Today.class)));
        renderMonth(ctx, m, m.getAppWidgetIds(new ComponentName(ctx, Month.class)));
        renderDate(ctx, m, m.getAppWidgetIds(new ComponentName(ctx, Date.class)));
    }

    // === 날짜 ===
    static String iso(Calendar c) {
        // The output is zero-padded yyyy-MM-dd with ASCII digits from Locale.ROOT, the form used
        // for keys in the snapshot's days and marks maps. Calendar months are zero-based, so month
        // 0 is printed as 01.
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
    }

    static Calendar today() {
        // Returns a fresh Calendar set to local midnight on each call, so callers can step it with
        // add without affecting one another.
        Calendar t = Calendar.getInstance();
        t.set(Calendar.HOUR_OF_DAY, 0);
        t.set(Calendar.MINUTE, 0);
        t.set(Calendar.SECOND, 0);
        t.set(Calendar.MILLISECOND, 0);
        return t;
    }

    private static String clock() {
        Calendar now = Calendar.getInstance();
        // Uses a zero-padded 24-hour HH:mm form so that plain string compareTo orders times
        // correctly, for example "09:30" before "14:05".
        return String.format(Locale.ROOT, "%02d:%02d",
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    static JSONArray rowsOn(JSONObject data, String isoDay) {
        // Yields null for a missing snapshot, a missing days map or a day with no entry. Callers
        // must handle null as well as an empty array.
        JSONObject days = data == null ? null : data.optJSONObject("days");
        return days == null ? null : days.optJSONArray(isoDay);
    }

    /** 앞으로 14일 안의 첫 일정 — {언제, 제목}. 오늘은 지금 이후에 시작하는 것만 친다. */
    static String[] next(JSONObject data) {
        // The scan covers today plus the next 13 days, one day per pass. Within a day the rows are
        // taken in stored order and the first one that qualifies is returned, with no sorting.
        Calendar day = today();
        String nowT = clock();
        for (int d = 0; d < 14; d++) {
            JSONArray rows = rowsOn(data, iso(day));
            if (rows != null) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    // Skips null rows, rows whose d is 1 (drawn as done by renderToday) and any
                    // row carrying o, on every day.
                    if (row == null || row.optInt("d") == 1 || row.has("o")) continue;
                    String s = row.isNull("s") ? null : row.optString("s");
                    // On day 0 a row needs a start time, and a start equal to the current minute
                    // still counts because the test is strictly less than.
                    if (d == 0 && (s == null || s.compareTo(nowT) < 0)) continue;
                    // The label is null for today, so the result is just the start time. It is
                    // "내일" for tomorrow and month/day otherwise, for example "3/7" when the
                    // scanned day is the seventh of month index 2. A start time, when present,
                    // follows after a space.
                    String when = d == 0 ? null : (d == 1 ? "내일" : (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DATE));
                    return new String[]{when != null ? when + (s == null ? "" : " " + s) : s, row.optString("t")};
                }
            }
            day.add(Calendar.DATE, 1);
        }
        // Null means nothing qualified within the 14 days. Callers hide or replace the "next" line
        // in that case.
        return null;
    }

    /** Rune의 달력 화면을 그 날짜로 연다. compose면 추가 시트까지 이어진다.
     *  날짜마다 URI가 달라 PendingIntent가 서로 합쳐지지 않는다. */
    static PendingIntent openCalendar(Context ctx, String day, boolean compose) {
        // NEW_TASK is needed to start an activity from a widget context. SINGLE_TOP reuses the
        // activity instance already on top instead of stacking a new one.
        Intent intent = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setData(Uri.parse("rune-widget://calendar/" + day + (compose ? "/new" : "")))
                .putExtra(MainActivity.OPEN, "calendar")
                .putExtra(MainActivity.OPEN_DAY, day)
                .putExtra(MainActivity.OPEN_COMPOSE, compose);
        // Every call shares request code 7100 and relies on the data URI to keep intents distinct.
        // For a repeated URI, FLAG_UPDATE_CURRENT replaces the extras of the existing
        // PendingIntent.
        return PendingIntent.getActivity(ctx, 7100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent openApp(Context ctx) {
        // Opens the calendar on today's date without the add sheet.
        return openCalendar(ctx, iso(today()), false);
    }

    private static int maxHeight(AppWidgetManager m, int id) {
        // Reads the option value in dp and yields 0 when the host has not reported it, which
        // renderToday replaces with a default.
        return m.getAppWidgetOptions(id).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
    }

    // === 오늘 일정 위젯 ===
    static void renderToday(Context ctx, AppWidgetManager mgr, int[] ids) {
        // With no placed instances, it skips reading the snapshot and building theme values.
        if (ids.length == 0) return;
        WidgetTheme t = WidgetTheme.of(ctx);
        JSONObject data = data(ctx);
        Calendar today = today();
        String isoDay = iso(today);
        JSONArray items = rowsOn(data, isoDay);
        Calendar tomorrow = today();
        tomorrow.add(Calendar.DATE, 1);
        JSONArray nextItems = rowsOn(data, iso(tomorrow));

        // Counts rows with q equal to 1 and d equal to 0 across all of today's rows, including
        // rows not shown for lack of space.
        int quest = 0;
        if (items != null)
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it != null && it.optInt("q") == 1 && it.optInt("d") == 0) quest++;
            }
        String nowT = clock();

        // Each instance gets its own RemoteViews because row capacity depends on that instance's
        // height.
        for (int id : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_cal_today);
            v.setInt(R.id.cal_root, "setBackgroundResource", t.bg);
            v.setTextViewText(R.id.cal_date, (today.get(Calendar.MONTH) + 1) + "월 " + today.get(Calendar.DATE) + "일");
            v.setTextColor(R.id.cal_date, t.ember);
            v.setTextViewText(R.id.cal_sub, DOW[today.get(Calendar.DAY_OF_WEEK) - 1]
                    + (quest > 0 ? " · 퀘스트 " + quest + " 남음" : ""));
            v.setTextColor(R.id.cal_sub, t.ink3);

            v.setInt(R.id.cal_add, "setColorFilter", t.ink2);
            // 추가는 이 날짜의 추가 시트를 연다
            v.setOnClickPendingIntent(R.id.cal_add, openCalendar(ctx, isoDay, true));
            v.setOnClickPendingIntent(R.id.cal_root, openApp(ctx));

            // 높이에 들어가는 줄 수만큼만 그리고, 나머지는 +N으로 보인다 (높이를 모르면 160으로 본다)
            int cap = ROW.length;
            int max = maxHeight(mgr, id);
            if (max <= 0) max = 160;
            // Reserves 74 dp for the header and footer and gives 28 dp to each row, clamped to
            // between 1 and 7 rows. For example, the default 160 gives 86 / 28 = 3 rows, and 300
            // gives 8, which clamps to 7.
            int fit = Math.max(1, Math.min(cap, (max - 74) / 28));
            int total = items == null ? 0 : items.length();
            int shown = Math.min(fit, total);

            // All seven slots are visited so that rows left over from an earlier, taller render
            // are hidden. items is dereferenced only below shown, which is 0 when items is null.
            for (int row = 0; row < ROW.length; row++) {
                if (row >= shown) { v.setViewVisibility(ROW[row], View.GONE); continue; }
                JSONObject it = items.optJSONObject(row);
                v.setViewVisibility(ROW[row], View.VISIBLE);

                boolean isTask = it.optInt("q") == 1;
                boolean done = it.optInt("d") == 1;
                String start = it.isNull("s") ? null : it.optString("s");
                String end = it.isNull("e") ? null : it.optString("e");

                // 진행 중인 일정만 배경을 깐다
                boolean now = !done && start != null && end != null && start.compareTo(nowT) <= 0 && nowT.compareTo(end) < 0;
                if (now) v.setInt(ROW[row], "setBackgroundResource", t.now);
                else v.setInt(ROW[row], "setBackgroundColor", Color.TRANSPARENT);

                // 막대 — 퀘스트는 ember
                v.setInt(BAR[row], "setBackgroundColor", isTask ? t.ember : t.line2);

                // 체크칸 — 퀘스트에만
                v.setViewVisibility(CHECK[row], isTask ? View.VISIBLE : View.GONE);
                if (isTask) {
                    // The check image reflects d; the click action is chosen per row just below.
                    v.setImageViewResource(CHECK[row], done ? t.checkOn : t.checkOff);
                    // 반복 퀘스트는 앱을 열고, 나머지는 보관함 파일의 그 줄을 바로 토글한다
                    v.setOnClickPendingIntent(CHECK[row],
                            it.optInt("r") == 1 ? openApp(ctx) : toggle(ctx, id, row, isoDay, it));
                }

                // 시각 자리 — 'o'가 있으면 그 표시를 ember로, 없으면 시작 시각
                String time = it.has("o") ? it.optString("o") : start;
                v.setViewVisibility(TIME[row], time == null ? View.GONE : View.VISIBLE);
                if (time != null) {
                    v.setTextViewText(TIME[row], time);
                    v.setTextColor(TIME[row], it.has("o") ? t.ember : t.ink3);
                }

                SpannableStringBuilder title = new SpannableStringBuilder(it.optString("t"));
                // The strikethrough spans the whole title, and done rows are also dimmed to ink3.
                if (done) title.setSpan(new StrikethroughSpan(), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                v.setTextViewText(TITLE[row], title);
                v.setTextColor(TITLE[row], done ? t.ink3 : t.ink);
            }

            // The footer shows one message, chosen in order: a prompt when there is no snapshot,
            // "+N" for overflow, or an empty-day note with tomorrow's first title. With 5 rows and
            // room for 3, it shows "+2개 더". If none of these applies, the footer is hidden.
            String more = null;
            if (data == null) {
                more = "Rune 을 열면 오늘 일정이 여기 뜹니다";
            } else if (total > shown) {
                more = "+" + (total - shown) + "개 더";
            } else if (total == 0) {
                more = nextItems != null && nextItems.length() > 0
                        ? "오늘은 비었어요 · 내일 " + nextItems.optJSONObject(0).optString("t")
                        : "오늘은 비었어요";
            }
            v.setViewVisibility(R.id.cal_more, more == null ? View.GONE : View.VISIBLE);
            if (more != null) { v.setTextViewText(R.id.cal_more, more); v.setTextColor(R.id.cal_more, t.ink3); }

            mgr.updateAppWidget(id, v);
        }
    }

    /** 체크 탭 — 그 줄의 경로, 줄 번호, 원문을 실어 Today 수신기로 보낸다. */
    private static PendingIntent toggle(Context ctx, int widgetId, int row, String isoDay, JSONObject it) {
        // The request code is widgetId * 16 + row, so widget 5, row 2 gives 82. The URI also
        // carries the widget and row. The extras copy the row's p, l and w so the receiver can
        // find the exact line later.
        return PendingIntent.getBroadcast(ctx, widgetId * 16 + row,
                new Intent(ctx, Today.class).setAction(ACTION_TOGGLE)
                        .setData(Uri.parse("rune-widget://toggle/" + widgetId + "/" + row))
                        .putExtra("path", it.optString("p"))
                        .putExtra("line", it.optInt("l"))
                        .putExtra("raw", it.optString("w")),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void applyToggle(Context ctx, String vaultKey, String path, int line, String was) {
        // Runs on the executor thread from Today.onReceive, never on the main thread. Every
        // outcome ends in the posted refresh below.
        String flash = null;
        try {
            // A missing key is thrown so that its message reaches the catch block and appears in
            // the failure toast.
            if (vaultKey == null) throw new IllegalStateException("Rune 에서 보관함을 먼저 열어 주세요");
            VaultIo.Text r = VaultIo.read(ctx, vaultKey, path);
            String now = WidgetText.toggled(r.text, line, was);
            // A null result from toggled means the file line no longer matches was. Nothing is
            // written in that case, and the user is told to open the app.
            if (now == null) {
                flash = "그 줄이 그 사이 바뀌었어요 — Rune 을 열면 새로 고쳐집니다";
            } else {
                // Passes the hash obtained from the read. A conflict raised by the write is
                // recognised in the catch block through VaultIo.conflict.
                VaultIo.write(ctx, vaultKey, path, now, r.hash);
                String flipped = WidgetText.flipped(was);
                // 저장된 데이터의 그 줄도 바로 뒤집어 위젯에 반영한다
                JSONObject data = data(ctx);
                JSONObject days = data == null ? null : data.optJSONObject("days");
                if (days != null) {
                    // Every date is searched because one vault line can appear under several days.
                    // A row matches only on the same path, line number and old raw text; its w
                    // becomes the flipped text and its d is inverted.
                    Iterator<String> keys = days.keys();
                    while (keys.hasNext()) {
                        JSONArray arr = days.optJSONArray(keys.next());
                        if (arr == null) continue;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject it = arr.optJSONObject(i);
                            if (it != null && path.equals(it.optString("p"))
                                    && it.optInt("l") == line && was.equals(it.optString("w")))
                                it.put("w", flipped).put("d", it.optInt("d") == 1 ? 0 : 1);
                        }
                    }
                    // commit writes synchronously on this background thread, so the patched
                    // snapshot is on disk before the receiver's pending result is finished.
                    prefs(ctx).edit().putString("calendar", data.toString()).commit();
                }
            }
        } catch (Exception e) {
            flash = VaultIo.conflict(e) ? "그 파일이 그 사이 바뀌었어요 — 다시 눌러 주세요"
                    : "체크하지 못했어요 — " + e.getMessage();
        }
        final String msg = flash;
        // Toasts and the repaint run on the main looper. The repaint happens even after a failure,
        // so the widget redraws from whatever snapshot is stored.
        new Handler(Looper.getMainLooper()).post(() -> {
            refreshAll(ctx);
            if (msg != null) Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
        });
    }

    // === 월 위젯 ===
    static void renderMonth(Context ctx, AppWidgetManager mgr, int[] ids) {
        if (ids.length == 0) return;
        WidgetTheme t = WidgetTheme.of(ctx);
        JSONObject data = data(ctx);
        // marks maps an ISO day to an int whose bit 2 selects the ember dot, while any other
        // non-zero value gives an ink3 dot.
        JSONObject marks = data == null ? null : data.optJSONObject("marks");
        String isoToday = iso(today());
        // The next event does not depend on the widget, so it is computed once for all instances.
        String[] next = next(data);

        for (int id : ids) {
            // The offset is clamped to the range -1 to 2 months from the current month, in case
            // the stored value lies outside it.
            int off = Math.max(-1, Math.min(2, prefs(ctx).getInt("month:" + id, 0)));
            Calendar first = today();
            // Moving to day 1 before adding months avoids day overflow. On the 31st, adding one
            // month could otherwise skip a short month.
            first.set(Calendar.DATE, 1);
            first.add(Calendar.MONTH, off);
            int month = first.get(Calendar.MONTH);

            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_cal_month);
            v.setInt(R.id.cal_root, "setBackgroundResource", t.bg);
            v.setTextViewText(R.id.cal_month, first.get(Calendar.YEAR) + "년 " + (month + 1) + "월");
            v.setTextColor(R.id.cal_month, t.ink);
            // The arrows are only dimmed at the limits; a tap there still arrives, and the Month
            // receiver clamps it to the same value.
            v.setInt(R.id.cal_prev, "setColorFilter", off > -1 ? t.ink2 : t.line2);
            v.setInt(R.id.cal_next, "setColorFilter", off < 2 ? t.ink2 : t.line2);
            v.setOnClickPendingIntent(R.id.cal_prev, monthStep(ctx, id, -1));
            v.setOnClickPendingIntent(R.id.cal_next, monthStep(ctx, id, 1));
            v.setOnClickPendingIntent(R.id.cal_root, openApp(ctx));

            int[] dow = {R.id.cal_d0, R.id.cal_d1, R.id.cal_d2, R.id.cal_d3, R.id.cal_d4, R.id.cal_d5, R.id.cal_d6};
            for (int i = 0; i < 7; i++) v.setTextColor(dow[i], i == 0 ? t.ember : t.ink3);

            Calendar start = (Calendar) first.clone();
            // Steps back to the Sunday on or before day 1. A first that falls on a Wednesday
            // (DAY_OF_WEEK 4) steps back 3 days.
            start.add(Calendar.DATE, -(first.get(Calendar.DAY_OF_WEEK) - 1));
            int weeks = 0;
            for (int i = 0; i < 42; i++) {
                int c = CELL[i];
                boolean inMonth = start.get(Calendar.MONTH) == month;
                // Ends as the 1-based week of the last in-month cell. A 31-day month starting on
                // Saturday ends at cell 36, giving 6 weeks.
                if (inMonth) weeks = i / 7 + 1;
                String key = iso(start);
                boolean isToday = key.equals(isoToday);
                // Marks are looked up only for days inside the shown month, so the leading and
                // trailing days of neighbouring months never get dots.
                int kind = marks != null && inMonth ? marks.optInt(key, 0) : 0;

                v.setTextViewText(c, String.valueOf(start.get(Calendar.DATE)));
                // Today's cell gets the highlight background instead of a dot. INVISIBLE keeps the
                // dot's space so the digits stay aligned.
                boolean show = kind != 0 && !isToday;
                v.setViewVisibility(MARK[i], show ? View.VISIBLE : View.INVISIBLE);
                if (show) v.setInt(MARK[i], "setColorFilter", (kind & 2) != 0 ? t.ember : t.ink3);
                v.setTextColor(c, isToday ? t.onEmber : (inMonth ? t.ink : t.line2));
                if (isToday) v.setInt(c, "setBackgroundResource", t.today);
                else v.setInt(c, "setBackgroundColor", Color.TRANSPARENT);
                // Every cell, including those from neighbouring months, opens the calendar on its
                // own date.
                v.setOnClickPendingIntent(c, openCalendar(ctx, key, false));
                start.add(Calendar.DATE, 1);
            }
            // 5·6번째 주 줄은 그 달에 필요할 때만 편다
            v.setViewVisibility(R.id.cal_week5, weeks >= 6 ? View.VISIBLE : View.GONE);
            v.setViewVisibility(R.id.cal_week4, weeks >= 5 ? View.VISIBLE : View.GONE);
            // The strip for the next event is hidden when next found nothing within 14 days.
            v.setViewVisibility(R.id.cal_next_row, next == null ? View.GONE : View.VISIBLE);
            if (next != null) {
                v.setTextViewText(R.id.cal_next_when, next[0]);
                v.setTextColor(R.id.cal_next_when, t.ember);
                v.setTextViewText(R.id.cal_next_title, next[1]);
                v.setTextColor(R.id.cal_next_title, t.ink);
            }
            mgr.updateAppWidget(id, v);
        }
    }

    private static PendingIntent monthStep(Context ctx, int id, int delta) {
        // The request code is id * 4 plus 1 for forward or 2 for back, so widget 3 gets 13 and 14.
        // The URI also differs per widget and direction.
        return PendingIntent.getBroadcast(ctx, id * 4 + (delta > 0 ? 1 : 2),
                new Intent(ctx, Month.class).setAction(ACTION_MONTH)
                        .setData(Uri.parse("rune-widget://month/" + id + "/" + delta))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra("delta", delta),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // === 날짜 위젯 ===
    static void renderDate(Context ctx, AppWidgetManager mgr, int[] ids) {
        if (ids.length == 0) return;
        WidgetTheme t = WidgetTheme.of(ctx);
        Calendar today = today();
        // Looks up the next event once for all instances. A missing snapshot leads to the "다음 일정
        // 없음" text.
        String[] next = next(data(ctx));

        for (int id : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_cal_date);
            v.setInt(R.id.cal_root, "setBackgroundResource", t.bg);
            // The head shows the month number and the first character of the weekday name.
            v.setTextViewText(R.id.cal_head, (today.get(Calendar.MONTH) + 1) + "월 · "
                    + DOW[today.get(Calendar.DAY_OF_WEEK) - 1].substring(0, 1));
            v.setTextColor(R.id.cal_head, t.ink3);
            v.setTextViewText(R.id.cal_big, String.valueOf(today.get(Calendar.DATE)));
            v.setTextColor(R.id.cal_big, t.ember);
            v.setViewVisibility(R.id.cal_next_when, next == null ? View.GONE : View.VISIBLE);
            v.setTextViewText(R.id.cal_next_when, next == null ? "" : next[0]);
            v.setTextColor(R.id.cal_next_when, t.ink3);
            v.setTextViewText(R.id.cal_next_title, next == null ? "다음 일정 없음" : next[1]);
            v.setTextColor(R.id.cal_next_title, next == null ? t.ink3 : t.ink);
            v.setOnClickPendingIntent(R.id.cal_root, openApp(ctx));
            mgr.updateAppWidget(id, v);
        }
    }

    // === Receivers ===
    public static class Today extends AppWidgetProvider {
        @Override
        public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
            renderToday(ctx, mgr, ids);
        }

        @Override
        public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
            // A resize changes the maximum height and therefore the row count, so only this widget
            // is redrawn.
            renderToday(ctx, mgr, new int[]{id});
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Any other action is passed to AppWidgetProvider, which dispatches the standard
            // callbacks such as onUpdate.
            if (!ACTION_TOGGLE.equals(intent.getAction())) { super.onReceive(ctx, intent); return; }
            String path = intent.getStringExtra("path");
            String was = intent.getStringExtra("raw");
            int line = intent.getIntExtra("line", -1);
            // A tap whose extras are incomplete, or whose line is negative, is dropped without
            // feedback.
            if (path == null || was == null || line < 0) return;
            // goAsync keeps the broadcast alive while vault I/O runs on the executor, and the
            // finally block always releases it.
            final BroadcastReceiver.PendingResult pr = goAsync();
            // The application context outlives this receiver call and is passed on to the
            // background work and the toast.
            final Context app = ctx.getApplicationContext();
            VaultIo.IO.execute(() -> {
                try {
                    // A failed key lookup becomes null, so applyToggle reports the "open the vault
                    // first" message instead of crashing.
                    String key = null; try { key = VaultIo.currentKey(app); } catch (Exception ignored) {}
                    applyToggle(app, key, path, line, was);
                } finally { pr.finish(); }
            });
        }
    }

    public static class Month extends AppWidgetProvider {
        @Override
        public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
            renderMonth(ctx, mgr, ids);
        }

        @Override
        public void onDeleted(Context ctx, int[] ids) {
            // Drops each removed widget's month offset so stale keys do not build up in the shared
            // preferences.
            SharedPreferences.Editor ed = prefs(ctx).edit();
            for (int id : ids) ed.remove("month:" + id);
            ed.apply();
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!ACTION_MONTH.equals(intent.getAction())) { super.onReceive(ctx, intent); return; }
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // A missing extra is ignored.
            if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return;
            // The new offset is clamped to the range -1 to 2. At 2, a further +1 leaves it at 2.
            int off = Math.max(-1, Math.min(2, prefs(ctx).getInt("month:" + id, 0)
                    + intent.getIntExtra("delta", 0)));
            prefs(ctx).edit().putInt("month:" + id, off).apply();
            // Only the tapped widget is redrawn; other month widgets keep their own offsets.
            renderMonth(ctx, AppWidgetManager.getInstance(ctx), new int[]{id});
        }
    }

    public static class Date extends AppWidgetProvider {
        @Override
        public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
            // The date card has no custom taps, so the standard update callback is all it needs.
            renderDate(ctx, mgr, ids);
        }
    }
}
