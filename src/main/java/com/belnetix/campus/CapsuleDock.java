/*
 * Draws a capsule-shaped bottom bar with three icon-and-label tabs and turns taps and horizontal
 * drags into tab changes. The float pos gives the highlight's position in slot units. animateTo,
 * the drag handler and setSelected all change it, and onDraw reads it to place the pill and fade
 * each label's colour. The int selected holds the committed tab. It changes only in setSelected
 * and on ACTION_UP, and only the touch path calls the listeners.
 */
package com.belnetix.campus;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.OvershootInterpolator;

import androidx.core.content.ContextCompat;

/** Floating capsule dock; the selected tab is marked by a moving highlight pill. */
public class CapsuleDock extends View {
    /**
     * Receives the index of a tab chosen by touch; setSelected never calls it.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    private static final String[] LABELS = {"课表", "拦截", "设置"};
    private static final int[] ICONS = {
            R.drawable.ic_nav_timetable,
            R.drawable.ic_nav_shield,
            R.drawable.ic_nav_settings
    };
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Mutated copies, so the per-frame tint on one icon leaves other drawables from the same
     * resource unchanged.
     */
    private final Drawable[] icons = new Drawable[ICONS.length];
    private final RectF tmp = new RectF();
    private final float density;
    private int selected = 0;
    /**
     * Fractional while animating or dragging, e.g. 1.4 puts the pill between tab 1 and tab 2; it
     * can briefly pass an index because of the overshoot interpolator.
     */
    private float pos = 0f;
    private OnTabSelectedListener listener;
    private OnTabSelectedListener reselect;
    private ValueAnimator anim;
    private float downX, downY;
    private boolean dragging;
    /**
     * Slot under the finger for a tap in progress, or -1 when there is none or a drag has begun.
     */
    private int pressedSlot = -1;
    /**
     * Last rounded slot under a drag, used to fire one haptic tick per slot crossed.
     */
    private int lastHoverTab = -1;

    public CapsuleDock(Context context) {
        this(context, null);
    }

