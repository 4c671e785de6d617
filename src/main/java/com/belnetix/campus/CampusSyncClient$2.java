/*
 * Steers a CampusSyncClient's WebView through the campus login flow and decides, on each finished
 * page, what the sync does next. Navigations are filtered and bare campus hosts rewritten before
 * loading. Page starts and main-frame errors only go to the debug log. The decisions read the
 * client's shared flags finished, directAttempted, fallbackStarted and cardClicked.
 */
package com.belnetix.campus;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class CampusSyncClient$2 extends WebViewClient {
    final CampusSyncClient client;

    public CampusSyncClient$2(CampusSyncClient client) {
        this.client = client;
    }

    private void checkTrustLoginWall() {
        String currentUrl = client.webView.getUrl();
        // Runs from a delayed post, so it rereads the WebView's current URL: if the sync already
        // finished or the page has left the wall, nothing happens.
        if (client.finished || currentUrl == null || !CampusSyncClient.isTrustLoginWall(currentUrl)) {
            return;
        }
        Prefs.setPortalSession(client.appContext, false);
        client.fail("零信任网关登录已失效，请先在设置页重新登录");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        client.dlog(client.kind.label + " page: " + url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String rewritten = WebShellActivity.rewriteBareCampusHost(url);
        // Returning true without loading anything blocks a disallowed URL outright.
        if (!client.isAllowed(rewritten)) {
            return true;
        }
        // A changed URL is loaded explicitly and the original navigation cancelled, while
        // unchanged URLs load normally.
        if (!rewritten.equals(url)) {
            view.loadUrl(rewritten);
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) {
            return;
        }
        client.dlog(client.kind.label + " page error: " + error.getDescription() + " @ " + request.getUrl());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        client.dlog(client.kind.label + " finished: " + url);
        if (client.finished || url == null) {
            return;
        }
        // Other schools' pages go to a separate handler, skipping the login-page checks below.
        if (!client.school.isEcut()) {
            client.onOtherSchoolPage(url);
            return;
        }
        client.capturePortalHost(url);
        if (CampusSyncClient.isLoginPage(url)) {
            // A login page after a direct attempt falls back to ehall only once; after a card
            // click in the fallback it is treated as transient, and only then does it count as an
            // expired portal session.
            if (client.directAttempted && !client.fallbackStarted) {
                client.startEhallFallback("教务直达需要重新认证");
                return;
            }
            if (client.fallbackStarted && client.cardClicked) {
                client.dlog(client.kind.label + " login page after card click, waiting for retry");
                return;
            }
            Prefs.setPortalSession(client.appContext, false);
            client.fail("统一门户登录已失效，请先在设置页重新登录");
            return;
        }
        if (CampusSyncClient.isTrustLoginWall(url)) {
            // 零信任网关登录墙：宽限一段，仍停在登录墙就判失效
            client.handler.postDelayed(this::checkTrustLoginWall, 6000L);
            return;
        }
        if (client.kind == CampusSyncClient.Kind.TIMETABLE && client.isTimetablePage(url)) {
            client.requestData();
        } else if (client.kind == CampusSyncClient.Kind.GRADES && client.isGradesPage(url)) {
            client.requestData();
        } else {
            // Any page that is neither a target page nor an ehall URL ends here without action.
            if (!CampusSyncClient.isEhallUrl(url)) {
                return;
            }
            client.checkEhallLogin();
        }
    }
}
