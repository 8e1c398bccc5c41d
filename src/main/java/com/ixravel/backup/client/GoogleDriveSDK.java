/*
 * Wraps a Drive client for the app-data space, where each remote file is named by its local key.
 * It uploads and downloads single files, lists and deletes remote files, and lists local media
 * under three fixed subfolders. It also keeps running byte and time totals that give average
 * transfer speeds. The two disabled flags, switched by the service, make new transfers return null
 * and make a running download stop and discard its file.
 */
package com.ixravel.backup.client;

import android.util.Log;

import com.ixravel.backup.objects.LocalFile;
import com.ixravel.backup.objects.RemoteFile;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleDriveSDK {
    /**
     * Parent given to every upload; listings ask for the same space.
     */
    private static final String gDriveRoot = "appDataFolder";
    Drive mDriveService;
    private boolean uploadsDisabled;
    private boolean downloadsDisabled;


    /**
     * Totals grow over the helper's lifetime and are never reset, so speeds are averages over
     * every completed transfer.
     */
    private long uploadSize = 0;
    private long uploadTime = 0;

    private long downloadedSize = 0;
    private long downloadedTime = 0;

    public GoogleDriveSDK(Drive service) {
        mDriveService = service;
    }

    /**
     * Returns null without a request while uploads are disabled. Otherwise it creates the file in
     * app-data, named by the local key and sent with the image/jpeg type. Time and size are added
     * only after a non-null result.
     */
    public RemoteFile upload(LocalFile f) throws IOException {

        if (uploadsDisabled)
            return null;

        long startTime = System.currentTimeMillis();

        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
                .setParents(Collections.singletonList(gDriveRoot))
                .setName(f.getKey());

        FileContent fc = new FileContent("image/jpeg",f.getFile());
        com.google.api.services.drive.model.File file =
                mDriveService.files().create(metadata, fc).execute();

        if(file == null){
            throw new IOException(
                    "Null result when requesting file creation.");
        }

        uploadTime += (System.currentTimeMillis()-startTime);
        uploadSize += f.getFile().length();
        return new RemoteFile(f.getKey(),file.getId(),f.getFile().length());
    }

    /**
     * Pages through app-data 1000 entries at a time, asking only for id, name and size, until no
     * next-page token comes back. A file is skipped only when the folder part of its name is in
     * excludefolders.
     */
    public ArrayList<RemoteFile> getRemoteFiles(ArrayList<String> excludefolders) throws IOException {
        ArrayList<RemoteFile> remoteFiles = new ArrayList<>(1000);

        Log.d("GoogleDriveSDK","Querying file");
        String pageToken = null;
        do {
            FileList result = mDriveService.files().list()
                    .setPageSize(1000)
                    .setPageToken(pageToken)
                    .setFields("nextPageToken, files(id, name, size)")
                    .setSpaces("appDataFolder").execute();

            List<com.google.api.services.drive.model.File> cloudfiles = result.getFiles();
            Log.d("GoogleDriveSDK","got files "+cloudfiles.size());
            for(com.google.api.services.drive.model.File of:cloudfiles){
                String key = getFolderKey(of.getName());
                if(excludefolders == null || key == null || !excludefolders.contains(key)) {
                    remoteFiles.add(new RemoteFile(of.getName(), of.getId(), of.getSize()));
                }
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);


        return remoteFiles;
    }

    /**
     * Text before the last separator: "Pictures/Trip/a.jpg" gives "Pictures/Trip". A null name, or
     * a separator that is missing or at index 0, gives null, and getRemoteFiles keeps such files.
     */
    private String getFolderKey(String name){
        if(name !=null){
            int loc = name.lastIndexOf(File.separator);
            if(loc >0){
                return name.substring(0,loc);
            }
        }

        return null;
    }

    public ArrayList<LocalFile> getLocalFiles(File source, ArrayList<String> excludefolders) {
        final String subloc[] = {"Pictures","Videos","Audio"};
        ArrayList<LocalFile> localFiles = new ArrayList<>();

        for(String sub:subloc) {
            File[] folders = new File(source,sub).listFiles(FileUtils.Filters.onlyFolders());

            if(folders != null){
                for(File folder:folders){
                    if(excludefolders !=null && excludefolders.contains(sub +File.separator+folder.getName()))
                        continue;

                    File[] fs = folder.listFiles(FileUtils.Filters.nonHiddenFileFilter());
                    if(fs !=null){
                        for(File f:fs){
                            localFiles.add(new LocalFile(sub,folder.getName(),f));
                        }
                    }
                }
            }
        }

        return localFiles;
    }

    /**
     * Success returns true; any failure arrives as the IOException from execute.
     */
    public boolean rm(RemoteFile f) throws IOException {
        mDriveService.files().delete(f.getFileId()).execute();
        return true;
    }

    /**
     * Streams into the local path in 40 KiB chunks and checks the disabled flag before each read.
     * If downloads are disabled mid-way, the partial file is deleted and null returned, though its
     * time and bytes are still counted. On an IOException the partial file is also deleted and the
     * error rethrown.
     */
    public LocalFile download(String copyTo,RemoteFile f) throws IOException {
        if(downloadsDisabled)
            return null;

        long startTime = System.currentTimeMillis();

        InputStream is = mDriveService.files().get(f.getFileId()).executeMediaAsInputStream();
        File dest = f.getLocalFile(copyTo);

        File parentDest = dest.getParentFile();
        if(!parentDest.exists()){
            parentDest.mkdirs();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dest);
            byte[] buffer = new byte[10*4096];
            int read;

            while (!downloadsDisabled && ((read = is.read(buffer)) > 0)) {
                fos.write(buffer, 0, read);
            }
            fos.close();
            is.close();
            downloadedTime+=(System.currentTimeMillis()-startTime);
            downloadedSize+=dest.length();

            if(downloadsDisabled){
                dest.delete();
                return null;
            }

            return new LocalFile(dest);

        } catch (IOException e) {
            // No part of the file stays, and the caller gets the error: null means cancelled.
            FileUtils.IO.closeQuietly(is, fos);
            dest.delete();
            throw e;
        }
    }



    /**
     * Bytes per millisecond by integer division: 5,000,000 bytes over 2,000 ms gives 2500. Returns
     * 0 before any upload has been timed.
     */
    public long getUploadSpeed() {
        if(uploadTime >0) {
            Log.i("Helper", "downloadSpeed:" + uploadSize / uploadTime + ":" + uploadSize + ":" + uploadTime);
        }
        return uploadTime>0?uploadSize / uploadTime:0;
    }

    public long getDownloadSpeed() {
        if(downloadedTime >0) {
            Log.i("Helper", "downloadSpeed:" + downloadedSize / downloadedTime + ":" + downloadedSize + ":" + downloadedTime);
        }
        return downloadedTime>0 ?downloadedSize / downloadedTime : 0;
    }

    /**
     * Checked only at the start of upload, so an upload in progress completes.
     */
    void disableUploads(){
        uploadsDisabled = true;
    }

    void enableUploads(){
        uploadsDisabled = false;
    }

    /**
     * Also stops a download in progress at its next read.
     */
    void disableDownloads(){
        downloadsDisabled = true;
    }

    void enableDownload(){
        downloadsDisabled = false;
    }
}
