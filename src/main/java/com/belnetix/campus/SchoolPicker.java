/*
 * Builds the school-choice flow as a chain of dialogs on top of MainActivity. show() opens a
 * searchable list whose rows are rebuilt on every keystroke from the built-in profiles, the single
 * custom profile and the school directory. Each row has a matching tap action, and each action
 * leads to one of three places: direct selection, a directory confirmation dialog, or the
 * custom-school editor. The finder path runs through another activity: openSchoolFinder remembers
 * the query in pendingFinderName, and onFinderResult later reads it back to name the profile it
 * pre-fills into the editor.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.data.QiangzhiH5Source;
import com.belnetix.campus.data.SchoolDirectory;
import com.belnetix.campus.data.SchoolProfile;
import com.belnetix.campus.data.WiseduSource;

import java.util.ArrayList;
import java.util.List;

/**
 * 学校选择器（搜索式）：一个搜索框 + 一个列表。
 * 这个文件只管「搜 → 高亮 → 点选 / 自定义 / 找不到时去搜索学校网址」的容器与事件。
 */
final class SchoolPicker {

    /**
     * Host activity, used as the Context for views and preferences and as the target for
     * refreshSettingsTab, openWeb and startActivityForResult.
     */
    private final MainActivity activity;
    /**
     * Request code passed to startActivityForResult when launching SchoolFinderActivity.
     */
    static final int REQ_FIND_SCHOOL = 2002;
    /**
     * School name of the last finder launch; onFinderResult uses it to name the profile built from
     * the returned URL.
     */
    private String pendingFinderName;

    public SchoolPicker(MainActivity activity) { this.activity = activity; }

