package com.ixravel.backup.events;

import com.ixravel.backup.objects.LocalFile;

import java.util.ArrayList;

/** Uploads of these files have been queued. */
public class EventBackupStarted {
    public ArrayList<LocalFile> files;

    public EventBackupStarted(ArrayList<LocalFile> files) {
        this.files = files;
    }
}
