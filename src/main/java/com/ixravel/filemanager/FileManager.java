/*
 * A storage browser screen that lists one folder at a time, with subfolders first, then a "Files"
 * header row, then files, all in one merged list. Tapping a folder enters it, and back goes up a
 * level. Tapping a file either opens it through a chooser or, when started with the pick extra,
 * returns it to the caller. A long press opens a per-item options dialog, and mark-multiple mode
 * lets taps build a selection for the share, move and delete bar. Every change ends by calling
 * loadDirectory, which restarts the background listing task that refills the shared folders and
 * files lists read by both adapters.
 */
package com.ixravel.filemanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixravel.R;
import com.ixravel.objects.Folder;
import com.ixravel.util.ActivityLogout;
import com.ixravel.util.Calculator;
import com.ixravel.util.MyDialogs;
import com.ixravel.utils.loader.ThumbnailLoader;
import com.commonsware.cwac.merge.MergeAdapter;
import com.crashlytics.android.Crashlytics;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;
import com.ixravel.utils.loader.MediaFile;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is the click listener for the three buttons of the multi-select bar; expandViewstub
 * registers it on each one.
 */
public class FileManager extends ActivityLogout implements View.OnClickListener {

    /**
     * Stays null until enterMarkMultiple first inflates the ViewStub, so it also records whether
     * the bar exists; a stub can be inflated only once.
     */
    private View stub;
    /**
     * The button bar inside the inflated stub: visible during mark-multiple mode and set to GONE
     * when the action mode is destroyed.
     */
    private LinearLayout ll;
    private FoldersAdapter foldersAdapter;
    private FilesAdapter filesAdapter;
    /**
     * The one listing task in flight; loadDirectory cancels it before starting a replacement.
     */
    private FilesLoader filesLoader;
    private ListView lv;
    /**
     * noFiles shows only when the folder has neither files nor subfolders; filesHeaderText labels
     * the header row and is hidden when there are no files.
     */
    private TextView noFiles, filesHeaderText;
    /**
     * The folder being shown; folder taps, the rename target, new folders and the folder option
     * actions all resolve names against it.
     */
    private File currentFolder;

    /**
     * Both lists back the adapters, which read these fields on every call, so FilesLoader can swap
     * in new list objects and only needs notifyDataSetChanged afterwards.
     */
    private ArrayList<MFile> files = new ArrayList<MFile>();
    private ArrayList<Folder> folders = new ArrayList<Folder>();
    /**
     * Absolute paths that share, move, delete and rename act on; single-item option actions clear
     * it and put in one path, while multi-select fills it by tapping rows.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();
    /**
     * One of the FileUtils.Sort constants; the same values serve as the sort submenu item ids, so
     * a chosen item's id can be stored here directly.
     */
    private int sortOrder = FileUtils.Sort.SORT_NAME_ASC;
    private ProgressDialog pDialog;
    /**
     * True from enterMarkMultiple until onDestroyActionMode; while set, a file tap toggles
     * selection instead of opening the file, and folder taps are ignored.
     */
    private boolean isMarkMultiple = false;
    /**
     * Assigned by enterMarkMultiple and never cleared, so updateTitle and exitMarkMultiple use
     * whichever mode was started last.
     */
    ActionMode actionMode;

    private ProgressBar pBar;
    boolean isPickIntent;


    /**
     * Index of the long-pressed row within folders or within files, depending on which dialog
     * opened; the dialogs, confirm dialogs and the folder tasks read it later, so it must still
     * point at the same row when they run.
     */
    int selectedPos;

    /**
     * Last checked radio item in each options dialog; it also seeds the initial check, and because
     * each dialog is built once, the choice carries over to the next long press.
     */
    int folderoptWhich = 0, fileoptWhich = 0;

    /**
     * A content URI that other apps can open for any file on the storage, served by the
     * storage provider that the manifest declares under this authority.
     */
    private Uri getUriForFile(File file) {
        return androidx.core.content.FileProvider.getUriForFile(this, "com.ixravel.storage", file);
    }

    /**
     * The media type of a picture, video or audio file, else the system's type for the extension,
     * else the type that FileUtils names from the extension.
     */
    private static String getMimeType(String path) {
        // Media files are checked first, so their type wins over the extension lookups below.
        MediaFile.MediaFileType type = MediaFile.getFileType(path);
        if (type != null)
            return type.mimeType;
        String known = android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(FileUtils.IO.getExt(path).toLowerCase(java.util.Locale.ROOT));
        return known != null ? known : FileUtils.Mime.getMimeType(path);
    }

