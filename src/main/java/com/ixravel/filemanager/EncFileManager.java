/*
 * Lists the files in the vault's "Encrypted" folder and lets the user encrypt a picked file into
 * it, or decrypt, rename or delete one from it. A background task fills the shared encFiles list,
 * which EncAdapter renders. Later actions edit that list in place and then call
 * notifyDataSetChanged. Tapping a row stores selectedFile and opens the options dialog, whose
 * remembered choice starts a DecryptFiles task, the rename dialog or a delete. Encryption starts
 * from the add menu item: onActivityResult receives the picker result, asks for confirmation, then
 * hands the file to EncryptFiles, which inserts the new file at the top of the list.
 */
package com.ixravel.filemanager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixravel.R;
import com.ixravel.objects.IconMap;
import com.ixravel.util.ActivityLogout;
import com.ixravel.util.EncUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class EncFileManager extends ActivityLogout {
    // References
    private EncAdapter encAdapter;
    // View
    View progressBar;
    // Array of files in the opened folder
    private ArrayList<EncryptedFile> encFiles;
    // The selected file
    EncryptedFile selectedFile;
    View encryptView;
    private EncUtils enc;
    // Are the files being loaded?
    boolean isLoading;
    ListView encFilesList;
    /**
     * Index of the last option chosen in the options dialog. It is kept between openings, so the
     * dialog preselects the previous choice, starting at 0 (decrypt).
     */
    int optWhich;
    EditText encRenText;
    private File encryptedFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.encrypted_files));

        enc = new EncUtils();
        setContentView(R.layout.enc_filemanager);

        // prefs is not declared here and comes from the ActivityLogout base; mkdirs makes sure the
        // folder exists before the load task lists it.
        encryptedFolder = new File(prefs.getVaultLoc(), "Encrypted");
        encryptedFolder.mkdirs();

        // The adapter has to exist before setupView, which attaches it to the list; it reports
        // zero rows until the load task sets encFiles.
        encAdapter = new EncAdapter(this);
        setupView();
        new LoadEncryptedFiles().execute();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //region Setup
    protected void setupView() {
        progressBar = findViewById(R.id.progressBar1);
        encryptView = findViewById(R.id.encryptView);
        encFilesList = findViewById(R.id.listView1);
        encFilesList.setAdapter(encAdapter);
        encFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes encFiles directly, since the adapter's getItem returns
                // only the position.
                selectedFile = encFiles.get(position);
                encOptsDialog();
            }
        });
    }
    //endregion

    private class LoadEncryptedFiles extends AsyncTask<Void, Void, ArrayList<EncryptedFile>> {

        @Override
        protected ArrayList<EncryptedFile> doInBackground(Void... params) {
            // listFiles returns null when the folder cannot be listed as a directory; that null is
            // passed on, so onPostExecute leaves encFiles as it was.
            final File[] files = encryptedFolder.listFiles();
            if (files != null) {
                ArrayList<EncryptedFile> encryptedFiles = new ArrayList<EncryptedFile>(
                        files.length);
                for (File file : files) {
                    encryptedFiles.add(new EncryptedFile(file));
                }
                return encryptedFiles;
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            // While isLoading is true, setNoFilesView keeps the empty-folder tooltip hidden, so
            // the tooltip does not appear before the list is known.
            isLoading = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(ArrayList<EncryptedFile> encryptedFiles) {
            isLoading = false;
            if (encryptedFiles != null) {
                encFiles = encryptedFiles;
                encAdapter.notifyDataSetChanged();
            }
            // Runs after isLoading is cleared so the tooltip reflects the loaded list; an empty
            // folder, or one that failed to list, shows it.
            setNoFilesView();
            progressBar.setVisibility(View.GONE);
        }
    }

    private class DecryptFiles extends AsyncTask<String, Boolean, Boolean> {
        EncryptedFile file;

        public DecryptFiles(EncryptedFile file) {
            this.file = file;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The plain copy goes to the root of external storage under the encrypted file's
                // own name; any exception is reported as a false result instead of ending the
                // task.
                return enc.decryptAndCopy(file.getFile(),
                        new File(Environment.getExternalStorageDirectory(), file.getFile().getName()));
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            showEncryptLoading(getString(R.string.decrypting));
        }

        @Override
        protected void onPostExecute(Boolean success) {
            hideEncryptLoading();
            if (success) {
                Toast.makeText(getApplicationContext(), R.string.file_decrypted,
                        Toast.LENGTH_SHORT).show();
                // This step drops only the list entry and does not touch any file on disk.
                encFiles.remove(file);
                encAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getApplicationContext(), R.string.file_decryption_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class EncryptFiles extends AsyncTask<String, Boolean, File> {
        File from;

        EncryptFiles(File from) {
            this.from = from;
        }

        @Override
        protected File doInBackground(String... params) {
            try {
                // The encrypted copy keeps the source file's name inside the vault folder. A false
                // result and an exception both end with null, which onPostExecute treats as
                // failure.
                File encryptedFile = new File(encryptedFolder, from.getName());
                if (enc.encryptAndCopy(from, encryptedFile))
                    return encryptedFile;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            showEncryptLoading(getString(R.string.encryption_encrypting_file, from.getName()));
        }

        @Override
        protected void onPostExecute(File result) {
            hideEncryptLoading();
            if (result != null) {
                // Inserted at index 0 so the new file appears at the top; setNoFilesView then
                // hides the empty-folder tooltip.
                encFiles.add(0, new EncryptedFile(result));
                encAdapter.notifyDataSetChanged();
                setNoFilesView();
            } else {
                showError(getString(R.string.encryption_failed));
            }
        }
    }

    private class EncAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        EncAdapter(Context c) {
            this.mInflater = (LayoutInflater) c.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return encFiles != null ? encFiles.size() : 0;
        }

        public Object getItem(int position) {
            // Returns the position, not the file; callers read encFiles by position instead.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so the findViewById
            // lookups run only when a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.filemanager_listview, parent, false);
                holder = new ViewHolder();
                holder.title = convertView.findViewById(R.id.textView1);
                holder.icon = convertView.findViewById(R.id.imageView1);
                holder.data = convertView.findViewById(R.id.textView2);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final EncryptedFile file = encFiles.get(position);

            String title = file.getNameWithoutExtension();
            // A name whose only dot is at the start, such as ".hidden", has an empty part before
            // the extension, so the full name is shown instead.
            if (title.length() == 0)
                title = file.getFile().getName();
            holder.title.setText(title);

            holder.icon.setImageDrawable(VectorDrawableCompat.create(getResources(),
                    file.icon, getTheme()));
            holder.data.setText(Formatter.formatFileSize(
                    getApplicationContext(), file.getFile().length()));
            holder.data.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

    /**
     * Wraps one file in the vault folder and caches its extension, base name and icon. These
     * values are read once at construction, so a renamed file needs a new EncryptedFile.
     */
    class EncryptedFile {
        File file;
        private String extension;
        private String filenameWithoutExtension;
        private int icon;

        EncryptedFile(File file) {
            this.file = file;
            // setIcon runs before the caches are set, so on this call getExtensionWithDot computes
            // the extension from the name. The two assignments after it then fill the caches that
            // later calls return.
            setIcon();
            extension = getExtensionWithDot();
            filenameWithoutExtension = getNameWithoutExtension();
        }

        String getNameWithoutExtension() {
            if (filenameWithoutExtension != null)
                return filenameWithoutExtension;
            // Splits at the last dot: "archive.tar.gz" gives "archive.tar", and a name with no dot
            // is returned whole.
            int pos = file.getName().lastIndexOf(".");
            if (pos > -1)
                return file.getName().substring(0, pos);
            else
                return file.getName();
        }

        String getExtensionWithDot() {
            if (extension != null)
                return extension;

            int pos = file.getName().lastIndexOf(".");
            // Keeps the dot: "archive.tar.gz" gives ".gz", and a name with no dot gives an empty
            // string.
            if (pos > -1)
                return file.getName().substring(pos);
            else
                return "";
        }

        void setIcon() {
            // Lowercasing with Locale.ENGLISH keeps the key the same on any device locale, so
            // ".PDF" and ".pdf" find the same icon. Extensions not in the map get the generic file
            // icon.
            if (IconMap.iconMap.containsKey(getExtensionWithDot().toLowerCase(Locale.ENGLISH))) {
                icon = IconMap.iconMap.get(getExtensionWithDot()
                        .toLowerCase(Locale.ENGLISH));
            } else {
                icon = R.drawable.ic_file_o;
            }
        }

        public File getFile() {
            return file;
        }
    }

    static class ViewHolder {
        TextView title, data;
        ImageView icon;
    }

    //region Dialogs
    private void encRenameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        encRenText = new EditText(this);
        encRenText.setMaxLines(1);
        encRenText.setText(selectedFile.getNameWithoutExtension());
        encRenText.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(encRenText);
        builder.setMessage(R.string.new_file_name);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An empty name leaves the file and the list untouched and shows no message.
                // Otherwise the original extension is appended, so typing "notes" for "a.txt"
                // targets "notes.txt".
                String newName = encRenText.getText().toString();
                if (newName.length() > 0) {
                    File newFile = new File(encryptedFolder,
                            newName + selectedFile.getExtensionWithDot());
                    // The exists check keeps the rename from landing on another vault file's name;
                    // a taken name or a failed renameTo both show the error.
                    if (!newFile.exists() && selectedFile.getFile().renameTo(newFile)) {
                        int pos = encFiles.indexOf(selectedFile);
                        if (pos > -1) {
                            // A new EncryptedFile replaces the old one at the same position, so
                            // its cached name, extension and icon match the renamed file.
                            encFiles.set(pos, new EncryptedFile(newFile));
                            encAdapter.notifyDataSetChanged();
                        }
                    } else
                        showError(getString(R.string.failed_rename_file));
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void encOptsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(new CharSequence[]{
                getString(R.string.decrypt), getString(R.string.rename), getString(R.string.delete)},
                optWhich, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        optWhich = which;
                    }
                });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Acts on optWhich rather than this listener's which argument, because for the
                // positive button that argument is the button code, not a list index.
                switch (optWhich) {
                    case 0:
                        // Decrypt
                        new DecryptFiles(selectedFile).execute();
                        break;
                    case 1:
                        encRenameDialog();
                        break;
                    case 2:
                        selectedFile.getFile().delete();
                        encFiles.remove(selectedFile);
                        encAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    //endregion

    //region Encrypt/Decrypt Loading
    private void showEncryptLoading(String text) {
        // Shows the overlay used during encryption and decryption, with the given text in its
        // textView1.
        encryptView.setVisibility(View.VISIBLE);
        ((TextView) encryptView.findViewById(R.id.textView1)).setText(text);
    }

    private void hideEncryptLoading() {
        encryptView.setVisibility(View.GONE);
    }
    //endregion

    //region Special sort for files
    public ArrayList<MFile> specialSortFolderFileName(ArrayList<MFile> files) {
        // Zero-length entries sort ahead of the rest: with file1 at length 0 and file2 at 10,
        // count ends at -1 and file1 comes first. When both or neither are empty, the base names
        // in splitTitle[0] decide, ignoring case. The list is sorted in place and returned.
        Collections.sort(files, new Comparator<MFile>() {
            public int compare(MFile file1, MFile file2) {
                int count = 0;
                if (file1.length == 0)
                    count--;
                if (file2.length == 0)
                    count++;
                if (count == 0) {
                    if (file1.splitTitle[0].compareToIgnoreCase(file2.splitTitle[0]) > 0)
                        count++;
                    else if (file1.splitTitle[0].compareToIgnoreCase(file2.splitTitle[0]) < 0)
                        count--;
                }
                return count;
            }
        });
        return files;
    }
    //endregion

    //region View related tasks
    private void setNoFilesView() {
        // Hides the tooltip while loading or when the list has entries. Otherwise it anchors the
        // tooltip to the add menu item, and shows nothing if that item's view does not exist yet.
        if (isLoading || (encFiles != null && encFiles.size() != 0)) {
            hideTooltip();
        } else {
            View view = findViewById(R.id.menu_add);
            if (view != null) {
                hideTooltip();
                showTooltip(view, getString(R.string.encryption_no_files_tooltip));
            }
        }
    }
    //endregion

    //region Activity Overrides
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.documents, menu);
        super.onCreateOptionsMenu(menu);

        // The delay gives the action bar time to create the menu_add view that setNoFilesView
        // looks up; straight after inflating, that lookup can still return null.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setNoFilesView();
            }
        }, 500);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                // Request code 10 ties the picker result to the matching check in
                // onActivityResult.
                startActivityForResult(FileManager.getPickIntent(this), 10);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The picked URI's path becomes a File, and encryption starts only after the
                    // user confirms in the dialog.
                    final File picked = new File(uri.getPath());

                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.encryption_confirm_encrypt, picked.getName()))
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            new EncryptFiles(picked).execute();
                                        }
                                    }).setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            }).create().show();
                }
            }
        }
    }
    //endregion
}
