package com.belnetix.campus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Circular "reveal" transition for light/dark switch.
 * Captures the current window as a bitmap with a point of origin (typically
 * the pressed theme button), then reveals the recreated Activity by
 * erasing a growing circular hole from the bitmap. The real UI
 * (already re-themed) shows through, expanding outward from that point.
 */
public final class ThemeReveal {
    private ThemeReveal() {}

    /** Tab/page to restore after the activity is recreated. -1 = no change. */
    public static int restoreTab = -1;
    public static int restorePage = -1;

    /**
     * Hand-off from capture in the old Activity to play in the recreated one; holds at most one
     * snapshot.
     */
    private static Bitmap pending;
    private static float pendingX, pendingY;
    private static long pendingAt;

    /**
     * Snapshot the window before recreating. The center of centerRef becomes the
     * center of the expanding hole; pass null for the window center.
     */
    public static void capture(Activity a, View centerRef, int tab, int page) {
        try {
            View dv = a.getWindow().getDecorView();
            // Before layout the size is 0; nothing is captured and play does nothing.
            if (dv.getWidth() <= 0 || dv.getHeight() <= 0) return;
            Bitmap b = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            dv.draw(c);
            int[] loc = new int[2];
            if (centerRef != null) {
                centerRef.getLocationInWindow(loc);
                // Location in window, the same space as the decor-view bitmap.
                pendingX = loc[0] + centerRef.getWidth() / 2f;
                pendingY = loc[1] + centerRef.getHeight() / 2f;
            } else {
                pendingX = dv.getWidth() / 2f;
                pendingY = dv.getHeight() / 2f;
            }
            pending = b;
            pendingAt = SystemClock.uptimeMillis();
            restoreTab = tab;
            restorePage = page;
        } catch (Throwable t) {
            pending = null;
        }
    }

    /** Layers the pending snapshot on top of the window and erases a circle
     *  expanding from the captured center. Snapshots older than 3 s are dropped. */
    public static void play(Activity a) {
        Bitmap b = pending;
        // Cleared before any check so a snapshot is played or dropped exactly once.
        pending = null;
        if (b == null) return;
        if (SystemClock.uptimeMillis() - pendingAt > 3000) {
            b.recycle();
            restorePage = -1;
            restoreTab = -1;
            return;
        }
        final ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        final float cx = pendingX, cy = pendingY;
        final HoleView hole = new HoleView(a, b, cx, cy);
        decor.addView(hole, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Distance to the farthest corner, so the hole finally uncovers the whole bitmap. Example:
        // 1080×2400 with center (540, 2200) gives hypot(540, 2200) ≈ 2265.3.
        float maxR = (float) Math.hypot(
                Math.max(cx, b.getWidth() - cx),
                Math.max(cy, b.getHeight() - cy));
        ValueAnimator anim = ValueAnimator.ofFloat(0f, maxR);
        anim.setDuration(380);
        anim.setStartDelay(30);
        anim.setInterpolator(new DecelerateInterpolator(1.6f));
        anim.addUpdateListener(v -> hole.setRadius((Float) v.getAnimatedValue()));
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator anim) {
                // The overlay is removed before the bitmap is recycled; onDraw also checks
                // isRecycled.
                decor.removeView(hole);
                b.recycle();
            }
        });
        anim.start();
    }

    /**
     * Same farthest-corner radius as computed in play.
     */
    public static float revealRadius(float cx, float cy, float w, float h) {
        float dx = Math.max(cx, w - cx), dy = Math.max(cy, h - cy);
        return (float) Math.hypot(dx, dy);
    }

    public static final class HoleView extends View {
        private final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Bitmap bmp;
        private final float cx, cy;
        private final Path path = new Path();
        private float radius;
        public HoleView(Context ctx, Bitmap b, float cx, float cy) {
            // Clickable so the overlay takes touches during the animation.
            super(ctx); this.bmp = b; this.cx = cx; this.cy = cy; setClickable(true);
        }
        public void setRadius(float r) { radius = r; invalidate(); }
        @Override public void onDraw(Canvas canvas) {
            if (bmp.isRecycled()) return;
            canvas.save();
            path.reset();
            // Inverse fill clips to everything outside the circle. At radius 0 the full snapshot
            // covers the new UI.
            path.setFillType(Path.FillType.INVERSE_WINDING);
            path.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.clipPath(path);
            canvas.drawBitmap(bmp, 0, 0, p);
            canvas.restore();
        }
    }

}
