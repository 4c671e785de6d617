/*
 * Downloads a release package into a private cache folder, checks it, and hands it to the system
 * installer. start reuses an already verified file. Otherwise a background thread tries each entry
 * from sources in order: download writes a ".part" file, verify checks it, and only a file that
 * passes is renamed to its final name and given to install. A main-thread Handler carries progress
 * and errors to the dialog. A shared one-element boolean array carries cancellation from the
 * dialog's button into the download loop. cleanup prunes stale files from the same folder.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 应用内更新安装:下到私有缓存 → 校验(校验值/包名/版本/签名)→ 交系统。
 */
public final class UpdateInstaller {

  /**
   * Called from the download thread with bytes written so far; total is zero or negative when no
   * size is known.
   */
  public interface Progress {
    void on(long done, long total);
  }

  /**
   * label appears in status and failure text; url is fetched as given.
   */
  public static final class Source {
    final String label;
    final String url;

    public Source(String label, String url) {
      this.label = label;
      this.url = url;
    }
  }

  // 国内镜像:对 github 资源做反代
  private static final String MIRROR = "https://ghfast.top/";
  // 官网下载地址前缀,后面接版本号和 .apk
  private static final String SITE = "https://downloads.example/download/tangli-";
  // 下载文件大小上限
  private static final long MAX_BYTES = 200L * 1024 * 1024;
  /**
   * Cache subfolder shared by dir, target, cleanup and the sweep in start.
   */
  private static final String DIR = "updates";

  /**
   * 下载源顺序:镜像(github 地址才有)→ 官网(要有版本号)→ GitHub 直连。
   * label 是给人看的,会出现在失败提示里
   */
  public static List<Source> sources(Updater.Release release) {
    // A null apkUrl becomes empty, so the later prefix and isEmpty checks need no null handling.
    String url = release.apkUrl != null ? release.apkUrl : "";
    List<Source> list = new ArrayList<>();
    if (url.startsWith("https://github.com/")) {
      list.add(new Source("加速镜像", MIRROR + url));
    }
    // 没版本号就不加官网这一路
    String version = release.tag != null ? release.tag.replaceFirst("^[vV]", "") : "";
    // Example: tag "v1.4.0" loses its leading v and gives a URL ending "1.4.0.apk"; an empty or
    // null tag skips this source.
    if (!version.isEmpty()) {
      list.add(new Source("烫梨官网", SITE + version + ".apk"));
    }
    // If both URL and tag are empty the list is empty, start's loop never runs, and the failure
    // dialog shows no reason line.
    if (!url.isEmpty()) {
      list.add(new Source("GitHub", url));
    }
    return list;
  }

