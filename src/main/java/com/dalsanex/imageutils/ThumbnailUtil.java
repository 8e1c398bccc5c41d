package com.dalsanex.imageutils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Video frames for thumbnails. The kind is accepted for the callers' sake: the frame comes back
 * at its own size and MyThumbUtil scales it.
 */
public class ThumbnailUtil {

    /**
     * The frame nearest the start of the video at path, or null when none can be read.
     */
    public static Bitmap createVideoThumbnail(String path, int kind) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(-1);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
