/*
 * A translucent activity that shows a bottom sheet for editing the vault's Jot.md. The file is
 * read on VaultIo's executor, and the editor stays disabled until the text and its hash arrive on
 * the UI thread. Tapping outside, the write button, back and leaving the screen all go through
 * save, which writes only when the text differs from what was loaded and passes the loaded hash so
 * VaultIo can report a conflicting change. The flags loaded, saving and done keep these paths from
 * writing before loading, twice at once, or after closing.
 */
package com.solnolor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

/**
 * Jot — Vault 의 Jot.md 를 적는 아래쪽 시트. [적기]/[지우기] 두 단추가 있고, 지우기는 되묻고
 * 적기·바깥 누름·뒤로가기는 저장한 뒤 닫습니다.
 */
public class JotActivity extends Activity {

    private EditText edit;
    /**
     * The vault key from VaultIo.currentKey; set on the UI thread in the same step that sets
     * loaded.
     */
    private String key;
    /**
     * Hash of the file as read, handed to write as the expected version; replaced with a freshly
     * read hash after a conflict.
     */
    private String loadedHash;
    private String loadedText = "";
    private boolean loaded;
    /**
     * Set by leave; stops onStop and late taps from calling save again.
     */
    private boolean done;
    /**
     * True while a write runs, so repeated taps do not start a second write.
     */
    private boolean saving;

    /**
     * For example, 12 dp on a display with density 2.0 gives 24 px.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WidgetTheme th = WidgetTheme.of(this);

        Window w = getWindow();
        // 창 바탕은 투명하게 — 장막과 시트만 보입니다.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        FrameLayout root = new FrameLayout(this);
        // ARGB colour with alpha 0x66, about 40% opaque, dimming whatever lies behind the sheet.
        root.setBackgroundColor(0x66141210);
        // 바깥을 누르면 저장하고 닫습니다.
        root.setOnClickListener(v -> save());

        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(th.surface);
        sheet.setClickable(true); // 장막 누름이 글자판까지 닿지 않게

        sheet.setElevation(dp(12));

        // 글자판 — 고정 높이, 넘치는 글은 안에서 스크롤됩니다. 읽기가 끝날 때까지는 꺼 둡니다.
        edit = new EditText(this);
        edit.setGravity(Gravity.TOP | Gravity.START);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        edit.setLineSpacing(0, 1.4f);
        edit.setTextColor(th.ink);
        edit.setHintTextColor(th.ink3);
        edit.setHint("적어 두기…");
        edit.setBackground(null);
        edit.setPadding(dp(16), dp(12), dp(16), dp(12));
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        edit.setVerticalScrollBarEnabled(true);
        edit.setEnabled(false);
        // A fixed height keeps the sheet size steady; longer text scrolls inside the field.
        sheet.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(175)));

        // 단추 한 줄 — [지우기]는 덜 두드러지게 좁게, [적기]는 넓고 굵게.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView erase = button("지우기", th.ink3, th.surface, false);
        TextView jot = button("적기", th.onEmber, th.ember, true);
        erase.setOnClickListener(v -> confirmClear(th));
        jot.setOnClickListener(v -> save());
        // Weights 2 and 3 split the row's width 40% and 60%.
        row.addView(erase, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f));
        row.addView(jot, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3f));
        sheet.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));

        // 시트는 화면 아래에 붙입니다.
        root.addView(sheet, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        // 시스템바와 자판만큼 위아래를 비웁니다.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                // On API 30+ the bottom inset includes the keyboard, so the padding lifts the
                // sheet above it; returning CONSUMED stops children from applying the same insets
                // again.
                int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.ime();
                Insets in = insets.getInsets(mask);
                v.setPadding(0, in.top, 0, in.bottom);
                return WindowInsets.CONSUMED;
            }
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });

        // API 33 이상에서는 뒤로가기 콜백으로 저장합니다.
        if (Build.VERSION.SDK_INT >= 33) {
            OnBackInvokedDispatcher back = getOnBackInvokedDispatcher();
            // On API 33+ back gesture and back button reach save through this callback.
            back.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::save);
        }

        VaultIo.IO.execute(() -> {
            try {
                // Runs off the UI thread; every UI change is posted back with runOnUiThread.
                String k = VaultIo.currentKey(this);
                if (k == null) {
                    runOnUiThread(() -> leave("Rune 에서 보관함을 먼저 열어 주세요"));
                    return;
                }
                VaultIo.Text t = VaultIo.read(this, k, "Jot.md");
                runOnUiThread(() -> {
                    key = k;
                    loadedHash = t.hash;
                    loadedText = t.text == null ? "" : t.text;
                    edit.setText(loadedText);
                    edit.setEnabled(true);
                    edit.setSelection(edit.length());
                    edit.requestFocus();
                    loaded = true;
                    // The short delay lets the focus request settle before asking for the
                    // keyboard; SHOW_IMPLICIT allows the system to decline.
                    edit.postDelayed(() -> {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                    }, 80);
                });
            } catch (Exception e) {
                // Any read failure closes the sheet and shows the exception message.
                runOnUiThread(() -> leave("Jot 을 열지 못했어요 — " + e.getMessage()));
            }
        });
    }

    private TextView button(String label, int fg, int bg, boolean emboss) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setGravity(Gravity.CENTER);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTextColor(fg);
        b.setBackgroundColor(bg);
        if (emboss) {
            b.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return b;
    }

    /** 지우기 — 전부 비우는 것이라 되묻습니다(빈 글자판이면 해당 없음). */
    private void confirmClear(WidgetTheme th) {
        // Before loading the field is disabled and empty, and an empty field has nothing to clear.
        if (!loaded || edit.length() == 0) {
            return;
        }
        // Confirming only empties the field; the file gets the empty text on the following save,
        // since it then differs from loadedText.
        new AlertDialog.Builder(this,
                th.dark ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_Material_Light_Dialog_Alert)
                .setMessage("Jot 을 비울까요?")
                .setNegativeButton("취소", null)
                .setPositiveButton("비우기", (d, which) -> edit.setText(""))
                .show();
    }

