/*
 * Draws the PIN progress as a centered horizontal row of small views, rebuilt from scratch on
 * every change. The constructor reads size, spacing, drawables, tint and mode from XML attributes
 * and renders once. PinLockView then drives it through update, passing the PIN length and the
 * count of entered digits. setIndicatorType switches the mode and redraws with the stored counts.
 */
package com.jallaza.pinlockview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of dots showing how many PIN digits a {@link PinLockView} holds.
 */
public class IndicatorDots extends LinearLayout {

    /**
     * FIXED: one dot per PIN digit, filled as digits come in. FILL: one filled dot per entered
     * digit. FILL_WITH_ANIMATION: as FILL, new dots fade in.
     */
    public @interface IndicatorType {
        /**
         * These ints are compared with the value read from id_indicatorType and with what
         * setIndicatorType stores.
         */
        int FIXED = 0;
        int FILL = 1;
        int FILL_WITH_ANIMATION = 2;
    }

    private final int dotDiameter;
    private final int dotMargin;
    private final int filledDrawable;
    private final int emptyDrawable;
    private final ColorStateList dotColor;
    private int indicatorType;
    /**
     * This value holds until the first update, so a FIXED row shows four empty dots before a
     * PinLockView attaches.
     */
    private int pinLength = 4;
    private int entered;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndicatorDots);
        dotDiameter = a.getDimensionPixelSize(R.styleable.IndicatorDots_id_dotDiameter,
                getResources().getDimensionPixelSize(R.dimen.default_dot_diameter));
        dotMargin = a.getDimensionPixelSize(R.styleable.IndicatorDots_id_dotMargin,
                getResources().getDimensionPixelSize(R.dimen.default_dot_spacing));
        filledDrawable = a.getResourceId(R.styleable.IndicatorDots_id_filledDotDrawable, R.drawable.dot_filled);
        emptyDrawable = a.getResourceId(R.styleable.IndicatorDots_id_emptyDotDrawable, R.drawable.dot_empty);
        // This is null when the attribute is absent, and render then leaves the drawables
        // untinted.
        dotColor = a.getColorStateList(R.styleable.IndicatorDots_id_dotColor);
        indicatorType = a.getInt(R.styleable.IndicatorDots_id_indicatorType, IndicatorType.FIXED);
        a.recycle();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dotDiameter);
        render();
    }

    public void setIndicatorType(int type) {
        indicatorType = type;
        render();
    }

    /** Shows {@code entered} of {@code pinLength} digits. */
    void update(int pinLength, int entered) {
        // Taken before the counts are overwritten, so only a growing count animates; deleting or
        // resetting never does.
        boolean added = entered > this.entered;
        this.pinLength = pinLength;
        this.entered = entered;
        render();
        if (added && indicatorType == IndicatorType.FILL_WITH_ANIMATION) {
            // The newest dot is the last filled one; for example, entered 3 gives child index 2.
            View dot = getChildAt(entered - 1);
            dot.setAlpha(0f);
            dot.animate().alpha(1f);
        }
    }

    private void render() {
        removeAllViews();
        // FIXED draws a dot for every PIN digit, the other modes only for the entered ones. With
        // pinLength 4 and entered 2, FIXED shows four dots with two filled, while FILL shows two
        // filled dots and never uses emptyDrawable.
        int count = indicatorType == IndicatorType.FIXED ? pinLength : entered;
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            dot.setBackgroundResource(i < entered ? filledDrawable : emptyDrawable);
            if (dotColor != null) dot.setBackgroundTintList(dotColor);
            LayoutParams params = new LayoutParams(dotDiameter, dotDiameter);
            params.setMargins(dotMargin, 0, dotMargin, 0);
            addView(dot, params);
        }
    }
}
