package com.ixravel.internalhide;

/** One picture, video or audio file: a media-store row to hide, or a row of the vault's media table. */
public class MediaItem {
    public long id;
    public String origPath;
    public String filename;
    public String title;
    /** 1 picture, 2 video, 3 audio, as MediaDatabase.MediaTypes. */
    public int type;
    public long dateTaken;
    public long size;
    public String albumName;
    public int orientation;
    public double latitude;
    public double longitude;
    public long duration;

    public boolean isPhoto() {
        return type == 1;
    }

    public boolean isVideo() {
        return type == 2;
    }
}
