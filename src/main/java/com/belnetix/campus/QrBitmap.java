/*
 * Encodes arbitrary text as a QR code with ZXing and paints the module matrix into an ARGB_8888
 * bitmap, using fg for set modules and bg elsewhere. Any exception during encoding or bitmap
 * creation makes make return null instead of throwing.
 */
package com.belnetix.campus;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;

/** 任意文本转二维码 Bitmap（ZXing）：低纠错、margin=1。
 *  失败返回 null。 */
public final class QrBitmap {
    private QrBitmap(){}
    /** content → size×size QR Bitmap，码点用 fg、底用 bg。 */
    @Nullable
    public static Bitmap make(@NonNull String content, int size, int fg, int bg) {
        try {
            EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Error correction level L gives the fewest modules for a given text, and a margin of
            // 1 leaves a one-module quiet zone.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix m = new QRCodeWriter()
                    .encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            // The matrix is read as (x, y), while the pixel array is row-major, hence y*w+x. Width
            // and height come from the matrix, which ZXing enlarges beyond size when the code
            // needs more room.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = m.get(x, y) ? fg : bg;
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) { return null; }
    }
}
