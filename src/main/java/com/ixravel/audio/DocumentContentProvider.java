/*
 * Serves files stored under the vault's Documents folder to other apps by URI. Only openFile,
 * openAssetFile and getType do real work; query, insert, delete and update just log and return
 * null or 0. The last two path segments of a URI name a folder and a file: the folder segment is
 * decoded with HIPEncoder.decodeName, and the file segment is used as it stands.
 */
package com.ixravel.audio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.util.PrefManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DocumentContentProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Log.i("DocProvider", "creating");
        return true;
    }

    @Override
    public Cursor query
            (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i("DocProvider", "returning query:" + uri);
        // Implement this to handle query requests from clients.
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String decodedfileName = HIPEncoder.decodeName(uri.getLastPathSegment());
        // The type comes from the text after the last dot of the decoded name, so song.mp3 gives
        // mp3 and then audio/mpeg; a name with no dot, or whose only dot is its first character,
        // gets null.
        int dotLoc = decodedfileName.lastIndexOf(".");
        if (dotLoc > 0) {
            String ext = decodedfileName.substring(dotLoc + 1);
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.i("DocProvider", "querying insert");
        // Implement this to handle requests to insert a new row.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.i("DocProvider", "querying delete");
        // Implement this to handle requests to delete one or more rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.i("DocProvider", "query update");
        // Implement this to handle requests to update one or more rows.
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // The URI must have at least two path segments, one for the folder and one for the file
        // name.
        File documentsDir = new File(PrefManager.getInstance(getContext()).getVaultLoc(), "/Documents/");
        List<String> path = uri.getPathSegments();
        String parent = HIPEncoder.decodeName(path.get(path.size() - 2));
        String fileName = path.get(path.size() - 1);
        Log.i("DocProvider", "returning open file:" + uri);
        File file = new File(documentsDir, parent + "/" + fileName);
        Log.i("DocProvider", "opening file:" + file.getAbsolutePath());
        try {
            // Refuses any path that resolves outside the Documents folder, for instance through ..
            // components, and returns null instead.
            if (!isWithin(documentsDir, file)) {
                return null;
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Canonical paths resolve .. and links before the comparison; the trailing separator keeps
        // /vault/Documents2/x from passing for the base /vault/Documents.
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        Log.d("DocProvider", "trying with assetfile descriptor 2");
        try {
            // When openFile returns null, fd.getStatSize throws and the catch turns that into a
            // null result; otherwise the whole file is exposed from offset 0.
            ParcelFileDescriptor fd = openFile(uri, mode);
            return new AssetFileDescriptor(fd, 0, fd.getStatSize());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
