/*
 * Builds content URIs and view or share intents for vault files, and serves those URIs back as
 * read-only file descriptors. getUriForFile turns an encoded file two folders below the vault into
 * a URI carrying its decoded name. The intent builders attach that URI with a read grant and a
 * MIME type taken from the decoded name. openFile reverses the mapping against the vault location
 * from PrefManager, and opens the file only when its canonical path lies under the vault root.
 */
package com.ixravel.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.ixravel.R;
import com.ixravel.encodelib.HIPEncoder;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves vault files through {@code content://com.ixravel.files/} URIs, exposing the decoded
 * file name to other apps and mapping it back to the encoded file inside the vault.
 */
public class FileProvider extends ContentProvider {


    public static Uri getUriForFile(File file) {


        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            return Uri.parse("content://com.ixravel.files/" + file.getParentFile().getParentFile().getName() + File.separator + file.getParentFile().getName() + File.separator + HIPEncoder.decodeName(file.getName()));
        else
            return Uri.fromFile(file);

    }


    public static Intent getIntent(String intentType, File file) {

        Uri uri =  getUriForFile(file);
        // The MIME type comes from the decoded name because the stored name is encoded.
        String fileName = HIPEncoder.decodeName(file.getName());
        Intent intent = new Intent(intentType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri,FileUtils.Mime.getMimeType(fileName));

        return intent;
    }

    public static Intent getCustomShareIntent(Context c, ArrayList<File>files) {

        ArrayList<Uri> arrayList = new ArrayList<>(files.size());

        for(File f : files)
            arrayList.add(getUriForFile(f));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayList);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The whole batch gets the MIME type of the first file only, and an empty list throws
        // IndexOutOfBoundsException here.
        shareIntent.setType(FileUtils.Mime.getMimeType(HIPEncoder.decodeName(files.get(0).getName())));
        return Intent.createChooser(shareIntent, c.getString(R.string.share));
    }

    public static Intent getCustomShareIntent(Context c, File file) {

        Uri uri =  getUriForFile(file);
        String fileName = HIPEncoder.decodeName(file.getName());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setDataAndType(uri,FileUtils.Mime.getMimeType(fileName));
        // A second SEND_MSG intent with the same stream is placed in the chooser through
        // EXTRA_INITIAL_INTENTS, next to the resolved share targets.
        Intent smsIntent = new Intent("android.intent.action.SEND_MSG");
        smsIntent.setType(FileUtils.Mime.getMimeType(fileName));
        smsIntent.putExtra(Intent.EXTRA_STREAM, uri);
        Intent chooserIntent = Intent.createChooser(shareIntent, c.getString(R.string.share));
        Intent[] extraIntents = { smsIntent};
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        return chooserIntent;
    }

    @Override
    public boolean onCreate() {
        Log.i("FilesProvider","on created");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i("FilesProvider","querying");
        // No rows are served, so content is reached only through openFile and getType.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        Log.i("FilesProvider","getting type");
        // getUriForFile puts the decoded name in the URI already
        return FileUtils.Mime.getMimeType(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.i("FilesProvider","querying insert");
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.i("FilesProvider","querying delete");
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.i("FilesProvider","query update");
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {

        // Expects the media folder/album/name segments that getUriForFile builds. Fewer segments
        // throw IndexOutOfBoundsException.
        List<String>segs = uri.getPathSegments();
        String mediaFolder = segs.get(0);
        String album = segs.get(1);
        // The URI carries the decoded name, so it is encoded again to find the stored file.
        String fileName = HIPEncoder.encodeName(segs.get(2));
        String vaultPath = PrefManager.getInstance(getContext()).getVaultLoc();
        File p = new File(vaultPath,mediaFolder+File.separator+album+File.separator+fileName);

        // fall back to the plain file name when no encoded file exists
        if(!p.exists()) {
            p = new File(p.getParentFile(), segs.get(2));

        }


        try {
            // The resolved file, including the fallback, is checked against the vault root, so
            // segments with .. or a symlink leading outside the vault give null.
            if (!isInside(new File(vaultPath, ""), p)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // The file is always opened read-only, whatever mode is requested.
            return ParcelFileDescriptor.open(p, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isInside(File base, File file) throws IOException {
        // Canonical paths resolve .. segments and symlinks before the prefix test, and the base
        // directory itself does not count as inside.
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator stops a sibling such as /data/vault2 from matching a base of
        // /data/vault.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }



}
