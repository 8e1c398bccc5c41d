/*
 * A ShapeDrawable that fills its whole bounds with one color. The color is held in a field and
 * applied to the paint at each draw, so setBgColor takes effect on the next redraw.
 */
package com.ixravel.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;

public class RoundedRect extends ShapeDrawable {
    Paint paint = new Paint();
    int color;

    public RoundedRect(int col) {
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0f);
        this.color = col;
    }

    public void setBgColor(int color) {
        this.color = color;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(color);
        canvas.drawRect(new RectF(getBounds()), paint);
    }

}
