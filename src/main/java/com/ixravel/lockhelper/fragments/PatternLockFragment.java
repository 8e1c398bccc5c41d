/*
 * Draws a 3x3 dot grid as a custom view inside the layout's pattern container and turns one touch
 * gesture into a code string. A touch down starts a new pattern. Each new dot the finger comes
 * close to is added once. Lifting the finger builds the code from the 1-based dot numbers and
 * hands it to onCodeEntered. The view redraws after every touch event, with a line running from
 * the last dot to the current finger position.
 */
package com.ixravel.lockhelper.fragments;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PATTERN;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixravel.lockhelper.R;

import java.util.ArrayList;

/**
 * A 3x3 grid of dots to draw a pattern on. The code is the sequence of dots passed, numbered 1 to 9
 * row by row, such as "1235789".
 */
public class PatternLockFragment extends CodeEntryFragment {
    private PatternView pattern;

    public static PatternLockFragment newInstance(Bundle args) {
        PatternLockFragment fragment = new PatternLockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLockType() {
        return LOCK_PATTERN;
    }

    @Override
    protected int getLayout() {
        return R.layout.lock_pattern;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The view is added to the pattern container here, and its onMeasure keeps it square at
        // the smaller of the offered width and height.
        pattern = new PatternView(getActivity());
        ((ViewGroup) view.findViewById(R.id.pattern)).addView(pattern);
        return view;
    }

    @Override
    protected void clearEntry() {
        pattern.clear();
    }

    private class PatternView extends View {
        private final ArrayList<Integer> dots = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float fingerX, fingerY;

        PatternView(Context context) {
            super(context);
            paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            setMeasuredDimension(size, size);
        }

        /**
         * Centre of column or row 0 to 2 along a square view of width w is w/6, w/2 or 5w/6. For
         * example, a 600 px view gives 100, 300 and 500.
         */
        private float center(int index) {
            return getWidth() * (2 * index + 1) / 6f;
        }

        /** The dot under (x, y), 0 to 8, or -1. */
        private int dotAt(float x, float y) {
            // The cell is found by thirds, and the point counts only within a ninth of the width
            // from that cell's centre. For example, in a 900 px view the point (120, 130) is in
            // column 0, row 0, and lies about 36 px from (150, 150), which is under 100, so it is
            // dot 0.
            int column = (int) (x * 3 / getWidth()), row = (int) (y * 3 / getHeight());
            if (column < 0 || column > 2 || row < 0 || row > 2) return -1;
            return Math.hypot(x - center(column), y - center(row)) < getWidth() / 9f ? row * 3 + column : -1;
        }

        void clear() {
            dots.clear();
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            fingerX = event.getX();
            fingerY = event.getY();
            int dot = dotAt(fingerX, fingerY);
            // A new touch drops the previous pattern before the down point itself may add the
            // first dot.
            if (event.getAction() == MotionEvent.ACTION_DOWN) dots.clear();
            // Each dot is taken once, so passing over a dot again does not add it a second time.
            if (dot >= 0 && !dots.contains(dot)) dots.add(dot);
            if (event.getAction() == MotionEvent.ACTION_UP && !dots.isEmpty()) {
                StringBuilder code = new StringBuilder();
                // Dot indices 0 to 8 become digits 1 to 9, so indices 0, 1 and 4 give "125".
                for (int d : dots) code.append(d + 1);
                // The list is emptied before the callback. A lift with no dots sends nothing.
                dots.clear();
                onCodeEntered(code.toString());
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(Color.GRAY);
            for (int i = 0; i < 9; i++) canvas.drawCircle(center(i % 3), center(i / 3), getWidth() / 30f, paint);
            paint.setColor(Color.rgb(0x30, 0x3F, 0x9F));
            for (int i = 0; i < dots.size(); i++) {
                float x = center(dots.get(i) % 3), y = center(dots.get(i) / 3);
                canvas.drawCircle(x, y, getWidth() / 20f, paint);
                // The last dot's line runs to the finger's latest touch position rather than to
                // another dot.
                float toX = i + 1 < dots.size() ? center(dots.get(i + 1) % 3) : fingerX;
                float toY = i + 1 < dots.size() ? center(dots.get(i + 1) / 3) : fingerY;
                canvas.drawLine(x, y, toX, toY, paint);
            }
        }
    }
}
