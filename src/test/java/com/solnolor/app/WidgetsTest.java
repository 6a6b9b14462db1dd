/*
 * Robolectric tests that drive the home-screen widgets (Jot, Today, Month, Date) and the Jot
 * sheet, checking the text and views they render, the intents their taps start and the vault files
 * they change. Each test starts from Host.fresh(); widget content comes either from a device vault
 * opened through the app (openVault) or from calendar data handed to CalWidgets.store. Every
 * action is followed by Host.settle() before any view, file, toast or started activity is checked.
 * The last tests call CalWidgets.next and the WidgetText rules directly, with no widget placed.
 */
package com.solnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Computed once per test instance, so rows stored under today and the OPEN_DAY extras compared
     * later use the same date string.
     */
    private final String today = CalWidgets.iso(CalWidgets.today());
    private File vault;
    private String key;

    @Before
    public void fresh() throws Exception {
        // No test gets a vault for free; the tests that need one call openVault, so the first
        // steps of the Jot tests can check the no-vault state.
        Host.fresh();
    }

    /** A device vault opened and remembered through the app, as the page does. */
    private void openVault() throws Exception {
        Host host = Host.launch();
        key = host.managed();
        // The folder path is fixed to the owner and vault id that Host.managed uses, so file() can
        // read and write the vault directly, bypassing VaultIo, as an outside edit would.
        vault = new File(app.getFilesDir(), "account-vaults/0123456789abcdef0123456789abcdef0123/vault-0001");
        // The activity is torn down and settled so the widgets and the sheet are exercised with
        // the main screen gone, relying on the vault being remembered.
        host.controller.pause().stop().destroy();
        Host.settle();
    }

    /**
     * Writes without creating parent folders, so only top-level or existing paths work.
     */
    private void file(String path, String text) throws Exception {
        Files.write(new File(vault, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String file(String path) throws Exception {
        return new String(Files.readAllBytes(new File(vault, path).toPath()), StandardCharsets.UTF_8);
    }

    private static String text(int widget, int view) {
        return ((TextView) Host.shown(widget).findViewById(view)).getText().toString();
    }

    /**
     * Returns null when the click starts no activity, since getNextStartedActivity gives null
     * then.
     */
    private Intent tap(int widget, int view) throws Exception {
        Host.shown(widget).findViewById(view).performClick();
        Host.settle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void jotWidgetShowsTheNoteAndOpensTheSheet() throws Exception {
        // With no vault the widget shows its prompt and a tap opens MainActivity; once a note
        // exists a tap opens JotActivity instead.
        int none = Host.place(JotWidget.class, 200);
        assertEquals("Rune 에서 보관함을 먼저 열어 주세요", text(none, R.id.jot_text));
        assertEquals(MainActivity.class.getName(), tap(none, R.id.jot_root).getComponent().getClassName());
        openVault();
        file("Jot.md", "---\ntitle: x\n---\nmilk\n\nbread\n");
        int tall = Host.place(JotWidget.class, 200), bar = Host.place(JotWidget.class, 60);
        // The front matter is dropped and the trailing newline trimmed: "---\ntitle:
        // x\n---\nmilk\n\nbread\n" gives "milk\n\nbread", which the 60 placement folds into "milk
        // · bread".
        assertEquals("milk\n\nbread", text(tall, R.id.jot_text));
        assertEquals(8, ((TextView) Host.shown(tall).findViewById(R.id.jot_text)).getMaxLines());
        assertEquals("milk · bread", text(bar, R.id.jot_text));
        assertEquals(JotActivity.class.getName(), tap(tall, R.id.jot_root).getComponent().getClassName());
        // The write passes the hash just read, so the file isn't seen as changed; settling lets
        // the widget pick up the emptied note and show its empty-note text.
        VaultIo.write(app, key, "Jot.md", "", VaultIo.read(app, key, "Jot.md").hash);
        Host.settle();
        assertEquals("Jot · 눌러서 적기", text(tall, R.id.jot_text));
    }

    /**
     * Kept so the rotation step can drive configurationChange, pause and stop on the same sheet
     * instance.
     */
    private ActivityController<JotActivity> opened;

    private JotActivity sheet() throws Exception {
        opened = Robolectric.buildActivity(JotActivity.class, new Intent(app, JotActivity.class)).setup();
        Host.settle();
        return opened.get();
    }

    /**
     * Walks the content view three levels down to the EditText; any change to the sheet's layout
     * nesting breaks this lookup and button().
     */
    private static EditText field(JotActivity sheet) {
        return (EditText) ((ViewGroup) ((ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    private static View button(JotActivity sheet, int index) {
        // Index 0 is the clear button and index 1 the save button, as the test below uses them.
        return ((ViewGroup) ((ViewGroup) field(sheet).getParent()).getChildAt(1)).getChildAt(index);
    }

    @Test
    public void jotSheetSavesWithTheReadHash() throws Exception {
        // Without a vault the sheet only raises a toast with the same text the empty Jot widget
        // shows.
        Robolectric.buildActivity(JotActivity.class).setup();
        Host.settle();
        assertEquals("Rune 에서 보관함을 먼저 열어 주세요", ShadowToast.getTextOfLatestToast());
        openVault();
        file("Jot.md", "old");
        JotActivity sheet = sheet();
        assertEquals("old", field(sheet).getText().toString());
        button(sheet, 1).performClick();
        Host.settle();
        assertTrue(sheet.isFinishing());
        // Saving unchanged text finishes the sheet without reporting any changed path.
        assertTrue(VaultIo.drainChanged().isEmpty());

        sheet = sheet();
        field(sheet).setText("mine");
        // The file changes on disk after the sheet read it, so the first save is refused: the
        // sheet stays open and "theirs" survives; pressing save again then overwrites it with
        // "mine".
        file("Jot.md", "theirs");
        button(sheet, 1).performClick();
        Host.settle();
        assertFalse(sheet.isFinishing());
        assertEquals("theirs", file("Jot.md"));
        button(sheet, 1).performClick();
        Host.settle();
        assertTrue(sheet.isFinishing());
        assertEquals("mine", file("Jot.md"));

        sheet = sheet();
        // Clearing asks for confirmation; once the field is empty a second press shows no dialog,
        // and back saves the empty text.
        button(sheet, 0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("", field(sheet).getText().toString());
        ShadowAlertDialog.reset();
        button(sheet, 0).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        sheet.onBackPressed();
        Host.settle();
        assertEquals("", file("Jot.md"));

        sheet = sheet();
        field(sheet).setText("left");
        // A rotation keeps the sheet and its text; leaving the screen then saves it.
        Configuration turned = new Configuration(sheet.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        opened.configurationChange(turned);
        opened.pause().stop();
        Host.settle();
        assertEquals("left", file("Jot.md"));
    }

    /**
     * Builds a row in the short-key form CalWidgets reads: t title, s start, e end (JSON null when
     * absent), q quest flag, d done flag; callers add o for a label, and p, l, w for the file,
     * line index and expected line text.
     */
    private static JSONObject row(String title, String start, String end, int quest, int done) throws Exception {
        return new JSONObject().put("t", title).put("s", start == null ? JSONObject.NULL : start)
                .put("e", end == null ? JSONObject.NULL : end).put("q", quest).put("d", done);
    }

    private void store(JSONObject days) throws Exception {
        // The marks map always holds today → 2 here, so only days vary between calls.
        CalWidgets.store(app, new JSONObject().put("days", days).put("marks", new JSONObject().put(today, 2)));
        Host.settle();
    }

    @Test
    public void todayWidgetShowsWhatFitsAndAddsForToday() throws Exception {
        int empty = Host.place(CalWidgets.Today.class, 200);
        assertEquals("Rune 을 열면 오늘 일정이 여기 뜹니다", text(empty, R.id.cal_more));
        Calendar tomorrow = CalWidgets.today();
        tomorrow.add(Calendar.DATE, 1);
        store(new JSONObject().put(CalWidgets.iso(tomorrow), new JSONArray().put(row("Dentist", "09:00", null, 0, 0))));
        assertEquals("오늘은 비었어요 · 내일 Dentist", text(empty, R.id.cal_more));
        // At 160 three of these four rows fit: row 3 is hidden and the more line counts the one
        // left. Walk spans 00:00–23:59, so it is current whenever the test runs and gets the now
        // background. Only quest rows show a check; the done Read row is struck through and shows
        // its label instead of a time. One quest (Pay) is left.
        JSONArray rows = new JSONArray().put(row("Walk", "00:00", "23:59", 0, 0)).put(row("Pay", null, null, 1, 0))
                .put(row("Read", null, null, 1, 1).put("o", "all day")).put(row("Call", "22:00", null, 0, 0));
        store(new JSONObject().put(today, rows));
        int small = Host.place(CalWidgets.Today.class, 160);
        assertTrue(text(small, R.id.cal_sub).endsWith(" · 퀘스트 1 남음"));
        assertEquals("00:00", text(small, R.id.cal_time0));
        assertEquals(View.GONE, Host.shown(small).findViewById(R.id.cal_row3).getVisibility());
        assertEquals("+1개 더", text(small, R.id.cal_more));
        assertEquals(View.VISIBLE, Host.shown(small).findViewById(R.id.cal_check1).getVisibility());
        assertEquals(View.GONE, Host.shown(small).findViewById(R.id.cal_check0).getVisibility());
        assertEquals("all day", text(small, R.id.cal_time2));
        Spanned done = (Spanned) ((TextView) Host.shown(small).findViewById(R.id.cal_title2)).getText();
        assertEquals(1, done.getSpans(0, done.length(), StrikethroughSpan.class).length);
        assertEquals(R.drawable.widget_now_light, shadowOf(Host.shown(small).findViewById(R.id.cal_row0).getBackground()).getCreatedFromResId());
        Intent add = tap(small, R.id.cal_add);
        assertEquals(today, add.getStringExtra(MainActivity.OPEN_DAY));
        assertTrue(add.getBooleanExtra(MainActivity.OPEN_COMPOSE, false));
    }

    @Test
    public void questCheckFlipsThatLineAndTellsOfChanges() throws Exception {
        openVault();
        file("tasks.md", "# Day\r\n- [ ] pay\r\n- [ ] walk\r\n");
        store(new JSONObject().put(today, new JSONArray()
                .put(row("pay", null, null, 1, 0).put("p", "tasks.md").put("l", 1).put("w", "- [ ] pay"))
                .put(row("walk", null, null, 1, 0).put("p", "tasks.md").put("l", 2).put("w", "- [ ] nope"))));
        int id = Host.place(CalWidgets.Today.class, 200);
        Host.shown(id).findViewById(R.id.cal_check0).performClick();
        Host.settle();
        assertEquals("# Day\r\n- [x] pay\r\n- [ ] walk\r\n", file("tasks.md"));
        assertEquals(1, CalWidgets.data(app).getJSONObject("days").getJSONArray(today).getJSONObject(0).getInt("d"));
        assertEquals(R.drawable.widget_check_on_light, shadowOf(((android.widget.ImageView) Host.shown(id).findViewById(R.id.cal_check0)).getDrawable()).getCreatedFromResId());
        Host.shown(id).findViewById(R.id.cal_check1).performClick();
        Host.settle();
        assertEquals("그 줄이 그 사이 바뀌었어요 — Rune 을 열면 새로 고쳐집니다", ShadowToast.getTextOfLatestToast());
        assertEquals("# Day\r\n- [x] pay\r\n- [ ] walk\r\n", file("tasks.md"));
    }

    @Test
    public void monthWidgetStepsWithinItsRangeAndOpensADay() throws Exception {
        Calendar mid = CalWidgets.today();
        // Marks the 15th, or the 14th when today is the 15th, so the marked day is never today.
        mid.set(Calendar.DATE, mid.get(Calendar.DATE) == 15 ? 14 : 15);
        CalWidgets.store(app, new JSONObject().put("days", new JSONObject()).put("marks", new JSONObject()
                .put(CalWidgets.iso(mid), 2).put(today, 1)));
        int id = Host.place(CalWidgets.Month.class, 300);
        Calendar now = CalWidgets.today();
        String month = now.get(Calendar.YEAR) + "년 " + (now.get(Calendar.MONTH) + 1) + "월";
        assertEquals(month, text(id, R.id.cal_month));
        int first = 0;
        while (!text(id, id("cal_c" + first)).equals("1")) first++;
        int todayCell = first + now.get(Calendar.DATE) - 1;
        assertEquals(R.drawable.widget_today_light, shadowOf(Host.shown(id).findViewById(id("cal_c" + todayCell)).getBackground()).getCreatedFromResId());
        assertEquals(today, tap(id, id("cal_c" + todayCell)).getStringExtra(MainActivity.OPEN_DAY));
        int marked = first + (now.get(Calendar.DATE) == 15 ? 13 : 14);
        assertEquals(View.VISIBLE, Host.shown(id).findViewById(id("cal_m" + marked)).getVisibility());
        // Today's cell keeps its mark dot invisible even though today has a mark.
        assertEquals(View.INVISIBLE, Host.shown(id).findViewById(id("cal_m" + todayCell)).getVisibility());
        // Four steps forward stop at the first of the month two months ahead, so the extra steps
        // do nothing.
        for (int i = 0; i < 4; i++) { Host.shown(id).findViewById(R.id.cal_next).performClick(); Host.settle(); }
        Calendar far = CalWidgets.today();
        far.set(Calendar.DATE, 1);
        far.add(Calendar.MONTH, 2);
        assertEquals(far.get(Calendar.YEAR) + "년 " + (far.get(Calendar.MONTH) + 1) + "월", text(id, R.id.cal_month));
        app.sendBroadcast(new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, CalWidgets.Month.class).putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Host.settle();
        // Deleting the widget drops its stored "month:" + id entry.
        assertFalse(app.getSharedPreferences("widgets", Context.MODE_PRIVATE).contains("month:" + id));
    }

    private static int id(String name) throws Exception {
        // Looks up numbered cell ids such as cal_c12 by reflection; an unknown name throws
        // NoSuchFieldException.
        return R.id.class.getField(name).getInt(null);
    }

    @Test
    public void dateWidgetShowsTodayAndTheNextItem() throws Exception {
        Calendar later = CalWidgets.today();
        later.add(Calendar.DATE, 3);
        store(new JSONObject().put(CalWidgets.iso(later), new JSONArray().put(row("Trip", "08:30", null, 0, 0))));
        int id = Host.place(CalWidgets.Date.class, 200);
        assertEquals(String.valueOf(CalWidgets.today().get(Calendar.DATE)), text(id, R.id.cal_big));
        // The next item shows its month/day and start time, e.g. three days ahead at 08:30;
        // storing no days turns it into the no-next-item text.
        assertEquals((later.get(Calendar.MONTH) + 1) + "/" + later.get(Calendar.DATE) + " 08:30", text(id, R.id.cal_next_when));
        assertEquals("Trip", text(id, R.id.cal_next_title));
        store(new JSONObject());
        assertEquals("다음 일정 없음", text(id, R.id.cal_next_title));
    }

    @Test
    public void nextItemSkipsUntimedDoneAndLabelledRowsOfToday() throws Exception {
        Calendar tomorrow = CalWidgets.today();
        tomorrow.add(Calendar.DATE, 1);
        JSONObject data = new JSONObject().put("days", new JSONObject()
                .put(today, new JSONArray().put(row("untimed", null, null, 0, 0)).put(row("done", "23:59", null, 0, 1))
                        .put(row("labelled", "23:59", null, 1, 0).put("o", "all day")))
                .put(CalWidgets.iso(tomorrow), new JSONArray().put(row("later", "09:00", null, 0, 0))));
        // Today's untimed, done and labelled rows are all skipped even though two start at 23:59,
        // so tomorrow's 09:00 row is chosen with a day word in front; null data gives null.
        String[] next = CalWidgets.next(data);
        assertEquals("내일 09:00", next[0]);
        assertEquals("later", next[1]);
        assertNull(CalWidgets.next(null));
    }

    @Test
    public void widgetTextRules() {
        // Front matter is stripped only when closed, and an empty block still counts; trailing
        // spaces go.
        assertEquals("a", WidgetText.shown("---\nx: 1\n---\na  \n"));
        assertEquals("---\nopen", WidgetText.shown("---\nopen"));
        assertEquals("", WidgetText.shown("---\nx\n---"));
        assertEquals("milk", WidgetText.shown("---\n---\nmilk\n"));
        // Each line is trimmed, blank lines dropped and the rest joined with " · ".
        assertEquals("a · b", WidgetText.oneLine(" a \r\n\r\n b"));
        // Indent and "-", "*" or "1)" markers are kept; "/" and "X" count as checked, and a box
        // with no marker gives null.
        assertEquals("  1) [x] y", WidgetText.flipped("  1) [/] y"));
        assertEquals("* [ ] y", WidgetText.flipped("* [X] y"));
        assertNull(WidgetText.flipped("[ ] y"));
        // toggled gives null when the line text differs, the line index is past the end, or the
        // line has no box.
        assertNull(WidgetText.toggled("- [ ] a\n", 0, "- [ ] b"));
        assertNull(WidgetText.toggled("- [ ] a\n", 5, "- [ ] a"));
        assertNull(WidgetText.toggled("plain\n", 0, "plain"));
    }
}