    /** 문구가 있으면 토스트로 띄우고, 페이드아웃으로 닫습니다. */
    private void leave(String toast) {
        if (toast != null) {
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
        // done is set before finish so the onStop that follows does not call save again.
        done = true;
        finish();
        // 0 means no enter animation, and the closing sheet fades out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /** 글자가 달라졌으면 Vault 의 Jot.md 에 쓰고 닫습니다. */
    private void save() {
        if (done || saving) {
            return;
        }
        if (!loaded) {
            // 아직 읽는 중이면 쓰지 않고 닫습니다.
            leave(null);
            return;
        }
        String text = edit.getText().toString();
        // Unchanged text closes without a write, so opening the sheet and tapping outside never
        // touches the file.
        if (text.equals(loadedText)) {
            leave(null);
            return;
        }
        saving = true;
        // Captured on the UI thread before the background write, so the write checks against the
        // version this text was edited from.
        String hash = loadedHash;
        VaultIo.IO.execute(() -> {
            try {
                VaultIo.write(this, key, "Jot.md", text, hash);
                runOnUiThread(() -> {
                    loadedText = text;
                    saving = false;
                    leave(null);
                });
            } catch (Exception e) {
                String fresh = null;
                // On conflict the current hash is read again; if that read fails, fresh stays
                // null.
                if (VaultIo.conflict(e)) {
                    try {
                        fresh = VaultIo.read(this, key, "Jot.md").hash;
                    } catch (Exception ignored) {
                    }
                }
                // 충돌이면 창을 열어 둔 채 새 해시로 갈아 끼워, 한 번 더 누르면 이 글로 덮어쓰게 합니다.
                final String conflicted = fresh;
                boolean conflict = VaultIo.conflict(e);
                runOnUiThread(() -> {
                    saving = false;
                    if (conflict) {
                        // With the new hash the next save passes the version check and overwrites
                        // the other change with this text; saving is reset so that tap is
                        // accepted.
                        loadedHash = conflicted;
                        Toast.makeText(this,
                                "Jot 이 다른 곳에서 바뀌었어요. 한 번 더 누르면 이 글로 덮어씁니다.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Other failures keep the sheet open with the same hash, so another tap
                        // retries the same write.
                        Toast.makeText(this, "저장하지 못했어요 — " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /** 뒤로가기 — 저장한 뒤 닫습니다. */
    @Override
    public void onBackPressed() {
        save();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 설정 변경(회전 등)이 아니면 화면을 떠날 때 저장합니다.
        if (!done && !isChangingConfigurations()) {
            save();
        }
    }
}
