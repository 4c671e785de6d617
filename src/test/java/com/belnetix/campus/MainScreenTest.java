/*
 * Drives MainActivity through the MainScreen helpers. Dock taps switch tabs, swipes on the
 * timetable grid change the viewed week, and the week title opens a dial or scrubs by drag. Most
 * tests seed two Monday courses that differ only in their week. Which course key a tap on Monday
 * section 1 opens therefore shows which week the grid is on. The week is also read back from
 * Prefs.currentWeek and from the title text.
 */
package com.belnetix.campus;

import static com.belnetix.campus.MainScreen.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnetix.campus.view.WeekDialView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** 点 Dock 第 slot 格（课表 / 拦截 / 设置）。 */
    private static void tapDock(MainActivity a, int slot) {
        View dock = a.findViewById(R.id.text_dock);
        // The dock splits into three equal cells inside 5dp padding, and slot s is centred at pad
        // + cell × (s + 0.5). For example, a 1080px dock at density 3 puts slot 1 at 15 + 350 ×
        // 1.5 = 540.
        float pad = 5 * dock.getResources().getDisplayMetrics().density;
        float cell = (dock.getWidth() - 2 * pad) / 3f;
        MainScreen.tap(dock, pad + cell * (slot + .5f), dock.getHeight() / 2f);
    }

    /** 点周一第 1 节，返回打开编辑页时带的 course_key。 */
    private static String tapMonday(MainActivity a) {
        View grid = a.findViewById(R.id.timetable_view);
        float[] c = MainScreen.cell(grid, 1, 1);
        MainScreen.tap(grid, c[0], c[1]);
        // getNextStartedActivity takes the recorded intent off the queue, so each tapMonday reads
        // the one started by its own tap.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CourseEditActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("course_key");
    }

    private static String title(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tv_week_title)).getText().toString();
    }

    @Test
    public void dockSwitchesTabsAndKeepsBuiltPages() {
        MainActivity a = MainScreen.start();
        ViewGroup pages = a.findViewById(R.id.content_container);
        // Only the timetable page exists at launch. Other pages are added on their first visit and
        // kept, which the final count of 3 confirms.
        View campus = pages.getChildAt(0);
        assertEquals(1, pages.getChildCount());

        tapDock(a, 1);
        View adblock = pages.getChildAt(1);
        assertNotNull(adblock.findViewById(R.id.btn_toggle));
        assertEquals(View.GONE, campus.getVisibility());
        assertEquals(View.VISIBLE, adblock.getVisibility());

        tapDock(a, 2);
        View settings = pages.getChildAt(2);
        assertNotNull(settings.findViewById(R.id.settings_page_root));
        assertEquals(View.GONE, adblock.getVisibility());
        assertEquals(View.VISIBLE, settings.getVisibility());

        tapDock(a, 0);
        assertEquals(View.VISIBLE, campus.getVisibility());
        assertEquals(View.GONE, settings.getVisibility());
        assertEquals(3, pages.getChildCount());
    }

    @Test
    public void gridShowsTheViewedWeeksSessionsAndSwipeTurnsTheWeek() {
        MainScreen.seed();
        MainActivity a = MainScreen.start();
        // The title shows the week zero-padded to two digits.
        assertTrue(title(a).contains("01"));
        assertEquals("math", tapMonday(a));

        View grid = a.findViewById(R.id.timetable_view);
        float[] c = MainScreen.cell(grid, 4, 5);
        // Dragging left by half the grid width, starting at Thursday section 5, moves forward one
        // week.
        MainScreen.swipe(grid, c[0], c[1], -grid.getWidth() / 2f);
        assertEquals(2, Prefs.currentWeek(ctx()));
        assertTrue(title(a).contains("02"));
        assertEquals("eng", tapMonday(a));
    }

    @Test
    public void swipeBeforeWeekOneStaysWithAHint() {
        MainScreen.seed();
        MainActivity a = MainScreen.start();
        View grid = a.findViewById(R.id.timetable_view);
        float[] c = MainScreen.cell(grid, 4, 5);
        // Dragging right from week 1 would go before the first week, so the week stays 1 and a
        // toast says so.
        MainScreen.swipe(grid, c[0], c[1], grid.getWidth() / 2f);
        assertEquals(1, Prefs.currentWeek(ctx()));
        assertEquals("已经是第 1 周了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheTitleScrubsToAWeek() {
        MainScreen.seed();
        MainActivity a = MainScreen.start();
        View title = a.findViewById(R.id.tv_week_title);
        float step = 22 * title.getResources().getDisplayMetrics().density;
        int slop = android.view.ViewConfiguration.get(a).getScaledTouchSlop();
        // The title moves one week per 22dp of drag beyond the touch slop, so slop plus two steps
        // goes from week 1 to week 3.
        MainScreen.swipe(title, 10, 10, slop + 2 * step);
        assertEquals(3, Prefs.currentWeek(ctx()));
        assertTrue(title(a).contains("03"));
    }

    @Test
    public void weekDialPicksAWeekAndBothWaysBackReturnToThisWeek() {
        MainScreen.seed();
        MainActivity a = MainScreen.start();
        View title = a.findViewById(R.id.tv_week_title);
        // Tapping the title opens a dialog that holds the WeekDialView.
        MainScreen.tap(title, 10, 10);
        WeekDialView dial = MainScreen.find(MainScreen.dialog().getWindow().getDecorView(),
                WeekDialView.class);
        // Rows are 40dp tall with week 1 centred, so a tap two rows below the centre picks week 3.
        float row = 40 * dial.getResources().getDisplayMetrics().density;
        // Two rows below the centred week 1.
        MainScreen.tap(dial, dial.getWidth() / 2f, dial.getHeight() / 2f + 2 * row);
        assertEquals(3, Prefs.currentWeek(ctx()));
        assertTrue(title(a).contains("03"));

        // This returns the view to week 1, which is today's week as seeded.
        a.findViewById(R.id.btn_back_to_current_week).performClick();
        assertEquals(1, Prefs.currentWeek(ctx()));

        // Tapping 课表 again on the dock does the same from another week.
        Prefs.setCurrentWeek(ctx(), 5);
        tapDock(a, 0);
        assertEquals(1, Prefs.currentWeek(ctx()));
        assertEquals("已回到本周（第 1 周）", ShadowToast.getTextOfLatestToast());
    }
}
