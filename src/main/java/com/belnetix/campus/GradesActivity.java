/*
 * Shows the student's grades from the locally stored copy: a row of semester filter tabs, GPA and
 * weighted-score figures for the chosen scope, and one card per course. Every render goes through
 * refresh(), which runs on create, on resume, when a semester tab is tapped and after a successful
 * sync. New grades, whose keys are read from Prefs on each resume, are shown behind a "翻开" cover.
 * Tapping a covered card may first show a verdict from GradeFlip, then reveals the score with a
 * flip animation and removes the key from Prefs. Syncing drives CampusSyncClient through a hidden
 * WebView, then re-renders from the store.
 */
package com.belnetix.campus;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.Grades;
import com.belnetix.campus.fun.GradeFlip;

import java.util.ArrayList;
import java.util.List;

public class GradesActivity extends AppCompatActivity {

    /**
     * Replaced on every refresh() by a fresh load from GradesStore, so edits to it do not outlive
     * the next render.
     */
    private Grades currentGrades = new Grades();
    /** 当前选中的学期ID，"ALL"表示全部学期 */
    private String selectedSemesterFilter = "ALL";

    /**
     * 封面式翻牌：新成绩默认显示"翻开"封面，点开才看分数。
     * revealed = 本次已翻开的课程键（内存态）；
     * verdicts = 点开时定下来的结论。
     */
    private final java.util.Set<String> revealed = new java.util.HashSet<>();
    /**
     * Keyed the same way as revealed; a stored verdict is applied again when cards are rebuilt, so
     * a card that was tapped once does not lose its verdict on re-render.
     */
    private final java.util.Map<String, String> verdicts = new java.util.HashMap<>();
    /**
     * Course keys (code, or name when the code is empty) taken from the part after the first '|'
     * of each stored new-grade key; rebuilt in onResume.
     */
    private final java.util.Set<String> newIds = new java.util.HashSet<>();

    /**
     * Non-null only while a sync is in flight; it blocks a second start and is cancelled in
     * onDestroy.
     */
    private CampusSyncClient activeSync;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.init(this);
        setContentView(R.layout.activity_grades);

        findViewById(R.id.btn_grades_back).setOnClickListener(v -> finish());

        // 学期栏里的"同步"按钮：后台静默刷新成绩
        View btnSync = findViewById(R.id.btn_sync_grades);
        if (btnSync != null) {
            btnSync.setOnClickListener(v -> syncGrades());
        }
        // 空态里的"同步成绩"按钮：同样触发后台同步
        View btnEmptySync = findViewById(R.id.btn_empty_sync_grades);
        if (btnEmptySync != null) {
            btnEmptySync.setOnClickListener(v -> syncGrades());
        }

