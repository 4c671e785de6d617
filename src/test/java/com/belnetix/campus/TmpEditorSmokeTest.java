package com.belnetix.campus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TmpEditorSmokeTest {
    @Test public void tts() throws Exception {
        TimetableStore.save(RuntimeEnvironment.getApplication(), Timetable.fromJson("{\"semester\":{\"id\":\"2024-2025-1\"},\"courses\":[]}"));
        TimetableSettingsActivity a = Robolectric.buildActivity(TimetableSettingsActivity.class).setup().get();
        a.findViewById(R.id.tv_semester_start_value).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_timetable_settings_save).performClick();
        System.out.println("toast=" + ShadowToast.getTextOfLatestToast() + " finishing=" + a.isFinishing());
        System.out.println("prefs start=" + Prefs.semesterStartDate(a) + " tt start=" + TimetableStore.load(a).semester.startDate);
    }
}