    /**
     * Builds the launch intent for a caller that wants a file chosen; the "pick" extra makes
     * onCreate set isPickIntent, which changes the title, hides the options menu and turns a file
     * tap into a returned result.
     */
    public static Intent getPickIntent(Context context) {
        Intent intent = new Intent(context, FileManager.class);
        intent.putExtra("pick", true);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the launch intent, so a recreated screen comes back in
        // the folder it was showing, in the same mode and with the same selection.
        if (savedInstanceState != null) {
            isPickIntent = savedInstanceState.getBoolean("isPickIntent");
            currentFolder = new File(savedInstanceState.getString("currentfolder", Environment.getExternalStorageDirectory().getAbsolutePath()));
            selectedPaths = savedInstanceState.getStringArrayList("selectedpaths");
        } else {
            Bundle extra = getIntent().getExtras();
            // With no extras, the screen opens at the root of external storage in browse mode; a
            // "path" extra chooses another start folder.
            isPickIntent = extra != null && extra.getBoolean("pick");
            String path = extra != null ? extra.getString("path", Environment.getExternalStorageDirectory().getAbsolutePath())
                    : Environment.getExternalStorageDirectory().getAbsolutePath();
            currentFolder = new File(path);
            selectedPaths = new ArrayList<String>();
        }

        if (isPickIntent)
            setTitle(getString(R.string.select_file));
        else setTitle(getString(R.string.file_manager));
        setContentView(R.layout.filemanager);

        // A missing start folder is created; if that fails, listFiles later returns null and
        // FilesLoader shows its "Cannot read this folder" toast.
        if (!currentFolder.exists())
            //noinspection ResultOfMethodCallIgnored
            currentFolder.mkdirs();
        // setupView must run first, because the loader's onPreExecute uses noFiles, lv and the
        // adapters that it creates.
        setupView();
        loadDirectory();
    }

    private void loadDirectory() {
        // Ending multi-select first runs onDestroyActionMode, which clears selectedPaths, so no
        // selection carries over into the new listing.
        exitMarkMultiple();
        try {
            // A cancelled AsyncTask never reaches onPostExecute, so an older, slower listing
            // cannot overwrite the one started below.
            if (filesLoader != null)
                filesLoader.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        filesLoader = new FilesLoader();
        filesLoader.execute(currentFolder);
        // The title becomes the folder's absolute path, replacing the title that onCreate set,
        // from the first load on.
        setTitle(currentFolder.getAbsolutePath());
    }

    /**
     * The merge adapter's order fixes the positions that the click handlers use: folders take 0 to
     * folders.size()-1, the header takes the next position, and files follow; with 3 folders,
     * position 3 is the header and position 4 is files[0].
     */
    protected void setupView() {
        noFiles = findViewById(R.id.textView1);
        pBar = findViewById(R.id.progressBar1);
        MergeAdapter mainAdapter = new MergeAdapter();
        filesAdapter = new FilesAdapter(this);
        foldersAdapter = new FoldersAdapter(this);

        //noinspection ConstantConditions
        LayoutInflater layoutInflater = getLayoutInflater();

        mainAdapter.addAdapter(foldersAdapter);

        View titleHeader = layoutInflater.inflate(R.layout.filemanager_titleheader, null);
        filesHeaderText = titleHeader.findViewById(R.id.textView1);
        filesHeaderText.setText(R.string.files);
        mainAdapter.addView(titleHeader);

        mainAdapter.addAdapter(filesAdapter);

        lv = findViewById(R.id.listView1);
        lv.setAdapter(mainAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Folder rows do nothing in multi-select mode, and unreadable folders are not
                // entered, so the current listing stays as it is.
                if (position < folders.size()) {
                    if (isMarkMultiple) return;
                    File dir = new File(currentFolder, folders.get(position).title);
                    if (dir.canRead()) {
                        currentFolder = dir;
                        loadDirectory();
                    }
                } else {
                    // skip the folders and the "files" header row
                    int i = position - folders.size() - 1;
                    // For example, with 2 folders, position 5 gives index 5 - 2 - 1 = 2.
                    MFile file = files.get(i);
                    if (isMarkMultiple) {
                        // A path that is already selected is removed, and any other is added, so
                        // repeated taps alternate; the redraw changes the row highlight, and
                        // invalidate refreshes the Select all / Select none item title.
                        if (selectedPaths.contains(file.fullPath))
                            selectedPaths.remove(file.fullPath);
                        else selectedPaths.add(file.fullPath);
                        filesAdapter.notifyDataSetChanged();
                        if (actionMode != null)
                            actionMode.invalidate();
                        updateTitle();
                    } else {
                        try {
                            // The file is resolved from currentFolder and its title, while the
                            // MIME lookup below uses the stored fullPath.
                            File picked = new File(currentFolder, file.title);
                            Uri uri = getUriForFile(picked);
                            // In pick mode, the tapped file's URI is returned to the caller and
                            // the screen closes instead of opening the file. The caller reads the
                            // file's path from it, so it is a file URI; it stays in this app.
                            if (isPickIntent) {
                                Intent result = new Intent();
                                result.setData(Uri.fromFile(picked));
                                setResult(RESULT_OK, result);
                                finish();
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                String fileType = getMimeType(file.fullPath);
                                intent.setDataAndType(uri, fileType == null ? "application/*" : fileType);
                                // Any exception from building the URI or starting the chooser goes
                                // to Crashlytics, and the tap then has no visible effect.
                                startActivity(Intent.createChooser(intent, "View"));
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }

                    }

                }

            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are mapped to indexes the same way as on click, and selectedPos is set
                // before the dialog opens so that its title and actions use this row.
                if (position < folders.size()) {
                    selectedPos = position;
                    showFolderOptsDialog();
                } else {
                    selectedPos = position - 1 - folders.size();
                    showFileOptsDialog();
                }
                // Consumed, so that the ListView does not also take the press as a click.
                return true;
            }
        });

    }

