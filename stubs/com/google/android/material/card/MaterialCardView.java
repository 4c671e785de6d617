/*
 * Stand-in for Material Components' MaterialCardView: a FrameLayout on a card background. A
 * shape background from the layout stays, and setCardBackgroundColor changes its fill;
 * without one the card is a white rectangle with 12 dp corners.
 */
package com.google.android.material.card;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaterialCardView extends FrameLayout {

    public MaterialCardView(Context context) {
        this(context, null);
    }

    public MaterialCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            GradientDrawable card = new GradientDrawable();
            card.setColor(0xFFFFFFFF);
            card.setCornerRadius(12 * context.getResources().getDisplayMetrics().density);
            setBackground(card);
        }
    }

    /** Fills the card with color, keeping its corners and stroke. */
    public void setCardBackgroundColor(int color) {
        Drawable bg = getBackground();
        if (bg instanceof GradientDrawable) {
            // mutate keeps other views that share the layout's drawable unchanged.
            ((GradientDrawable) bg.mutate()).setColor(color);
        } else {
            GradientDrawable card = new GradientDrawable();
            card.setColor(color);
            card.setCornerRadius(12 * getResources().getDisplayMetrics().density);
            setBackground(card);
        }
    }
}
