/*
 * Lets the user edit the saved target list: each target's title and path, adding custom targets
 * and deleting non-builtin ones. Saved targets are copied into working, and render() rebuilds one
 * row per entry. Row text reaches working only through collect(), so every add, delete, save or
 * back press calls it first. Saving drops entries with a blank title or path, trims the rest and
 * overwrites the stored list. Back compares working with a fresh load and asks before discarding
 * changes.
 */
package com.belnetix.campus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.color.DynamicColors;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TargetEditActivity extends AppCompatActivity {

    /**
     * working and rows match by index; collect() relies on render() having built rows in the same
     * order as working.
     */
    private final List<TargetStore.Target> working = new ArrayList<>();
    private final List<View> rows = new ArrayList<>();
    private LinearLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DynamicColors.applyToActivityIfAvailable(this);
        super.onCreate(savedInstanceState);
        G.init(this);
        setContentView(R.layout.activity_target_edit);
        container = findViewById(R.id.edit_container);
        View editBack = findViewById(R.id.btn_edit_back);
        if (editBack != null) editBack.setOnClickListener(v -> onBackPressed());

        // Deep copy from current saved config
        for (TargetStore.Target t : TargetStore.load(this)) {
            // The builtin flag is copied too, so builtin rows keep their delete button disabled.
            working.add(new TargetStore.Target(t.key, t.title, t.path, t.entry, t.builtin));
        }
        render();

        findViewById(R.id.btn_add).setOnClickListener(v -> {
            // Syncs typed text before render() rebuilds the rows from working; without it, unsaved
            // edits in existing rows would be lost.
            collect();
            TargetStore.Target nt = new TargetStore.Target(
                    "custom_" + UUID.randomUUID().toString().substring(0, 8),
                    "新功能", "", "", false);
            working.add(nt);
            render();
        });

        findViewById(R.id.btn_save).setOnClickListener(v -> {
            collect();
            // Filter out empty entries
            ArrayList<TargetStore.Target> toSave = new ArrayList<>();
            for (TargetStore.Target t : working) {
                // A new row left with its empty path is dropped here rather than saved.
                if (t.title == null || t.title.trim().isEmpty()) continue;
                if (t.path == null || t.path.trim().isEmpty()) continue;
                t.title = t.title.trim();
                t.path = t.path.trim();
                toSave.add(t);
            }
            // If nothing survives the filter, an empty list is stored, and TargetStore.load then
            // falls back to the asset defaults.
            TargetStore.save(this, toSave);
            Toast.makeText(this, "已保存，共 " + toSave.size() + " 项", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    private void render() {
        container.removeAllViews();
        rows.clear();
        LayoutInflater inf = LayoutInflater.from(this);
        for (int i = 0; i < working.size(); i++) {
            TargetStore.Target t = working.get(i);
            View row = inf.inflate(R.layout.item_target_edit, container, false);
            EditText title = row.findViewById(R.id.edit_title);
            EditText path = row.findViewById(R.id.edit_path);
            title.setText(t.title);
            path.setText(t.path);

            Button btnDel = row.findViewById(R.id.btn_del);
            if (t.builtin) {
                btnDel.setEnabled(false);
                btnDel.setText("内置");
            } else {
                btnDel.setOnClickListener(v -> {
                    collect();
                    // Matches by key, so every entry sharing that key is removed.
                    working.removeIf(x -> x.key.equals(t.key));
                    render();
                });
            }

            row.findViewById(R.id.btn_test).setOnClickListener(v -> {
                // Reads the row's live text, not working, so an unsaved path can be tried before
                // saving.
                String p = path.getText().toString().trim();
                if (p.isEmpty()) {
                    Toast.makeText(this, "路径为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent it = new Intent(this, WebShellActivity.class);
                it.putExtra("raw_path", p);
                startActivity(it);
            });

            container.addView(row);
            rows.add(row);
        }
    }

    /** Sync fields back into working list. */
    private void collect() {
        // Bounded by both lists so a size mismatch cannot index past either one.
        for (int i = 0; i < rows.size() && i < working.size(); i++) {
            View row = rows.get(i);
            EditText title = row.findViewById(R.id.edit_title);
            EditText path = row.findViewById(R.id.edit_path);
            working.get(i).title = title.getText().toString();
            working.get(i).path = path.getText().toString();
        }
    }

    private boolean hasUnsavedChanges() {
        List<TargetStore.Target> saved = TargetStore.load(this);
        // Adding a row, even a blank one that save would drop, changes the size, so back still
        // asks for confirmation.
        if (saved.size() != working.size()) return true;
        for (int i = 0; i < saved.size(); i++) {
            TargetStore.Target s = saved.get(i);
            TargetStore.Target w = working.get(i);
            String wt = w.title == null ? "" : w.title.trim();
            String wp = w.path == null ? "" : w.path.trim();
            // Working values are trimmed the way save trims them, so whitespace-only differences
            // do not count as changes.
            if (!wt.equals(s.title) || !wp.equals(s.path)) return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Syncs the latest typing so the comparison sees it.
        collect();
        if (hasUnsavedChanges()) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("未保存修改")
                    .setMessage("有修改尚未保存，确定放弃并返回？")
                    .setNegativeButton("继续编辑", null)
                    .setPositiveButton("放弃", (d, w) -> finish())
                    .show();
            // Keeps the activity open; only the dialog's discard button finishes it.
            return;
        }
        super.onBackPressed();
    }
}
