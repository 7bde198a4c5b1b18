/*
 * A LinearLayout of tab views that draws a coloured underline beneath the selected tab, plus a
 * border along its bottom edge. setScrollPosition stores the selected index and scroll offset, and
 * onDraw slides the underline's edges and blends its colour toward the next tab as the offset
 * grows. Colours come from a custom TabColorizer if one is set, otherwise from the built-in
 * palette; setting palette colours clears any custom colorizer.
 */
package com.fendelia.insat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    /**
     * Cycles through its colours by position, so with three colours position 4 uses index 1; an
     * empty array makes the modulo throw ArithmeticException.
     */
    private static class TabColorPalette implements SlidingTabLayout.TabColorizer {

        private int[] indicatorColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }
    }

    /**
     * Keeps the red, green and blue channels and replaces alpha, so 38 gives a mostly transparent
     * version of the colour.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
        
    /**
     * Weights color1 by ratio and color2 by the rest, dropping alpha: red 200 and 100 at ratio
     * 0.25 gives 0.25*200 + 0.75*100 = 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }
    
    private final Paint bottomBorderPaint;
    private final Paint selectedIndicatorPaint;
    private final TabColorPalette defaultColorizer;
    private final int bottomBorderThickness;
    private final int selectedIndicatorThickness;
    private final int bottomBorderColor;

    private SlidingTabLayout.TabColorizer tabColorizer;
    
    private int selectedPosition;
    private float positionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, the LinearLayout skips onDraw and no indicator or border would be drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;

        bottomBorderColor = withAlpha(themeForegroundColor,
                (byte) 38);
        
        defaultColorizer = new TabColorPalette();
        defaultColorizer.setIndicatorColors(0xFF33B5E5);

        // Multiplying by 0 gives a zero-pixel border at any density, so the border rectangle
        // covers no area.
        bottomBorderThickness = (int) (0.0f * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        // 3 dp converted to pixels, for example 6 px at density 2.
        selectedIndicatorThickness = (int) 
                (3.0f * density);
        selectedIndicatorPaint = new Paint();
    }

    void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        tabColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = 
                this.tabColorizer != null ? this.tabColorizer : defaultColorizer;

        if (childCount > 0) {
            // selectedPosition must be below the child count, or getChildAt returns null and the
            // next line throws.
            View selectedTitle = getChildAt(selectedPosition);
            int selectedLeft = selectedTitle.getLeft();
            int selectedRight = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Between tabs, offset 0 means the current tab and 1 the next. With the current left
            // edge at 0, the next at 200 and offset 0.5, the indicator's left edge is 100.
            // blendColors takes nextColor first, so the colour moves toward the next tab's colour
            // as the offset grows.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    color = blendColors(nextColor, color, positionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                selectedLeft = 
                        (int) (positionOffset * nextTitle.getLeft() + (1.0f - positionOffset)
                                * selectedLeft);
                selectedRight = (int) (positionOffset * nextTitle.getRight() + 
                        (1.0f - positionOffset) * selectedRight);
            }
            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(selectedLeft, 
                    height - selectedIndicatorThickness, selectedRight, height, 
                    selectedIndicatorPaint);
        }
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }
}
