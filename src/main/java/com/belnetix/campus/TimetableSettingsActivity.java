/*
 * Lets the user set the semester's first-week Monday and a 5- or 7-day week view, previews the
 * resulting current week and first course, and adds toggles and links in extra rows. onCreate
 * loads startDate and displayDays from Prefs, wires the views, then renders the date, the day
 * segments and the preview before building the extra rows. Picking a date snaps it to Monday and
 * re-renders at once, but only save() writes the start date, through SemesterArchive. The day
 * count, the inactive-course switch and the extra toggles are written to Prefs as soon as they
 * change. save() stops at the first failing step, and only full success returns RESULT_OK.
 */
package com.belnetix.campus;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.SemesterArchive;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Calendar;
import java.util.Locale;

public class TimetableSettingsActivity extends AppCompatActivity {

    private TextView tvStartValue;
    private TextView tvPreview;
    private TextView tvFirstCourse;
    private TextView btnSeven;
    private TextView btnFive;
    private EditText etTotalWeeks;
    private MaterialSwitch switchInactive;

    /**
     * Always holds the output of WeekMath.normalizeToMonday; the render and preview methods treat
     * null or empty as no date set.
     */
    private String startDate;
    /**
     * Becomes 5 or 7 once selectDays has run in onCreate.
     */
    private int displayDays;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any view is styled; styleSegment later reads the G colour fields.
        G.init(this);
        setContentView(R.layout.activity_timetable_settings);

        startDate = WeekMath.normalizeToMonday(Prefs.semesterStartDate(this));
        displayDays = Prefs.displayDays(this);

        tvStartValue = findViewById(R.id.tv_semester_start_value);
        tvPreview = findViewById(R.id.tv_current_week_preview);
        tvFirstCourse = findViewById(R.id.tv_first_course_preview);
        btnSeven = findViewById(R.id.btn_days_seven);
        btnFive = findViewById(R.id.btn_days_five);
        etTotalWeeks = findViewById(R.id.et_total_weeks);
        switchInactive = findViewById(R.id.switch_show_inactive);
        // The total-weeks input and its label stay hidden, so save() takes the week count from
        // Prefs through parseTotalWeeks.
        etTotalWeeks.setVisibility(View.GONE);
        View totalWeekLabel = findViewById(R.id.tv_total_weeks_label);
        if (totalWeekLabel != null) {
            totalWeekLabel.setVisibility(View.GONE);
        }

