/*
 * Files handed to other apps. exportFile names a file in cache/exports, the folder that
 * res/xml/file_paths.xml shares as "exports", and send offers it through the system share sheet
 * as a content URI of the app's FileProvider, with a read grant for the receiving app.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/** 导出文件与系统分享。 */
public final class ShareFiles {
    private ShareFiles() {}

    /** Must match the cache-path entry in res/xml/file_paths.xml. */
    private static final String EXPORT_DIR = "exports";

    /** 导出目录（cache/exports）里的文件；目录建不出来时抛出。 */
    public static File exportFile(Context context, String name) throws IOException {
        File dir = new File(context.getCacheDir(), EXPORT_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("无法创建导出目录");
        }
        return new File(dir, name);
    }

    /** 通过 FileProvider 分享文件；subject 为 null 时不带主题。 */
    public static void send(Activity activity, File file, String mime, String subject,
                            String chooserTitle) {
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mime);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        if (subject != null) send.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The clip data carries the grant through the chooser to the app the user picks.
        send.setClipData(ClipData.newRawUri(file.getName(), uri));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, chooserTitle));
    }
}
