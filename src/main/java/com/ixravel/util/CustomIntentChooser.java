package com.ixravel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.ixravel.R;

import java.util.ArrayList;

/**
 * Builds the entries of an app-drawn list of activities for an intent. Each entry keeps both the
 * package and the activity name, so the chosen activity can be targeted directly.
 */
public class CustomIntentChooser {

    //if Intent we are sharing uses icon that is in app's resource, specify it with
    //resource as id rather than bitmap.
    public static CustomIntentList getIntent(Context c, int iconId, String title, String appName, String packageName)
    {

        // Entry for an action drawn with the drawable resource iconId, loaded with no theme.
        CustomIntentList item = new CustomIntentList();
        item.icon = ResourcesCompat.getDrawable(c.getResources(), iconId, null);
        item.title = title;
        item.activityName = appName;
        item.packageName = packageName;
        return item;
    }

    //Normal Intent Picker, returns info in arraylist.
    public static ArrayList<CustomIntentList> getIntentItems(Context c, Intent intent)
    {

        ArrayList<CustomIntentList> picker = new ArrayList<>();
        PackageManager pm = c.getPackageManager();

        // One entry per matching activity, in the order PackageManager returns them. With no match
        // the list is empty, never null.
        for (ResolveInfo app : pm.queryIntentActivities(intent, 0)) {
            CustomIntentList chooserList = new CustomIntentList();
            chooserList.icon = app.loadIcon(pm);
            chooserList.title = app.loadLabel(pm).toString();
            // activityName together with packageName names the exact component to launch.
            chooserList.activityName = app.activityInfo.name;
            chooserList.packageName = app.activityInfo.packageName;
            picker.add(chooserList);
        }

        return picker;
    }



    /*
    note It is not chooser, it is just a intent list picker, use that according to your need,
    like Intent, ArrayList, or anything, everything is handle from point of view intent class,
    so you just have to convert your format in this format, so it lets its users select the
    intent player.
     */

    class ViewHolder {
        ImageView icon;
        TextView title;

        ViewHolder(View v) {
            icon = v.findViewById(R.id.imageView1);
            title = v.findViewById(R.id.textView1);
        }

        void bindItem(CustomIntentList item) {
            icon.setImageDrawable(item.icon);
            title.setText(item.title);
        }
    }

    /**
     * Inner, non-static class, so it needs a CustomIntentChooser instance. getAdapter creates it.
     */
    public class MAdapter extends BaseAdapter {
        final ArrayList<CustomIntentList> players;
        LayoutInflater mInflater;

        MAdapter(LayoutInflater mInflater, ArrayList<CustomIntentList> item){
            this.mInflater = mInflater;
            // The list is held by reference. Later changes to it show after notifyDataSetChanged.
            players = item;
        }

        @Override
        public int getCount() {
            return players.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Recycled rows already carry their ViewHolder as tag. Inflating and findViewById
            // happen only for new rows.
            if(convertView == null) {
                // inflate the layout
                convertView = mInflater.inflate(R.layout.video_player_picker_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Bind on every call, because a recycled row still shows its previous item.
            holder.bindItem(players.get(position));

            return convertView;
        }
    }

    //Builds an adapter that shows the given intent list.
    public MAdapter getAdapter(LayoutInflater layoutInflater, ArrayList<CustomIntentList> media_players)
    {
        return new MAdapter(layoutInflater,media_players);
    }


}
