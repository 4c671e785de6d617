/*
 * Settings page for the on-device extras: a verdict toggle for new grades, a per-semester tuition
 * turned into a price per class, an absence note and two share-card entries. render() redraws
 * every row from FunPrefs on each resume and after every change, so the stored preferences are the
 * only state the page keeps. Tuition is saved as the raw typed text and parsed only when shown.
 * Opening with EXTRA_EDIT_TUITION pops the tuition dialog once the first layout is done.
 */
package com.belnetix.campus.fun;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.belnetix.campus.G;
import com.belnetix.campus.Prefs;
import com.belnetix.campus.R;
import com.belnetix.campus.Ui;
import com.belnetix.campus.data.ClassPrice;
import com.belnetix.campus.data.TimetableStore;

/**
 * 「小玩意」页：每一行都是 [开关] 或 [选项 ›] 或 [路径描述]。
 */
public class FunActivity extends AppCompatActivity {

    /** 带上它打开时，直接把填学费的弹窗顶开 */
    public static final String EXTRA_EDIT_TUITION = "edit_tuition";

    /** 给同包里合并的监听类调用的入口 */
    public static void $r8$lambda$4IiPXJe6G7lNSK5fkiXnaaldo30(FunActivity activity) {
        // FunActivity$$ExternalSyntheticLambda2 runs this for classId 0 to open the tuition
        // dialog.
        activity.editTuition();
    }

    /**
     * FunActivity$$ExternalSyntheticLambda0 calls this for classId 0; it does what the 清空 button
     * does and ignores the dialog and button index.
     */
    public static void $r8$lambda$ZAMJNDZzwXlL4lMuIDbcNeXyAYs(FunActivity activity, DialogInterface di, int i) {
        FunPrefs.setTuitionRaw(activity, "");
        activity.render();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        G.init(this);
        // b is null only on a fresh start, so an activity recreated from saved state does not pop
        // the dialog a second time.
        if (b == null && getIntent().getBooleanExtra(EXTRA_EDIT_TUITION, false)) {
            // render() 在 onResume 里跑，弹窗必须等它摆好了再盖上去
            getWindow().getDecorView().post(this::editTuition);
        }
    }
    @Override public void onResume() { super.onResume(); render(); }

    /** 每学期学费（元）—— 只用来算"每节课值多少钱"，只存本机 */
    private void editTuition() {
        EditText input = new EditText(this);
        // Prefilled with the saved raw text, not a parsed number, so the field shows exactly what
        // was stored.
        input.setText(FunPrefs.tuitionRaw(this));
        input.setSingleLine(true);
        input.setHint("例如 5500");
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setBackgroundResource(R.drawable.bg_gauge_input);  // 描边衬底
        LinearLayout holder = Ui.dialogBox(this, input, Ui.dp(this, 46f));
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("每学期学费（元）");
        dialog.setView(holder);
        dialog.setMessage("只用来算「这节课值多少钱」，只存本机。清空就不再显示。");
        dialog.setNegativeButton("取消", null);
        dialog.setNeutralButton("清空", (d, w) -> { FunPrefs.setTuitionRaw(this, ""); render(); });
        dialog.setPositiveButton("保存", (d, w) -> {
            String raw = input.getText().toString().trim();
            // 非空却解析不出 → 提示一下，不保存
            if (!raw.isEmpty() && ClassPrice.parseTuition(raw) <= 0) {
                Toast.makeText(this, "没看懂这个数，填个整数就行", Toast.LENGTH_SHORT).show();
                return;
            }
            FunPrefs.setTuitionRaw(this, raw);
            render();
        });
        dialog.show();
    }

    private void render() {
        LinearLayout p = Ui.page(this, "设置", "小玩意", "都在你手机上算，不联网、不上传");

        Ui.label(this, p, "GRADES · 成绩");
        // Tapping flips the stored flag and redraws, so the 开/关 tail always matches
        // FunPrefs.verdictOn.
        row(Ui.card(this, p), "01", "翻牌批语", "新成绩先翻出一句评语，再点一下才看分数",
                FunPrefs.verdictOn(this) ? "开" : "关",
                v -> { FunPrefs.setVerdictOn(this, !FunPrefs.verdictOn(this)); render(); });

        Ui.label(this, p, "TIMETABLE · 课表");
        LinearLayout tt = Ui.card(this, p);
        double tuition = FunPrefs.tuition(this);
        String pv;
        if (tuition <= 0) {
            pv = "填一次每学期学费，课程详情里显示「这节 ¥xx」；不填就不显示";
        } else {
            // 按*这学期*算：没导课前不知道总节数 → 别硬除，只报总价
            int total = ClassPrice.totalSections(TimetableStore.load(this), Prefs.totalWeeks(this));
            double each = ClassPrice.perSection(tuition, total);
            pv = "每学期 ¥" + ClassPrice.yuan(tuition)
                    + (each > 0 ? " · 本学期 " + total + " 节 · 每节 ¥" + ClassPrice.yuan(each) : " · 课表还是空的");
        }
        row(tt, "01", "这节课值多少钱", pv, tuition > 0 ? "改" : "填",
                v -> editTuition());
        // A null listener and an empty tail make this row text only.
        row(tt, "02", "缺勤安全气囊",
                "点开课表上的课记请假 / 缺勤 / 被点名；快到 1/3 时课块描红边",
                "", null);

        Ui.label(this, p, "SHARE · 分享卡片");
        LinearLayout sc = Ui.card(this, p);
        row(sc, "01", "学期人设卡", "按你的课表和成绩挑一个人设，生成一张图",
                "›", v -> FunCards.showPersona(this));
        row(sc, "02", "双人课表海报", "选一个同学，两人课表叠成一张长图",
                "›", v -> FunCards.pickFriend(this));
    }

    private void row(LinearLayout card, String num, String title, String sub, String tail,
                     View.OnClickListener onClick) {
        Ui.row(this, card, num, title, sub, tail, onClick);
    }
}
