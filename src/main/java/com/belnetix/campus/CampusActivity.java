/*
 * Shows the campus tab as an offline card, holding the calendar status and, for one school id, a
 * campus map entry, plus an online card with library and mail links. The page is built in onResume
 * rather than onCreate, so the calendar status line and the map download state are refreshed each
 * time the tab comes back into view. Map access is checked both when drawing and again on tap,
 * routing to MapActivity or to a login web page.
 */
package com.belnetix.campus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.AcademicCalendar;

/**
 * 校园 Tab ——
 *
 *   OFFLINE · 离线：校历、校园地图（广兰/抚州）
 *   ONLINE · 在线：预约图书馆、校园邮箱
 */
public class CampusActivity extends AppCompatActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.init(this);
    }

    @Override public void onResume() { super.onResume(); render(); }

    private void render() {
        LinearLayout page = Ui.page(this, "设置", "校园",
            "离线可看的放前面，需要联网的在后面");

        // ===== 离线 =====
        Ui.label(this, page, "OFFLINE · 离线");
        LinearLayout offline = Ui.card(this, page);

        Ui.row(this, offline, "01", "校历",
            AcademicCalendar.statusLine(WeekMath.todayDateLabel()), "›",
            this::openCalendar);

        // The map row exists only when the stored school id is "ecut"; for any other id the
        // offline card holds only the calendar row.
        if ("ecut".equals(Prefs.schoolId(this))) {
            boolean viewable = Schools.canViewCampusMaps(this);
            // 有权限时顺手预取地图
            if (viewable) CampusMaps.prefetch(this);
            // The subtitle has three states: no access, both maps already present, or not yet
            // downloaded.
            String meta = !viewable ? "广兰 / 抚州校区 · 登录统一门户后查看"
                : (CampusMaps.hasBoth(this) ? "广兰 / 抚州校区 · 已下载 · 离线查看"
                   : "广兰 / 抚州校区 · 首次联网下载，之后离线查看");
            // 未授权也给入口：点开后引导去统一门户登录
            Ui.row(this, offline, "02", "校园地图", meta, "›",
                this::openCampusMaps);
        }

        // ===== 在线 =====
        Ui.label(this, page, "ONLINE · 在线");
        LinearLayout online = Ui.card(this, page);
        Ui.row(this, online, "01", "预约图书馆", "座位 / 研讨间预约", "↗ WEB",
            this::openLibrary);
        Ui.row(this, online, "02", "校园邮箱",
            "需校园网 · 统一认证后开通", "↗ WEB", this::openMail);
    }

    private void openCalendar(View v) {
        startActivity(new Intent(this, CalendarActivity.class));
    }
    /** 地图：有权限 → MapActivity；没有 → WebShell 让登录。 */
    private void openCampusMaps(View v) {
        // Access is rechecked at tap time, because it may have changed since the page was drawn.
        if (Schools.canViewCampusMaps(this))
            startActivity(new Intent(this, MapActivity.class));
        else
            startActivity(new Intent(this, WebShellActivity.class)
                .putExtra("hint", "登录东华理工统一门户后，返回校园即可查看地图"));
    }
    private void openLibrary(View v) { CampusLinks.openLibrary(this); }
    private void openMail(View v) { CampusLinks.openMail(this); }
}
