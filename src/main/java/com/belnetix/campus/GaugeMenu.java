/*
 * Builds a numbered popup list of commands. add appends labels to the last group, divider opens a
 * new group, and show turns the groups into rows inside a focusable PopupWindow. Rows are numbered
 * 01, 02… across all groups, with a hairline before each later group. A tap dismisses the popup
 * and reports the label string, and show can run again because it rebuilds all views from groups.
 */
package com.belnetix.campus;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 「Gauge 浮层简单列表」。
 * <p>
 * 打开即是一列可点命令，每项前带等宽编号 {@code 01, 02, 03…}，编号跨组连续递增，分组间以细线
 * 分隔；点击外部关闭。
 * <p>
 * 用法：
 * <pre>
 * new GaugeMenu(this).add("扫描更新")
 *     .divider().add("开发者").add("调试工具")
 *     .show(anchor, item -> { … });
 * </pre>
 * item 为添加时的原字串（不含编号）。
 */
public final class GaugeMenu {
    /** 点中某项的回调；{@code item} 为添加时的字串。 */
    public interface OnPick { void onPick(String item); }

    private final Context ctx;
    /**
     * Always holds at least one group; only the last can be empty, because divider never appends
     * after an empty group.
     */
    private final List<List<String>> groups = new ArrayList<>();

    public GaugeMenu(Context ctx) {
        this.ctx = ctx;
        groups.add(new ArrayList<>()); // 首组
    }

    /** 追加一项到当前组。 */
    public GaugeMenu add(String label) {
        groups.get(groups.size() - 1).add(label);
        return this;
    }

    /** 另起一组（其后项续接编号）。末组为空时忽略，避免无谓分隔线。 */
    public GaugeMenu divider() {
        if (!groups.get(groups.size() - 1).isEmpty()) groups.add(new ArrayList<>());
        return this;
    }

    /** 在 {@code anchor} 下方靠右弹出浮层。 */
    public void show(View anchor, OnPick onPick) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.bg_gauge_menu);
        root.setPadding(0, dp(6), 0, dp(6));

        int width = dp(212);
        PopupWindow pop = new PopupWindow(root, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A non-null transparent background lets outside touches dismiss the popup and leaves
        // bg_gauge_menu visible.
        pop.setBackgroundDrawable(new ColorDrawable(0));
        pop.setOutsideTouchable(true);
        pop.setElevation(dp(10));

        TypedValue rip = new TypedValue();
        ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, rip, true);

        int n = 0;
        for (int gi = 0; gi < groups.size(); gi++) {
            List<String> grp = groups.get(gi);
            // Skips the possible empty last group, so no hairline follows the final item.
            if (grp.isEmpty()) continue;
            // A non-empty group past index 0 always follows a non-empty group, so each line sits
            // between real items.
            if (gi > 0) {
                // 分组间 0.5dp 细线，两侧缩进以不贴边。
                View hair = new View(ctx);
                hair.setBackgroundColor(G.HAIR);
                LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f)));
                dl.setMargins(dp(16), dp(5), dp(16), dp(5));
                root.addView(hair, dl);
            }
            for (String label : grp) {
                // n is not reset per group: two items, a divider and one item give 01, 02, 03.
                n++;
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(16), 0, dp(16), 0);
                row.setBackgroundResource(rip.resourceId);

                // MUTE 等宽编号（{@code 01, 02…}），定宽对齐项名。
                TextView num = new TextView(ctx);
                // Locale.US keeps ASCII digits; %02d pads to two digits, and numbers from 100 up
                // get three.
                num.setText(String.format(Locale.US, "%02d", n));
                num.setTypeface(Typeface.MONOSPACE);
                num.setTextSize(10.5f);
                num.setTextColor(G.MUTE);
                row.addView(num, new LinearLayout.LayoutParams(dp(26), ViewGroup.LayoutParams.WRAP_CONTENT));

                // INK 项名。
                TextView txt = new TextView(ctx);
                txt.setText(label);
                txt.setTextSize(14);
                txt.setTextColor(G.INK);
                txt.setSingleLine(true);
                row.addView(txt);

                row.setOnClickListener(v -> {
                    // Dismissing before the callback means the menu is already closed when onPick
                    // runs.
                    pop.dismiss();
                    onPick.onPick(label);
                });
                root.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
            }
        }

        // 菜单右缘对齐锚点右缘（内收 4dp），上沿距锚底 2dp。
        int xOff = -dp(212);
        int yOff = dp(2);
        pop.showAsDropDown(anchor, anchor.getWidth() + xOff - dp(4), yOff, Gravity.NO_GRAVITY);
    }

    private int dp(float v) {
        // Rounds to the nearest whole pixel at the current display density.
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }
}
