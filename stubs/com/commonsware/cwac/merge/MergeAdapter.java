package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Stand-in for the CommonsWare merge adapter (not served by any registry): shows several list
 * adapters and single views one after another as one list. A change in any part refreshes the
 * whole list. Parts are added before the list is attached.
 */
public class MergeAdapter extends BaseAdapter {
    private final ArrayList<ListAdapter> pieces = new ArrayList<>();
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
    }

    /**
     * A single row that can't be tapped, such as a section header.
     */
    public void addView(final View view) {
        addAdapter(new BaseAdapter() {
            @Override
            public boolean isEnabled(int position) {
                return false;
            }


            public int getCount() {
                return 1;
            }

            public Object getItem(int position) {
                return view;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return view;
            }
        });
    }

    /**
     * The part that holds position, and the position inside it, as {part index, local position}.
     */
    private int[] locate(int position) {
        for (int i = 0; i < pieces.size(); i++) {
            int count = pieces.get(i).getCount();
            if (position < count)
                return new int[]{i, position};
            position -= count;
        }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public int getCount() {
        int total = 0;
        for (ListAdapter piece : pieces)
            total += piece.getCount();
        return total;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return pieces.get(at[0]).getItem(at[1]);
    }

    @Override
    public long getItemId(int position) {
        int[] at = locate(position);
        return pieces.get(at[0]).getItemId(at[1]);
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter piece : pieces)
            total += piece.getViewTypeCount();
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        int type = pieces.get(at[0]).getItemViewType(at[1]);
        if (type < 0)
            return type;
        for (int i = 0; i < at[0]; i++)
            type += pieces.get(i).getViewTypeCount();
        return type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = locate(position);
        return pieces.get(at[0]).isEnabled(at[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return pieces.get(at[0]).getView(at[1], convertView, parent);
    }
}
