/*
 * Exercises the class-times editor. Changing the first-start field shifts every section's row, and
 * each row's start and end fields are checked on save. A valid save writes ScheduleSettingsStore
 * and closes the screen. An invalid one shows a toast about the first problem and leaves the store
 * unchanged. Reset restores the defaults only after it is confirmed.
 */
package com.belnetix.campus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScheduleSettingsActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create through resume, so the rows are built from the stored settings, or from
     * the defaults when nothing is stored.
     */
    private ScheduleSettingsActivity open() {
        return Robolectric.buildActivity(ScheduleSettingsActivity.class).setup().get();
    }

    /** 第 section 节那一行的上课（column 1）或下课（column 3）输入框。 */
    private static EditText field(ScheduleSettingsActivity a, int section, int column) {
        ViewGroup rows = a.findViewById(R.id.section_settings_container);
        // Rows are in section order, so section n is child n-1 of the container.
        return (EditText) ((ViewGroup) rows.getChildAt(section - 1)).getChildAt(column);
    }

    @Test
    public void firstStartShiftsRowsAndAChangedEndIsSaved() {
        ScheduleSettingsActivity a = open();
        // With nothing stored, section 2 starts at the default 08:55.
        assertEquals("08:55", field(a, 2, 1).getText().toString());
        ((EditText) a.findViewById(R.id.et_first_class_start)).setText("08:30");
        // Moving the first start from 08:00 to 08:30 shifts every row by 30 minutes, so 08:55
        // becomes 09:25.
        assertEquals("09:25", field(a, 2, 1).getText().toString());
        field(a, 2, 3).setText("10:15");
        a.findViewById(R.id.btn_schedule_save).performClick();

        assertTrue(a.isFinishing());
        ScheduleSettings s = ScheduleSettingsStore.load(ctx);
        assertEquals("08:30", s.startTime(1));
        // The end typed by hand replaces the shifted one, while the start keeps its shift.
        assertEquals("09:25-10:15", s.rangeLabel(2));
        // Section 3 keeps its shifted start: 10:00 + 30 minutes.
        assertEquals("10:30", s.startTime(3));
    }

    @Test
    public void timesOutOfOrderAreRefused() {
        ScheduleSettingsActivity a = open();
        field(a, 3, 1).setText("09:30");   // 第 2 节 09:40 才下课
        a.findViewById(R.id.btn_schedule_save).performClick();
        // Overlap is checked against the end of the previous section.
        assertEquals("第 3 节上课早于第 2 节下课，时间重叠了", ShadowToast.getTextOfLatestToast());

        field(a, 3, 1).setText("10:00");
        field(a, 4, 3).setText("10:50");   // 第 4 节 10:55 上课
        a.findViewById(R.id.btn_schedule_save).performClick();
        assertEquals("第 4 节下课时间要晚于上课时间", ShadowToast.getTextOfLatestToast());

        // The letter O in place of a zero fails the HH:mm format check.
        field(a, 4, 3).setText("11:4O");
        a.findViewById(R.id.btn_schedule_save).performClick();
        assertEquals("第 4 节下课时间要写成 08:45 这样", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // After three refused saves, section 4 still holds its default range.
        assertEquals(ScheduleSettings.createDefault().rangeLabel(4),
                ScheduleSettingsStore.load(ctx).rangeLabel(4));
    }

    @Test
    public void resetStoresTheDefaultsAfterConfirm() {
        ScheduleSettings custom = ScheduleSettings.createDefault();
        custom.firstClassStart = "07:50";
        // A first start of 07:50 is stored before the screen opens, so there is a value for reset
        // to undo.
        assertTrue(ScheduleSettingsStore.save(ctx, custom));
        ScheduleSettingsActivity a = open();
        assertEquals("07:50", ((EditText) a.findViewById(R.id.et_first_class_start)).getText().toString());

        a.findViewById(R.id.btn_schedule_reset).performClick();
        // Reset only takes effect after the confirmation's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("08:00", ScheduleSettingsStore.load(ctx).startTime(1));
        // The field on screen is refilled with the default as well, not only the store.
        assertEquals("08:00", ((EditText) a.findViewById(R.id.et_first_class_start)).getText().toString());
    }
}
