/*
 * Shows a verdict line for a grade with a flip animation. verdictFor chooses the text, or returns
 * empty when the toggle is off or there is no grade. flipToVerdict turns the cell edge-on, calls
 * applyVerdict to swap the text and style while it cannot be seen, and then turns it back.
 * applyVerdict can also be called on its own to show the verdict at once with no animation.
 */
package com.belnetix.campus.fun;

import android.content.Context;
import android.graphics.Typeface;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.belnetix.campus.G;
import com.belnetix.campus.data.GradeVerdict;
import com.belnetix.campus.data.Grades;

import java.util.Objects;

/** 成绩判词翻牌：点成绩翻出一句判词，开关见 {@link FunPrefs#verdictOn}。 */
public final class GradeFlip {
    private GradeFlip() {}

    /** 把判词格置成翻开态。hint 可空，非空时改成「再点」。 */
    public static void applyVerdict(TextView tv,
                                    @androidx.annotation.Nullable TextView hint,
                                    String txt) {
        tv.setText(txt);
        tv.setTextColor(G.INK);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(12.5f);
        if (hint != null) hint.setText("再点");
    }

    /** 绕 x 轴翻到 90° 时换成判词，再翻回正面。 */
    public static void flipToVerdict(TextView tv,
                                     @androidx.annotation.Nullable TextView hint,
                                     String txt) {
        // 翻牌前给一下触感反馈
        tv.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        // The first half takes 140 ms with acceleration, ending at 90°, where the text is edge-on
        // and the swap cannot be seen.
        tv.animate().rotationX(90f).setDuration(140)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    applyVerdict(tv, hint, txt);
                    // Jumping to -90° lets the second half keep turning the same way instead of
                    // rewinding. It takes 200 ms with deceleration.
                    tv.setRotationX(-90f);
                    tv.animate().rotationX(0f).setDuration(200)
                            .setInterpolator(new DecelerateInterpolator(1.6f))
                            .start();
                }).start();
    }

    /** 一科的判词——开关关掉或成绩为空时返回空串。 */
    public static String verdictFor(Context c, Grades.CourseGrade g) {
        // The check returns before any field of g is read, so a null grade is handled and the
        // toggle suppresses every verdict.
        if (!FunPrefs.verdictOn(c) || g == null) return "";
        GradeVerdict.Band b = GradeVerdict.band(g.score, g.scoreValue, g.isPassed);
        // 按课名和分数取哈希：同一科每次得到同一句判词
        return GradeVerdict.pick(b, Objects.hash(g.name, g.score));
    }
}
