package com.ixravel.backup.objects;

import java.io.File;

/** A file in the cloud: its key (see LocalFile), the cloud's id for it and its size. */
public class RemoteFile {
    private final String key;
    private final String fileId;
    private final long filesize;

    public RemoteFile(String key, String fileId, long filesize) {
        this.key = key;
        this.fileId = fileId;
        this.filesize = filesize;
    }

    public String getKey() {
        return key;
    }

    public String getFileId() {
        return fileId;
    }

    public long getFilesize() {
        return filesize;
    }

    /** Where the file belongs in the vault at vaultLoc. */
    public File getLocalFile(String vaultLoc) {
        return new File(vaultLoc, key);
    }

    /** The cloud's id tells two files apart, even two uploads under one key. */
    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteFile && ((RemoteFile) o).fileId.equals(fileId);
    }

    @Override
    public int hashCode() {
        return fileId.hashCode();
    }
}
