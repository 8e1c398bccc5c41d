/*
 * Saves content shared into the app, in the background. The launch intent carries the share's
 * extras plus its action and MIME type. onHandleIntent stores text as a note. For other types it
 * picks a name prefix and suffix, and a "Quick.Save" subfolder of the pictures, audio or documents
 * folder. Each shared URI outside the app's data directory is then either renamed from its real
 * path or streamed into a new uniquely named file, and a toast is posted when done. filePrefix,
 * fileSuffix and saveDir are state shared between onHandleIntent and setSaveDir.
 */
package com.ixravel.misc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.ixravel.R;
import com.ixravel.notes.NotesDb;
import com.ixravel.util.FilePathHelper;
import com.ixravel.util.PrefManager;
import com.ixravel.utils.Utils;
import com.ixravel.utils.loader.MediaFile;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class QuickHideService extends IntentService {

    /**
     * The share's action and type are stored as plain extras because this explicit intent to the
     * service carries neither of them.
     */
    public static Intent getLaunchIntent(Context context, Intent intent) {
        Intent launchIntent = new Intent(context, QuickHideService.class);
        launchIntent.putExtras(intent);
        launchIntent.putExtra("action",intent.getAction());
        launchIntent.putExtra("type",intent.getType());
        return launchIntent;
    }

    public QuickHideService() {
        super("QuickhideService");
    }
    String filePrefix,fileSuffix;
    File saveDir;

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("QuickHide", "intent handled");
        // IntentService calls this on a worker thread, one intent at a time, so the copies below
        // do not block the UI.
        if(intent == null || intent.getExtras() == null)
        return;

        Bundle extras =intent.getExtras();
        String action = extras.getString("action");
        String type = extras.getString("type");
        Log.i("QuickHide","action:"+action);
        Log.i("QuickHide","type:"+type);
        if(action == null || type == null)
        return;

        ArrayList<Uri> uris = new ArrayList<>();
        if(type.startsWith("text")){
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            Log.i("QuickHide","text:"+text);
            // Handle text being sent
            if(URLUtil.isValidUrl(text) && text.startsWith("http")) {
                MediaFile.MediaFileType med = MediaFile.getFileType(text);
                if (med != null) {
                    Log.i("QuickHide", "med:" + med.mimeType);

                    if (MediaFile.isImageFileType(med.fileType))
                        type = "image/*";
                    else if (MediaFile.isAudioFileType(med.fileType))
                        type = "audio/*";
                    else if (MediaFile.isVideoFileType(med.fileType))
                        type = "video/*";
                    extras.putParcelable(Intent.EXTRA_STREAM, Uri.parse(text));
                }
            }
        }
        // Text that was not turned into a media link ends up here and becomes a note; the database
        // is closed right after.
        if (type.startsWith("text")) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            NotesDb.getInstance(this).addNote(text);
            NotesDb.getInstance(this).closeDatabase();
            return;
        }

        if (type.startsWith("image")) {
            filePrefix = "IMG_";
            fileSuffix = ".jpg";
            // Videos are also saved under the pictures folder, not a separate videos folder.
            setSaveDir(PrefManager.getInstance(this).getMyPictures());
        } else if (type.startsWith("video")) {
            filePrefix = "VID_";
            fileSuffix = ".mp4";
            setSaveDir(PrefManager.getInstance(this).getMyPictures());
        } else if (type.startsWith("audio")) {
            filePrefix = "AUD_";
            fileSuffix = ".mp3";
            setSaveDir(PrefManager.getInstance(this).getMyAudio());
        } else {
            // any other type, or several of mixed types, goes with the vault's documents
            filePrefix = "FILE_";
            fileSuffix = "";
            setSaveDir(new File(PrefManager.getInstance(this).getVaultLoc(), "Documents").getPath());
        }
        // For a single ACTION_SEND this reads the same extras bundle, so it picks up the
        // EXTRA_STREAM that was set above for a media link.
        if (action.equals(Intent.ACTION_SEND)) {
            uris.add(extras.getParcelable(Intent.EXTRA_STREAM));
        } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<Uri> streams = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
            if(streams != null)
                uris.addAll(streams);
        }
        Log.i("QuickHide","uris:"+uris);

        for (Uri uri : uris) {
            try {
                // A file URI with no path, or one pointing into the app's own data directory, is
                // skipped so the app's private files stay where they are.
                if ("file".equals(uri.getScheme())
                        && (uri.getPath() == null || isInsideAppData(new File(uri.getPath())))) {
                    continue;
                }
                // When the URI resolves to a real file path, the file is renamed into saveDir
                // under its own name instead of being copied.
                String origPath = FilePathHelper.getPath(getApplicationContext(), uri);
                File file;
                if (origPath != null) {
                    file = new File(origPath);
                    if (isInsideAppData(file))
                        continue;
                    FileUtils.IO.renameFile(file, new File(saveDir, file.getName()), false);
                    continue;
                }
                // a shared link to a picture, video or song is fetched into the vault
                InputStream is = uri.getScheme().startsWith("http") ? new java.net.URL(uri.toString()).openStream()
                        : getContentResolver().openInputStream(uri);
                file = new File(saveDir, Utils.generateUniqueFilename(filePrefix, fileSuffix));
                OutputStream os = new FileOutputStream(file);
                FileUtils.IO.copy(is, os);
                FileUtils.IO.closeQuietly(is, os);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Toasts must be shown on the main thread, so this one is posted to a handler on the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
           @Override
           public void run() {
               Toast.makeText(getApplicationContext(),R.string.done,Toast.LENGTH_SHORT).show();
           }
       });

    }
    /**
     * Compares canonical paths so ".." segments or symbolic links cannot make a path look outside
     * the data directory. The separator check stops a sibling such as ".../dataX" from matching
     * ".../data". If a path cannot be resolved it counts as inside, so the caller skips it.
     */
    private boolean isInsideAppData(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Each call replaces saveDir with a "Quick.Save" folder under the given directory and creates
     * it, with any parents, if it is missing.
     */
    void setSaveDir(String directory) {
        saveDir = new File(directory, "Quick.Save");
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }
    }
}
