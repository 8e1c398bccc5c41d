package com.ixravel.internalhide;

import com.ixravel.util.MediaDatabase;

/** One picture, video or audio file: a media-store row to hide, or a row of the vault's media table. */
public class MediaItem {
    public long id;
    public String origPath;
    public String filename;
    public String title;
    /** One of MediaDatabase.MediaTypes: picture, video or audio. */
    public int type;
    public long dateTaken;
    public long size;
    public String albumName;
    public int orientation;
    public double latitude;
    public double longitude;
    public long duration;

    public boolean isPhoto() {
        return type == MediaDatabase.MediaTypes._pictures;
    }

    public boolean isVideo() {
        return type == MediaDatabase.MediaTypes._videos;
    }
}
