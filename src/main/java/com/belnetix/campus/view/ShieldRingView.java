/*
 * The round shield toggle of the 拦截 tab. It draws a ring with a shield glyph and a short state
 * word; setOn switches between the accent look (on: accent ring, tinted face, filled shield) and
 * the muted look (off: muted ring, outlined shield). Colours are read from G at draw time, and a
 * press dims the face. The click itself is wired by AdblockTab.
 */
package com.belnetix.campus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.belnetix.campus.G;
import com.belnetix.campus.R;

/**
 * 护盾开关圆环：开 = 强调色环 + 实心盾 + 「ON」；关 = 灰环 + 描边盾 + 「OFF」。
 */
public class ShieldRingView extends View {

    private boolean on;

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shield = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint word = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shieldPath = new Path();
    private final float density;

    public ShieldRingView(Context ctx) {
        this(ctx, null);
    }

    public ShieldRingView(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public ShieldRingView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        density = ctx.getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3 * density);
        face.setStyle(Paint.Style.FILL);
        shield.setStrokeWidth(2 * density);
        shield.setStrokeJoin(Paint.Join.ROUND);
        word.setTextAlign(Paint.Align.CENTER);
        word.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        word.setLetterSpacing(0.12f);
        setClickable(true);
        setFocusable(true);
        setContentDescription(ctx.getString(R.string.adblock_off));
    }

    /** 开关状态变了就重画。 */
    public void setOn(boolean on) {
        if (this.on == on) return;
        this.on = on;
        setContentDescription(getContext().getString(on ? R.string.adblock_on : R.string.adblock_off));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 120dp when the layout leaves the size open; always square.
        int want = Math.round(120 * density);
        int w = resolveSize(want, widthMeasureSpec);
        int h = resolveSize(want, heightMeasureSpec);
        int side = Math.min(w, h);
        setMeasuredDimension(side, side);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        float r = Math.min(w, h) / 2f - ring.getStrokeWidth();
        if (r <= 0) return;
        int color = on ? G.ACCENT : G.MUTE;

        // Face: a faint tint of the state colour, stronger while pressed.
        face.setColor(G.alpha(color, isPressed() ? 0x33 : on ? 0x1F : 0x0F));
        canvas.drawCircle(cx, cy, r, face);
        ring.setColor(color);
        canvas.drawCircle(cx, cy, r, ring);

        // Shield: flat top with rounded shoulders, sides curving to a point, a little above
        // centre so the word fits below.
        float s = r * 0.34f;
        float top = cy - r * 0.46f;
        float bottom = top + s * 2.3f;
        shieldPath.reset();
        shieldPath.moveTo(cx, top);
        shieldPath.quadTo(cx + s * 0.55f, top + s * 0.25f, cx + s, top + s * 0.2f);
        shieldPath.lineTo(cx + s, top + s * 1.05f);
        shieldPath.quadTo(cx + s, bottom - s * 0.45f, cx, bottom);
        shieldPath.quadTo(cx - s, bottom - s * 0.45f, cx - s, top + s * 1.05f);
        shieldPath.lineTo(cx - s, top + s * 0.2f);
        shieldPath.quadTo(cx - s * 0.55f, top + s * 0.25f, cx, top);
        shieldPath.close();
        shield.setColor(color);
        shield.setStyle(on ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawPath(shieldPath, shield);

        word.setColor(color);
        word.setTextSize(r * 0.2f);
        canvas.drawText(on ? "ON" : "OFF", cx, cy + r * 0.62f, word);
    }
}