        // newIds is still empty at this point, so this first render shows no covers; onResume runs
        // next and renders again with the new-grade keys loaded.
        refresh();
    }

    private void refresh() {
        currentGrades = com.belnetix.campus.data.GradesStore.load(this);
        // Totals are recomputed after loading, before any summary or GPA is read below.
        currentGrades.recomputeAll();

        // 渲染顶部药丸状学期过滤栏
        LinearLayout pillContainer = findViewById(R.id.semester_pill_container);
        if (pillContainer != null) {
            pillContainer.removeAllViews();

            // 全部学期药丸（默认）
            addSemesterPill(pillContainer, "ALL", "全部学期");

            // 各个学期的药丸
            for (com.belnetix.campus.data.Grades.SemesterGrades sem : currentGrades.semesters) {
                addSemesterPill(pillContainer, sem.id, formatShortSemester(sem.id));
            }
        }

        TextView tvGpa = findViewById(R.id.tv_gpa_value);
        TextView tvWeighted = findViewById(R.id.tv_weighted_value);
        TextView tvCreditSummary = findViewById(R.id.tv_grades_credit_summary);
        TextView tvScopeTag = findViewById(R.id.tv_grades_scope_tag);

        TextView tvSub = findViewById(R.id.tv_grades_subtitle);
        if (tvSub != null) {
            // In demo mode the real counts are replaced by a warning that the data is only a
            // preview.
            tvSub.setText(Prefs.isGradesDemo(this)
                    ? "演示数据 · 仅用于预览界面，不代表真实成绩"
                    : currentGrades.totalCourseCount() + " 门课程 · "
                            + currentGrades.semesters.size() + " 个学期 · 本地秒开");
        }

        List<Grades.CourseGrade> displayCourses = new ArrayList<>();

        if ("ALL".equals(selectedSemesterFilter)) {
            // 全部学期合并
            for (Grades.SemesterGrades sem : currentGrades.semesters) {
                displayCourses.addAll(sem.courses);
            }
            // The all-semesters scope shows the passed-course count, while a single semester shows
            // its total course count.
            if (tvGpa != null) tvGpa.setText(String.format(java.util.Locale.US, "%.2f", currentGrades.summary.gpa));
            if (tvWeighted != null) tvWeighted.setText(String.format(java.util.Locale.US, "%.1f", currentGrades.summary.weightedScore));
            if (tvCreditSummary != null) {
                tvCreditSummary.setText(String.format(java.util.Locale.US, "%.1f 学分 · %d 门通过", currentGrades.summary.totalCredit, currentGrades.summary.passedCount));
            }
            if (tvScopeTag != null) tvScopeTag.setText("全部学期");
        } else {
            // 特定学期过滤
            Grades.SemesterGrades selectedSem = null;
            for (Grades.SemesterGrades sem : currentGrades.semesters) {
                if (selectedSemesterFilter.equals(sem.id)) {
                    selectedSem = sem;
                    break;
                }
            }
            if (selectedSem != null) {
                // Only the chosen semester is recomputed here, since recomputeAll above already
                // covered every semester.
                selectedSem.recompute();
                displayCourses.addAll(selectedSem.courses);
                if (tvGpa != null) tvGpa.setText(String.format(java.util.Locale.US, "%.2f", selectedSem.gpa));
                if (tvWeighted != null) tvWeighted.setText(String.format(java.util.Locale.US, "%.1f", selectedSem.weightedScore));
                if (tvCreditSummary != null) {
                    tvCreditSummary.setText(String.format(java.util.Locale.US, "%.1f 学分 · %d 门课程", selectedSem.totalCredit, selectedSem.courses.size()));
                }
                if (tvScopeTag != null) tvScopeTag.setText(formatShortSemester(selectedSem.id));
            } else {
                // The chosen semester is gone (for example after a sync): fall back to "ALL" and
                // render again, so the list and the totals show every semester.
                selectedSemesterFilter = "ALL";
                refresh();
                return;
            }
        }

        // Bind school-support copy + visible controls
        View emptyCardEarly = findViewById(R.id.empty_grades_card);
        // Runs on every refresh so button visibility and empty-state text follow the current
        // school's profile.
        bindSchoolSupport();

        if (emptyCardEarly != null) {
            // The empty card is decided before the list container check, so it still updates if
            // the container is missing.
            emptyCardEarly.setVisibility(displayCourses.isEmpty() ? View.VISIBLE : View.GONE);
        }

        // 渲染成绩列表
        LinearLayout container = findViewById(R.id.grades_list_container);
        if (container == null) return;
        container.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);
        // Rank numbers follow display order and restart at 1 for each filter, e.g. the seventh
        // card shows "07".
        int rank = 0;
        for (Grades.CourseGrade cg : displayCourses) {
            rank++;
            View view = inflater.inflate(R.layout.item_grade_card, container, false);

            View colorBar = view.findViewById(R.id.grade_color_bar);
            TextView tvRank = view.findViewById(R.id.tv_grade_index);
            TextView tvName = view.findViewById(R.id.tv_grade_course_name);
            TextView tvMeta = view.findViewById(R.id.tv_grade_course_meta);
            TextView tvScore = view.findViewById(R.id.tv_grade_score_badge);

            tvRank.setText(String.format(java.util.Locale.US, "%02d", rank));

            // The key must use the same rule as the suffix of the Prefs keys, or markSeen and
            // newIds will never match this course.
            final String key = cg.code != null && !cg.code.isEmpty() ? cg.code : cg.name;
            final boolean isNew = newIds.contains(key);
            if (isNew) {
                android.text.SpannableString dot = new android.text.SpannableString("● " + cg.name);
                // The accent colour covers only index 0, the dot, not the course name.
                dot.setSpan(new android.text.style.ForegroundColorSpan(G.ACCENT), 0, 1, 0);
                tvName.setText(dot);
            } else {
                tvName.setText(cg.name);
            }

            String gpStr = cg.gradePoint != null ? String.format(java.util.Locale.US, "%.2f", cg.gradePoint) : "—";
            String nature = cg.nature != null && !cg.nature.isEmpty() ? cg.nature : "必修";
            tvMeta.setText(nature + " · " + cg.credit + " 学分 · 绩点 " + gpStr);

            // Scores that are not numbers still get a bar width and a colour: a passed course
            // counts as 85, a failed one as 50.
            double val = cg.scoreValue != null ? cg.scoreValue : (cg.isPassed ? 85.0 : 50.0);
            boolean failed = !cg.isPassed || val < 60.0;
            int col = failed ? G.alarm() : G.INK;

            // Plain numbers such as "92.5" are drawn at 22sp; text grades are drawn at 14sp so
            // they fit the badge.
            boolean isNum = cg.score != null && cg.score.matches("[0-9.]+");
            // The bar is 56dp scaled by the score clamped to 0..100; at density 2 a score of 75
            // gives round(112 × 0.75) = 84px.
            int targetWidth = Math.round(dp(56) * (float) Math.max(0, Math.min(100, val)) / 100f);

            // 定格态 = reveal（把分数露出来并上色）。新成绩先封面，点开才 reveal。
            Runnable reveal = () -> {
                tvScore.setText(cg.score);
                tvScore.setTextColor(col);
                tvScore.setTextSize(isNum ? 22 : 14);
                tvScore.setBackground(null);
                tvScore.setPadding(0, 0, 0, 0);
                colorBar.setBackgroundColor(col);
            };

            ViewGroup.LayoutParams barLp = colorBar.getLayoutParams();
            // revealed lives only in memory, but markSeen also removes the key from Prefs, so
            // after the next resume the course is no longer new and shows uncovered.
            if (isNew && !revealed.contains(key)) {
                // 封面："翻开"徽章 + 条宽 0；已给过的结论重新套上
                coverScore(tvScore);
                barLp.width = 0;
                colorBar.setLayoutParams(barLp);
                if (verdicts.containsKey(key)) GradeFlip.applyVerdict(tvMeta, tvScore, verdicts.get(key));
                // Taps go through up to two stages: the first tap shows a verdict if GradeFlip
                // gives one, the next reveals the score; after the reveal, taps do nothing.
                view.setOnClickListener(v -> {
                    if (revealed.contains(key)) return;
                    if (!verdicts.containsKey(key)) {
                        String verdict = GradeFlip.verdictFor(this, cg);
                        // An empty verdict skips the verdict stage, so the first tap reveals the
                        // score straight away.
                        if (!verdict.isEmpty()) {
                            verdicts.put(key, verdict);
                            GradeFlip.flipToVerdict(tvMeta, tvScore, verdict);
                            return; // 首点先翻出结论；再点才露出具体成绩
                        }
                    }
                    revealed.add(key);
                    markSeen(key);
                    // The flip turns the score badge's parent view, not the whole card.
                    flipReveal((View) tvScore.getParent(), reveal, colorBar, targetWidth);
                });
            } else {
                reveal.run();
                barLp.width = targetWidth;
                colorBar.setLayoutParams(barLp);
            }
            container.addView(view);
        }
    }

    /** 同步成绩：有教务会话就用隐藏 WebView 后台静默刷新；没会话只引导登录 */
    private void syncGrades() {
        // Taps during a running sync only show a toast; no second WebView is created.
        if (activeSync != null && activeSync.isRunning()) {
            Toast.makeText(this, "正在同步，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        // 先判学校支持——不支持的直接说，别让用户白登录一次
        final com.belnetix.campus.data.SchoolProfile cur = Schools.current(this);
        // School support is checked before the session, so users at an unsupported school are
        // never sent to log in.
        if (!cur.supportsGrades()) {
            Toast.makeText(this, "这个学校暂不支持成绩", Toast.LENGTH_LONG).show();
            return;
        }
        // Without a portal session no sync starts; the dialog can open the "portal" page in
        // WebShellActivity.
        if (!Prefs.hasPortalSession(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("请先登录" + Schools.loginLabel(this))
                    .setMessage("登录一次后，课表与成绩都能在后台静默更新，不再跳转网页。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("去登录", (d, w) -> openWeb("portal"))
                    .show();
            return;
        }

        // 临时建一个 1x1 的透明 WebView 挂到布局上做后台同步，全程不露页面
        ViewGroup holder = findViewById(R.id.grades_sync_host);
        WebView silent = new WebView(this);
        // The WebView is 1×1 and fully transparent but attached to the layout, so it can load
        // pages without the user seeing them.
        silent.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        silent.setAlpha(0f); // 真正透明，用户连闪一下都不会看到
        holder.addView(silent);

        Toast.makeText(this, "正在后台同步成绩…", Toast.LENGTH_SHORT).show();
        activeSync = CampusSyncClient.start(silent, CampusSyncClient.Kind.GRADES,
                new CampusSyncClient.Callback() {
                    @Override public void onSuccess(int courseCount) {
                        // activeSync is cleared before refresh() so that a new sync can start once
                        // this one has finished.
                        activeSync = null; refresh();
                        Toast.makeText(GradesActivity.this,
                                "成绩已更新：" + courseCount + " 门", Toast.LENGTH_SHORT).show();
                    }

                    @Override public void onFailure(String msg) {
                        activeSync = null;
                        DiagLog.failDialog(GradesActivity.this, "成绩没同步成功", msg);
                    }
                });
    }

    /** 用 WebShellActivity 打开指定目标页。 */
    private void openWeb(String key) {
        Intent i = new Intent(this, WebShellActivity.class);
        i.putExtra("target_key", key);
        startActivity(i);
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps the callback from refreshing views after the activity is gone.
        if (activeSync != null) { activeSync.cancel(); activeSync = null; }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 进来时读一次新成绩键（去掉 '|' 之前的前缀）
        newIds.clear();
        for (String k : Prefs.newGradeKeys(this)) {
            int b = k.indexOf('|');
            newIds.add(b >= 0 ? k.substring(b + 1) : k);
        }
        refresh();
    }

    /** 把这门课从新成绩键里移除；全部看完就撤掉成绩通知。 */
    private void markSeen(String seenKey) {
        // Every stored key whose suffix matches is dropped, so the same course listed under
        // different prefixes is cleared in one go.
        java.util.List<String> keep = new java.util.ArrayList<>();
        for (String k : Prefs.newGradeKeys(this)) {
            int b = k.indexOf('|');
            String name = b >= 0 ? k.substring(b + 1) : k;
            if (!name.equals(seenKey)) keep.add(k);
        }
        Prefs.setNewGradeKeys(this, keep);
        // The notification with id 2001 is cancelled only when no new-grade keys are left.
        if (keep.isEmpty()) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(2001);
        }
    }

    /**
     * 学期显示简写：
     * "2023-2024-1" → "23-24(1)"
     * "2023-2024-2" → "23-24(2)"
     */
    private String formatShortSemester(String sem) {
        if (sem == null || sem.isEmpty()) return "未知学期";
        String[] parts = sem.split("-");
        // Only the first three dash-separated parts are used, so "2023-2024-1-x" also becomes
        // "23-24(1)"; a form such as "2023-1" is returned unchanged.
        if (parts.length >= 3 && parts[0].length() == 4 && parts[1].length() == 4) {
            return parts[0].substring(2) + "-" + parts[1].substring(2) + "(" + parts[2] + ")";
        }
        return sem;
    }

    private void addSemesterPill(LinearLayout container, String id, String label) {
        // The tab is drawn as active (bold, ink colour, underline) when its id equals the filter
        // at the time of drawing.
        boolean active = id.equals(selectedSemesterFilter);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(0, 0, dp(18), 0);

        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextSize(13);
        tv.setTypeface(active ? Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) : Typeface.MONOSPACE);
        tv.setTextColor(active ? G.INK : G.MUTE);
        tv.setPadding(0, dp(4), 0, dp(10));
        tv.setSingleLine(true);
        col.addView(tv);

        View line = new View(this);
        line.setBackgroundColor(active ? G.INK : Color.TRANSPARENT);
        col.addView(line, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(2)));

        // Tapping a tab rebuilds the whole screen, tabs included, so the active styling moves to
        // the new tab.
        col.setOnClickListener(v -> selectSemester(id, col));
        container.addView(col);
    }

    private void selectSemester(String id, View view) {
        selectedSemesterFilter = id;
        refresh();
    }

    /** 按学校能力切换：不支持时空态换文案、隐藏同步入口 */
    private void bindSchoolSupport() {
        final com.belnetix.campus.data.SchoolProfile cur = Schools.current(this);
        // One capability flag controls both sync buttons, so sync is never offered to a school
        // that has no grade support.
        boolean ok = cur.supportsGrades();
        View syncBar = findViewById(R.id.btn_sync_grades);
        if (syncBar != null) syncBar.setVisibility(ok ? View.VISIBLE : View.GONE);
        View emptyBtn = findViewById(R.id.btn_empty_sync_grades);
        if (emptyBtn != null) emptyBtn.setVisibility(ok ? View.VISIBLE : View.GONE);
        android.widget.TextView title = findViewById(R.id.tv_empty_grades_title);
        android.widget.TextView sub = findViewById(R.id.tv_empty_grades_sub);
        if (!ok) {
            if (title != null) title.setText("这个学校暂不支持成绩");
            if (sub != null) sub.setText("目前只支持正方和强智教务的成绩查询，课表不受影响。");
        } else if (!cur.isEcut() && sub != null) {
            sub.setText("在设置页登录教务系统一次，之后点「↻ 同步」即可后台更新。");
        }
    }

    /** 把一张卡片的分数区刷成"翻开"封面。 */
    private void coverScore(android.widget.TextView tvScore) {
        // Turns the score badge into a filled ink-coloured pill; reveal later clears this
        // background and padding again.
        tvScore.setText("翻开");
        tvScore.setTextSize(12);
        tvScore.setTextColor(G.ON_INK);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setCornerRadius(dp(G.GLASS ? 12 : 3));
        bg.setColor(G.INK);
        tvScore.setBackground(bg);
        tvScore.setPadding(dp(10), dp(6), dp(10), dp(6));
    }

    private static void setAnimatedWidth(View v, ValueAnimator a) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // ValueAnimator.ofInt gives Integer values, so the cast is safe for the animator built in
        // flipReveal.
        lp.width = (int) a.getAnimatedValue();
        v.setLayoutParams(lp);
    }

    /**
     * 翻牌揭晓：先转到 90°，换上真实分数，再从 -90° 转回 0°；
     * 随后彩条从 0 展开到目标宽度。
     */
    private void flipReveal(View card, Runnable applyBack, View barView, int targetWidth) {
        float dens = getResources().getDisplayMetrics().density;
        // The camera distance scales with density so the Y rotation looks about the same on every
        // screen.
        card.setCameraDistance(8000 * dens);
        card.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        card.animate().rotationY(90f).setDuration(150)
                .setInterpolator(new android.view.animation.AccelerateInterpolator())
                .withEndAction(() -> {
                    applyBack.run();
                    // Restarting from -90° makes the second half of the flip swing in from the
                    // other side, like the back of a card.
                    card.setRotationY(-90f);
                    card.animate().rotationY(0f).setDuration(220)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f))
                            .withEndAction(() -> {
                                // The bar grows from 0 only after the flip has ended, since
                                // covered cards were laid out with a bar width of 0.
                                ValueAnimator w = ValueAnimator.ofInt(0, targetWidth);
                                w.setDuration(360);
                                w.setInterpolator(new android.view.animation.DecelerateInterpolator());
                                w.addUpdateListener(va -> setAnimatedWidth(barView, w));
                                w.start();
                            })
                            .start();
                })
                .start();
    }

    private int dp(int dp) {
        // Rounds to whole pixels, e.g. 56dp at density 2.75 is 154px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
