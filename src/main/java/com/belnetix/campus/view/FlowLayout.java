/*
 * A ViewGroup that lays its children left to right and starts a new row when the next child would
 * pass the right edge. Children keep their measured size; their margins count, and a fixed 8dp gap
 * sits between neighbours and between rows. GONE children take no space.
 */
package com.belnetix.campus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式换行容器（学期胶囊等）：一行放不下就折到下一行。
 */
public class FlowLayout extends ViewGroup {

    /** 相邻子视图、相邻两行之间的间距（px）。 */
    private final int gap;

    public FlowLayout(Context ctx) {
        this(ctx, null);
    }

    public FlowLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        gap = Math.round(8 * ctx.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // Without a width limit everything goes on one row.
        int limit = mode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, rowH = 0, total = 0, widest = 0;
        boolean rowEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (!rowEmpty && x + gap + w > limit) {
                // New row: the finished one adds its height plus the row gap.
                total += rowH + gap;
                x = 0;
                rowH = 0;
                rowEmpty = true;
            }
            x += (rowEmpty ? 0 : gap) + w;
            rowH = Math.max(rowH, h);
            widest = Math.max(widest, x);
            rowEmpty = false;
        }
        total += rowH;
        int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(total + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The same walk as onMeasure, now placing each child.
        int limit = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = getPaddingTop(), rowH = 0;
        boolean rowEmpty = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            int w = cw + lp.leftMargin + lp.rightMargin;
            int h = ch + lp.topMargin + lp.bottomMargin;
            if (!rowEmpty && x + gap + w > limit) {
                y += rowH + gap;
                x = 0;
                rowH = 0;
                rowEmpty = true;
            }
            if (!rowEmpty) x += gap;
            int left = getPaddingLeft() + x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + cw, top + ch);
            x += w;
            rowH = Math.max(rowH, h);
            rowEmpty = false;
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams
                ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
