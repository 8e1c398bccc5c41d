/*
 * Shows a text box on a filled background with a triangle pointer above or below it, with the box
 * and the pointer in one color. The constructor builds the text view, its RoundedRect background
 * and a TriangleView, but adds only an empty vertical container to itself. setArrowPosition is
 * what puts the arrow and text into that container, so it must be called before either appears.
 * The other setters act on the text view, the background and the arrow directly, taking sizes in
 * dp that inPixels turns into pixels.
 */
package com.ixravel.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

public class ArrowView extends LinearLayout {
    public static final int ARROW_TOP_LEFT = 0, ARROW_TOP_MIDDLE = 1,
            ARROW_TOP_RIGHT = 2, ARROW_BOTTOM_LEFT = 3, ARROW_BOTTOM_MIDDLE = 4,
            ARROW_BOTTOM_RIGHT = 5;
    private LinearLayout parent;
    private TextView contentView;
    private TriangleView arrow;
    private RoundedRect contentViewBg;
    public static final int COLOR_ACTIONBARSHERLOCK_DARK = 0xff222222;
    /**
     * Display density, read once in the constructor; inPixels depends on it.
     */
    float scale;

    public ArrowView(Context context, AttributeSet attrs) {
        super(context,attrs);
        parent = new LinearLayout(context);
        parent.setOrientation(LinearLayout.VERTICAL);
        LayoutParams parentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp, so they do not scale with density.
        parentParams.setMargins(10, 4, 10, 4);
        parent.setLayoutParams(parentParams);
        contentView = new TextView(context);
        int bgColor = COLOR_ACTIONBARSHERLOCK_DARK;
        contentViewBg = new RoundedRect(bgColor);

        ViewCompat.setBackground(contentView, contentViewBg);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            contentView.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_START);
            contentView.setGravity(Gravity.START);
        }
        contentView.setTextColor(Color.WHITE);

        scale = context.getResources().getDisplayMetrics().density;
        int padding_in_dp = 10;
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        contentView.setPadding(padding_in_px, padding_in_px, padding_in_px,
                padding_in_px);

        // 45 dp leaves room for the default 40 dp arrow plus 5 dp, the same rule setArrowSize
        // applies.
        contentView.setMinimumWidth(inPixels(45));

        arrow = new TriangleView(context);
        arrow.setColor(COLOR_ACTIONBARSHERLOCK_DARK);
        this.addView(parent);
    }



    /**
     * Takes one value in dp for all four sides, unlike View's four-argument setPadding, which
     * takes pixels.
     */
    public void setPadding(int padd){
        int padding = inPixels(padd);
        contentView.setPadding(padding, padding, padding,padding);
    }

    public void setTextSize(int unit,int size){
        contentView.setTextSize(unit,size);
    }

    /**
     * Keeps the box and the arrow the same color; RoundedRect and TriangleView each invalidate
     * themselves.
     */
    public void setBgColor(int color){
        contentViewBg.setBgColor(color);
        arrow.setColor(color);
    }

    public void setTextColor(int color){
        contentView.setTextColor(color);
    }

    public void setText(String message){
        setContent(message);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: at density 1.5, 45 dp gives 67.5 +
     * 0.5 = 68.
     */
    public int inPixels(int dp_value ){
        return (int) (dp_value * scale + 0.5f);
    }
    /**
     * The minimum text width follows the arrow and is 5 dp wider: a 30 dp arrow gives a 35 dp
     * minimum.
     */
    public void setArrowSize(int dp){
        arrow.setArrowSize(dp);
        contentView.setMinimumWidth(inPixels(dp + 5 ));

    }
    public void setContent(String str1) {
        contentView.setText(str1);
    }
    public void setContent(Spanned str1){
        contentView.setText(str1);
    }
    public void setContentGravity(int gravity){
        contentView.setGravity(gravity);
    }
    public void setArrowVisibility(int visibility){
        arrow.setVisibility(visibility);
    }
    public void setArrowPosition(int arrow_position) {
        // The content is wrap-width and fills the container's height; its gravity in the vertical
        // container decides whether it sits left, centered or right.
        LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LayoutParams arrowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int dp5pixels = inPixels(5);
        // 5 dp on each side keeps a left or right arrow inset from the box's corner.
        arrowParams.setMargins(dp5pixels, 0, dp5pixels, 0);
        // Values outside 0 to 5 match no case, leaving both gravities at the params' default.
        switch (arrow_position) {
            case ArrowView.ARROW_TOP_LEFT:
                contentParams.gravity = Gravity.LEFT;
                arrowParams.gravity = Gravity.LEFT;
                break;
            case ArrowView.ARROW_TOP_MIDDLE:
                contentParams.gravity = Gravity.CENTER_HORIZONTAL;
                arrowParams.gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case ArrowView.ARROW_TOP_RIGHT:
                contentParams.gravity = Gravity.RIGHT;
                arrowParams.gravity = Gravity.RIGHT;
                break;
            case ArrowView.ARROW_BOTTOM_LEFT:
                contentParams.gravity = Gravity.LEFT;
                arrowParams.gravity = Gravity.LEFT;
                break;
            case ArrowView.ARROW_BOTTOM_MIDDLE:
                contentParams.gravity = Gravity.CENTER_HORIZONTAL;
                arrowParams.gravity = Gravity.CENTER_HORIZONTAL;
                break;
            case ArrowView.ARROW_BOTTOM_RIGHT:
                contentParams.gravity = Gravity.RIGHT;
                arrowParams.gravity = Gravity.RIGHT;
                break;
        }
        arrow.setLayoutParams(arrowParams);
        contentView.setLayoutParams(contentParams);
        // Positions 0 to 2 are the top variants, so the arrow is added above the text and points
        // up. Anything else, including values above 5, goes below and points down; negative values
        // count as top. A second call replaces the children that the first one added.
        parent.removeAllViews();
        if (arrow_position < ARROW_BOTTOM_LEFT) {
            arrow.setDirection(TriangleView.Direction_Up);
            parent.addView(arrow);
            parent.addView(contentView);
        } else {
            arrow.setDirection(TriangleView.Direction_Down);
            parent.addView(contentView);
            parent.addView(arrow);
        }
    }
}
