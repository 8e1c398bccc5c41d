/*
 * Searches a directory tree on a background thread for entries whose name equals a given name,
 * then reports each match and finally completion through a listener on the thread that built the
 * object. startSearch starts the walk, doSearch recurses depth-first, and every report is posted
 * to the same Handler, so onFinish arrives after all onUpdate calls.
 */
package com.dalsanex.fileutils;

import android.os.Handler;
import android.util.Log;

import java.io.File;

public class FileSearch {
    public fileSearchListener listener;
    public boolean isFolder =false;
    public String fileName;
    public String scanInFolder;
    public String currentFile;
    public  String finishFile;
    private Handler handle;

    public FileSearch(String fileName,boolean isFolder,String scanFolder,fileSearchListener listener){
        this.fileName=fileName;
        this.isFolder =isFolder;
        this.scanInFolder =scanFolder;
        this.listener =listener;
        // Handler() binds to the constructing thread's Looper, so the constructor must run on a
        // thread that has one, such as the main thread.
        handle=new Handler();
        Log.i("FileSearch","Searching for "+fileName);

    }
    public void startSearch(){
        new Thread(){
            public void run() {
                File file=new File(scanInFolder);
                Log.i("FileSearch","scanning:"+scanInFolder);
                doSearch(file);
                handle.post(onFinish);
            }
        }.start();

    }
    Runnable onFinish=new Runnable() {
        @Override
        public void run() {
            listener.onFinish();
        }
    };
    private Runnable getUpdateRunnable(final String file){
        return new Runnable() {
            @Override
            public void run() {
                listener.onUpdate(file);
            }
        };

    }
    /**
     * Name matching is exact and case-sensitive. With isFolder set, a directory with the name is
     * reported and not entered; matching files are reported either way.
     */
    public void doSearch(File file){
        // Null or unreadable entries are skipped without any report.
        if(file!=null&&file.canRead()) {
            File[] children = file.listFiles();
            // listFiles() returns null for non-directories or on I/O errors
            if (children == null) {
                return;
            }
            for (File file1 : children) {
                if (file1.isDirectory()) {
                    if(isFolder) {

                        if (file1.getName().equals(fileName)) {
                            handle.post(getUpdateRunnable(file1.getAbsolutePath()));
                        } else {
                            doSearch(file1);
                        }
                    }else{
                        doSearch(file1);
                    }
                } else {
                    if (file1.getName().equals(fileName)) {
                        handle.post(getUpdateRunnable(file1.getAbsolutePath()));
                    }
                }
            }
        }
    }


    public interface fileSearchListener{
        public void onUpdate(String file);
        public void onFinish();
    }
}
