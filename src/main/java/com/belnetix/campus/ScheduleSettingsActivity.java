/*
 * Edits the class times: the first class start and each shown section's start and end, one row per
 * section built in code. Changing the first class start moves every row by the same amount. Save
 * reads all rows, refuses a bad HH:mm or a time out of order with a toast, turns the rows into
 * durations and breaks through ScheduleSettings.applyRanges and stores them with
 * ScheduleSettingsStore. Reset asks first, then stores the defaults at once. Each store is
 * followed by the reminder and widget refresh, since both depend on section times.
 */
package com.belnetix.campus;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/** 作息时间：第一节上课时间与每节的起止时间。 */
public class ScheduleSettingsActivity extends AppCompatActivity {

    /**
     * Loaded once in onCreate; save() overwrites it through applyRanges and reset through
     * resetToDefaults, so after a failed store the in-memory copy can differ from what is on disk.
     */
    private ScheduleSettings settings;
    private EditText etFirstStart;
    private LinearLayout container;
    /** 第 i 节（1 起）的起止输入框在下标 i-1。 */
    private final List<EditText> startFields = new ArrayList<>();
    private final List<EditText> endFields = new ArrayList<>();
    /** 第一节上课时间上一次的有效值，平移各节时用它算差。 */
    private int lastFirstStart;
    /** 代码回填时为 true，免得触发平移。 */
    private boolean filling;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.init(this);
        setContentView(R.layout.activity_schedule_settings);

        settings = ScheduleSettingsStore.load(this);
        etFirstStart = findViewById(R.id.et_first_class_start);
        container = findViewById(R.id.section_settings_container);

