/*
 * Keeps the saved grades in one JSON file, written through AtomicFileStore, and handles import,
 * export and merging of Grades. load and save never throw: load falls back to an empty Grades and
 * save reports failure as false, and both log the cause. merge builds a new Grades from two inputs
 * and never changes either input's semester lists.
 */
package com.belnetix.campus.data;

import android.content.Context;
import android.util.Log;

import com.belnetix.campus.SchoolFiles;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.JSONException;

/**
 * 成绩本地存储 —— grades.json（原子写入）+ 导入/导出 + 合并。
 */
public final class GradesStore {

    private static final String TAG = "GradesStore";
    private static final String FILE_NAME = "grades.json";

    private GradesStore() {
    }

    public static void clear(Context context) {
        // SyncGeneration.invalidate runs before the delete is attempted. Any failure to remove the
        // file is only logged, so clear never throws.
        SyncGeneration.invalidate();
        try {
            AtomicFileStore.clear(file(context));
        } catch (Exception e) {
            Log.e(TAG, "清理本地文件失败", e);
        }
    }

    public static boolean exists(Context context) {
        return AtomicFileStore.exists(file(context));
    }

    /**
     * Export is indented by two spaces for reading, while save writes compact JSON. Both come from
     * the same toJson output.
     */
    public static String exportJson(Grades grades) throws JSONException {
        return grades.toJson().toString(2);
    }

    public static Grades importJson(String raw) throws JSONException {
        return Grades.fromJson(raw);
    }

    /**
     * A missing file (read returns null), a corrupt file and any other read error all give an
     * empty Grades. Use exists to tell "never saved" apart from the other cases.
     */
    public static Grades load(Context context) {
        File target = file(context);
        try {
            String raw = AtomicFileStore.read(target);
            return raw == null ? new Grades() : Grades.fromJson(raw);
        } catch (JSONException e) {
            Log.e(TAG, "grades.json 损坏，返回空成绩", e);
            return new Grades();
        } catch (Exception e) {
            Log.e(TAG, "读取成绩失败", e);
            return new Grades();
        }
    }

    /**
     * 合并两份成绩（以"学期+课程代码/名称"为键，新导入的覆盖旧值）。
     */
    public static Grades merge(Grades base, Grades incoming) {
        // Semesters are matched by id. Courses are matched by code, or by name when the code is
        // null or empty. A LinkedHashMap keeps the original order.
        Grades merged = new Grades();
        LinkedHashMap<String, Grades.SemesterGrades> semesters = new LinkedHashMap<>();
        if (base != null) {
            for (Grades.SemesterGrades term : base.semesters) {
                Grades.SemesterGrades copy = new Grades.SemesterGrades();
                copy.id = term.id;
                copy.name = term.name;
                // Copies only the list, so clearing and refilling it below does not touch base.
                // The CourseGrade objects are still shared with base.
                copy.courses.addAll(term.courses);
                semesters.put(copy.id, copy);
            }
        }
        if (incoming != null) {
            for (Grades.SemesterGrades term : incoming.semesters) {
                Grades.SemesterGrades target = semesters.get(term.id);
                if (target == null) {
                    target = new Grades.SemesterGrades();
                    target.id = term.id;
                    target.name = term.name;
                    semesters.put(target.id, target);
                }
                // 已有的课先索引；新导入的同键条目覆盖，没被新数据涵盖的旧条目保留
                LinkedHashMap<String, Grades.CourseGrade> byKey = new LinkedHashMap<>();
                for (Grades.CourseGrade course : target.courses) {
                    // Keys from base are indexed first. Two base courses with the same key
                    // collapse to the later one.
                    String key = course.code != null && !course.code.isEmpty() ? course.code : course.name;
                    byKey.put(key, course);
                }
                for (Grades.CourseGrade course : term.courses) {
                    String key = course.code != null && !course.code.isEmpty() ? course.code : course.name;
                    // Putting an existing key replaces its value but keeps its first position. For
                    // example, old [A, B] plus incoming [B', C] gives [A, B', C].
                    byKey.put(key, course);
                }
                target.courses.clear();
                target.courses.addAll(byKey.values());
            }
        }
        merged.semesters.addAll(semesters.values());
        // Sorting and recomputing happen after all semesters are merged, so a semester that only
        // exists in incoming also ends up in order.
        merged.sortSemestersDescending();
        merged.recomputeAll();
        return merged;
    }

    public static boolean save(Context context, Grades grades) {
        try {
            // On any exception this returns false and logs the error, and nothing is thrown to the
            // caller.
            AtomicFileStore.write(file(context), grades.toJson().toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存成绩失败", e);
            return false;
        }
    }

    private static File file(Context context) {
        return SchoolFiles.file(context, FILE_NAME);
    }
}
