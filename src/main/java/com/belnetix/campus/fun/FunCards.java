/*
 * Builds two kinds of poster from stored data and hands each finished card to CardPreview.show: a
 * two-person timetable poster and a semester persona card. pickFriend chooses a friend, or shows a
 * prompt when there are none, and then calls showPair. showPair and showPersona both load the
 * timetable and schedule settings, use sectionsFor to size the grid, use times to get per-section
 * minute arrays, and use TimetableStats.busiestWeek to choose the week. Those values feed
 * PairStats or SemesterPersona before the painter is called.
 */
package com.belnetix.campus.fun;

import android.app.Activity;
import android.widget.Toast;

import com.belnetix.campus.FriendStore;
import com.belnetix.campus.Prefs;
import com.belnetix.campus.ScheduleSettings;
import com.belnetix.campus.ScheduleSettingsStore;
import com.belnetix.campus.data.GradesStore;
import com.belnetix.campus.data.PairStats;
import com.belnetix.campus.data.SemesterPersona;
import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStats;
import com.belnetix.campus.data.TimetableStore;

import java.util.List;

/** 海报组装：拼好数据交 {@link CardPreview} 出图。 */
public final class FunCards {
    private FunCards() {}

    /** 海报要画的节数：设置的节数与课表实际用到的最大节次取大，夹在 1..16。 */
    private static int sectionsFor(ScheduleSettings cfg, Timetable mine, Timetable other) {
        // The larger value wins, so a course placed beyond the configured count is still drawn.
        // For example, 12 configured sections and a course in section 14 give 14.
        int n = Math.max(cfg.sectionCount(), ScheduleSettings.maxSectionUsed(mine));
        if (other != null) n = Math.max(n, ScheduleSettings.maxSectionUsed(other));
        // Clamps the result: a computed 20 becomes 16, and 0 becomes 1, so the grid always has
        // between 1 and 16 rows.
        return Math.min(ScheduleSettings.MAX_SECTIONS, Math.max(1, n));
    }

    private static boolean hasWeekend(Timetable t, int week) {
        if (t == null) return false;
        for (Timetable.Course c : t.courses) {
            for (Timetable.Session s : c.sessions) {
                // Days 6 and 7 count as weekend, and only sessions active in the given week count.
                // A weekend course that runs in other weeks does not add columns to this week's
                // poster.
                if (s.dayOfWeek >= 6 && s.isActive(week)) return true;
            }
        }
        return false;
    }

    /** 每节的起止分钟，下标即节次，[0] 占位。 */
    private static int[][] times(ScheduleSettings cfg, int sections) {
        // The arrays have sections + 1 slots so that each index equals its section number. Slot 0
        // stays 0 and is never filled.
        int[] starts = new int[sections + 1];
        int[] ends = new int[sections + 1];
        for (int i = 1; i <= sections; i++) {
            starts[i] = cfg.startMinutes(i);
            ends[i] = cfg.endMinutes(i);
        }
        return new int[][] { starts, ends };
    }

    public static void showPair(Activity ctx, FriendStore.Friend f) {
        Timetable mine = TimetableStore.load(ctx);
        // A friend who shared no timetable gets an empty Timetable, so the rest of this method
        // never handles null.
        Timetable them = f.shared.timetable != null ? f.shared.timetable : new Timetable();
        ScheduleSettings cfg = ScheduleSettingsStore.load(ctx);

        CardPainter.PairInput in = new CardPainter.PairInput();
        in.me = mine;
        in.them = them;
        // 设置了分享名就用它落款，否则用「我」
        String nick = Prefs.shareName(ctx);
        in.meName = nick.isEmpty() ? "我" : nick;
        in.themName = f.name;
        in.sections = sectionsFor(cfg, mine, them);
        // 取课最多的一周来画；自己的课表为空就用对方的
        int week = TimetableStats.busiestWeek(mine.courses.isEmpty() ? them : mine);
        // 两人那周都没有周末课就只画五天
        in.days = !hasWeekend(mine, week) && !hasWeekend(them, week) ? 5 : 7;
        // t[0] holds the start minutes and t[1] holds the end minutes, both indexed by section.
        int[][] t = times(cfg, in.sections);
        in.stats = PairStats.compute(mine, them, week, in.days, t[0], t[1]);

        CardPreview.show(ctx, CardPainter.pairPoster(in), "tangli-duo");
    }

    /** 学期画像卡：由课表统计和 GPA 挑一张画像。 */
    public static void showPersona(Activity ctx) {
        Timetable t = TimetableStore.load(ctx);
        ScheduleSettings cfg = ScheduleSettingsStore.load(ctx);
        // Passing null as the other timetable sizes the grid from the user's own timetable and the
        // settings only.
        int[][] tm = times(cfg, sectionsFor(cfg, t, null));
        Double gpa = SemesterPersona.gpa(GradesStore.load(ctx));
        int week = TimetableStats.busiestWeek(t);
        SemesterPersona.Stats s = SemesterPersona.stats(t, week, tm[0], tm[1], gpa);
        SemesterPersona.Card c = SemesterPersona.pick(s);
        // With no semester attached, the card gets an empty term string.
        String term = t.semester != null ? t.semester.name : "";
        CardPreview.show(ctx, CardPainter.personaCard(c, term), "tangli-persona");
    }

    /** 选同学 → 拼两人海报 → 预览。没有同学就提示去设置里添加；只有一个就直接用。 */
    public static void pickFriend(Activity ctx) {
        List<FriendStore.Friend> friends = FriendStore.load(ctx);
        if (friends.isEmpty()) {
            Toast.makeText(ctx,
                    "先在「设置 → 同学」里加一个同学的课表", Toast.LENGTH_LONG).show();
            return;
        }
        // With exactly one friend, the choice dialog is skipped.
        if (friends.size() == 1) { showPair(ctx, friends.get(0)); return; }
        String[] names = new String[friends.size()];
        // names is filled in list order, so the clicked index w below maps back to the same
        // friend.
        for (int i = 0; i < names.length; i++) names[i] = friends.get(i).name;
        new androidx.appcompat.app.AlertDialog.Builder(ctx)
                .setTitle("和谁一起做海报")
                .setItems(names, (d, w) -> showPair(ctx, friends.get(w)))
                .setNegativeButton("取消", null)
                .show();
    }
}
