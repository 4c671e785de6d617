/*
 * Helps the user find the school's portal address when the directory has none or a stale one.
 * SchoolPicker starts it with the school name as extra "query"; it opens a web search for
 * "<name> 教务系统" in a WebView. The user follows a result to the school's login page, the bar at
 * the bottom shows that page's address and a guess of the system type, and "用这个网址" asks once
 * before returning the address as extra "url" with RESULT_OK. Back steps back through the pages
 * first, then leaves without a result.
 */
package com.belnetix.campus;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.SchoolProfile;

import java.util.Locale;

/** 帮我找：网页搜「校名 教务系统」，点进登录页后一键带回网址。 */
public class SchoolFinderActivity extends AppCompatActivity {

    /** 搜索页，关键字接在后面。 */
    static final String SEARCH_URL = "https://cn.bing.com/search?q=";
    /** 搜索站自己的页面（结果页、跳转页）不算候选网址。 */
    private static final String SEARCH_HOST = "bing.com";

    private WebView web;
    private TextView urlView;
    private TextView hint;
    private TextView use;
    /** Address of the last finished page; null before the first page loads. */
    private String pageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.init(this);
        setContentView(R.layout.activity_school_finder);
        findViewById(R.id.finder_back).setOnClickListener(v -> finish());
        web = findViewById(R.id.finder_web);
        urlView = findViewById(R.id.finder_url);
        hint = findViewById(R.id.finder_hint);
        use = findViewById(R.id.finder_use);
        EditText query = findViewById(R.id.finder_query);

        String name = getIntent().getStringExtra("query");
        if (name == null) name = "";
        query.setText(name);
        query.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            search(query.getText().toString());
            return true;
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { onPage(url); }
        });
        use.setOnClickListener(v -> confirm());
        onPage(null);
        search(name);
    }

    private void search(String name) {
        web.loadUrl(SEARCH_URL + Uri.encode(name.trim() + " 教务系统"));
    }

    /** 页面加载完：更新地址栏与提示，只有学校网页才能点「用这个网址」。 */
    private void onPage(String url) {
        pageUrl = url;
        boolean ok = isCandidate(url);
        urlView.setText(url == null ? "" : url);
        if (!ok) {
            hint.setText("在搜索结果里点进你们学校的教务登录页");
        } else {
            SchoolProfile.Vendor v = SchoolProfile.guessVendor(url);
            hint.setText(v == SchoolProfile.Vendor.OTHER
                    ? "没认出教务系统类型；确认这是你们学校的教务登录页，再点下面"
                    : "看起来是" + v.label + "教务；确认是你们学校的，点下面带回去");
        }
        use.setEnabled(ok);
        use.setAlpha(ok ? 1f : 0.45f);
    }

    /** 候选网址：能解析出带点的域名，且不是搜索站自己的页面。 */
    private static boolean isCandidate(String url) {
        if (url == null || SchoolProfile.normalizeUrl(url) == null) return false;
        String host = SchoolProfile.hostOf(url).toLowerCase(Locale.ROOT);
        return !host.equals(SEARCH_HOST) && !host.endsWith("." + SEARCH_HOST);
    }

    private void confirm() {
        String url = pageUrl;
        if (!isCandidate(url)) return;
        new AlertDialog.Builder(this)
                .setTitle("用这个网址？")
                .setMessage(url + "\n\n带回去之后还能在「自定义学校」里改校名和系统类型。")
                .setNegativeButton("再看看", null)
                .setPositiveButton("就是它", (d, w) -> returnUrl(url, d, w))
                .show();
    }

    private void returnUrl(String url, DialogInterface d, int which) {
        setResult(RESULT_OK, new Intent().putExtra("url", url));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the visited pages before leaving without a result.
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
