package com.ixravel.util.views;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.utils.Utils;

public class RecyclerUtils {
    /** Spacing of spacingDp around the cells of a grid. */
    public static RecyclerView.ItemDecoration gridItemDecoration(Context context, int spacingDp, int columns) {
        return new ItemOffsetDecoration((int) Utils.dipToPixels(context, spacingDp));
    }

    /** A divider between the rows of a list. */
    public static RecyclerView.ItemDecoration listViewDecoration(Context context) {
        return new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
    }
}
