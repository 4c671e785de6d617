/*
 * Builds its whole view tree in code. A WebView shows one image inside a generated HTML page. A
 * 48-high title bar is overlaid at the top and closes the screen when tapped, and a hint strip at
 * the bottom fades after a delay. The image address and the title come from the launching intent,
 * with built-in fallbacks.
 */
package com.belnetix.campus;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 校园地图全屏查看页：支持双指缩放。
 * 实现方式：WebView 加载地图图片，开起内置缩放控件 + 双指手势。
 */
public class MapActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    public static void titleClick(MapActivity activity, View view) {
        activity.onTitleClick(view);
    }

    public static void hintFade(TextView view) {
        fadeOutHint(view);
    }

    private void onTitleClick(View view) {
        finish();
    }

    private static void fadeOutHint(TextView hint) {
        // Only alpha goes to 0, over 400 ms; the view is not removed and keeps its place in the
        // layout.
        hint.animate().alpha(0f).setDuration(400).start();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.init(this);

        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // An empty url is treated like a missing one, but only a null title gets the default, so
        // an empty title shows just the arrow.
        if (url == null || url.isEmpty()) url = "file:///android_asset/campus_map.webp";
        if (title == null) title = "校园地图 · 南昌校区";

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(G.PAPER);

        // ── WebView（加载地图） ──
        WebView web = new WebView(this);
        web.setBackgroundColor(G.PAPER);
        WebSettings s = web.getSettings();
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setSupportZoom(true);
        // Wide viewport plus overview mode let the page open fitted to the screen; the viewport
        // meta below allows zoom from 1x up to 8x.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setAllowFileAccess(true);

        // Masks off the alpha byte and prints the low 24 bits as six hex digits for the CSS
        // background, e.g. 0xFF123456 becomes #123456.
        String paperHex = String.format("#%06X", G.PAPER & 0xFFFFFF);
        // The 56px top padding keeps the start of the image clear of the overlaid title bar. The
        // address is HTML-escaped so a quote in it cannot end the src attribute early.
        String html = "<html><head><meta name='viewport' content='width=device-width,"
                + "initial-scale=1,minimum-scale=1,maximum-scale=8,user-scalable=yes'>"
                + "<style>html,body{margin:0;background:" + paperHex + ";}"
                + "img{width:100%;height:auto;display:block;padding-top:56px;}</style></head>"
                + "<body><img src='" + TextUtils.htmlEncode(url) + "'></body></html>";
        // With the asset folder as base URL, a relative image address resolves against the bundled
        // assets.
        web.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        root.addView(web, Ui.match());

        // ── 顶部标题栏 ──
        TextView titleBar = new TextView(this);
        titleBar.setText("‹  " + title);
        titleBar.setTypeface(Typeface.MONOSPACE);
        titleBar.setTextSize(13);
        titleBar.setTextColor(G.INK);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        titleBar.setBackgroundColor(G.alpha(G.PAPER, 238));
        titleBar.setOnClickListener(v -> finish());
        // Added after the WebView, so it draws on top of the map.
        root.addView(titleBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));

        // ── 底部缩放提示 ──
        TextView hint = new TextView(this);
        hint.setText("双指缩放 · 拖动查看");
        hint.setTypeface(Typeface.MONOSPACE);
        hint.setTextSize(11);
        hint.setTextColor(G.MUTE);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 28));
        lp.gravity = Gravity.BOTTOM;
        hint.setBackgroundColor(G.alpha(G.PAPER, 221));
        // Added last, so it sits above both the map and the title bar; fadeOutHint is posted to
        // start 2.5 s after creation.
        root.addView(hint, lp);

        // 渐隐提示
        hint.postDelayed(() -> fadeOutHint(hint), 2500);

        setContentView(root);
        getWindow().setStatusBarColor(G.PAPER);
        getWindow().setNavigationBarColor(G.PAPER);
    }

}