    private void expandViewstub() {
        // Inflating replaces the ViewStub in the layout, which is why callers check stub for null
        // before calling this.
        stub = ((ViewStub) findViewById(R.id.viewStub1)).inflate();
        ll = stub.findViewById(R.id.LinearLayout01);
        Button shareButton = stub.findViewById(R.id.button1);
        Button moveButton = stub.findViewById(R.id.button2);
        Button deleteButton = stub.findViewById(R.id.button3);
        shareButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    AlertDialog folderoptsDialog;

    /**
     * The dialog is built on first use and reused afterwards; each show only updates its title.
     * The OK handler acts on folderoptWhich, the last radio item tapped, not on the button
     * argument.
     */
    private void showFolderOptsDialog() {
        if (folderoptsDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setSingleChoiceItems(
                    new CharSequence[]{
                            getString(R.string.Share),
                            getString(R.string.Move),
                            getString(R.string.Rename),
                            getString(R.string.Delete),
                            getString(R.string.Details)
                    }, folderoptWhich, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            folderoptWhich = which;
                        }
                    });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int ignore) {
                    try {


                        // Cases follow the item array order: 0 Share, 1 Move, 2 Rename, 3 Delete,
                        // 4 Details.
                        switch (folderoptWhich) {
                            case 0:
                                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                String filetype = "";
                                ArrayList<Uri> files = new ArrayList<>();
                                // Only the non-hidden direct children that are files are shared;
                                // subfolders are skipped and their contents are not included.
                                File[] listFiles = new File(currentFolder, folders.get(selectedPos).title).listFiles(FileUtils.Filters.nonHiddenFileFilter());
                                for (File file : listFiles) {
                                    if (file.isFile()) {
                                        files.add(getUriForFile(file));
                                    }
                                }
                                // The MIME type comes from the first entry that listFiles
                                // returned, whether file or subfolder; an empty folder keeps the
                                // empty string.
                                filetype = listFiles.length > 0 ? getMimeType(listFiles[0].getAbsolutePath()) : filetype;
                                intent.setType(filetype);
                                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                                intent.putExtra(Intent.EXTRA_STREAM, files);
                                intent.putExtra("frominside", true);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(intent, "Send Via"));
                                break;
                            case 1:
                                Intent i = new Intent(getApplicationContext(), FolderSelector.class);
                                i.putExtra("btnTitle", "Move Here");
                                i.putExtra("showHidden", true);
                                // The chosen destination comes back in onActivityResult under
                                // REQUEST_MOVE_FOLDER, which then asks for confirmation before
                                // MoveFolder runs.
                                startActivityForResult(i, REQUEST_MOVE_FOLDER);
                                break;
                            case 2:
                                File f = new File(currentFolder, folders.get(selectedPos).title);
                                // rename_popup renames selectedPaths.get(0), so the folder's path
                                // has to be placed there first.
                                selectedPaths.clear();
                                selectedPaths.add(f.getAbsolutePath());
                                rename_popup(f);
                                break;
                            case 3:
                                showDeleteFolderConfirmDialog();
                                break;
                            case 4:
                                folder_details();
                                break;
                        }
                    } catch (Exception e) {
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            folderoptsDialog = builder.create();
        }
        // The title is set on every show because one dialog instance serves every folder row.
        folderoptsDialog.setTitle(folders.get(selectedPos).title);
        folderoptsDialog.show();

    }

    /**
     * Opens the Calculator dialog fragment for the long-pressed folder's absolute path under the
     * "calc" tag.
     */
    private void folder_details() {
        File f = new File(currentFolder, folders.get(selectedPos).title);
        Calculator
                .getInstance(f.getAbsolutePath())
                .show(getSupportFragmentManager(), "calc");
    }

    AlertDialog fileoptsDialog;

    /**
     * Mirrors the folder dialog with its own remembered choice; the file actions put the file's
     * path into selectedPaths so that the same delete and move code used by multi-select can run
     * on one file.
     */
    private void showFileOptsDialog() {
        if (fileoptsDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setSingleChoiceItems(
                    new CharSequence[]{
                            getString(R.string.Share),
                            getString(R.string.Move),
                            getString(R.string.Rename),
                            getString(R.string.Delete),
                            getString(R.string.Details)
                    }, fileoptWhich, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fileoptWhich = which;
                        }
                    });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int ignore) {

                    // The guard keeps selectedPos inside files before any case indexes it; if the
                    // check fails, OK does nothing.
                    if (files != null && files.size() > selectedPos) {
                        switch (fileoptWhich) {
                            case 4:
                                showFileDetails();
                                break;
                            case 3:
                                selectedPaths.clear();
                                selectedPaths.add(files.get(selectedPos).fullPath);
                                showDeleteConfirmDialog();
                                break;
                            case 0:
                                try {
                                    Uri uri = getUriForFile(new File(files.get(selectedPos).fullPath));
                                    String filetype = getMimeType(files.get(selectedPos).fullPath);
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    // The type is set only when one was found; EXTRA_STREAM
                                    // carries the URI in either case.
                                    if (filetype != null)
                                        share.setDataAndType(uri, filetype);
                                    share.putExtra(Intent.EXTRA_STREAM, uri);
                                    share.putExtra("frominside", true);
                                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(Intent.createChooser(share, getString(R.string.share)));
                                } catch (Exception e) {

                                }
                                break;
                            case 2:
                                selectedPaths.clear();
                                selectedPaths.add(files.get(selectedPos).fullPath);
                                rename_popup(new File(files.get(selectedPos).fullPath));
                                break;
                            // This uses the same request code as the multi-select Move button, so
                            // MoveFiles moves whatever selectedPaths holds, here the single file.
                            case 1:
                                selectedPaths.clear();
                                selectedPaths.add(files.get(selectedPos).fullPath);
                                Intent i = new Intent(getApplicationContext(), FolderSelector.class);
                                i.putExtra("btnTitle", "Move Here");
                                i.putExtra("showHidden", true);
                                startActivityForResult(i, REQUEST_MOVE_HERE);
                                break;
                        }
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            fileoptsDialog = builder.create();
        }
        fileoptsDialog.setTitle(files.get(selectedPos).title);
        fileoptsDialog.show();

    }

    @Override
    public void onBackPressed() {
        // Back first leaves multi-select, then goes up one level; it closes the screen at "/" or
        // when the parent is unreadable. For example, /storage/emulated/0 goes to
        // /storage/emulated if that is readable.
        if (isMarkMultiple) {
            exitMarkMultiple();
            return;
        }
        if (currentFolder.getAbsolutePath().equals("/")) {
            finish();
        } else {
            File parent = currentFolder.getParentFile();
            if (parent.canRead()) {
                currentFolder = parent;
                loadDirectory();
            } else {
                finish();
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so the list does not shift
     * when loading starts or stops.
     */
    public void setActionProgressVisibility(boolean visible) {
        if (visible)
            pBar.setVisibility(ProgressBar.VISIBLE);
        else
            pBar.setVisibility(ProgressBar.INVISIBLE);
    }

    /**
     * Shows the button bar, clears any selection, redraws rows without highlights and starts the
     * support action mode; updateTitle is called last because it needs actionMode to be set.
     */
    private void enterMarkMultiple() {
        if (stub == null)
            expandViewstub();
        isMarkMultiple = true;
        selectedPaths.clear();
        ll.setVisibility(LinearLayout.VISIBLE);
        filesAdapter.notifyDataSetChanged();
        actionMode = getSupportActionBar().startActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                getMenuInflater().inflate(R.menu.editmode_multiitem, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The single action item's title records the state: "select none" when anything is
                // selected, and "Select All" otherwise.
                if (selectedPaths != null) {
                    if (files != null) {
                        if (selectedPaths.size() > 0) {
                            menu.findItem(R.id.menu_select_all).setTitle(R.string.select_none);
                        } else {
                            menu.findItem(R.id.menu_select_all).setTitle(R.string.Select_All);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The item's behaviour is chosen by comparing its current title; "Select All" is
                // shown only while the selection is empty, so adding every file cannot create
                // duplicate paths.
                if (item.getTitle().equals(getString(R.string.select_none))) {
                    selectedPaths.clear();
                } else {
                    for (MFile file : files) {
                        // Only entries flagged as files are added, so directories that were loaded
                        // as MFile are left out.
                        if (file.isFile)
                            selectedPaths.add(file.fullPath);
                    }
                }

                filesAdapter.notifyDataSetChanged();
                updateTitle();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                isMarkMultiple = false;
                selectedPaths.clear();
                if (stub != null) {
                    ll.setVisibility(LinearLayout.GONE);
                    updateTitle();
                }
                filesAdapter.notifyDataSetChanged();
            }
        });
        updateTitle();
    }

    private void exitMarkMultiple() {
        // The null check covers calls made before mark-multiple mode has ever been entered, such
        // as the first loadDirectory.
        if (actionMode != null)
            actionMode.finish();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pick mode gets no menu at all, so multi-select, folder creation and sorting are
        // unavailable there.
        if (!isPickIntent) {
            getMenuInflater().inflate(R.menu.filemanager, menu);
            MenuItem item = menu.findItem(R.id.sortBy);
            SubMenu sub = item.getSubMenu();
            sub.add(2, FileUtils.Sort.SORT_NAME_ASC, 0, R.string.sortopts_name_asc);
            sub.add(2, FileUtils.Sort.SORT_NAME_DESC, 1, R.string.sortopts_name_desc);
            sub.add(2, FileUtils.Sort.SORT_DATE_ASC, 2, R.string.sortopts_date_asc);
            sub.add(2, FileUtils.Sort.SORT_DATE_DESC, 3, R.string.sortopts_date_desc);
            sub.add(2, FileUtils.Sort.SORT_SIZE_ASC, 4, R.string.sortopts_size_asc);
            sub.add(2, FileUtils.Sort.SORT_SIZE_DESC, 5, R.string.sortopts_size_desc);
            // Group 2 is made exclusive-checkable so the six sort items act as radio buttons; the
            // item matching sortOrder starts checked.
            sub.setGroupCheckable(2, true, true);
            if (sub.findItem(sortOrder) != null)
                sub.findItem(sortOrder).setChecked(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.markMultiple:
                if (isMarkMultiple)
                    exitMarkMultiple();
                else enterMarkMultiple();
                break;
            case R.id.createFolder:
                create_folder_popup();
                break;

            // The sort constants share this switch with resource ids because onCreateOptionsMenu
            // used them as the sort items' ids.
            case FileUtils.Sort.SORT_NAME_ASC:
            case FileUtils.Sort.SORT_NAME_DESC:
            case FileUtils.Sort.SORT_DATE_ASC:
            case FileUtils.Sort.SORT_DATE_DESC:
            case FileUtils.Sort.SORT_SIZE_ASC:
            case FileUtils.Sort.SORT_SIZE_DESC:
                sortOrder = item.getItemId();
                // Reloading re-lists the folder with the new order, because FilesLoader sorts with
                // sortOrder.
                loadDirectory();
                item.setChecked(true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * One progress dialog is reused by every task; it is horizontal and cannot be cancelled, and
     * each call replaces its message.
     */
    private void showProgressDialog(String msg) {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.please_wait));
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        pDialog.setMessage(msg);
        pDialog.show();
    }

    /**
     * This and the two setters below require pDialog to exist; each task's onPreExecute calls
     * showProgressDialog before using them.
     */
    private void setIndeterminate() {
        pDialog.setIndeterminate(true);
    }

    private void setDialogMax(int max) {
        pDialog.setMax(max);
    }

    private void setDialogProgress(int progress) {
        pDialog.setProgress(progress);
    }

    private void hideProgressDialog() {
        // hide keeps the dialog for reuse; the exception is ignored, which covers the case where
        // pDialog was never created.
        try {
            pDialog.hide();
        } catch (Exception e) {
        }
    }

    /**
     * REQUEST_MOVE_HERE moves the files in selectedPaths, while REQUEST_MOVE_FOLDER moves the
     * long-pressed folder.
     */
    public static final int REQUEST_MOVE_HERE = 10;
    public static final int REQUEST_MOVE_FOLDER = 11;
    /**
     * Set once a destination is returned and cleared when MoveFiles or DeleteFiles finishes;
     * public and static, so it can be read without an instance.
     */
    public static boolean isMoving = false;
    /**
     * Destination folder path returned by FolderSelector, read by the confirm dialogs and by both
     * move tasks.
     */
    String movePath;

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MOVE_HERE:
                if (resultCode == RESULT_OK) {
                    // FolderSelector returns the destination path as the result intent's action
                    // string, not as its data URI.
                    movePath = data.getAction();
                    showMoveConfirmDialog();
                    isMoving = true;
                }
                break;
            case REQUEST_MOVE_FOLDER:
                if (resultCode == RESULT_OK) {
                    movePath = data.getAction();
                    showMoveFolderConfirmDialog();
                    isMoving = true;
                }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // The ids are those of the buttons in the inflated stub: button1 shares, button2 moves,
        // button3 deletes the selection.
        switch (v.getId()) {
            case R.id.button1:
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    ArrayList<Uri> files = new ArrayList<Uri>();
                    for (String filePath : selectedPaths) {
                        Uri uri = getUriForFile(new File(filePath));
                        files.add(uri);
                    }
                    // The MIME type comes from the first selected path; with nothing selected,
                    // get(0) throws, and the catch ends the share.
                    String filetype = getMimeType(selectedPaths.get(0));
                    intent.setType(filetype);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    intent.putExtra(Intent.EXTRA_STREAM, files);
                    intent.putExtra("frominside", true);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.button2:
                Intent i = new Intent(getApplicationContext(), FolderSelector.class);
                i.putExtra("btnTitle", getString(R.string.move));
                i.putExtra("showHidden", true);
                startActivityForResult(i, REQUEST_MOVE_HERE);
                break;
            case R.id.button3:
                showDeleteConfirmDialog();
                break;
        }

    }

    private void showMoveConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        // The message is formatted with the number of selected paths and the destination; OK
        // starts MoveFiles.
        builder.setMessage(getString(R.string.filemanager_confirm_move_files, selectedPaths.size(), movePath));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new MoveFiles().execute();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(R.string.move);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showMoveFolderConfirmDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);


            // The folder name is read through selectedPos; the surrounding catch drops the dialog
            // silently if that lookup fails.
            builder.setMessage(getString(R.string.filemanager_confirm_move_folder, folders.get(selectedPos).title, movePath));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new MoveFolder().execute();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setTitle(R.string.move);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {

        }
    }

    private void showDeleteConfirmDialog() {
        // The selection count is formatted into the message; on confirmation, DeleteFiles deletes
        // every path in selectedPaths.
        MyDialogs.deleteConfirmDialog(this, String.format(getString(R.string.confirm_delete_files), selectedPaths.size()), new MyDialogs.OnDeleteConfirmedListener() {

            @Override
            public void onConfirmed() {
                new DeleteFiles().execute();
            }
        });
    }

    private void showDeleteFolderConfirmDialog() {
        try {
            MyDialogs.deleteConfirmDialog(this, getString(R.string.confirm_delete_album, folders.get(selectedPos).title), new MyDialogs.OnDeleteConfirmedListener() {

                @Override
                public void onConfirmed() {
                    new DeleteFolder().execute();
                }
            });
        } catch (Exception e) {

        }
    }

    private void rename_popup(final File file) {
        // The file argument only supplies the name shown in the dialog; the rename source is
        // selectedPaths.get(0), which callers set just before.
        MyDialogs.showRenameDialog(this, file.getName(), new MyDialogs.OnSelectionListener() {

            @Override
            public void onSelected(String selectedText) {
                // An empty name shows an error toast and renames nothing; any other name is
                // resolved in currentFolder, so the item stays in the same folder.
                if (!selectedText.equals("")) {
                    File f = new File(currentFolder, selectedText);
                    FileUtils.IO.renameFile(new File(selectedPaths.get(0)), f, false);
                    loadDirectory();
                    showToast(getString(R.string.file_renamed));
                } else
                    showToast(getString(R.string.error_rename_file));
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    private void create_folder_popup() {
        MyDialogs.createFolderDialog(this, new MyDialogs.OnSelectionListener() {

            @Override
            public void onSelected(String selectedText) {
                // mkdirs returns false both when creation fails and when the folder already
                // exists, so either case shows the error toast.
                if (new File(currentFolder, selectedText).mkdirs()) {
                    showToast(R.string.folder_created);
                    loadDirectory();
                } else
                    showToast(R.string.error_create_folder);
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onCancelled() {

            }
        }, currentFolder.getAbsolutePath());
    }

    private void showFileDetails() {
        Calculator.getInstance(files.get(selectedPos).fullPath).show(
                getSupportFragmentManager(), "calc");
    }

    /**
     * Caches a file row's views in its tag, so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        RelativeLayout background;
        TextView data;
        ImageView icon;
        TextView title;
    }


    /**
     * The folder row's equivalent of ViewHolder, holding only the title view.
     */
    private static class FoldersViewHolder {
        TextView title;

    }

    /**
     * Moves each selected path into movePath under the same name, or a free one beside a file of
     * that name. Progress counts attempts, not successes, and the maximum is the selection size,
     * so the bar always ends full.
     */
    private class MoveFiles extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            int progress = 0;
            // Runs on a background thread and iterates selectedPaths directly, so the selection
            // must not change until onPostExecute.
            for (String path : selectedPaths) {
                File source = new File(path);
                FileUtils.IO.renameFile(source, new File(movePath, source.getName()), false);
                progress++;
                publishProgress(progress);
            }
            // The result is ignored: onPostExecute reloads in every case, without checking what
            // renameFile returned.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            setDialogProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            setActionProgressVisibility(true);
            showProgressDialog(getString(R.string.filemanager_files_moving_message, selectedPaths.size(), movePath));
            setDialogMax(selectedPaths.size());
            setDialogProgress(0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Ending multi-select clears the selection, and the reload then shows the folder
            // without the moved files.
            isMoving = false;
            exitMarkMultiple();
            loadDirectory();
            setActionProgressVisibility(false);
            hideProgressDialog();
        }
    }

    private class MoveFolder extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // selectedPos and folders are read when the task runs, so neither may change between
            // the confirm tap and this call.
            File source = new File(currentFolder, folders.get(selectedPos).title);
            File dest = new File(movePath);
            FileUtils.IO.moveDirectory(source, dest);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPreExecute() {
            setActionProgressVisibility(true);
            showProgressDialog(getString(R.string.filemanager_folder_moving_message, folders.get(selectedPos).title, movePath));
            // The dialog is made indeterminate because this task publishes no progress.
            setIndeterminate();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadDirectory();
            setActionProgressVisibility(false);
            hideProgressDialog();
        }
    }

    private class DeleteFiles extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            int progress = 0;
            for (String path : selectedPaths) {
                // The result of delete is ignored; progress counts attempts, so the bar fills even
                // when some deletions fail.
                new File(path).delete();
                progress++;
                publishProgress(progress);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            setDialogProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            setActionProgressVisibility(true);
            // The maximum equals the selection size, so the last published value fills the bar.
            showProgressDialog("Deleting " + selectedPaths.size() + " files");
            setDialogMax(selectedPaths.size());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            isMoving = false;
            exitMarkMultiple();
            loadDirectory();
            setActionProgressVisibility(false);
            hideProgressDialog();
        }
    }

    private class DeleteFolder extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The folder is resolved from selectedPos at run time, the same way
            // showDeleteFolderConfirmDialog named it.
            File source = new File(currentFolder, folders.get(selectedPos).title);
            FileUtils.IO.deleteDirectory(source);
            return null;
        }

        @Override
        protected void onPreExecute() {
            setActionProgressVisibility(true);
            showProgressDialog("Deleting \"" + folders.get(selectedPos).title + "\" folder");
            setIndeterminate();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadDirectory();
            setActionProgressVisibility(false);
            hideProgressDialog();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    @Override
    public void onPause() {
        try {
            // Dismissing on pause keeps the dialog from staying attached to the paused window; the
            // catch covers a dialog that was never created.
            pDialog.dismiss();
        } catch (Exception e) {
        }
        super.onPause();
    }

    /**
     * Shows the selection count on both the activity bar and the action mode, for example "3" when
     * three paths are selected; the invalidate also re-runs onPrepareActionMode to update the
     * Select all / Select none title.
     */
    private void updateTitle() {
        if (isMarkMultiple) {
            int size = selectedPaths.size();
            if (size == 0)
                setSubtitle(getString(R.string.select_files));
            else
                setSubtitle(String.format("%1$d", size));
            actionMode.invalidate();
            actionMode.setTitle(currentFolder.getAbsolutePath());
            if (size == 0)
                actionMode.setSubtitle(R.string.select_files);
            else
                actionMode.setSubtitle(String.format("%1$d", size));
        } else {
            // Outside multi-select the subtitle is removed.
            setSubtitle(null);
        }
    }

    /**
     * Pairs the two lists so the loader can return both as a single result.
     */
    class Data {
        ArrayList<MFile> files;
        ArrayList<Folder> folders;

        Data(ArrayList<MFile> f, ArrayList<Folder> fl) {
            files = f;
            folders = fl;
        }
    }

    private class FilesLoader extends AsyncTask<File, Void, Data> {
        /**
         * Set to false by onCancelled; the loop and onPostExecute both check it before using the
         * listing.
         */
        boolean shouldRun = true;

        @Override
        protected Data doInBackground(File... params) {
            ArrayList<MFile> filesList = new ArrayList<MFile>();
            ArrayList<Folder> foldersList = new ArrayList<Folder>();
            File dir = params[0];
            // For a null directory or a null listing (not a directory, or unreadable), an empty
            // publishProgress triggers the toast on the UI thread; returning null leaves the lists
            // that onPreExecute cleared empty.
            if (dir == null) {
                publishProgress();
                return null;
            }
            File[] list = dir.listFiles();
            if (list == null) {
                publishProgress();
                return null;
            }
            // Sorting the whole array once, before the split, keeps both subfolders and files in
            // the chosen order.
            list = FileUtils.Sort.sort(list, sortOrder);
            for (File f : list) {
                if (!shouldRun) break;
                if (f.isDirectory()) {
                    foldersList.add(new Folder(f));
                } else {
                    filesList.add(new MFile(f));
                }
            }
            return new Data(filesList, foldersList);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            showToast("Cannot read this folder");
        }

        @Override
        protected void onPreExecute() {
            // Both lists are cleared and the adapters notified before any new data arrives, and
            // the list is hidden, so rows from the old folder cannot be seen or tapped during
            // loading.
            noFiles.setVisibility(View.GONE);
            setActionProgressVisibility(true);
            files.clear();
            filesAdapter.notifyDataSetChanged();
            folders.clear();
            foldersAdapter.notifyDataSetChanged();
            lv.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(Data o) {
            try {
                if (o != null && shouldRun) {
                    // The loaded lists replace the fields themselves; the adapters see them
                    // because they read the fields on each call.
                    files = o.files;
                    filesAdapter.notifyDataSetChanged();
                    folders = o.folders;
                    foldersAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The header row hides when there are no files, and the empty message appears only
            // when there are neither files nor folders.
            if (files.size() > 0)
                filesHeaderText.setVisibility(View.VISIBLE);
            else filesHeaderText.setVisibility(View.GONE);
            if (files.size() + folders.size() > 0)
                noFiles.setVisibility(View.GONE);
            else
                noFiles.setVisibility(View.VISIBLE);
            lv.setVisibility(View.VISIBLE);
            setActionProgressVisibility(false);
        }

        @Override
        protected void onCancelled() {
            shouldRun = false;
        }
    }

    private class FoldersAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        FoldersAdapter(Activity act) {

            mInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count is read from the outer folders field, so a list swapped in by FilesLoader
            // is picked up after notifyDataSetChanged.
            return folders.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FoldersViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.filemanager_foldersview, parent, false);
                holder = new FoldersViewHolder();
                holder.title = convertView.findViewById(R.id.textView1);
                convertView.setTag(holder);
            } else holder = (FoldersViewHolder) convertView.getTag();
            Folder f = folders.get(position);
            holder.title.setText(f.title);
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the item; the click handlers index the lists themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    private class FilesAdapter extends BaseAdapter {
        ThumbnailLoader imageLoader;
        private Activity activity;
        private LayoutInflater mInflater;

        FilesAdapter(Activity a) {
            this.activity = a;
            mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = ThumbnailLoader.getInstance(a);
        }

        @Override
        public int getCount() {
            return files.size();
        }


        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.filemanager_listview, parent, false);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.textView1);
                holder.icon = convertView.findViewById(R.id.imageView1);
                holder.data = convertView.findViewById(R.id.textView2);
                holder.background = convertView.findViewById(R.id.relativeLayout1);
                // New rows start with the activated background; getView below then sets each row's
                // background for its own position.
                holder.background.setBackgroundResource(R.drawable.list_activated_holo);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();
            MFile file = files.get(position);
            holder.title.setText(file.title);

            holder.icon.setImageDrawable(
                    VectorDrawableCompat.create(
                            getResources(),
                            file.icon,
                            getTheme()
                    )
            );

            holder.icon.setImageResource(file.icon);
            // A recycled row is highlighted only when it is a selected path during multi-select;
            // otherwise its background is removed, so no highlight carries over from the row it
            // last showed.
            if (isMarkMultiple && selectedPaths.contains(file.fullPath))
                holder.background.setBackgroundResource(R.drawable.list_activated_holo);
            else holder.background.setBackgroundDrawable(null);

            // The byte length is formatted as a short human-readable size for the row's second
            // line.
            holder.data.setText(Formatter.formatFileSize(getApplicationContext(), file.length));
            holder.data.setVisibility(View.VISIBLE);

            return convertView;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // "selectedpaths", "currentfolder" and "isPickIntent" are the keys onCreate reads to
        // restore the folder, the selection and the mode.
        outState.putStringArrayList("selectedpaths", selectedPaths);
        outState.putString("currentfolder", currentFolder.getAbsolutePath());
        outState.putBoolean("isPickIntent", isPickIntent);
        outState.putInt("listposition", lv.getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }

}
