/*
 * Builds a week-jump dialog around a WeekDialView and passes the chosen week to
 * MainActivity.jumpToWeek. Picking on the dial and pressing the button below it both dismiss the
 * dialog first and then jump. The button's label follows the dial as it changes, and pressing the
 * button jumps to whatever week the dial currently shows.
 */
package com.belnetix.campus;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.view.WeekDialView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * 跳周弹窗：把 WeekDialView 放进 Dialog，选定某周后切换到该周。
 */
final class WeekPickerDialog {

    public static void show(final MainActivity host, final int currentOrdinal, final int totalWeeks,
                              final int shownOrdinal) {
        // A one-element array lets the lambdas below reach the dialog, which is created only at
        // the end; until then dismiss finds null and does nothing.
        final AlertDialog[] dialogHandle = new AlertDialog[1];
        Runnable dismiss = () -> {
            if (dialogHandle[0] != null && dialogHandle[0].isShowing()) dialogHandle[0].dismiss();
        };
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(host);
        float dp = host.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * dp);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, pad);
        final WeekDialView dial = new WeekDialView(host);
        dial.configure(currentOrdinal, totalWeeks, shownOrdinal);
        dial.setOnWeekPicked(week -> {
            dismiss.run();
            host.jumpToWeek(week);
        });
        root.addView(dial, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(240 * dp)));
        final TextView jumpToCurrent = new TextView(host);
        // The initial label shows currentOrdinal; once the dial moves, onWeekChanged rewrites it
        // with the dial's week.
        jumpToCurrent.setText("跳转到第 " + currentOrdinal + " 周");
        jumpToCurrent.setTextSize(13.5f);
        jumpToCurrent.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        jumpToCurrent.setTextColor(G.ON_INK);
        jumpToCurrent.setGravity(Gravity.CENTER);
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(G.SMALL_RADIUS * dp);
        pill.setColor(G.INK);
        jumpToCurrent.setBackground(pill);
        jumpToCurrent.setOnClickListener(v -> {
            dismiss.run();
            // Jumps to the dial's current week rather than currentOrdinal, so the action matches
            // the label.
            host.jumpToWeek(dial.week());
        });
        LinearLayout.LayoutParams jp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(40 * dp));
        jp.topMargin = Math.round(12 * dp);
        jumpToCurrent.setLayoutParams(jp);
        dial.setOnWeekChanged(week -> jumpToCurrent.setText("跳转到第 " + week + " 周"));
        root.addView(jumpToCurrent);
        ScrollView scroll = new ScrollView(host);
        scroll.addView(root);
        builder.setView(scroll);
        // Cancel only closes the dialog and changes no week.
        builder.setNegativeButton("取消", null);
        dialogHandle[0] = builder.create();
        dialogHandle[0].show();
    }

    private WeekPickerDialog() {}
}
