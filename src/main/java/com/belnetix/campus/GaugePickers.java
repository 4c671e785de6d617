/*
 * Picker dialogs in the gauge look (Gauge.Dialog theme, like GaugeMenu). date shows three wheels,
 * year / month / day; the day wheel follows the month's length, and "确定" hands the wheels' values
 * to OnDate with a zero-based month, as Calendar counts. Cancelling calls nothing.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belnetix.campus.data.Dates;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 「Gauge 滚轮弹窗」：年 / 月 / 日三列。
 * <p>
 * 用法：
 * <pre>
 * GaugePickers.date(this, 2025, 1, 24, true, (y, m0, d) -> { … });
 * </pre>
 */
public final class GaugePickers {
    /** 点「确定」的回调；m0 从 0 起，同 Calendar.MONTH。 */
    public interface OnDate { void picked(int y, int m0, int d); }

    private GaugePickers() {}

    /**
     * 选日期。mondayHint 为 true 时（学期第一周周一），滚轮下方实时显示所选日是周几，
     * 不是周一时用强调色说明会按当周周一计；日期照原样交回，挪到周一由调用方自己做。
     */
    public static void date(Activity a, int year, int month0, int day, boolean mondayHint,
                            OnDate onDate) {
        // The wheels write here; the OK button reads it, so the last scrolled values win.
        int[] ymd = {year, month0, day};
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int side = Ui.dp(a, 20);
        box.setPadding(side, Ui.dp(a, 8), side, Ui.dp(a, 4));

        LinearLayout wheels = new LinearLayout(a);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);

        NumberPicker yp = wheel(a);
        // Five years either side of both the given year and this year.
        yp.setMinValue(Math.min(year, thisYear) - 5);
        yp.setMaxValue(Math.max(year, thisYear) + 5);
        yp.setWrapSelectorWheel(false);
        yp.setValue(year);

        NumberPicker mp = wheel(a);
        String[] months = new String[12];
        for (int i = 0; i < 12; i++) months[i] = (i + 1) + " 月";
        mp.setMinValue(0);
        mp.setMaxValue(11);
        mp.setDisplayedValues(months);
        mp.setValue(Math.max(0, Math.min(11, month0)));

        NumberPicker dd = wheel(a);
        dd.setMinValue(1);
        dd.setMaxValue(daysIn(year, mp.getValue()));
        dd.setValue(Math.max(1, Math.min(dd.getMaxValue(), day)));
        ymd[1] = mp.getValue();
        ymd[2] = dd.getValue();

        LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        wheels.addView(yp, wl);
        wheels.addView(mp, new LinearLayout.LayoutParams(wl));
        wheels.addView(dd, new LinearLayout.LayoutParams(wl));
        box.addView(wheels, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hint = new TextView(a);
        hint.setTypeface(Typeface.MONOSPACE);
        hint.setTextSize(12);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 4));
        if (mondayHint) box.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Runnable sync = () -> {
            ymd[0] = yp.getValue();
            ymd[1] = mp.getValue();
            // Shortening the day range (31 → 30 or February) pulls the day wheel back inside.
            dd.setMaxValue(daysIn(ymd[0], ymd[1]));
            ymd[2] = dd.getValue();
            if (mondayHint) {
                String iso = String.format(Locale.US, "%04d-%02d-%02d", ymd[0], ymd[1] + 1, ymd[2]);
                int dow = Dates.dayOfWeek(iso);
                boolean monday = dow == 1;
                hint.setText(iso + " · " + Dates.cnDay(dow)
                        + (monday ? "" : " · 不是周一，将按当周周一计"));
                hint.setTextColor(monday ? G.SUB : G.ACCENT);
            }
        };
        NumberPicker.OnValueChangeListener onChange = (p, oldVal, newVal) -> sync.run();
        yp.setOnValueChangedListener(onChange);
        mp.setOnValueChangedListener(onChange);
        dd.setOnValueChangedListener(onChange);
        sync.run();

        new AlertDialog.Builder(a, R.style.Gauge_Dialog)
                .setTitle("选择日期")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> onDate.picked(ymd[0], ymd[1], ymd[2]))
                .show();
    }

    private static NumberPicker wheel(Activity a) {
        NumberPicker p = new NumberPicker(a);
        // Wheels only: no keyboard popping up over the dialog.
        p.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        return p;
    }

    /** 某年某月（0 起）的天数。 */
    private static int daysIn(int year, int month0) {
        return new GregorianCalendar(year, month0, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
