// Stand-in for the it.sephiroth tooltip library: a small working replacement that shows the text in
// a popup under its anchor view, styled by the given style's textColor and background.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class Tooltip {
    public enum Gravity {BOTTOM}

    public static class ClosePolicy {
        public static final ClosePolicy TOUCH_NONE = new ClosePolicy();
    }

    public static class AnimationBuilder {
        public static final AnimationBuilder SLOW = new AnimationBuilder();
    }

    public interface TooltipView {
        void show();
    }

    private static final ArrayList<Shown> shown = new ArrayList<>();

    private static class Shown {
        final Context context;
        final int id;
        final PopupWindow window;

        Shown(Context context, int id, PopupWindow window) {
            this.context = context;
            this.id = id;
            this.window = window;
        }
    }

    public static TooltipView make(final Context context, final Builder builder) {
        return new TooltipView() {
            @Override
            public void show() {
                View view = LayoutInflater.from(context).inflate(builder.layoutId, null);
                TextView text = view.findViewById(android.R.id.text1);
                text.setText(builder.text);
                if (builder.maxWidth > 0) text.setMaxWidth(builder.maxWidth);
                if (builder.styleId != 0) {
                    TypedArray a = context.obtainStyledAttributes(builder.styleId,
                            new int[]{android.R.attr.textColor, android.R.attr.background});
                    if (a.hasValue(0)) text.setTextColor(a.getColor(0, 0));
                    if (a.hasValue(1)) view.setBackground(a.getDrawable(1));
                    a.recycle();
                }
                PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.showAsDropDown(builder.anchor);
                shown.add(new Shown(context, builder.id, window));
            }
        };
    }

    public static boolean remove(Context context, int id) {
        boolean removed = false;
        for (Iterator<Shown> it = shown.iterator(); it.hasNext(); ) {
            Shown s = it.next();
            if (s.context == context && s.id == id) {
                s.window.dismiss();
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public static void removeAll(Context context) {
        for (Iterator<Shown> it = shown.iterator(); it.hasNext(); ) {
            Shown s = it.next();
            if (s.context == context) {
                s.window.dismiss();
                it.remove();
            }
        }
    }

    public static class Builder {
        final int id;
        View anchor;
        CharSequence text;
        int layoutId, styleId, maxWidth;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long delay) {
            return this;
        }

        public Builder activateDelay(long delay) {
            return this;
        }

        public Builder maxWidth(Resources res, int dimenId) {
            maxWidth = res.getDimensionPixelSize(dimenId);
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder showDelay(long delay) {
            return this;
        }

        public Builder withCustomView(int layoutId, boolean replaceBackground) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }
}
