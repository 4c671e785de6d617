/*
 * Gives every school its own folder for the data stores (timetable archive and mirror, grades,
 * exam countdowns, class times), so switching school in Schools.select never mixes two schools'
 * data. ECUT, the first school, keeps the app's plain files folder, where its data has always
 * been; every other school gets files/schools/<owner>. owner names the school that data belongs
 * to: the built-in id, or for a custom school the host of the address the user entered, which
 * rememberDetectedVendor carries over unchanged when it relearns the vendor.
 */
package com.belnetix.campus;

import android.content.Context;

import com.belnetix.campus.data.SchoolProfile;

import java.io.File;
import java.util.Locale;

/** 按学校分开存放的数据文件。 */
public final class SchoolFiles {
    private SchoolFiles() {}

    private static final String DIR = "schools";

    /** 当前学校名下的数据文件（所在目录按需建好）。 */
    public static File file(Context context, String name) {
        String owner = owner(Schools.current(context));
        File root = context.getApplicationContext().getFilesDir();
        // ECUT stays in the files folder itself, so data saved before schools were kept apart is
        // still found.
        if (SchoolProfile.ECUT_ID.equals(owner)) return new File(root, name);
        File dir = new File(new File(root, DIR), owner.replaceAll("[^A-Za-z0-9._-]", "_"));
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * 数据归属的学校标识，从不为 null。内置学校用 id；自定义学校用 id 加所填网址的主机名
     * （与 SchoolProfile.sameSchool 一致：自定义学校由网址建出时，该主机就是 jwHost）。
     */
    public static String owner(SchoolProfile school) {
        if (school == null || school.id == null) return "";
        if (!school.isCustom()) return school.id;
        // loginUrl is the address the user typed; relearning the vendor may move jwBase to the
        // page where the timetable was found but keeps loginUrl, so the owner stays the same.
        String host = SchoolProfile.hostOf(school.loginUrl);
        if (host.isEmpty()) host = school.jwHost();
        return school.id + "@" + host.toLowerCase(Locale.ROOT);
    }
}
