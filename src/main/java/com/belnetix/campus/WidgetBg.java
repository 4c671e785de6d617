/*
 * Lets the user pick a photo, stores it as a downscaled, orientation-corrected JPEG in app files,
 * and later renders it into a widget background bitmap. importFrom is the single writer of the
 * stored file and turns the image-enabled preference on; active requires both that preference and
 * the file, and clear removes both. compose reads the file back through loadSource, crops and
 * scales it to the widget's pixel size, samples its brightness to choose the text colour, then
 * paints rounded corners, the mask and an edge into a fresh bitmap that the caller receives in a
 * Look.
 */
package com.belnetix.campus;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.belnetix.campus.data.WidgetLook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 桌面控件自定义背景：从相册选一张图，缩放并按 EXIF 校正方向后落盘；
 * 合成时中心裁切、圆角、遮罩，并取样检测亮度。
 */
final class WidgetBg {

    private WidgetBg() {}

    static final int FULL = Integer.MAX_VALUE;

    /** 选图请求码。 */
    static final int REQ_PICK = 2003;

    private static final String FILE = "widget_bg.jpg";

    /** 遮罩底色：夜间深色、日间浅色。 */
    static final int MASK_NIGHT = 0x1C1C1A;
    static final int MASK_DAY = 0xF8F7F3;

    /** 头部亮度取样带：合成区域宽、高的比例。 */
    static final float BAND_WIDE_W = 0.88f;
    static final float BAND_WIDE_H = 0.34f;

    /**
     * Top and bottom fractions for the chip band; compose passes chipBand[0] as the top and
     * chipBand[1] as the bottom of a regionStats sample, so {0.31, 1.0} spans from 31% of the
     * height down to the bottom edge.
     */
    static final float[] CHIPS_WIDE = {0.31f, 1.0f};

    public static boolean active(Context context) {
        // The preference alone is not enough, because the file can be missing even while the flag
        // is still set.
        return Prefs.widgetBgImage(context) && file(context).isFile();
    }

    public static void clear(Context context, boolean resetMask) {
        file(context).delete();
        Prefs.setWidgetBgImage(context, false);
        // With resetMask set, the mask level is reset to 35 along with the image.
        if (resetMask) Prefs.setWidgetMask(context, WidgetLook.MASK_DEFAULT);
    }

