/*
 * Lets the user move the vault to a folder they pick, then records the new location in
 * PrefManager. onCreate derives the current base folder from the saved vault path and wires the
 * buttons. The folder picker result fills newBasePath and shows the confirm view, and confirming
 * starts MoveTask. MoveTask measures the old vault, checks free space, moves the data, verifies
 * sizes and saves the new path. processStarted, set by the task, blocks key handling until it
 * ends; the final button then leads to the vault or to a support email.
 */
package com.ixravel.vault;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixravel.R;
import com.ixravel.util.PrefManager;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;

import java.io.File;

public class MoveVault extends AppCompatActivity {
    private Button pathChooser;
    private TextView oldPathTextView;
    private String oldVaultLoc;

    private LinearLayout newVaultLayout;
    private RelativeLayout confirmView;
    private ProgressBar pBar;
    private TextView textLog;
    private TextView newPathTextView;
    private Toast toast;
    private Button finalButton;
    private Button showProcessLog;

    private String oldBasePath;
    private String newBasePath;
    private String newVaultLoc;
    private PrefManager prefs;
    /**
     * True only while MoveTask runs; onKeyDown reads it to refuse leaving mid-move.
     */
    private boolean processStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changevaultloc);
        setTitle(getString(R.string.change_vault_location));
        prefs = new PrefManager(this);
        newVaultLayout = findViewById(R.id.linearLayout1);
        newVaultLayout.setVisibility(View.INVISIBLE);
        confirmView = findViewById(R.id.relativeLayout1);
        confirmView.setVisibility(View.INVISIBLE);
        pBar = findViewById(R.id.progressBar1);
        pBar.setVisibility(View.INVISIBLE);
        finalButton = findViewById(R.id.button4);
        finalButton.setVisibility(View.GONE);
        textLog = findViewById(R.id.textView4);
        textLog.setVisibility(View.GONE);
        newPathTextView = findViewById(R.id.textView2);
        oldPathTextView = findViewById(R.id.textView1);
        // The saved vault path ends in the /ProgramData/Android/Language/.fr suffix. Stripping it
        // gives the base folder shown to the user, and the same suffix is appended to the new base
        // once the move succeeds.
        oldBasePath = prefs.getVaultLoc().replace("/ProgramData/Android/Language/.fr", "");
        oldPathTextView.setText(oldBasePath);
        oldVaultLoc = new File(oldBasePath, "ProgramData").getAbsolutePath();
        pathChooser = findViewById(R.id.button1);

        pathChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 10; onActivityResult does not check it.
                startActivityForResult(new Intent(getApplicationContext(), FolderSelector.class), 10);
            }
        });

        showProcessLog = findViewById(R.id.button5);
        showProcessLog.setVisibility(View.GONE);
        showProcessLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int visibility = textLog.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE;
                textLog.setVisibility(visibility);
            }
        });

        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is hidden so that newBasePath cannot change while the background task
                // reads it.
                confirmView.setVisibility(View.GONE);
                pathChooser.setVisibility(View.GONE);
                showProcessLog.setVisibility(View.VISIBLE);
                textLog.setVisibility(View.VISIBLE);
                new MoveTask().execute();
            }
        });
        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmView.setVisibility(View.GONE);
                newVaultLayout.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the move runs, every key, back included, is consumed and answered with a toast;
        // otherwise only the menu key is swallowed.
        if (processStarted) {
            showToast("Sorry , you can't back out now. the process is commited.");
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void showToast(String text) {
        // A single Toast is reused: the one showing is cancelled and relabelled, so rapid messages
        // replace each other instead of queuing.
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }
        else {
            toast.cancel();
            toast.setText(text);
        }
        toast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The picker returns the chosen folder path in the action string of the result intent.
            newBasePath = data.getAction();

            File f = new File(newBasePath);
            // The folder must be both readable and writable before the move is offered.
            if (!f.canRead() || !f.canWrite()) {
                showToast("Invalid Path");
                return;
            }
            newPathTextView.setText(newBasePath);
            newVaultLoc = new File(newBasePath).getAbsolutePath();
            confirmView.setVisibility(View.VISIBLE);
            newVaultLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Runs the move off the UI thread. Each publishProgress call passes one string that
     * onProgressUpdate appends to textLog, and the Boolean result decides what the final button
     * does.
     */
    private class MoveTask extends AsyncTask<Void, String, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            publishProgress("Vault Size : ");
            Long size = 0L;
            try {
                // The size covers the whole old ProgramData folder, while only its Android
                // subfolder is moved later.
                size = FileUtils.Calculate.sizeOfDirectory(new File(oldVaultLoc));
            }
            catch (Exception e) {
                // without the size neither the space check nor the integrity check can be made
                publishProgress("\n\n\nSomething went wrong.");
                return false;
            }
            publishProgress(FileUtils.Calculate.sizeToStr(size) + " ("
                    + (size) + " bytes)");
            // check if its the same storage
            publishProgress("\n\nIs it a different storage ?");
            try {
                StatFs fs = new StatFs(oldBasePath);
                // Casting to long before multiplying avoids int overflow: 1,000,000 available
                // blocks of 4096 bytes is 4,096,000,000 bytes, above the int maximum.
                Long oldFreeSpace = (long) fs.getAvailableBlocks() * fs.getBlockSize();

                fs = new StatFs(newBasePath);
                Long newFreeSpace = (long) fs.getAvailableBlocks() * fs.getBlockSize();

                boolean sameStorage;
                // Equal free-byte counts on both paths are taken to mean one volume; only
                // differing counts lead to the space check.
                if (newFreeSpace.compareTo(oldFreeSpace) == 0) {
                    publishProgress( " No " );
                    sameStorage = true;
                }
                else {
                    publishProgress(" Yes ");
                    sameStorage = false;
                }

                // if we have a different storage location for the new vault ,
                // make sure we have
                // enough available space
                if (!sameStorage) {
                    publishProgress( "\n\nDo we have enough space ?\n");
                    publishProgress( "Free space : "
                            + FileUtils.Calculate.sizeToStr(newFreeSpace) + " ("
                            + newFreeSpace + " bytes)\n");

                    // The move is refused before anything is touched. With 2,000,000,000 bytes to
                    // move and 1,500,000,000 free, the log reports 500,000,000 bytes lacking and
                    // the task returns false.
                    if (size > newFreeSpace) {
                        publishProgress(
                                "Sorry but we don't have enough free space on the new sd card. we are lacking around  "
                                        + FileUtils.Calculate.sizeToStr(size - newFreeSpace)
                                        + " ("
                                        + (size - newFreeSpace)
                                        + " bytes)"
                                        + " of memory\n\n");
                        return false;
                    }
                }
                publishProgress("\n\nMoving vault , it might take a while...");
                // The result of mkdirs is ignored; existence is checked afterwards instead, which
                // also passes when the folder already existed.
                new File(newVaultLoc, "ProgramData").mkdirs();
                if (!new File(newVaultLoc, "ProgramData").exists()) {
                    publishProgress("\n\nUnable to write to the external sd card");
                    return false;
                }
                File oldDir = new File(oldVaultLoc, "Android");
                File newDir = new File(newVaultLoc, "ProgramData");
                // An exception here lands in the outer catch, which returns false without updating
                // the saved location.
                FileUtils.IO.moveDirectory(oldDir, newDir);

                publishProgress("\n\nMove completed.\nChecking Vault integrity...");

                // newVaultLoc is the chosen base folder itself, so this only confirms the picked
                // folder still exists.
                File newLoc = new File(newVaultLoc);
                if (!newLoc.exists()) {
                    publishProgress("\n\n\nSomething went wrong.");
                    return false;
                }
                // This compares the size of the new ProgramData folder with the old one, so other
                // content of the chosen folder does not count.
                Long newVaultSize = FileUtils.Calculate.sizeOfDirectory(newDir);
                // On an exact byte match, the new location is saved and the task succeeds; that
                // location is the base plus the suffix removed in onCreate.
                if (newVaultSize.compareTo(size) == 0) {
                    publishProgress("\n\nEverything looks good.");
                    prefs.setVaultLoc(getApplicationContext(),
                            new File(newBasePath,
                                    "/ProgramData/Android/Language/.fr").getAbsolutePath());
                    return true;
                }
                else {
                    // The fallback accepts the move when either Pictures or Videos under the new
                    // vault path has at least one non-hidden subfolder. A null or empty listing
                    // for both fails.
                    publishProgress("\nSmall hiccup...Rechecking...");
                    String path = new File(newBasePath, "/ProgramData/Android/Language/.fr").getAbsolutePath();
                    File[] pictureFolders = new File(path, "Pictures").listFiles(FileUtils.Filters.nonHiddenFoldersFilter());
                    File[] videoFolders = new File(path, "Videos").listFiles(FileUtils.Filters.nonHiddenFoldersFilter());
                    boolean flawlessSetup = true;
                    if (pictureFolders != null && pictureFolders.length > 0) {

                    }
                    else if (videoFolders != null && videoFolders.length > 0) {

                    }
                    else {
                        flawlessSetup = false;
                    }

                    if (flawlessSetup) {
                        prefs.setVaultLoc(getApplicationContext(),
                                new File(newBasePath,
                                        "/ProgramData/Android/Language/.fr").getAbsolutePath());
                        publishProgress("\nEverything looks good.");
                        return true;
                    }
                    publishProgress("\n\n\nSomething went wrong.");
                }
            }
            catch (Exception e) {
                publishProgress("\n\n\nSomething went wrong.");
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void onPreExecute() {
            pBar.setVisibility(View.VISIBLE);
            // Set on the UI thread before doInBackground starts, so key presses are blocked from
            // the first moment.
            processStarted = true;
            textLog.setText("");
        }

        @Override
        public void onProgressUpdate(String... args) {
            textLog.append(args[0]);
        }

        @Override
        public void onPostExecute(Boolean result) {
            pBar.setVisibility(View.INVISIBLE);
            // Cleared when the task ends, success or not, so the back key works again.
            processStarted = false;
            if (result) {
                finalButton.setText("Go To new vault");
                finalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If a Vault activity is already in the task, CLEAR_TOP closes the
                        // activities above it, this one included.
                        Intent intent = new Intent(getApplicationContext(),
                                Vault.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            }
            else {
                // On failure, the same button offers a support email through a chooser.
                finalButton.setText(R.string.contact_us);
                finalButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(Intent.createChooser(
                                prefs.getEmailIntent(getApplicationContext()),
                                "Send message"));
                    }
                });
            }
            finalButton.setVisibility(View.VISIBLE);
        }
    }
}