        findViewById(R.id.btn_schedule_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_schedule_save).setOnClickListener(v -> save());
        findViewById(R.id.btn_schedule_reset).setOnClickListener(v -> showResetDialog());
        etFirstStart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A half-typed value such as "08:3" is rejected by parseHm with a negative result
                // and shifts nothing; lastFirstStart keeps the last time that did parse, so the
                // delta is measured from there once the field reads as a time again.
                if (!filling) shiftAll(ScheduleSettings.parseHm(s.toString()));
            }
        });
        render();
    }

    /** 按 settings 重建所有行。 */
    private void render() {
        // Set before the text is filled in, because etFirstStart.setText fires the watcher above,
        // and without the flag rebuilding the rows would shift them.
        filling = true;
        // Taken from the settings, not from the field, so the first shift after a rebuild is
        // measured against the stored first class start.
        lastFirstStart = settings.startMinutes(1);
        etFirstStart.setText(settings.startTime(1));
        // All three are cleared together, which keeps startFields and endFields aligned with rows
        // so that section i stays at index i-1.
        container.removeAllViews();
        startFields.clear();
        endFields.clear();
        for (int i = 1; i <= settings.sectionCount(); i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(4), 0, dp(4));

            TextView label = new TextView(this);
            label.setText("第 " + i + " 节");
            label.setTextColor(G.INK);
            label.setTextSize(14);
            row.addView(label, new LinearLayout.LayoutParams(dp(64),
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            EditText start = timeField(settings.startTime(i));
            // Section 1 starts at the first class start; that field above is where it changes.
            if (i == 1) start.setEnabled(false);
            row.addView(start, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            TextView dash = new TextView(this);
            dash.setText("–");
            dash.setTextColor(G.SUB);
            dash.setGravity(Gravity.CENTER);
            row.addView(dash, new LinearLayout.LayoutParams(dp(28),
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            EditText end = timeField(settings.endTime(i));
            row.addView(end, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            startFields.add(start);
            endFields.add(end);
            container.addView(row);
        }
        filling = false;
    }

    private EditText timeField(String value) {
        EditText e = new EditText(this);
        e.setText(value);
        e.setSingleLine(true);
        e.setGravity(Gravity.CENTER);
        e.setTextSize(15);
        e.setTextColor(G.INK);
        e.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        e.setBackgroundResource(R.drawable.bg_gauge_input);
        e.setPadding(dp(8), dp(8), dp(8), dp(8));
        return e;
    }

    /** 第一节上课时间改成 first 后，各节起止整体平移同样的分钟数；读不懂的格子不动。 */
    private void shiftAll(int first) {
        // Nothing moves for an unreadable time or an unchanged one. Example: with 08:00 stored,
        // typing 08:30 gives delta 30, so 08:45–09:30 becomes 09:15–10:00.
        if (first < 0 || first == lastFirstStart) return;
        int delta = first - lastFirstStart;
        lastFirstStart = first;
        filling = true;
        for (int i = 0; i < startFields.size(); i++) {
            shift(startFields.get(i), delta);
            shift(endFields.get(i), delta);
        }
        filling = false;
    }

    private static void shift(EditText field, int delta) {
        // A cell the user left unreadable keeps its text unchanged, so it can fall out of step
        // with the shifted rows; save() then rejects it.
        int value = ScheduleSettings.parseHm(field.getText().toString());
        if (value >= 0) field.setText(ScheduleSettings.formatHm(value + delta));
    }

    private void save() {
        int n = startFields.size();
        // One slot larger so that sections index from 1 as readRows fills them; slot 0 stays 0.
        int[] starts = new int[n + 1];
        int[] ends = new int[n + 1];
        String error = readRows(starts, ends);
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }
        // Runs only after every row passed readRows, so applyRanges sees ordered, bounded times.
        settings.applyRanges(starts, ends);
        // On failure the screen stays open with the rows as typed, and no reminder or widget
        // refresh happens.
        if (!ScheduleSettingsStore.save(this, settings)) {
            Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
            return;
        }
        afterChange();
        Toast.makeText(this, "作息时间已保存", Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the caller that the section times changed.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 读出各节起止分钟数（1 起）。不合格时返回给用户看的原因：时间写法不对、下课不晚于上课、
     * 和上一节重叠，或超出 ScheduleSettings 能存的一节时长（300 分钟）与课间（600 分钟）。
     */
    private String readRows(int[] starts, int[] ends) {
        int first = ScheduleSettings.parseHm(etFirstStart.getText().toString());
        if (first < 0) return "第一节上课时间要写成 08:00 这样";
        for (int i = 1; i < starts.length; i++) {
            // Section 1's start is the first class start itself; the disabled field in row 1 is
            // ignored.
            starts[i] = i == 1 ? first
                    : ScheduleSettings.parseHm(startFields.get(i - 1).getText().toString());
            ends[i] = ScheduleSettings.parseHm(endFields.get(i - 1).getText().toString());
            if (starts[i] < 0) return "第 " + i + " 节上课时间要写成 08:00 这样";
            if (ends[i] < 0) return "第 " + i + " 节下课时间要写成 08:45 这样";
            // Example: 08:00–08:45 passes; an end of 08:00 or earlier is refused here.
            if (ends[i] <= starts[i]) return "第 " + i + " 节下课时间要晚于上课时间";
            // Example: 08:00–13:01 is 301 minutes and is refused; 08:00–13:00 is exactly 300 and
            // passes.
            if (ends[i] - starts[i] > 300) return "第 " + i + " 节超过 300 分钟，请检查";
            // Example: if section 1 ends at 08:45, a start of 08:40 for section 2 is refused,
            // while 08:45 itself passes, since back-to-back sections are allowed.
            if (i > 1 && starts[i] < ends[i - 1]) {
                return "第 " + i + " 节上课早于第 " + (i - 1) + " 节下课，时间重叠了";
            }
            // The gap is measured from the previous end to this start, so 08:45 to 18:46 is 601
            // minutes and is refused.
            if (i > 1 && starts[i] - ends[i - 1] > 600) {
                return "第 " + (i - 1) + " 节和第 " + i + " 节之间隔了 600 分钟以上，请检查";
            }
        }
        return null;
    }

    private void showResetDialog() {
        new AlertDialog.Builder(this)
                .setTitle("恢复默认作息？")
                .setMessage("第一节 " + ScheduleSettings.DEFAULT_FIRST_CLASS_START
                        + " 上课，每节 45 分钟。现在的作息时间会被覆盖。")
                .setNegativeButton("取消", null)
                .setPositiveButton("恢复", (d, w) -> {
                    // The store happens as soon as the user confirms; unlike save(), the screen
                    // stays open.
                    settings.resetToDefaults();
                    if (!ScheduleSettingsStore.save(this, settings)) {
                        Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    afterChange();
                    // Rebuilds the rows from the defaults and resets lastFirstStart under the
                    // filling flag, so refilling the first class start does not shift the new
                    // rows.
                    render();
                    setResult(RESULT_OK);
                    Toast.makeText(this, "已恢复默认作息", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /** 时间一变，上课提醒和桌面课表都得跟着走。 */
    private void afterChange() {
        ClassReminder.reschedule(this);
        ClassWidget.updateAll(this);
    }

    private int dp(int value) {
        // Rounded to whole pixels; for example, at density 2.75 dp(4) gives 11.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
