/*
 * Maps file extensions to a numeric type and a MIME type through a static table filled once at
 * class load. getFileType lowercases the text after the last dot and looks it up. The
 * is...FileType checks then test which reserved number range a result's fileType falls in.
 */
package com.ixravel.utils.loader;

import java.util.HashMap;
import java.util.Locale;

/**
 * The media type of a file from its extension: a number in a range per kind (audio, video,
 * image) and a MIME type.
 */
public class MediaFile {
    /**
     * Each kind owns a closed range. A new type must get a number inside its kind's range, or the
     * kind checks will class it wrongly.
     */
    private static final int FIRST_AUDIO = 1, LAST_AUDIO = 20, FIRST_VIDEO = 21, LAST_VIDEO = 30,
            FIRST_IMAGE = 31, LAST_IMAGE = 40;
    public static final int FILE_TYPE_JPEG = 31;
    private static final HashMap<String, MediaFileType> types = new HashMap<>();

    public static class MediaFileType {
        public final int fileType;
        public final String mimeType;

        MediaFileType(int fileType, String mimeType) {
            this.fileType = fileType;
            this.mimeType = mimeType;
        }
    }

    private static void add(int fileType, String mimeType, String... extensions) {
        // Each extension gets its own entry; an extension listed twice keeps the later one, since
        // put overwrites.
        for (String extension : extensions) types.put(extension, new MediaFileType(fileType, mimeType));
    }

    static {
        add(1, "audio/mpeg", "mp3", "mpga");
        add(2, "audio/mp4", "m4a");
        add(3, "audio/x-wav", "wav");
        add(4, "audio/amr", "amr");
        add(5, "audio/amr-wb", "awb");
        add(6, "audio/x-ms-wma", "wma");
        add(7, "audio/ogg", "ogg", "oga");
        add(8, "audio/aac", "aac");
        add(9, "audio/x-matroska", "mka");
        add(10, "audio/flac", "flac");
        add(11, "audio/midi", "mid", "midi");
        add(21, "video/mp4", "mp4", "m4v");
        add(22, "video/3gpp", "3gp", "3gpp");
        add(23, "video/3gpp2", "3g2", "3gpp2");
        add(24, "video/webm", "webm");
        add(25, "video/x-matroska", "mkv");
        add(26, "video/mp2ts", "ts");
        add(27, "video/avi", "avi");
        add(28, "video/x-ms-wmv", "wmv");
        add(29, "video/x-ms-asf", "asf");
        add(30, "video/quicktime", "mov");
        add(FILE_TYPE_JPEG, "image/jpeg", "jpg", "jpeg");
        add(32, "image/gif", "gif");
        add(33, "image/png", "png");
        add(34, "image/x-ms-bmp", "bmp");
        add(35, "image/vnd.wap.wbmp", "wbmp");
        add(36, "image/webp", "webp");
        add(37, "image/heif", "heic", "heif");
    }

    /** The type of the file at path, or null when its extension is not a known media type. */
    public static MediaFileType getFileType(String path) {
        int dot = path.lastIndexOf('.');
        // Only the last dot counts: "clip.old.MP4" looks up "mp4". In "/dir.v2/file" the lookup
        // key is "v2/file", which gives null. Locale.ROOT keeps case mapping independent of the
        // device language.
        return dot < 0 ? null : types.get(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    public static boolean isAudioFileType(int fileType) {
        return fileType >= FIRST_AUDIO && fileType <= LAST_AUDIO;
    }

    public static boolean isVideoFileType(int fileType) {
        return fileType >= FIRST_VIDEO && fileType <= LAST_VIDEO;
    }

    public static boolean isImageFileType(int fileType) {
        // The image range is 31 to 40: FILE_TYPE_JPEG 31 and heif 37 pass, while 30 (mov) does
        // not.
        return fileType >= FIRST_IMAGE && fileType <= LAST_IMAGE;
    }
}
