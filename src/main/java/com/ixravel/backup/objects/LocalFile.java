package com.ixravel.backup.objects;

import java.io.File;

/**
 * A vault file as the backup sees it. Its key, "<Pictures|Videos|Audio>/<album>/<file>", is also
 * its name in the cloud.
 */
public class LocalFile {
    private final File file;
    private final String key;

    public LocalFile(String sub, String folder, File file) {
        this.file = file;
        this.key = sub + File.separator + folder + File.separator + file.getName();
    }

    /** A file that lies at <vault>/<sub>/<album>/<file>. */
    public LocalFile(File file) {
        this(file.getParentFile().getParentFile().getName(), file.getParentFile().getName(), file);
    }

    public String getKey() {
        return key;
    }

    public File getFile() {
        return file;
    }

    public long getFilesize() {
        return file.length();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalFile && ((LocalFile) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
