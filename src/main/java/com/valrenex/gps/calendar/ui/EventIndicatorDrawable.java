/*
 * Draws a filled, anti-aliased circle whose diameter is the size given at construction, centred in
 * the current bounds. Alpha and colour filter are passed straight to the paint and each asks for a
 * redraw.
 */
package com.valrenex.gps.calendar.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A round dot of one colour, shown under the day number of a month view cell when the day has
 * events. Its bounds are set to its size at construction, as compound drawables need; a
 * transparent colour draws nothing.
 */
public class EventIndicatorDrawable extends Drawable {

    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EventIndicatorDrawable(int sizePx, int color) {
        this.size = sizePx;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        setBounds(0, 0, sizePx, sizePx);
    }

    @Override
    public void draw(Canvas canvas) {
        if (paint.getAlpha() != 0) {
            // The radius comes from size, not from the bounds, so larger bounds keep the same dot.
            // For example, size 8 gives radius 4 around the centre of 20 by 20 bounds.
            canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), size / 2f, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the area outside the circle is never drawn and may be
        // anti-aliased at its edge.
        return PixelFormat.TRANSLUCENT;
    }

}