        switchInactive.setChecked(Prefs.showInactiveCourses(this));
        // Persists on every toggle; save() writes the same value again.
        switchInactive.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Prefs.setShowInactiveCourses(this, isChecked);
        });
        findViewById(R.id.btn_timetable_settings_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_timetable_settings_save).setOnClickListener(v -> save());
        tvStartValue.setOnClickListener(v -> showDatePicker());
        btnSeven.setOnClickListener(v -> selectDays(7));
        btnFive.setOnClickListener(v -> selectDays(5));

        renderStartDate();
        // Besides styling, this writes displayDays back to Prefs and turns any stored value other
        // than 5 into 7.
        selectDays(displayDays);
        refreshPreview();
        buildMoreRows();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only REQ_LOCATION is handled here; once permission is held, the refresh is forced
        // by passing true.
        if (requestCode == RainWeather.REQ_LOCATION && RainWeather.hasPermission(this)) {
            RainWeather.refreshIfNeeded(this, true, null);
        }
    }

    private void showDatePicker() {
        // Falls back to today when startDate is empty or cannot be parsed.
        Calendar c = WeekMath.parseDate(startDate);
        if (c == null) {
            c = Calendar.getInstance();
        }
        GaugePickers.date(this,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH),
                true,
                (year, month, day) -> {
                    // The picker's month is zero-based as in Calendar, so 1 is added; month 0, day
                    // 5 is formatted as -01-05.
                    String raw = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
                    startDate = WeekMath.normalizeToMonday(raw);
                    renderStartDate();
                    refreshPreview();
                    // A mismatch means the picked day was not a Monday, so a toast shows the
                    // Monday that was used instead.
                    if (!raw.equals(startDate)) {
                        Toast.makeText(this, "已调整为当周周一：" + startDate, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void save() {
        // An empty result means no usable date, so nothing is saved.
        String normalized = WeekMath.normalizeToMonday(startDate);
        if (normalized.isEmpty()) {
            Toast.makeText(this, "请先设置学期第一周周一日期", Toast.LENGTH_SHORT).show();
            return;
        }
        startDate = normalized;
        int totalWeeks = parseTotalWeeks();

        Prefs.setDisplayDays(this, displayDays);
        Prefs.setShowInactiveCourses(this, switchInactive.isChecked());
        // Order matters: the semester meta is written first, and a missing active semester aborts
        // before the mirror step. If the mirror refresh fails, the new date is already stored, but
        // the screen stays open without RESULT_OK.
        boolean metaSaved = SemesterArchive.updateActiveSemesterMeta(this, startDate, totalWeeks);
        if (!metaSaved) {
            Toast.makeText(this, "保存失败：找不到当前学期，请先同步课表", Toast.LENGTH_LONG).show();
            return;
        }
        boolean mirrorFresh = SemesterArchive.ensureActiveMirror(this);
        if (!mirrorFresh) {
            Toast.makeText(this, "日期已写入主源，但本地镜像刷新失败，请重试", Toast.LENGTH_LONG).show();
            return;
        }
        // 周次按新开学日重算（同 CalendarActivity 设开学日），课表回到真实的本周。
        Prefs.setCurrentWeek(this, WeekMath.currentWeek(startDate, WeekMath.openWeekSpan(startDate)));

        Toast.makeText(this, "课表设置已保存", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    // The total-weeks input is hidden, so the stored value is used.
    private int parseTotalWeeks() {
        return Prefs.storedTotalWeeks(this);
    }

    private void renderStartDate() {
        tvStartValue.setText(startDate == null || startDate.isEmpty() ? "点击选择日期" : startDate + "（周一）");
    }

    private void refreshPreview() {
        if (startDate == null || startDate.isEmpty()) {
            tvPreview.setText("请先设置学期第一周周一日期");
            return;
        }
        // A stored current week is clamped into 1..totalWeeks; with a span of 20, a stored 25
        // shows week 20 and a stored 0 shows week 1. Without a stored week, it is computed from
        // startDate.
        int totalWeeks = WeekMath.openWeekSpan(startDate);
        int week;
        if (Prefs.hasCurrentWeek(this)) {
            week = Math.max(1, Math.min(totalWeeks, Prefs.currentWeek(this)));
        } else {
            week = WeekMath.currentWeek(startDate, totalWeeks);
        }
        tvPreview.setText("第 " + week + " 周 · " + WeekMath.weekRangeLabel(startDate, week));
        Timetable tt = TimetableStore.load(this);
        // This view may be missing from the layout, so it is null-checked.
        if (tvFirstCourse != null) {
            tvFirstCourse.setText("首节课：" + WeekMath.firstCourseLabel(startDate, tt));
        }
    }

    private void selectDays(int days) {
        // Any value other than 5 becomes 7; selectDays(6) shows the seven-day view.
        displayDays = days == 5 ? 5 : 7;
        styleSegment(btnSeven, displayDays == 7);
        styleSegment(btnFive, displayDays == 5);
        Prefs.setDisplayDays(this, displayDays);
    }

    private void styleSegment(TextView tv, boolean active) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(4));
        bg.setColor(active ? G.CARD : G.CLEAR);
        tv.setBackground(bg);
        tv.setTextColor(active ? G.INK : G.MUTE);
        tv.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, dp(4) gives 11.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void buildMoreRows() {
        LinearLayout out = findViewById(R.id.tt_settings_body);
        if (out == null) {
            return;
        }
        Ui.label(this, out, "DISPLAY · 显示");
        LinearLayout display = Ui.card(this, out);
        View fit = Ui.row(this, display, "01", "一屏显示全部节次",
                "压缩课块高度，不用上下滑就能看全天",
                Prefs.fitAllSections(this) ? "ON" : "OFF", null);
        fit.setBackgroundResource(Ui.selectable(this, false));
        fit.setOnClickListener(v -> {
            boolean on = !Prefs.fitAllSections(this); Prefs.setFitAllSections(this, on);
            // Flips the value read from Prefs, not the shown text, and treats the row's last child
            // as its ON/OFF label.
            TextView value = (TextView) ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
            value.setText(on ? "ON" : "OFF");
        });
        View rain = Ui.row(this, display, "02", "课块下雨提示",
                "上课时间段可能下雨时，课程卡片泛起雨雾提醒带伞",
                Prefs.rainHint(this) ? "ON" : "OFF", null);
        rain.setBackgroundResource(Ui.selectable(this, false));
        rain.setOnClickListener(v -> {
            boolean on = !Prefs.rainHint(this);
            Prefs.setRainHint(this, on);
            TextView value = (TextView) ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
            value.setText(on ? "ON" : "OFF");
            // Location permission is only requested when the hint is turned on; if permission is
            // already held, an unforced refresh runs.
            if (on) {
                if (!RainWeather.hasPermission(this)) {
                    RainWeather.askPermissionFromSetting(this);
                } else {
                    RainWeather.refreshIfNeeded(this, false, null);
                }
            }
            // Widgets are updated on every toggle, whether it turns the hint on or off.
            ClassWidget.updateAll(getApplicationContext());
        });

        Ui.label(this, out, "MORE · 更多");
        LinearLayout more = Ui.card(this, out);
        Ui.row(this, more, "01", "作息时间", "每节课几点上、几点下", "›",
                v -> startActivity(new Intent(this, ScheduleSettingsActivity.class)));
        Ui.row(this, more, "02", "同步历史学期", "把以前学期的课表也拉下来存档", "›",
                v -> AppActions.run(this, "sync", "history"));
    }
}
