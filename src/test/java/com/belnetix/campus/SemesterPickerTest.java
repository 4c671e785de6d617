/*
 * Walks the semester picker reached through the 更多 menu: creating an empty semester, switching
 * back to the seeded one, dragging a chip to reorder, and long pressing to delete. After each step
 * the test reads SemesterArchive and TimetableStore rather than only the screen, so the assertions
 * check what was saved.
 */
package com.belnetix.campus;

import static com.belnetix.campus.MainScreen.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belnetix.campus.data.SemesterArchive;
import com.belnetix.campus.data.TimetableStore;
import com.belnetix.campus.view.FlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SemesterPickerTest {

    /** 更多 → 切换学期，返回学期胶囊所在的 FlowLayout。 */
    private static FlowLayout openPicker(MainActivity a) {
        a.findViewById(R.id.btn_more).performClick();
        MainScreen.menu("切换学期");
        // The chips are the children of the FlowLayout in the picker dialog, one per semester in
        // saved order.
        return MainScreen.find(MainScreen.dialog().getWindow().getDecorView(), FlowLayout.class);
    }

    private static String active() {
        return SemesterArchive.activeSemesterId(ctx());
    }

    @Test
    public void semestersAreCreatedSwitchedReorderedAndDeleted() {
        MainScreen.seed();
        MainActivity a = MainScreen.start();
        FlowLayout chips = openPicker(a);
        assertEquals(1, chips.getChildCount());
        MainScreen.text(MainScreen.dialog().getWindow().getDecorView(), "新建学期课表").performClick();
        MainScreen.idle();
        MainScreen.find(MainScreen.dialog().getWindow().getDecorView(), EditText.class)
                .setText("自建学期");
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        String created = active();
        // The new semester gets an id other than the seeded t1 and opens with an empty timetable.
        assertTrue(!created.equals("t1") && TimetableStore.load(ctx()).courses.isEmpty());

        chips = openPicker(a);
        chips.getChildAt(0).performClick();   // 测试学期
        MainScreen.idle();
        assertEquals("t1", active());
        assertEquals("高数", TimetableStore.load(ctx()).courses.get(0).name);

        // A drag that ends in a cancel keeps the saved order on screen.
        chips = openPicker(a);
        View first = chips.getChildAt(0);
        // at holds the second chip's screen position; moving to 2 px inside its top-left corner
        // puts the finger over that chip.
        int[] at = new int[2];
        chips.getChildAt(1).getLocationOnScreen(at);
        first.performLongClick();
        MainScreen.touch(first, MotionEvent.ACTION_MOVE, at[0] + 2, at[1] + 2);
        MainScreen.touch(first, MotionEvent.ACTION_CANCEL, at[0] + 2, at[1] + 2);
        MainScreen.idle();
        assertTrue(MainScreen.text(chips.getChildAt(0), "测试学期") != null);

        // Long press the first chip and drag it over the second: the order is saved on release.
        first = chips.getChildAt(0);
        first.performLongClick();
        MainScreen.touch(first, MotionEvent.ACTION_MOVE, at[0] + 2, at[1] + 2);
        MainScreen.touch(first, MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2);
        assertEquals(created, SemesterArchive.listSemesters(ctx()).get(0).id);

        // A long press released in place deletes; deleting the open semester opens the other.
        View t1 = chips.getChildAt(1);
        t1.performLongClick();
        // No ACTION_MOVE comes between the long press and this ACTION_UP, so the chip never left
        // its place; the confirm dialog's positive button then deletes it.
        MainScreen.touch(t1, MotionEvent.ACTION_UP, 0, 0);
        MainScreen.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, SemesterArchive.listSemesters(ctx()).size());
        assertEquals(created, active());
    }
}