    public static File file(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), FILE);
    }

    public static int maskColor(boolean night) {
        return night ? MASK_NIGHT : MASK_DAY;
    }

    public static float cornerPx(Context context) {
        // From API 31 the system widget corner radius is used, so the baked corners match the
        // launcher's clipping; if that lookup throws, the code falls back to 20dp.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                return context.getResources().getDimension(android.R.dimen.system_app_widget_background_radius);
            } catch (Exception ignored) {
            }
        }
        return context.getResources().getDisplayMetrics().density * 20f;
    }

    /** 控件当前尺寸（dp），取不到时用默认值。 */
    public static int[] sizeDp(AppWidgetManager manager, int id) {
        return sizeDp(manager, id, 250, 165);
    }

    /**
     * Reads min width and max height first and only tries the opposite bound when a value is
     * missing or zero; any exception or missing bundle falls back to defW×defH, for example {250,
     * 165} from the two-argument overload.
     */
    public static int[] sizeDp(AppWidgetManager manager, int id, int defW, int defH) {
        int w = 0, h = 0;
        try {
            Bundle options = manager.getAppWidgetOptions(id);
            if (options != null) {
                w = options.getInt("appWidgetMinWidth");
                h = options.getInt("appWidgetMaxHeight");
                if (w <= 0) w = options.getInt("appWidgetMaxWidth");
                if (h <= 0) h = options.getInt("appWidgetMinHeight");
            }
        } catch (Exception ignored) {
        }
        return new int[]{w > 0 ? w : defW, h > 0 ? h : defH};
    }

    /** 按 EXIF 方向值把旋转/镜像追加到矩阵上。 */
    public static void exifMatrix(Matrix matrix, int orientation) {
        // Each case appends to whatever is already in the matrix, so importFrom's scale is applied
        // first and the rotation or mirror after it; orientation 1 and any unknown value leave the
        // matrix untouched.
        switch (orientation) {
            case 2:
                matrix.postScale(-1f, 1f);
                return;
            case 3:
                matrix.postRotate(180f);
                return;
            case 4:
                matrix.postScale(1f, -1f);
                return;
            case 5:
                matrix.postRotate(90f);
                matrix.postScale(-1f, 1f);
                return;
            case 6:
                matrix.postRotate(90f);
                return;
            case 7:
                matrix.postRotate(-90f);
                matrix.postScale(-1f, 1f);
                return;
            case 8:
                matrix.postRotate(270f);
                return;
            default:
        }
    }

    public static void pick(Activity activity) {
        // From API 33 the system photo picker is tried first; if no activity handles it, the code
        // falls through to the document picker, and a toast appears only when that fails as well.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                activity.startActivityForResult(
                        new Intent("android.provider.action.PICK_IMAGES").setType("image/*"), REQ_PICK);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE").setType("image/*");
        try {
            activity.startActivityForResult(intent, REQ_PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没找到能选图片的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /** 从选中的图导入：限制长边、按 EXIF 校正方向，先写临时文件再改名落盘。 */
    public static boolean importFrom(Context context, Uri uri) {
        // Returns true only after the JPEG is in place and the preference is set; every failure
        // path returns false and leaves the preference as it was.
        if (uri == null) return false;
        Context app = context.getApplicationContext();
        Bitmap decoded = null, transformed = null;
        try {
            // The first pass reads only the dimensions, so an oversized photo never has to be
            // fully decoded just to choose a sample size.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                if (in == null) return false;
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;
            // The content URI is opened again for each pass because a stream consumed by
            // decodeStream cannot be rewound.
            int sample = WidgetLook.sampleSize(bounds.outWidth, bounds.outHeight, WidgetLook.STORE_LONG_SIDE);
            // 内存不足时采样翻倍重试，最多三次
            for (int attempt = 0; attempt < 3 && decoded == null; attempt++) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
                try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                    if (in == null) return false;
                    decoded = BitmapFactory.decodeStream(in, null, opts);
                } catch (OutOfMemoryError oom) {
                    decoded = null;
                }
                // Doubling happens after every attempt, but the loop stops as soon as a decode
                // succeeds; after three out-of-memory failures the sample has grown to eight times
                // its start and the import gives up.
                sample *= 2;
            }
            if (decoded == null) return false;

            // EXIF is read from a third, separate stream; if it cannot be read, orientation stays
            // 1 (no transform) rather than failing the import.
            int orientation = 1;
            InputStream exifIn = null;
            try {
                exifIn = app.getContentResolver().openInputStream(uri);
                if (exifIn != null) {
                    orientation = new ExifInterface(exifIn).getAttributeInt("Orientation", 1);
                }
            } catch (Exception e) {
                orientation = 1;
            } finally {
                if (exifIn != null) {
                    try {
                        exifIn.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // The matrix scales the decoded bitmap to the long-side limit before the EXIF
            // transform, so one createBitmap call both resizes and reorients.
            int[] size = WidgetLook.fitLongSide(decoded.getWidth(), decoded.getHeight(), WidgetLook.STORE_LONG_SIDE);
            Matrix matrix = new Matrix();
            matrix.postScale((float) size[0] / decoded.getWidth(), (float) size[1] / decoded.getHeight());
            exifMatrix(matrix, orientation);
            transformed = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(),
                    matrix, true);
            File target = file(app);
            // Writing to a .tmp file first keeps a half-written JPEG from ever sitting at the real
            // path.
            File tmp = new File(target.getPath() + ".tmp");
            boolean written;
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                written = transformed.compress(Bitmap.CompressFormat.JPEG, 92, out);
            }
            if (!written) return false;
            // If the rename fails, for instance because a target file is already there, the old
            // file is deleted and the rename is tried once more.
            if (!tmp.renameTo(target)) {
                target.delete();
                if (!tmp.renameTo(target)) return false;
            }
            Prefs.setWidgetBgImage(app, true);
            return true;
        } catch (Throwable t) {
            DiagLog.error(app, "widget", "bg import failed", t);
            return false;
        } finally {
            // createBitmap can hand back the same object when nothing changes, so the result is
            // recycled only when it is a distinct bitmap, to avoid recycling one bitmap twice.
            if (transformed != null && transformed != decoded) transformed.recycle();
            if (decoded != null) decoded.recycle();
        }
    }

    /** 已存背景图的原始尺寸；没有或读不出时为 null。 */
    public static int[] sourceSize(Context context) {
        // Reads only the header, so it costs no pixel memory; a missing or undecodable file leaves
        // outWidth at 0 and yields null.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file(context).getPath(), o);
        if (o.outWidth > 0 && o.outHeight > 0) {
            return new int[]{o.outWidth, o.outHeight};
        }
        return null;
    }

    /** 按目标尺寸降采样解码已存背景图。 */
    public static Bitmap loadSource(Context context, int w, int h) {
        try {
            int[] size = sourceSize(context);
            if (size == null) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The sample size is chosen from the stored size and the requested w×h; any failure,
            // including running out of memory, returns null.
            o.inSampleSize = WidgetLook.cropSampleSize(size[0], size[1], w, h);
            return BitmapFactory.decodeFile(file(context).getPath(), o);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 区域 [left,top]–[right,bottom]（比例）的平均灰度与离散度；失败给默认值。 */
    public static double[] regionStats(Bitmap bitmap, float left, float top, float right, float bottom) {
        // Fractions are turned into pixels and clamped to the bitmap. For example, with bw=100,
        // left=0.04 and right=0.96, x=4 and w=min(96, 92)=92. Width and height are kept at least 1
        // so createBitmap never gets an empty region.
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        int x = Math.max(0, Math.round(bw * left));
        int y = Math.max(0, Math.round(bh * top));
        int w = Math.max(1, Math.min(bw - x, Math.round((right - left) * bw)));
        int h = Math.max(1, Math.min(bh - y, Math.round((bottom - top) * bh)));
        Bitmap region = null, tiny = null;
        try {
            region = Bitmap.createBitmap(bitmap, x, y, w, h);
            // Shrinking to 32×10 makes the statistics cost the same whatever the region size.
            tiny = Bitmap.createScaledBitmap(region, 32, 10, true);
            int[] px = new int[32 * 10];
            tiny.getPixels(px, 0, 32, 0, 0, 32, 10);
            return new double[]{WidgetLook.meanGray(px), WidgetLook.spread(px)};
        } catch (Throwable ignored) {
            // Neutral defaults (gray 0.5, spread 0.15) are returned when sampling fails, so
            // callers always get two values.
            return new double[]{0.5, 0.15};
        } finally {
            if (tiny != null && tiny != region && tiny != bitmap) tiny.recycle();
            if (region != null && region != bitmap) region.recycle();
        }
    }

    /** 合成结果：背景位图、文字是否用深色，以及泳道区域的取样统计。 */
    public static final class Look {
        /**
         * True when the text should be dark.
         */
        boolean darkText;
        /** 泳道区域的平均灰度（-1=未检测）与离散度。 */
        double chipGray = -1, chipSpread;
        /**
         * Fresh ARGB_8888 bitmap produced by compose; its intermediates are recycled there, and
         * this one is left to the caller.
         */
        Bitmap bitmap;
    }

    /**
     * 合成管线：缩到控件真实像素 → 中心裁切 → 圆角 → 遮罩（颜色与 alpha 预烘焙进位图）→ 描边。
     * 同时取样检测头部亮度，让小组件在亮暗背景上都可读。
     */
    public static Look compose(Context context, int[] dp, boolean night, int mask, int maxDim,
                               float[] chipBand) {
        return compose(context, dp, night, mask, maxDim, BAND_WIDE_W, BAND_WIDE_H, chipBand);
    }

    public static Look compose(Context context, int[] dp, boolean night, int mask, int maxDim,
                               float bandW, float bandH, float[] chipBand) {
        // wantW×wantH is the widget's real pixel size; the bitmap is capped by the screen size and
        // then by maxDim, so w×h can be smaller.
        float density = context.getResources().getDisplayMetrics().density;
        int wantW = Math.max(1, Math.round(dp[0] * density));
        int wantH = Math.max(1, Math.round(dp[1] * density));
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int[] cap = WidgetLook.fitBitmapCap(wantW, wantH, dm.widthPixels, dm.heightPixels);
        int[] size = WidgetLook.fitLongSide(cap[0], cap[1], maxDim);
        int w = size[0], h = size[1];
        // Ratio of the bitmap to real pixels, used to convert screen-pixel sizes. For example, 800
        // wanted and 400 produced gives 0.5, so a 40px corner becomes 20px.
        float scaleX = w / (float) wantW;

        Bitmap source = loadSource(context, w, h);
        if (source == null) return null;
        Bitmap cropped = null, scaled = null;
        try {
            int[] crop = WidgetLook.centerCrop(source.getWidth(), source.getHeight(), w, h);
            cropped = Bitmap.createBitmap(source, crop[0], crop[1], crop[2], crop[3]);
            // Scaling is skipped when the crop already has the target size, which is why the
            // finally block compares the references before recycling.
            scaled = (cropped.getWidth() == w && cropped.getHeight() == h)
                    ? cropped : Bitmap.createScaledBitmap(cropped, w, h, true);

            int grayBase = maskColor(night);
            Look look = new Look();
            // Brightness is measured on the plain scaled image, before the mask is drawn, and
            // passed to WidgetLook.darkText together with the mask colour's gray and the mask
            // level.
            look.darkText = WidgetLook.darkText(headerGray(scaled, w, h, bandW, bandH),
                    WidgetLook.gray(grayBase), mask);
            if (chipBand != null) {
                // The chip band is sampled with 4% trimmed from each side; when chipBand is null,
                // chipGray stays -1.
                double[] cr = regionStats(scaled, 0.04f, chipBand[0], 0.96f, chipBand[1]);
                look.chipGray = cr[0];
                look.chipSpread = cr[1];
            }
            // Nothing is drawn outside the rounded rectangle, so the corners of the new bitmap
            // stay transparent.
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            // 角半径按缩放比例换算到位图像素。
            float cornersPx = cornerPx(context) * scaleX;
            RectF rect = new RectF(0f, 0f, w, h);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            c.drawRoundRect(rect, cornersPx, cornersPx, paint);
            // 遮罩：颜色 × alpha 预烘焙进位图。
            Paint scrim = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The mask's RGB comes from maskColor, and maskAlpha(mask) scaled by 255 is shifted
            // into the top byte as the alpha.
            scrim.setColor(grayBase | (Math.round((float) WidgetLook.maskAlpha(mask) * 255f) << 24));
            c.drawRoundRect(rect, cornersPx, cornersPx, scrim);
            // 1px 描边标出控件边界：暗底压浅边、亮底压深边。
            Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
            edge.setStyle(Paint.Style.STROKE);
            // The stroke is about one screen pixel wide, at least 1 bitmap pixel, and grows with
            // density × scaleX.
            float strokePx = Math.max(1f, density * scaleX);
            edge.setStrokeWidth(strokePx);
            edge.setColor(night ? 0x1AFFFFFF : 0x14000000);
            // The rectangle is inset by half the stroke so the full line falls inside the bitmap,
            // and the corner radius shrinks by the same amount so the edge follows the filled
            // shape.
            float half = strokePx / 2f;
            c.drawRoundRect(new RectF(half, half, w - half, h - half),
                    Math.max(0f, cornersPx - half), Math.max(0f, cornersPx - half), edge);
            look.bitmap = out;
            return look;
        } catch (Throwable t) {
            DiagLog.error(context, "widget", "bg compose failed", t);
            return null;
        } finally {
            // source is always recycled, while cropped and scaled are recycled only when they are
            // separate objects; out is never recycled here.
            if (scaled != null && scaled != cropped && scaled != source) scaled.recycle();
            if (cropped != null && cropped != source) cropped.recycle();
            source.recycle();
        }
    }

    /** 已存背景图头部区域的平均灰度；未启用或读取失败为 -1。 */
    public static double headerGray(Context context) {
        // Returns -1 when no image is set, when decoding yields null or on any error, which lets
        // callers tell "no image" apart from a real gray value.
        if (!active(context)) return -1;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = 4;
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeFile(file(context).getPath(), o);
            // Decodes at quarter resolution and measures the header band using 250×165, the same
            // defaults as sizeDp, as the target size.
            return b == null ? -1 : headerGray(b, 250, 165);
        } catch (Throwable t) {
            return -1;
        } finally {
            if (b != null) b.recycle();
        }
    }

    public static double headerGray(Bitmap bitmap, int w, int h) {
        return headerGray(bitmap, w, h, BAND_WIDE_W, BAND_WIDE_H);
    }

    /** 中心裁切区域左上角 bandW×bandH 范围的平均灰度；失败返回 0.5。 */
    public static double headerGray(Bitmap bitmap, int w, int h, float bandW, float bandH) {
        // The band starts at the top-left corner of the center-cropped area and covers bandW×bandH
        // of its size; with the defaults that is 88% of the width and 34% of the height.
        int[] crop = WidgetLook.centerCrop(bitmap.getWidth(), bitmap.getHeight(), w, h);
        int bandPxW = Math.max(1, Math.round(crop[2] * bandW));
        int bandPxH = Math.max(1, Math.round(crop[3] * bandH));
        Bitmap region = null, tiny = null;
        try {
            region = Bitmap.createBitmap(bitmap, crop[0], crop[1], bandPxW, bandPxH);
            tiny = Bitmap.createScaledBitmap(region, 32, 10, true);
            int[] px = new int[32 * 10];
            tiny.getPixels(px, 0, 32, 0, 0, 32, 10);
            return WidgetLook.meanGray(px);
        } catch (Throwable ignored) {
            return 0.5;
        } finally {
            if (tiny != null && tiny != region && tiny != bitmap) tiny.recycle();
            if (region != null && region != bitmap) region.recycle();
        }
    }
}
