/*
 * Shows a drawn card bitmap in a scrollable dialog and lets the user save it to the shared
 * Pictures collection or share it as a PNG. show() wires the dialog buttons to save() and share().
 * On systems older than Android 10, save() falls back to share(). Both methods report the outcome
 * in a toast rather than throwing.
 */
package com.belnetix.campus.fun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.belnetix.campus.ShareFiles;
import com.belnetix.campus.Ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** 卡片预览弹框 + 保存/分享。 */
public final class CardPreview {

    private CardPreview() {
    }

    public static void show(Activity ctx, Bitmap bmp, String name) {
        ImageView iv = new ImageView(ctx);
        // Keeps the card's aspect ratio when it is scaled to the dialog width; the ScrollView lets
        // tall cards, around 1700px, be scrolled.
        iv.setAdjustViewBounds(true);
        iv.setImageBitmap(bmp);
        iv.setContentDescription("卡片预览");
        int pad = Ui.dp(ctx, 16f);
        iv.setPadding(pad, pad / 2, pad, 0);
        ScrollView sv = new ScrollView(ctx);
        sv.addView(iv);
        new AlertDialog.Builder(ctx)
                .setView(sv)
                .setNegativeButton("关闭", null)
                .setNeutralButton("保存到相册", (d, w) -> save(ctx, bmp, name))
                .setPositiveButton("分享", (d, w) -> share(ctx, bmp, name))
                .show();
    }

    /** 写进公共相册 Pictures/Tangli；低于 Android 10 时改走分享。 */
    public static void save(Activity ctx, Bitmap bmp, String name) {
        // RELATIVE_PATH and IS_PENDING arrive with Android 10 (API 29), so older versions use the
        // share sheet instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Toast.makeText(ctx, "这个系统版本请点「分享」后选择保存", Toast.LENGTH_LONG).show();
            share(ctx, bmp, name);
            return;
        }
        ContentValues v = new ContentValues();
        // The millisecond timestamp gives each save its own file name.
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name + "-" + System.currentTimeMillis() + ".png");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Tangli");
        // The entry stays pending and hidden from other apps until the PNG is fully written; it is
        // then updated to 0.
        v.put(MediaStore.Images.Media.IS_PENDING, 1);
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IllegalStateException("相册不可用");
            try (OutputStream os = resolver.openOutputStream(uri)) {
                if (os == null || !bmp.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                    throw new IllegalStateException("写入失败");
                }
            }
            v.clear();
            v.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, v, null, null);
            Toast.makeText(ctx, "已保存到相册 · Pictures/Tangli", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Removes the half-created gallery entry so a failed save leaves no empty image
            // behind.
            if (uri != null) resolver.delete(uri, null, null);
            Toast.makeText(ctx, "保存失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static void share(Activity ctx, Bitmap bmp, String name) {
        try {
            // The file name depends only on name, so every share of the same card uses the same
            // export name.
            File f = ShareFiles.exportFile(ctx, name + ".png");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            ShareFiles.send(ctx, f, "image/png", null, "分享卡片");
        } catch (Exception e) {
            Toast.makeText(ctx, "分享失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