  /**
   * 点更新入口:缓存里已经有校验过的现成包就不下了直接装,此外整个缓存目录清空重来
   */
  public static void start(Activity activity, Updater.Release release) {
    // The final file name depends only on the tag, so a package verified on an earlier attempt is
    // found again here.
    File target = target(activity, release);
    if (target.exists() && verify(activity, target, release) == null) {
      install(activity, target, release);
      return;
    }
    // 旧的(上个版本的包/中断的半拉子)全删
    File[] old = dir(activity).listFiles();
    // listFiles is null when the folder can't be listed; otherwise everything except the target
    // goes, including leftover .part files.
    if (old != null) {
      for (File f : old) {
        if (!f.equals(target)) {
          f.delete();
        }
      }
    }
    // ---- 进度弹窗 ----
    float d = activity.getResources().getDisplayMetrics().density;
    LinearLayout ll = new LinearLayout(activity);
    ll.setOrientation(LinearLayout.VERTICAL);
    // Converts dp to pixels, e.g. 24 dp at density 2.0 is 48 px.
    int hp = Math.round(24 * d), vp = Math.round(8 * d);
    ll.setPadding(hp, vp, hp, 0);
    LinearProgressIndicator pi = new LinearProgressIndicator(activity);
    pi.setIndeterminate(true);
    // A scale of 1000 gives tenths of a percent; the bar stays indeterminate until a positive
    // total arrives.
    pi.setMax(1000);
    ll.addView(pi, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    TextView status = new TextView(activity);
    status.setTextSize(13);
    status.setTextColor(G.SUB);
    status.setPadding(0, Math.round(12 * d), 0, 0);
    status.setText("正在连接…");
    ll.addView(status);
    // The array lets the Cancel button's lambda and the worker share one flag, polled between
    // sources and between reads.
    boolean[] cancel = {false};
    AlertDialog dlg = new AlertDialog.Builder(activity)
        .setTitle("下载 " + release.tag)
        .setView(ll)
        .setCancelable(false)
        .setNegativeButton("取消", (x, y) -> cancel[0] = true)
        .show();
    Handler ui = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      String lastErr = "";
      for (Source s : sources(release)) {
        if (cancel[0]) {
          return;
        }
        ui.post(() -> {
          pi.setIndeterminate(true);
          status.setText("正在从" + s.label + "下载…");
        });
        // Each attempt starts from an empty ".part" file, so a partial download never carries the
        // name that start checks for reuse.
        File tmp = new File(dir(activity), target.getName() + ".part");
        tmp.delete();
        String err = download(s, tmp, release.size, cancel, (done, total) ->
            ui.post(() -> {
              if (total > 0) {
                pi.setIndeterminate(false);
                // Example: 5 MB of 20 MB gives 5*1000/20 = 250, a quarter of the bar; the
                // multiplication is done in long.
                pi.setProgressCompat((int) (done * 1000 / total), false);
              }
              status.setText(String.format(java.util.Locale.US, "%s · %.1f / %s MB", s.label,
                  done / 1048576.0,
                  total > 0 ? String.format(java.util.Locale.US, "%.1f", total / 1048576.0) : "?"));
            }));
        if (err == null) {
          ui.post(() -> status.setText("正在校验安装包…"));
          err = verify(activity, tmp, release);
          // If the rename fails the attempt counts as a save failure and the next source is tried.
          if (err == null && tmp.renameTo(target)) {
            ui.post(() -> {
              // The file is already in place, so the next tap of update installs it through the
              // reuse check.
              if (activity.isFinishing() || activity.isDestroyed()) {
                return; // 页面已退出:包已落盘,下次点更新直接装
              }
              if (dlg.isShowing()) {
                dlg.dismiss();
              }
              install(activity, target, release);
            });
            return;
          }
          err = err != null ? err : "保存失败";
        }
        tmp.delete();
        if (cancel[0]) {
          return;
        }
        // Only the latest failure reaches the dialog; every failure goes to the diagnostic log.
        lastErr = s.label + "：" + err;
        DiagLog.log(activity, "update", "下载失败 " + lastErr);
      }
      if (cancel[0]) {
        return;
      }
      String last = lastErr;
      ui.post(() -> {
        if (activity.isFinishing() || activity.isDestroyed()) {
          return;
        }
        if (dlg.isShowing()) {
          dlg.dismiss();
        }
        new AlertDialog.Builder(activity)
            .setTitle("没下载成功")
            .setMessage((last.isEmpty() ? "" : last + "\n\n")
                + "可以去发布页用浏览器下载。")
            .setNegativeButton("关闭", null)
            .setPositiveButton("打开发布页", (x, y) ->
                Updater.open(activity, release.pageUrl != null && !release.pageUrl.isEmpty()
                    ? release.pageUrl : "https://github.com/example-dev/tangli/releases"))
            .show();
      });
    }, "update-download").start();
  }

  private static File target(Context c, Updater.Release r) {
    String tag = r.tag != null ? r.tag : "new";
    // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
    // e.g. "v2.0/beta" yields "v2.0_beta".
    tag = tag.replaceAll("[^0-9A-Za-z._-]", "_");
    return new File(dir(c), "tangli-" + tag + ".apk");
  }

  /**
   * 下到 {@code file}(覆盖写)。返回 null = 成功,否则给人看的中文错误原因(取消时
   * 调用处发现 cancel 自己就不提示了)。尺寸和预期不符直接放弃。
   */
  public static String download(Source s, File file, long expect, boolean[] cancel, Progress pg) {
    int code = -1;
    HttpURLConnection conn = null;
    try {
      // 重定向手动跟,最多 6 次,只接受跳到 https
      String url = s.url;
      // Redirects are followed by hand so each target can be checked; after six 3xx hops the code
      // is still 3xx and the next check reports it.
      for (int hop = 0; hop < 6; hop++) {
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(15000); // 下载期间流不下来这么久就是死了
        conn.setRequestProperty("User-Agent", "tangli-android");
        code = conn.getResponseCode();
        if (code / 100 != 3) {
          break;
        }
        String loc = conn.getHeaderField("Location");
        conn.disconnect();
        conn = null;
        if (loc == null) {
          return "跳转地址为空";
        }
        // A relative Location such as "/files/a.apk" is resolved against the current URL before
        // the https check.
        String next = new URL(new URL(url), loc).toString(); // 相对跳转按当前地址取
        if (!next.startsWith("https://")) {
          return "不安全的跳转";
        }
        url = next;
      }
      if (code / 100 == 3) {
        return "跳转次数过多";
      }
      if (code != HttpURLConnection.HTTP_OK) {
        return "HTTP " + code;
      }
      // Content-Length 缺失时用发布信息里的 size
      long total = conn.getContentLengthLong();
      // Example: no Content-Length and release size 1000 gives total 1000; with neither, total
      // stays non-positive and both size checks are skipped.
      if (total <= 0) {
        total = expect;
      }
      // A mismatch with the release size is rejected before any byte is written.
      if (expect > 0 && total > 0 && total != expect) {
        return "文件大小不对";
      }
      long done = 0;
      long lastUi = 0;
      try (InputStream in = conn.getInputStream();
           FileOutputStream out = new FileOutputStream(file)) {
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
          if (cancel[0]) {
            return "已取消";
          }
          out.write(buf, 0, n);
          done += n;
          long now = System.currentTimeMillis();
          // Progress is throttled to about one callback per 150 ms; the call after the loop
          // reports the exact final count.
          if (now - lastUi > 150) {
            pg.on(done, total);
            lastUi = now;
          }
          // Checked after each write, and it applies even when no size is known.
          if (done > MAX_BYTES) {
            return "文件太大";
          }
        }
        // Flushes to storage before closing, so verify and later reuse read the whole file.
        out.getFD().sync();
      }
      pg.on(done, total);
      if (total > 0 && done != total) {
        return "下载不完整";
      }
      return null;
    } catch (java.net.UnknownHostException e) {
      return "连不上";
    } catch (java.net.SocketTimeoutException e) {
      return "超时";
    } catch (Exception e) {
      // Any other failure is reported by its exception class name.
      return e.getClass().getSimpleName();
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /**
   * Two lowercase hex digits per byte, so a 32-byte digest becomes 64 characters.
   */
  private static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      sb.append(String.format(Locale.US, "%02x", x));
    }
    return sb.toString();
  }

  /** 校验都过了:交给系统,缺"安装未知应用"权限先引导去开 */
  private static void install(Activity activity, File file, Updater.Release release) {
    // From API 26 installing needs per-app permission; the verified file stays cached, so
    // returning from settings needs no new download.
    if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(activity)
          .setTitle("需要允许烫梨安装更新")
          .setMessage("安装包已下载并校验好。系统要求先在设置里打开「允许安装未知应用」，" +
              "打开后回来再点一次「更新」就会直接安装，不用重新下载。")
          .setNegativeButton("取消", null)
          .setPositiveButton("去打开", (x, y) -> {
            // If the per-app settings screen can't be opened, general security settings are shown
            // instead.
            try {
              activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception e) {
              activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            }
          })
          .show();
      return;
    }
    try {
      // The authority is the package name plus ".fileprovider", and the read grant lets the
      // installer open the private cache file.
      Uri uri = FileProvider.getUriForFile(activity,
          activity.getPackageName() + ".fileprovider", file);
      activity.startActivity(new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    } catch (Exception e) {
      // 拉不起安装器就退回发布页
      Updater.open(activity, release.pageUrl != null && !release.pageUrl.isEmpty()
          ? release.pageUrl : "https://github.com/example-dev/tangli/releases");
    }
  }

  /** 流式 sha256,不把整包读进内存 */
  public static String sha256(File f) throws IOException, java.security.NoSuchAlgorithmException {
    java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[16 * 1024];
      int n;
      while ((n = in.read(buf)) > 0) {
        md.update(buf, 0, n);
      }
    }
    return hex(md.digest());
  }

  /** 落地前逐项核对。null = 放行 */
  public static String verify(Context c, File file, Updater.Release release) {
    try {
      // 发布信息带了 sha256 就比,防镜像传坏/传歪
      if (release.sha256 != null && !release.sha256.isEmpty()
          && !release.sha256.equalsIgnoreCase(sha256(file))) {
        return "校验值不对（文件可能被改过）";
      }
      PackageInfo pi = archiveInfo(c, file);
      if (pi == null) {
        return "不是有效的安装包";
      }
      if (!c.getPackageName().equals(pi.packageName)) {
        return "不是烫梨的安装包";
      }
      // Any version code of 62 or lower is refused.
      if (versionCode(pi) <= BuildConfig.VERSION_CODE) {
        return "版本没有比现在新";
      }
      // 签名:装着的签名集合非空且和新包一致才放行。集合比对,覆盖轮换后的证书历史
      Set<String> installed = certs(Build.VERSION.SDK_INT >= 28
          ? c.getPackageManager().getPackageInfo(c.getPackageName(),
          PackageManager.GET_SIGNING_CERTIFICATES)
          : c.getPackageManager().getPackageInfo(c.getPackageName(),
              PackageManager.GET_SIGNATURES));
      // Both sides are sets of SHA-256 certificate fingerprints; an empty installed set is never
      // accepted.
      Set<String> downloaded = certs(pi);
      if (!installed.isEmpty() && installed.equals(downloaded)) {
        return null;
      }
      return "签名和已安装的不一致";
    } catch (Exception e) {
      return "校验出错";
    }
  }

  /** 带签名一起读 */
  private static PackageInfo archiveInfo(Context c, File file) {
    // Same flag choice as for the installed package, so both sides of the comparison hold the same
    // kind of certificate data.
    int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
    return c.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
  }

  private static long versionCode(PackageInfo pi) {
    return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
  }

  /**
   * Deletes every file that is not an .apk, can't be parsed, or has version code 62 or lower,
   * keeping a newer package for reuse.
   */
  public static void cleanup(Context c) {
    File[] files = new File(c.getCacheDir(), DIR).listFiles();
    if (files == null) {
      return;
    }
    for (File x : files) {
      PackageInfo pi;
      // 不是 apk、读不出包信息或版本不高于 62 的都清掉
      if (!x.getName().endsWith(".apk") || (pi = archiveInfo(c, x)) == null
          || versionCode(pi) <= BuildConfig.VERSION_CODE) {
        x.delete();
      }
    }
  }

  private static Set<String> certs(PackageInfo pi)
      throws java.security.NoSuchAlgorithmException {
    Signature[] sigs;
    // With several signers the current signer set is used; with one signer, the rotation history
    // is used.
    if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
      sigs = pi.signingInfo.hasMultipleSigners()
          ? pi.signingInfo.getApkContentsSigners()
          : pi.signingInfo.getSigningCertificateHistory();
    } else {
      sigs = pi.signatures;
    }
    HashSet<String> out = new HashSet<>();
    if (sigs == null) {
      return out;
    }
    // One digest object serves every certificate, since digest() resets it after each call.
    java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
    for (Signature s : sigs) {
      out.add(hex(md.digest(s.toByteArray())));
    }
    return out;
  }

  /**
   * Creates the folder on demand before callers list or write into it.
   */
  private static File dir(Context c) {
    File d = new File(c.getCacheDir(), DIR);
    if (!d.exists()) {
      //noinspection ResultOfMethodCallIgnored
      d.mkdirs();
    }
    return d;
  }

  private UpdateInstaller() {}
}
