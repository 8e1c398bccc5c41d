/*
 * Hides files shared into the app by moving them into a chosen album under the vault folders.
 * onCreate sends the user to setup if it is not finished, collects the shared URIs as strings and
 * picks the main folder from the MIME type. It then shows the folder-choice dialog, either at once
 * or after a lock screen returns RESULT_OK. Picking or creating an album sets albumName and starts
 * HideTask, which resolves each URI to a file and moves it, or copies its stream, while a progress
 * dialog counts the items. When the task ends, a final dialog offers to go back or to start a
 * custom launch action, and a media scan is requested.
 */
package com.ixravel.misc;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixravel.R;
import com.ixravel.disguise.Disguise;
import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.internalhide.MediaItem;
import com.ixravel.login.ActivityLogin;
import com.ixravel.util.FilePathHelper;
import com.ixravel.util.MyDialogs;
import com.ixravel.util.PrefManager;
import com.dalsanex.fileutils.FileUtils;
import com.ixravel.disguise.CalculatorDisguise;
import com.ixravel.utils.loader.MediaFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RemoteHide extends AppCompatActivity {
  /**
   * Intent extra flag. When true, the share came from inside the app, so the lock screen is
   * skipped and no closing dialog is shown.
   */
  public static final String FROM_INSIDE = "frominside";
  /**
   * Request code for the lock-screen activity; onActivityResult checks it.
   */
  private static final int LOCKSCREEN = 10;
  /**
   * Folder paths read from preferences in setMode. FOLDER_MAIN is the one matching the shared MIME
   * type, and it holds the albums that the dialogs list and create.
   */
  private String FOLDER_MAIN, FOLDER_PICTURES, FOLDER_VIDEOS, FOLDER_AUDIO;
  ContentResolver cr;
  private AlertDialog folderChoiceDialog;
  private String selectedFolder = "";
  /**
   * Shared URIs kept as strings and parsed again by HideTask; the list's size is also the progress
   * maximum.
   */
  private ArrayList<String> filesToMove = new ArrayList<String>();
  private ProgressDialog dialog;
  private PrefManager prefs;
  private boolean fromInside;
  private String albumName;
  HideTask hide;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = new PrefManager(this);
    // Until setup is complete the share is dropped and the password-type setup screen opens
    // instead.
    if (!prefs.isSetupCompleted()) {
      Intent intent = new Intent(this, ChoosePasswordType.class);
      startActivity(intent);
      finish();
      return;
    }
    cr = getContentResolver();
    Intent intent = getIntent();
    setMode(intent);
    String action = intent.getAction();
    if (action != null) {
      if (Intent.ACTION_SEND.equals(action)) {
        if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
          filesToMove.add(intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        }
      } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM)) {
        ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (list != null) {
          for (Parcelable parcel : list) {
            if (parcel != null) {
              try {
                filesToMove.add(parcel.toString());
              } catch (Exception ex2) {
                ex2.printStackTrace();
              }
            }
          }
        }
      }
    }
    // A share with no stream, such as plain text, closes the activity at once.
    if (filesToMove.size() == 0) {
      finish();
      return;
    }
    folderChoiceDialog = createFolderChoiceDialog();
    if (fromInside && folderChoiceDialog != null) {
      folderChoiceDialog.show();
      return;
    }
    // Otherwise the user may have to unlock first; in that case the folder dialog appears only
    // when the lock screen returns RESULT_OK.
    if (prefs.showLockOnHiding()) {
      if (!prefs.showDisguise())
        startLockscreen(ActivityLogin.class);
      else {
        // The lock is asked on the disguise that is in use: the calculator's, or the volume screen's.
        ComponentName calculator = new ComponentName(this, getPackageName() + ".CalculatorDisguiseEntryDefault");
        // The calculator entry component counts as active only in the explicitly enabled state.
        // Any other state, including the default, falls back to Disguise.
        boolean onCalculator = getPackageManager().getComponentEnabledSetting(calculator)
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        intent = new Intent(this, onCalculator ? CalculatorDisguise.class : Disguise.class);
        intent.putExtra("fromRemoteHide", true);
        startActivityForResult(intent, LOCKSCREEN);
      }

    } else {
      folderChoiceDialog.show();
    }

  }

  /**
   * Queries the provider for the _ID and DATA columns and builds a MediaItem from the first row.
   * Returns null when there is no cursor, no row, or any error, such as a missing DATA column.
   */
  private MediaItem pathFromUri(Uri uri) {

    try {
      String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
      Cursor cursor = cr.query(uri, projection, null, null, null);
      if (cursor != null) {
        if (cursor.getCount() > 0) {
          int dataindex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
          int idindex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
          cursor.moveToFirst();
          MediaItem item = new MediaItem();
          item.id = cursor.getLong(idindex);
          item.origPath = cursor.getString(dataindex);
          cursor.close();
          return item;
        }
        cursor.close();
      }
      return null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   * Fallback for URIs with no file path: streams the content into FOLDER_MAIN/albumName under an
   * encoded name of the form "IMG_<yyyyMMdd_HHmmssSSS>.jpg", or VID_/AUD_ with .mp4/.mp3. Types
   * other than image, video or audio are not copied.
   */
  void copyFromContentResolver(Uri uri) {
    try {
      String filePath;
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.ENGLISH).format(new Date());
      String type = getIntent().getType();
      // The type comes from the whole share intent, so every item in a multiple share gets the
      // same prefix.
      if (type.startsWith("image")) {
        filePath = String.format("IMG_%s.jpg", timeStamp);
      } else if (type.startsWith("video")) {
        filePath = String.format("VID_%s.mp4", timeStamp);
      } else if (type.startsWith("audio")) {
        filePath = String.format("AUD_%s.mp3", timeStamp);
      } else
        return;
      InputStream is = getContentResolver().openInputStream(uri);
      File file = new File(FOLDER_MAIN + "/" + albumName, HIPEncoder.encodeName(filePath));
      OutputStream os = new FileOutputStream(file);
      FileUtils.IO.copy(is, os);
      FileUtils.IO.closeQuietly(is, os);

    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Canonical paths defeat ".." and links; a path that cannot be resolved counts as inside and is
   * left alone.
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
   * Moves a real file into the folder for its own type, under albumName; images get an encoded
   * name and other files keep theirs. The target name comes from FileUtils.IO.newFileName, and the
   * move is abandoned if that returns null. After a successful rename, a same-named thumbnail in
   * DCIM/.thumbnails is deleted and the media store row is removed.
   */
  private void MoveFile(MediaItem item) {
    if (item.origPath == null)
      return;
    File path = new File(item.origPath);
    if (isInsideAppData(path))
      return;
    // A file that does not exist is left untouched.
    if (path.exists()) {
      String fPath = FOLDER_MAIN;

      MediaFile.MediaFileType med = MediaFile.getFileType(item.origPath);
      if (MediaFile.isImageFileType(med.fileType)) {
        fPath = FOLDER_PICTURES;
      } else if (MediaFile.isVideoFileType(med.fileType)) {
        fPath =
                FOLDER_MAIN.equals(FOLDER_PICTURES) ? FOLDER_PICTURES : FOLDER_VIDEOS;
      } else if (MediaFile.isAudioFileType(med.fileType)) {
        fPath = FOLDER_AUDIO;
      }

      // The album picked goes in the folder of the file's own type
      fPath = fPath + "/" + albumName;

      File file;
      if (MediaFile.isImageFileType(med.fileType))
        file = new File(fPath, HIPEncoder.encodeName(path.getName()));
      else file = new File(fPath, path.getName());


      File out = new File(fPath);
      // The album may not exist yet under this type's folder, for example when it was created
      // under FOLDER_MAIN for another type, so it is made here. If that fails, the file stays in
      // place.
      if (out.isDirectory() || out.mkdirs()) {

        file = FileUtils.IO.newFileName(file);
        if (file == null)
          return;
        if (FileUtils.IO.renameFile(path, file, false)) {
          new File(Environment.getExternalStorageDirectory(),
                  "DCIM/.thumbnails/" + path.getName())
                  .delete();
          deleteFromContentResolver(item);
        }
      }
    }
  }

  /**
   * Deletes the media store row by id from the video, audio or images table, chosen by the path's
   * type. Only a positive id leads to a delete.
   */
  private void deleteFromContentResolver(MediaItem item) {
    if (item.id > 0)
      cr.delete(FileUtils.Mime.isVideo(item.origPath) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
              : FileUtils.Mime.isAudio(item.origPath) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
              : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns._ID + "=" + item.id, null);
  }

  /**
   * Asks for a new folder name under FOLDER_MAIN. On success it becomes the preselected folder in
   * the picker; on failure, cancel or dismiss, the choice dialog comes back.
   */
  private void create_folder_popup() {
    MyDialogs.createFolderDialog(this, new MyDialogs.OnSelectionListener() {
      @Override
      public void onSelected(String selection) {
        File currentFolder = new File(FOLDER_MAIN, selection);
        if (currentFolder.mkdirs()) {
          selectedFolder = selection;
          show_folders_popup();
        } else {
          Toast.makeText(RemoteHide.this, R.string.error_create_folder, Toast.LENGTH_SHORT).show();
          if (folderChoiceDialog != null)
            folderChoiceDialog.show();
        }
      }
      @Override
      public void onCancelled() {
        folderChoiceDialog.show();
      }

      @Override
      public void onDismissed() {
        folderChoiceDialog.show();
      }

    }, FOLDER_MAIN);
  }

  /**
   * Offers three choices: create a folder, pick a folder, or cancel. Cancel, like dismissing with
   * Back, closes the activity. Returns null if building the dialog throws.
   */
  private AlertDialog createFolderChoiceDialog() {
    try {
      AlertDialog.Builder adb = new AlertDialog.Builder(this);
      final CharSequence[] items =
              {getString(R.string.create_folder), getString(R.string.select_folder), getString(android.R.string.cancel)};
      adb.setTitle(getString(R.string.managingData));
      adb.setItems(items, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          switch (item) {
            case 0:
              create_folder_popup();
              break;
            case 1:
              show_folders_popup();
              break;
            case 2:
              dialog.cancel();
              finish();
              break;
          }
        }
      });
      adb.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      });
      return adb.create();

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Lists the folders in FOLDER_MAIN with selectedFolder preselected. Picking one sets albumName
   * and starts the hide task; closing the list goes back to the choice dialog.
   */
  private void show_folders_popup() {
    MyDialogs.showFoldersDialog(this, FOLDER_MAIN, selectedFolder, new MyDialogs.OnSelectionListener() {
      @Override
      public void onSelected(String selection) {
        albumName = selection;
        startThread();
      }

      @Override
      public void onCancelled() {
        folderChoiceDialog.show();
      }

      @Override
      public void onDismissed() {
        folderChoiceDialog.show();
      }
    }, getString(android.R.string.ok), getString(android.R.string.cancel), getString(R.string.select_folder));

  }

  /**
   * Shown only for shares from outside the app. "Go back" closes the screen; the other button
   * starts the custom launch action in a fresh task, and opens the login screen if starting it
   * throws.
   */
  private void show_final_popup() {
    if (fromInside) {
      finish();
      return;
    }
    AlertDialog.Builder adb = new AlertDialog.Builder(this);
    adb.setTitle(R.string.done);
    adb.setMessage(R.string.remote_hide_where_to_next);
    adb.setPositiveButton(R.string.go_back, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        finish();
      }
    });
    adb.setNegativeButton(R.string.disguise_title_audio_manager, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        try {
          Intent intent = new Intent("com.example.hideitpro.launch");
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          startActivity(intent);
          finish();
        } catch (Exception ex) {
          Intent intent = new Intent(RemoteHide.this, ActivityLogin.class);
          startActivity(intent);

        }
      }
    });
    adb.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        finish();
      }
    });
    adb.create().show();
  }

  /**
   * A non-cancelable horizontal bar with one step per shared item.
   */
  private void show_progress_dialog() {
    dialog = new ProgressDialog(this);
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setCancelable(false);

    dialog.setMax(filesToMove.size());
    dialog.setMessage(getString(R.string.please_wait));
    dialog.show();
  }

  public void startThread() {
    hide = new HideTask();
    hide.execute();
  }

  /**
   * Types that are missing, image, or not matched below all use the pictures folder; for example,
   * "application/pdf" stays on pictures because FOLDER_MAIN starts there.
   */
  private void setMode(Intent intent) {
    FOLDER_PICTURES = prefs.getMyPictures();
    FOLDER_VIDEOS = prefs.getMyVideos();
    FOLDER_AUDIO = prefs.getMyAudio();

    FOLDER_MAIN = FOLDER_PICTURES;
    String type = intent.getType();
    if (type == null || type.startsWith("image")) {
      FOLDER_MAIN = FOLDER_PICTURES;
    } else if (type.startsWith("video")) {
      FOLDER_MAIN = FOLDER_VIDEOS;
    } else if (type.startsWith("audio")) {
      FOLDER_MAIN = FOLDER_AUDIO;
    }

    fromInside = intent.getBooleanExtra(FROM_INSIDE, false);
  }

  private void startLockscreen(Class cls) {
    Intent intent = new Intent(this, cls);
    intent.putExtra("shouldFinish", true);
    startActivityForResult(intent, LOCKSCREEN);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result other than RESULT_OK, such as backing out of the lock screen, ends the activity
    // without hiding anything.
    if (requestCode == LOCKSCREEN) {
      if (resultCode == RESULT_OK) {
        folderChoiceDialog.show();
      } else
        finish();
    }
  }

  /**
   * Leaving the screen cancels the running task and drops the progress dialog. dismiss is wrapped
   * because dialog is null until a task has started.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (this.hide != null)
      this.hide.cancel(true);
    try {
      dialog.dismiss();
    } catch (Exception e) {
    }
  }

  /**
   * Runs the moves off the main thread. onCancelled clears isRunning, which stops further progress
   * updates.
   */
  private class HideTask extends AsyncTask<Void, Integer, Void> {

    boolean isRunning;

    @Override
    protected Void doInBackground(Void... arg0) {
      isRunning = true;
      int progress = 0;
      for (String path : filesToMove) {
        try {
          MediaItem item;
          Uri uri = Uri.parse(path);
          // A file URI gives its path directly. Other URIs try the media store, then
          // FilePathHelper, and if both fail the stream is copied instead.
          if (uri.getScheme() != null && uri.getScheme().startsWith("file")) {
            item = new MediaItem();
            item.origPath = uri.getPath();
          } else {
            item = pathFromUri(uri);
            if (item == null) {
              String origPath;
              try {
                origPath = FilePathHelper.getPath(getApplicationContext(), uri);
                if (origPath != null) {
                  item = new MediaItem();
                  item.origPath = origPath;
                }
              } catch (Exception e) {

              }
            }
            if (item == null) {
              copyFromContentResolver(uri);
            }

          }

          if (item != null)
            MoveFile(item);
        } catch (Exception e2) {
          e2.printStackTrace();
        }
        // progress counts every item, failed or not, so the bar reaches its maximum.
        progress++;
        publishProgress(progress);

      }
      return null;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
      if (isRunning)
        dialog.setProgress(values[0]);
    }

    @Override
    protected void onPreExecute() {
      show_progress_dialog();
    }

    @Override
    protected void onPostExecute(Void result) {

      // Each UI step has its own try, so a failure while dismissing the progress dialog still lets
      // the final popup show.
      if (isRunning) {
        try {
          dialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          show_final_popup();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      prefs.scanMedia();
    }

    @Override
    protected void onCancelled() {
      isRunning = false;
    }


  }

}
