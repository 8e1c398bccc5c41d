/*
 * Draws a filled isosceles triangle pointing up or down, sized from a width in dp, with a height
 * of half the width. Size, direction and color are fields that the setters change before
 * invalidating, and onDraw rebuilds the path from them each time.
 */
package com.ixravel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;

public class TriangleView extends View {
    int Direction = 0;
    public static final int Direction_Up = 0, Direction_Down = 1;
    Paint paint;
    Path path;
    Point point1_draw, point2_draw, point3_draw;
    int widthPx;
    /**
     * Default fill until setColor is called; the white set on the paint in the constructor is
     * replaced at each draw.
     */
    int color = 0xFF2F2F2F;

    public TriangleView(Context context) {
        super(context);
        this.widthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources()
                        .getDisplayMetrics());
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        paint.setColor(Color.WHITE);
        point1_draw = new Point();
        point2_draw = new Point();
        point3_draw = new Point();
        path = new Path();
    }

    public void setDirection(int direction) {
        this.Direction = direction;
        invalidate();
    }

    /**
     * Truncates rather than rounds: 25 dp at density 1.5 gives 37 px.
     */
    public void setArrowSize(int dpValue) {
        this.widthPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext()
                        .getResources().getDisplayMetrics());
        invalidate();
    }

    public void setColor(int colour) {
        this.color = colour;
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces whatever super measured and ignores the parent's specs: 40 dp at density 2
        // gives 80 by 40 px.
        setMeasuredDimension(widthPx, widthPx / 2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(color);
        int height = widthPx / 2;
        // Up puts the base along the bottom edge and the apex at the top center; Down flips it.
        // Any other direction leaves the points as they were, all zero before the first draw.
        switch (Direction) {
            case Direction_Up:
                point1_draw.x = 0;
                point2_draw.x = widthPx / 2;
                point3_draw.x = widthPx;
                point1_draw.y = height;
                point2_draw.y = 0;
                point3_draw.y = height;
                break;
            case Direction_Down:
                point1_draw.x = 0;
                point2_draw.x = widthPx / 2;
                point3_draw.x = widthPx;
                point1_draw.y = 0;
                point2_draw.y = height;
                point3_draw.y = 0;
                break;
        }
        path.reset();
        path.moveTo(point1_draw.x, point1_draw.y);
        path.lineTo(point2_draw.x, point2_draw.y);
        path.lineTo(point3_draw.x, point3_draw.y);
        path.lineTo(point1_draw.x, point1_draw.y);
        path.close();
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }
}
