/*
 * Draws a blurred copy of a source view behind a pill-shaped view. setSource and markDirty mark
 * the buffer stale, and onDraw re-captures the source into a one-third-scale bitmap only when it
 * is dirty or its size changed. It then stretches the part under this view back to full size, and
 * the view's RenderEffect blurs it. Callers must call markDirty whenever the source content
 * changes, otherwise the old capture keeps being shown.
 */
package com.belnetix.campus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * 悬浮底栏背景：用 {@link RenderEffect} 把宿主（source）内容模糊后叠到底栏后面。
 * <p>
 * 实现要点：把 source 视图离屏绘进一张缩小 3 倍的缓冲区，再由本视图的 RenderEffect 模糊并拉伸贴上。
 * 仅在 Android 12 及以上绘制。
 */
public class DockBlurView extends View {
    /** 缓冲区缩小倍数：越大越快也越「糊」，3 倍时仅 1/9 像素量。 */
    private static final int DOWNSCALE = 3;
    /** 缓冲区在底栏顶之上多取的高度（dp）。 */
    private static final float EXTRA_TOP_DP = 20f;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private final int extraTopPx;
    private View source;
    private Bitmap snapshot;
    private Canvas snapshotCanvas;
    private boolean dirty = true;

    public DockBlurView(Context c) {
        this(c, null);
    }

    public DockBlurView(Context c, AttributeSet a) {
        super(c, a);
        // Converts 20 dp to pixels; at density 3 this gives 60 px.
        extraTopPx = Math.round(EXTRA_TOP_DP * getResources().getDisplayMetrics().density);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The blur applies to everything this view draws, which is the stretched snapshot;
            // CLAMP repeats the edge pixels instead of blurring in emptiness.
            setRenderEffect(RenderEffect.createBlurEffect(26f, 26f, Shader.TileMode.CLAMP));
        }
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                // 圆角药丸形状：圆角半径取高度一半。
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getHeight() / 2f);
            }
        });
        // Clipping to the outline keeps the blurred image inside the rounded pill shape.
        setClipToOutline(true);
    }

    public void setSource(View source) {
        this.source = source;
        markDirty();
    }

    /** 标记缓冲区需要重新抓取并请求重绘。 */
    public void markDirty() {
        dirty = true;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        // Skips drawing until the source has been laid out with a non-zero size.
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0) return;
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // 缓冲区比底栏高出一截（extraTopPx），合成时裁掉上端再放大。
        int bw = Math.max(1, w / DOWNSCALE), bh = Math.max(1, (h + extraTopPx) / DOWNSCALE);
        boolean recreate = snapshot == null || snapshot.getWidth() != bw || snapshot.getHeight() != bh;
        if (dirty || recreate) {
            // 缓冲起点 = 底栏顶再往上 extraTopPx（不小于 0）。
            int bufTop = Math.max(0, getTop() - extraTopPx);
            if (recreate) {
                if (snapshot != null) snapshot.recycle();
                snapshot = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                snapshotCanvas = new Canvas(snapshot);
            } else snapshot.eraseColor(Color.TRANSPARENT);
            snapshotCanvas.save();
            // Scaling before translating means the translation below is given in full-size source
            // pixels.
            snapshotCanvas.scale(1f / DOWNSCALE, 1f / DOWNSCALE);
            // 减去底栏的左边位置和缓冲起点，使缩小后的小图对齐底栏所在区域。
            snapshotCanvas.translate(-getLeft(), -bufTop);
            source.draw(snapshotCanvas);
            snapshotCanvas.restore();
            // Later frames reuse this capture until markDirty or a size change forces a new one.
            dirty = false;
        }
        // 源矩形裁掉缓冲顶部多出的那截，目标铺满本视图。
        int srcY0 = Math.round((float) (getTop() - Math.max(0, getTop() - extraTopPx)) / DOWNSCALE);
        srcRect.set(0, srcY0, snapshot.getWidth(), snapshot.getHeight());
        dstRect.set(0, 0, w, h);
        canvas.drawBitmap(snapshot, srcRect, dstRect, paint);
    }
}