    public void show() {
        List<SchoolProfile> builtin = Schools.builtin(activity);
        SchoolProfile current = Schools.current(activity);
        SchoolProfile custom = Schools.custom(activity);
        // The user counts as already set up if any one of three things is true: a school was
        // chosen, a portal session exists, or a timetable sync time is above zero. Only then does
        // the empty-query list show the current school, and only then do search results get the ✓
        // mark.
        boolean connected = Prefs.hasChosenSchool(activity) || Prefs.hasPortalSession(activity) || Prefs.timetableSyncedAt(activity) > 0;
        SchoolDirectory directory = Schools.directory(activity);
        // 一个搜索框 + 一个列表，内置学校、自定义学校和学校目录一起搜；空关键字只显示当前学校。
        int d = Math.round(activity.getResources().getDisplayMetrics().density * 20);
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(d, d / 2, d, 0);
        final EditText search = new EditText(activity);
        search.setHint("搜学校名，如 华东理工");
        search.setSingleLine(true);
        wrap.addView(search);
        ListView list = new ListView(activity);
        list.setDivider(null);
        wrap.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(activity.getResources().getDisplayMetrics().density * 320)));
        // rows and tapActions are parallel lists, so every branch of refill adds exactly one
        // action per row, including a no-op for an informational row. This keeps click positions
        // aligned.
        final List<String[]> rows = new ArrayList<>();               // [标题, 副标题]
        final List<Runnable> tapActions = new ArrayList<>();         // 与 rows 一一对应
        // A one-element array lets the lambdas reach the dialog, which is only created at the end
        // of show(). holder[0] is still null during the first refill, but the actions that read it
        // only run on later clicks.
        final AlertDialog[] holder = new AlertDialog[1];
        final ArrayAdapter<String[]> adapter = new ArrayAdapter<String[]>(activity,
                android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                String[] row = getItem(position);
                TextView title = v.findViewById(android.R.id.text1);
                TextView sub = v.findViewById(android.R.id.text2);
                title.setText(row[0]); title.setTextSize(15);
                sub.setText(row[1]); sub.setTextSize(12);
                // Rows with an empty subtitle collapse to a single line instead of leaving a blank
                // second line.
                sub.setVisibility(row[1].isEmpty() ? View.GONE : View.VISIBLE);
                return v;
            }
        };
        list.setAdapter(adapter);
        // Rebuilds both lists from scratch, then notifies the adapter. It runs once before the
        // dialog is built and again after every text change.
        Runnable refill = () -> {
            String q = search.getText().toString().trim();
            rows.clear(); tapActions.clear();
            if (q.isEmpty()) {
                // 没输入关键字：已选过学校时只列出当前学校
                if (connected) {
                    rows.add(new String[]{current.name + "  ✓", !current.isCustom() ? "当前学校" : "自定义学校 · 点此修改网址"});
                    tapActions.add(() -> {
                        holder[0].dismiss();
                        // Tapping the current school only closes the list, except when it is the
                        // custom school; then it reopens the editor with the saved custom profile.
                        if (current.isCustom()) showCustomSchoolDialog(custom);
                    });
                }
                rows.add(new String[]{"输入校名搜索", "收录了 " + directory.size() + " 所学校的教务入口"});
                // This row only explains the search box, so its action does nothing.
                tapActions.add(() -> { });
                rows.add(new String[]{"手动输入教务网址", "知道网址就直接填"});
                tapActions.add(() -> openCustomEditor(holder, custom));
            } else {
                // 内置学校（别名命中也算）+ 自定义；当前学校打 ✓
                for (SchoolProfile s : builtin) {
                    // A name substring of any length matches, but aliases are checked only for
                    // queries of two or more characters. For example, "华" matches names containing
                    // it but is never tried against aliases.
                    if (s.name.contains(q) || (q.length() >= 2 && s.aliasMatch(q))) {
                        boolean isCurrent = connected && s.id.equals(current.id);
                        rows.add(new String[]{s.name + (isCurrent ? "  ✓" : ""), isCurrent ? "当前学校 · 已适配" : "已适配"});
                        // Tapping the school that is already current just closes the dialog
                        // instead of selecting it again.
                        tapActions.add(isCurrent ? () -> holder[0].dismiss() : () -> select(holder, s));
                    }
                }
                // The custom profile is listed only when one exists and its name contains the
                // query.
                if (custom != null && custom.name.contains(q)) {
                    boolean isCurrent = current.isCustom();
                    rows.add(new String[]{custom.name + (isCurrent ? "  ✓" : ""), "自定义学校 · 点此修改网址"});
                    tapActions.add(() -> openCustomEditor(holder, custom));
                }
                // Directory hits are capped at 40 rows.
                List<SchoolDirectory.Entry> matches = directory.search(q, 40);
                for (SchoolDirectory.Entry entry : matches) {
                    // The subtitle joins the system type, a "cannot import" note for
                    // non-importable entries, and the host of the entry URL.
                    rows.add(new String[]{entry.name, entry.typeLabel() + (entry.importable() ? "" : " · 暂不能导入课表") + " · " + SchoolProfile.hostOf(entry.url)});
                    tapActions.add(() -> {
                        holder[0].dismiss();
                        confirmDirectorySchool(entry);
                    });
                }
                // The two fallback rows are always appended after any results, so a query with no
                // matches still offers the finder and manual entry.
                rows.add(new String[]{"没找到 / 网址不对？帮我找", "在网上搜「" + q + " 教务系统」，点进登录页后一键填入"});
                tapActions.add(() -> findSchoolFor(holder, q));
                rows.add(new String[]{"手动输入教务网址", "知道网址就直接填"});
                tapActions.add(() -> openCustomEditor(holder, custom));
            }
            adapter.notifyDataSetChanged();
        };
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Guards against click positions outside the action list.
            if (position >= 0 && position < tapActions.size()) tapActions.get(position).run();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { refill.run(); }
        });
        refill.run();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("选择学校");
        builder.setView(wrap);
        builder.setNegativeButton("取消", null);
        // Stores the shown dialog so row actions can dismiss it.
        holder[0] = builder.show();
    }

    /**
     * Closes the picker, persists the choice, refreshes settings, and confirms with a toast.
     */
    private void select(AlertDialog[] holder, SchoolProfile profile) {
        holder[0].dismiss();
        Schools.select(activity, profile);
        activity.refreshSettingsTab();
        Toast.makeText(activity, "已切换到 " + profile.name, Toast.LENGTH_SHORT).show();
    }

    /** 关掉选择框，打开自定义学校对话框。 */
    private void openCustomEditor(AlertDialog[] holder, SchoolProfile current) {
        holder[0].dismiss();
        showCustomSchoolDialog(current);
    }

    /**
     * Its parameters only match the dialog click-listener shape; both are ignored.
     */
    private void openPortal(DialogInterface dialog, int which) {
        activity.openWeb("portal");
    }

    private void confirmDirectorySchool(SchoolDirectory.Entry entry) {
        // When the entry cannot become a profile, the user gets a toast and is sent straight to
        // the finder with the entry's name.
        SchoolProfile profile = SchoolDirectory.toProfile(entry);
        if (profile == null) {
            Toast.makeText(activity, "这个网址不对，换「帮我找」试试", Toast.LENGTH_LONG).show();
            openSchoolFinder(entry.name);
            return;
        }
        // Extra login steps are added only for entries whose type label is the Wisedu one.
        String people = "金智".equals(entry.typeLabel()) ? "\n登录后选「学生」，在大厅里打开「我的课表」，课表显示出来再点「导入此页课表」。" : "";
        String hint = "教务系统：" + entry.typeLabel() + (entry.importable() ? "（烫梨能导入课表）" : "（烫梨暂时读不了这类课表，可以先登录看看）") + people + "\n入口：" + entry.url + "\n\n这个网址来自公开整理，可能已经换了。打开后要是不是你们的教务登录页，回来点「帮我找」。";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(entry.name);
        builder.setMessage(hint);
        // Logging in selects the profile before opening the portal, so the web view starts from
        // the new school.
        builder.setPositiveButton("去登录", (dialog, which) -> selectAndOpenPortal(profile, dialog, which));
        builder.setNeutralButton("帮我找", (dialog, which) -> openSchoolFinder(entry.name));
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void selectAndOpenPortal(SchoolProfile profile, DialogInterface dialog, int which) {
        Schools.select(activity, profile);
        activity.refreshSettingsTab();
        activity.openWeb("portal");
    }

    private void findSchoolFor(AlertDialog[] holder, String name) {
        holder[0].dismiss();
        openSchoolFinder(name);
    }

    /**
     * The name is saved before launching, because the result callback gets only a URL back.
     */
    private void openSchoolFinder(String name) {
        pendingFinderName = name;
        Intent intent = new Intent(activity, SchoolFinderActivity.class);
        intent.putExtra("query", name);
        activity.startActivityForResult(intent, REQ_FIND_SCHOOL);
    }

    public void onFinderResult(int resultCode, Intent data) {
        // A URL is read only when the finder returned RESULT_OK with data. A cancel or a missing
        // extra ends the flow silently.
        String url = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("url") : null;
        if (url == null) return;
        // A null vendor is passed, the same value the editor's "auto" option yields. An unusable
        // URL is dropped silently.
        SchoolProfile profile = SchoolProfile.custom(url, null);
        if (profile == null) return;
        if (pendingFinderName != null && !pendingFinderName.trim().isEmpty()) profile.name = pendingFinderName.trim();
        // The found URL is not saved directly; it pre-fills the editor so the user can check the
        // name and type first.
        showCustomSchoolDialog(profile);
    }

    /** 自定义学校：一个对话框，校名 + 教务网址 + 系统类型 + 一句说明。保存后按类型说清怎么登录同步。 */
    private void showCustomSchoolDialog(SchoolProfile initial) {
        int d = Math.round(activity.getResources().getDisplayMetrics().density * 20);
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(d, d / 2, d, 0);
        final EditText name = new EditText(activity);
        name.setHint("学校名称（可不填）");
        name.setSingleLine(true);
        final EditText url = new EditText(activity);
        url.setHint("教务网址，如 jw.xxx.edu.cn/jwglxt");
        url.setSingleLine(true);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // initial may be null, which leaves both fields empty. The placeholder name "自定义学校" is not
        // copied into the field, so the hint shows instead.
        if (initial != null) {
            if (!"自定义学校".equals(initial.name)) name.setText(initial.name);
            url.setText(initial.loginUrl);
        }
        TextView typeLabel = new TextView(activity);
        typeLabel.setText("教务系统类型");
        typeLabel.setPadding(0, d / 2, 0, 0);
        final RadioGroup vendors = new RadioGroup(activity);
        String[] vendorNames = {"自动识别", "正方", "强智", "其他 / 不知道"};
        for (int i = 0; i < vendorNames.length; i++) {
            RadioButton rb = new RadioButton(activity);
            rb.setText(vendorNames[i]);
            rb.setId(View.generateViewId());
            // The tag holds the index into vendorNames; saveCustomSchool maps it to a vendor. The
            // first button, "auto", is checked by default.
            rb.setTag(i);
            vendors.addView(rb);
            if (i == 0) vendors.check(rb.getId());
        }
        TextView hint = new TextView(activity);
        hint.setText("打开教务登录页后，把浏览器地址栏里的网址复制过来就行。烫梨不会保存你的账号密码，登录在网页里完成。");
        hint.setTextSize(12);
        hint.setPadding(0, d / 2, 0, 0);
        wrap.addView(name);
        wrap.addView(url);
        wrap.addView(typeLabel);
        wrap.addView(vendors);
        wrap.addView(hint);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("自定义学校");
        builder.setView(wrap);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("保存", (dialog, which) -> saveCustomSchool(vendors, url, name, dialog, which));
        builder.show();
    }

    private void saveCustomSchool(RadioGroup vendors, EditText url, EditText name, DialogInterface dialog, int which) {
        int tag = 0;
        View picked = vendors.findViewById(vendors.getCheckedRadioButtonId());
        // If nothing is checked, the tag stays 0.
        if (picked != null) tag = (Integer) picked.getTag();
        // Tag mapping: 1 is Zhengfang, 2 is Qiangzhi, 3 is OTHER, and 0 is null, which leaves
        // detection to SchoolProfile.custom.
        SchoolProfile.Vendor vendor = tag == 1 ? SchoolProfile.Vendor.ZHENGFANG
                : tag == 2 ? SchoolProfile.Vendor.QIANGZHI
                : tag == 3 ? SchoolProfile.Vendor.OTHER : null;
        SchoolProfile profile = SchoolProfile.custom(url.getText().toString(), vendor);
        // An unparseable URL only shows a toast; no profile is selected.
        if (profile == null) {
            Toast.makeText(activity, "网址不对，请检查一下", Toast.LENGTH_LONG).show();
            return;
        }
        String typed = name.getText().toString().trim();
        if (!typed.isEmpty()) profile.name = typed;
        Schools.select(activity, profile);
        activity.refreshSettingsTab();
        // Only a profile whose resolved vendor is OTHER is probed. A score of at least 40 from the
        // Qiangzhi H5 detector counts as a hit, and the Wisedu detector is tried only if Qiangzhi
        // missed. This makes the two results mutually exclusive.
        boolean qz = profile.vendor == SchoolProfile.Vendor.OTHER&&new QiangzhiH5Source().detect(profile.loginUrl, null) >= 40;
        boolean wd = profile.vendor == SchoolProfile.Vendor.OTHER&&!qz&&new WiseduSource().detect(profile.loginUrl, null) >= 40;
        // The message is chosen in this order: Wisedu, Qiangzhi H5, unrecognised OTHER, and
        // finally a known vendor, with grades mentioned only when the profile supports them.
        String how = wd
                ? "识别为金智网上办事大厅。登录后选「学生」，在大厅里打开「我的课表」，等课表出来再点底部的「导入此页课表」；这类系统不能后台同步。"
                : qz
                ? "识别为强智移动版教务。登录后在首页点底部的「导入此页课表」就行；这类系统不能后台同步，课表有变化时再打开网页导一次。"
                : profile.vendor == SchoolProfile.Vendor.OTHER
                ? "没认出教务系统类型。登录后进入课表页，点底部的「导入此页课表」试试。"
                : "识别为" + profile.vendor.label + "教务。先登录一次教务系统，之后就能同步课表" + (profile.supportsGrades() ? "和成绩" : "") + "。";
        AlertDialog.Builder done = new AlertDialog.Builder(activity);
        done.setTitle("已保存");
        done.setMessage(how);
        done.setNegativeButton("稍后", null);
        // Goes straight to the portal of the profile just selected.
        done.setPositiveButton("去登录", (dd, which2) -> openPortal(dd, which2));
        done.show();
    }
}