    public CapsuleDock(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(13f * getResources().getDisplayMetrics().scaledDensity);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, .8f * density));
        for (int i = 0; i < ICONS.length; i++) {
            Drawable drawable = ContextCompat.getDrawable(context, ICONS[i]);
            icons[i] = drawable == null ? null : drawable.mutate();
        }
        setClickable(true);
        setElevation(G.GLASS ? 0f : 8f * density);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                // Corner radius of half the height matches the drawn capsule, so the elevation
                // shadow has the same shape.
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getHeight() / 2f);
            }
        });
        setContentDescription("底部导航：课表、拦截、设置");
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float radius = h / 2f;
        int trackFill, highlightFill;
        int text = G.SUB;
        if (G.GLASS) {
            trackFill = G.NIGHT ? 0xD91C1C20 : 0xD9FFFFFF;
            highlightFill = G.alpha(G.INK, 20);
            bgPaint.setColor(trackFill);
            strokePaint.setColor(G.NIGHT ? 0x2EFFFFFF : 0xE6FFFFFF);
        } else {
            trackFill = G.alpha(G.CARD, 242);
            highlightFill = G.alpha(G.INK, G.NIGHT ? 26 : 15);
            text = G.mix(G.SUB, G.MUTE, .40f);
            bgPaint.setColor(trackFill);
            strokePaint.setColor(G.alpha(G.INK, 28));
        }
        int ink = G.INK;

        tmp.set(0, 0, w, h);
        canvas.drawRoundRect(tmp, radius, radius, bgPaint);
        float halfStroke = strokePaint.getStrokeWidth() / 2f;
        // Inset by half the stroke width so the stroke is not clipped at the view's edges.
        tmp.set(halfStroke, halfStroke, w - halfStroke, h - halfStroke);
        canvas.drawRoundRect(tmp, radius, radius, strokePaint);

        float dx = cellWidth(), inset = pad();
        float grow = dragging ? 1.060f : 1f;
        // Pill centre is the pad plus (pos + 0.5) cells; it is widened by 6% while a drag is in
        // progress.
        float hiCx = inset + (pos + .5f) * dx;
        float halfW = dx / 2f * grow;
        tmp.set(hiCx - halfW, inset, hiCx + halfW, h - inset);
        pillPaint.setColor(highlightFill);
        float pillRadius = tmp.height() / 2f;
        canvas.drawRoundRect(tmp, pillRadius, pillRadius, pillPaint);

        // Decisive pressed state: alignment is not required to answer a tap.
        if (pressedSlot >= 0 && pressedSlot != Math.round(pos)) {
            // Shades the slot under the tapping finger straight away, before the highlight has
            // moved there.
            float pressedCenter = inset + (pressedSlot + .5f) * dx;
            tmp.set(pressedCenter - dx / 2f,
                    inset, pressedCenter + dx / 2f, h - inset);
            pillPaint.setColor(G.alpha(G.INK, 10));
            canvas.drawRoundRect(tmp, pillRadius, pillRadius, pillPaint);
        }
        float icon = 18f * density, gap = 6f * density;
        int fromRgb = text & 0x00FFFFFF;
        int fromAlpha = text >>> 24, alphaRange = 255 - fromAlpha;

        for (int i = 0; i < LABELS.length; i++) {
            float cx = inset + (i + .5f) * dx;
            // Emphasis falls off linearly with distance from the highlight: pos 0.3 gives tab 0 a
            // weight of 0.7, tab 1 0.3 and tab 2 0.
            float atHi = Math.max(0f, 1f - Math.abs(pos - i));
            // Blends colour and alpha from the base text colour toward full-opacity ink by that
            // weight; the bold typeface switches at 0.5.
            int c = G.alpha(G.mix(fromRgb | 0xFF000000,
                    ink, atHi),
                    Math.round(fromAlpha + alphaRange * atHi));
            textPaint.setColor(c);
            textPaint.setTypeface(atHi > .5f ? Typeface.DEFAULT_BOLD
                    : Typeface.DEFAULT);
            float tw = textPaint.measureText(LABELS[i]);
            // Icon, gap and label are centred together as one group in the cell.
            float startX = cx - (icon + gap + tw) / 2f;
            Drawable d = icons[i];
            if (d != null) {
                int top = Math.round(radius - icon / 2f);
                d.setBounds(Math.round(startX), top,
                        Math.round(startX + icon), Math.round(top + icon));
                d.setTint(c);
                d.draw(canvas);
            }
            // Baseline that centres the text's ascent-to-descent box on the bar's middle.
            float base = radius - (textPaint.getFontMetrics().ascent
                    + textPaint.getFontMetrics().descent) / 2f;
            canvas.drawText(LABELS[i], startX + icon + gap + tw / 2f, base, textPaint);
        }
    }

    private float pad() {
        return 5f * density;
    }

    private float cellWidth() {
        return (getWidth() - pad() * 2f) / LABELS.length;
    }

    /**
     * Maps an x position to a fractional slot clamped to 0..count-1: with pad 10, cell 100 and
     * touch at 160, (150/100) - 0.5 = 1.0 gives slot 1. A cell width of 0 or less, as before
     * layout, gives 0.
     */
    public static float slotAt(float touchX, float padPx, float cellPx, int count) {
        if (cellPx <= 0f) return 0f;
        return Math.max(0f, Math.min(count - 1, (touchX - padPx) / cellPx - .5f));
    }

    public void setOnTabSelectedListener(OnTabSelectedListener target) {
        listener = target;
    }

    /** Called when the already-selected tab is tapped again. */
    public void setOnTabReselectedListener(OnTabSelectedListener target) {
        reselect = target;
    }

    /**
     * Clamps the index and commits it without calling listeners. Before layout, or without
     * animation, the pill jumps straight to the new slot.
     */
    public void setSelected(int index, boolean animate) {
        index = Math.max(0, Math.min(LABELS.length - 1, index));
        selected = index;
        updateDescription();
        if (!animate || getWidth() == 0) {
            if (anim != null) anim.cancel();
            pos = index;
            invalidate();
            return;
        }
        animateTo(index);
    }

    public int selectedTab() {
        return selected;
    }

    private void updateDescription() {
        setContentDescription("底部导航，当前：" + LABELS[selected]
                + "。左右拖动或点按切换：课表、拦截、设置");
    }

    /**
     * Cancels any running animation so two animators never write pos at once; it starts from the
     * current pos, including mid-drag values.
     */
    private void animateTo(int index) {
        if (anim != null) anim.cancel();
        anim = ValueAnimator.ofFloat(pos, index);
        anim.setDuration(320);
        anim.setInterpolator(new OvershootInterpolator(1.4f));
        anim.addUpdateListener(a -> {
            pos = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = cellWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                // Starting the hover slot at the selected tab means a drag produces no tick until
                // it leaves that tab.
                lastHoverTab = selected;
                pressedSlot = Math.round(slotAt(event.getX(), pad(), dx, LABELS.length));
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float mx = event.getX(), my = event.getY();
                // A drag starts only after 12 dp of horizontal movement that is more than 1.5
                // times the vertical movement, so vertical scrolling is left to the parent.
                if (!dragging && Math.abs(mx - downX) > 12f * density
                        && Math.abs(mx - downX) > Math.abs(my - downY) * 1.5f) {
                    dragging = true;
                    pressedSlot = -1;
                    if (anim != null) anim.cancel();
                    if (getParent() != null) {
                        // Keeps the parent from taking the gesture once the drag owns it; released
                        // on up and cancel.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (!dragging) return true;
                pos = slotAt(mx, pad(), dx, LABELS.length);
                int hovered = Math.round(pos);
                if (hovered != lastHoverTab) {
                    lastHoverTab = hovered;
                    performHapticFeedback(
                            android.view.HapticFeedbackConstants.CLOCK_TICK);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                boolean drag = dragging;
                // A drag commits the rounded finger slot; a tap commits the slot pressed on down,
                // or falls back to the lift position when the tap slot was cleared.
                int target = drag ? Math.round(pos) : pressedSlot;
                if (target < 0) {
                    target = Math.round(slotAt(event.getX(), pad(), dx, LABELS.length));
                }
                dragging = false;
                pressedSlot = -1;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Runs even when the target has not changed, so a pill left between slots by a
                // drag settles on one slot.
                animateTo(target);
                if (target != selected) {
                    selected = target;
                    updateDescription();
                    if (!drag) {
                        performHapticFeedback(
                                android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    if (listener != null) listener.onTabSelected(target);
                } else {
                    // Tapping or dragging back onto the current tab only counts as a click; the
                    // reselect listener fires only for a tap, not a drag.
                    performClick();
                    if (!drag && reselect != null) reselect.onTabSelected(target);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                pressedSlot = -1;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                // A cancelled gesture returns the pill to the committed tab and does not change
                // selected.
                animateTo(selected);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Overridden so the call from the touch handler for an already-selected tab goes through the
     * standard click handling, including its accessibility click event.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
