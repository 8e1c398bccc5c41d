/*
 * Keeps files in the app's cache directory, on external storage when it is mounted and on internal
 * storage otherwise. Instances map image urls to files named by the url's hash code for
 * ImageLoader's disk cache. The static fromCache and saveToCache store text under the url string
 * itself, with an optional age limit.
 */
package com.ixravel.utils.loader;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class FileCache {

    private File cacheDir;
    
    /**
     * Expiry lengths in seconds, for fromCache's expirationSec: a day is 86,400 and a month,
     * counted as 30 days, is 2,592,000.
     */
    public static final long EXPIRATION_ONE_MINUTE = 60;
    public static final long EXPIRATION_ONE_HOUR = EXPIRATION_ONE_MINUTE* 60;
    public static final long EXPIRATION_ONE_DAY = EXPIRATION_ONE_HOUR * 24;
    
    public static final long EXPIRATION_ONE_MONTH = EXPIRATION_ONE_DAY * 30;

    public FileCache(Context context) {
	cacheDir = getCacheDir(context);
    }

    public File getFile(String url) {
	// Files are named by the hash code of their url.
	String filename = String.valueOf(url.hashCode());
	return new File(cacheDir, filename);
    }
    
    public static String fromCache(Context context, String url, long expirationSec) throws IOException {
	File f = new File( getCacheDir(context), url);
	// An expirationSec of zero or less turns off the age test. With EXPIRATION_ONE_HOUR, a file
	// older than 3,600,000 ms gives null. A missing file has lastModified 0, so it also gives null
	// whenever expiry is on.
	if(expirationSec>0 && f.lastModified() < System.currentTimeMillis() - (expirationSec*1000)){
	    return null;
	}
	return readFileToString(f);
    }
    
    private static String readFileToString(File file) throws IOException {
	StringBuffer sb = new StringBuffer(1000);
	BufferedReader reader = new BufferedReader(new FileReader(file));
	char[] buf = new char[1024];
	int numRead = 0;
	while ((numRead = reader.read(buf)) != -1) {
	String readData = String.valueOf(buf, 0, numRead);
	sb.append(readData);
	buf = new char[1024];
	}
	reader.close();
	return sb.toString();
    }
    
    private static File getCacheDir(Context context){
	File cacheDir = null;
	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	    cacheDir = context.getExternalCacheDir();
	else
	    cacheDir = context.getCacheDir();
	// getExternalCacheDir can return null, and directory creation is skipped in that case.
	if (cacheDir != null && !cacheDir.exists())
	    cacheDir.mkdirs();
	return cacheDir;
    }

    public static void saveToCache(Context context, String url, String data) throws Exception {
	File f = new File(getCacheDir(context), url);
	if(!f.exists()){
	    f.createNewFile();
	}
	FileOutputStream fos = new FileOutputStream(f);
	fos.write(data.getBytes());
	fos.flush();
	fos.close();
    }
    
    public void delete(String url){
	File file = getFile(url);
	file.delete();
    }

    public void clear() {
	// Deletes only the directory's direct entries; listFiles gives null when the directory is
	// missing or can't be read.
	File[] files = cacheDir.listFiles();
	if (files == null)
	    return;
	for (File f : files)
	    f.delete();
    }

}
