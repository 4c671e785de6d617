/*
 * Builds a screen that shares the stored timetable. It loads the timetable and encodes it,
 * together with the share name and schedule settings, into one text payload. That payload is shown
 * as a QR image, and two buttons send or copy a message that contains it. With no courses, or when
 * encoding throws, the page shows only a message and stops. QR rendering converts ZXing's bit
 * matrix into an ARGB bitmap and yields null on failure; the text share still works in that case.
 */
package com.belnetix.campus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belnetix.campus.data.Timetable;
import com.belnetix.campus.data.TimetableShare;
import com.belnetix.campus.data.TimetableStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;

/** 课表分享：生成二维码和分享码，供同学扫描或粘贴导入。 */
public class ShareActivity extends AppCompatActivity {

    /**
     * Low error correction lets a symbol carry the most data, and a one-module margin keeps the
     * quiet zone thin. Any exception, such as content beyond QR capacity, returns null instead of
     * a bitmap.
     */
    private static Bitmap qr(String content, int size) {
        try {
            EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            // Dimensions are read back from the matrix rather than assumed to equal size, so the
            // pixel array always matches what the encoder produced.
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major layout puts pixel (x, y) at y*w + x; with w = 900, (3, 2) is index
                    // 1803. Light modules use the card's off-white so the image blends into its
                    // frame.
                    px[y * w + x] = m.get(x, y) ? 0xFF111111 : 0xFFFBFAF7;
                }
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        G.init(this);
        LinearLayout root = Ui.page(this, "同学", "分享我的课表", "只包含课程名、地点、时间和周次");

        Timetable tt = TimetableStore.load(this);
        // Without courses there is nothing to encode, so the page shows a hint and returns before
        // any QR or buttons are built.
        if (tt.courses.isEmpty()) {
            Ui.label(this, root, "EMPTY");
            Ui.text(this, root, "还没有课表。先在课表页同步或导入。", 14, G.SUB);
            return;
        }
        String payload;
        try {
            // On an encoding failure the exception message is shown and the method returns,
            // leaving no QR or share buttons.
            payload = TimetableShare.encode(tt, Prefs.shareName(this),
                    ScheduleSettingsStore.load(this).toShare());
        } catch (Exception e) {
            Ui.text(this, root, "生成失败：" + e.getMessage(), 14, G.ACCENT);
            return;
        }

        // 二维码卡
        FrameLayout qrBox = new FrameLayout(this);
        GradientDrawable box = new GradientDrawable();
        box.setCornerRadius(Ui.dp(this, 8));
        box.setColor(0xFFFBFAF7);
        box.setStroke(Math.max(1, Ui.dp(this, 1)), G.LINE);
        qrBox.setBackground(box);
        int pad = Ui.dp(this, 16);
        qrBox.setPadding(pad, pad, pad, pad);
        ImageView iv = new ImageView(this);
        iv.setAdjustViewBounds(true);
        // The bitmap is rendered at 900 px; adjustViewBounds lets the view scale it to the card
        // width while keeping its aspect ratio.
        Bitmap bmp = qr(payload, 900);
        if (bmp != null) iv.setImageBitmap(bmp);
        qrBox.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = Ui.dp(this, 20);
        root.addView(qrBox, cardLp);

        TextView info = new TextView(this);
        // For example, 12 courses with a 1500-character payload shows "12 门课 · 1500 字符". The "use
        // share code" note is appended whenever qr returned null.
        info.setText(tt.courses.size() + " 门课  ·  " + payload.length() + " 字符"
                + (bmp == null ? "  ·  太长，请用分享码" : ""));
        info.setTypeface(Typeface.MONOSPACE);
        info.setTextSize(11);
        info.setTextColor(G.MUTE);
        info.setGravity(Gravity.CENTER);
        info.setPadding(0, Ui.dp(this, 8), 0, 0);
        root.addView(info, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // An empty share name falls back to a first-person word. The payload sits after a newline
        // at the end, so the receiver can paste the whole message.
        String msg = (Prefs.shareName(this).isEmpty() ? "我" : Prefs.shareName(this))
                + "的课表，用「烫梨」→ 设置 → 同学 → 粘贴分享码 导入：\n" + payload;

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons capture the same msg; sending goes through a chooser so the user picks the
        // target app.
        TextView send = Ui.button(this, "发给同学", true, v -> {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(i, "发给同学"));
        });
        TextView copy = Ui.button(this, "复制分享码", false, v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("烫梨课表", msg));
            Toast.makeText(this, "已复制，去微信粘贴给同学", Toast.LENGTH_SHORT).show();
        });
        // Zero width with weight 1 splits the row evenly between the two buttons, and the left
        // margin on the second button forms the gap.
        row.addView(send, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1));
        LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1);
        l2.leftMargin = Ui.dp(this, 10);
        row.addView(copy, l2);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = Ui.dp(this, 16);
        root.addView(row, rowLp);

        TextView hint = new TextView(this);
        hint.setText("面对面：对方在「同学 → 扫同学的二维码」扫这张图。\n"
                + "不在身边：发分享码，对方复制整段消息后点「粘贴分享码」。");
        hint.setTextSize(12);
        hint.setTextColor(G.SUB);
        hint.setLineSpacing(0, 1.3f);
        hint.setPadding(0, Ui.dp(this, 16), 0, 0);
        root.addView(hint);
    }
}
