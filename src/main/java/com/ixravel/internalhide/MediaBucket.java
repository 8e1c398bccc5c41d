package com.ixravel.internalhide;

import java.util.ArrayList;

/** A group of media items from the phone, such as one camera folder or "All files". */
public class MediaBucket {
    public final String title;
    public final ArrayList<MediaItem> images = new ArrayList<>();

    public MediaBucket(String title) {
        this.title = title;
    }

    /** The index of the bucket with this title, or -1. */
    public static int indexOfBucket(ArrayList<MediaBucket> buckets, String title) {
        for (int i = 0; i < buckets.size(); i++)
            if (buckets.get(i).title.equals(title)) return i;
        return -1;
    }

    /** The bucket's cover: its first item, or null when it is empty. */
    public MediaItem getThumbImage() {
        return images.isEmpty() ? null : images.get(0);
    }
}
