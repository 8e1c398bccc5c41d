/*
 * Image view that sets its height to its measured width and can draw a play or audio icon centred
 * over the image. Both icon setters share one flag and one icon field, so the last call decides
 * which icon shows, and passing false hides it.
 */
package com.ixravel.util.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixravel.R;

public class SquareImageView extends AppCompatImageView {

    private int mWidth;
    Drawable myBitmap;
    int icon;
    private boolean drawPlayIcon;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Unlike the square layouts, the image is measured normally first, and only the resulting
     * width is reused as the height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        setMeasuredDimension(mWidth, mWidth);
    }
    /**
     * postInvalidate requests a redraw and may be called from any thread.
     */
    public void drawPlayIcon(boolean status) {
        drawPlayIcon  = status;
        icon = R.drawable.vector_ic_play_icon_24dp;
        postInvalidate();
    }

    public void  drawAudioIcon(boolean status){
        drawPlayIcon  = status;
        icon = R.drawable.vector_ic_audio_placeholder;
        postInvalidate();
    }

    /**
     * No icon is drawn before the first measure, since mWidth stays 0 until then. Example: a 300
     * px wide view with a 72 px icon gives an offset of (300-72)>>1 = 114 on both axes. An
     * exception while drawing skips the icon for that frame.
     */
    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);
        if(mWidth > 0 && drawPlayIcon) {
            // Draw the icon centered over the image
            Drawable drawable = VectorDrawableCompat.create(
                    getResources(), icon, null);
                    try {
                int centerX = (mWidth - drawable.getIntrinsicWidth()) >> 1;
                int centerY = (mWidth - drawable.getIntrinsicHeight()) >> 1;
                drawable.setBounds(centerX, centerY, centerX +
                        drawable.getIntrinsicWidth(), centerY +
                        drawable.getIntrinsicHeight());
                drawable.draw(canvas);
                    } catch (Exception e) {
                }
        }
    }
}
