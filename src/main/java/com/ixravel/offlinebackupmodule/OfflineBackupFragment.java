/*
 * Writes the vault directory, given as the vaultLoc argument, into a timestamped zip archive in a
 * VaultBackups folder of external storage. It also restores the vault from an archive picked from
 * that folder. Both buttons lead to run, which does the file work on a background thread and posts
 * the outcome to the status line on the main thread. Entry names are paths relative to the vault,
 * so a restore rebuilds the same tree. Only entries that resolve inside the vault are written
 * back.
 */
package com.ixravel.offlinebackupmodule;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ixravel.R;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backs the whole vault up to one zip archive in a folder of the device's storage, and restores
 * the vault from one of those archives. Entries keep their paths inside the vault.
 */
public class OfflineBackupFragment extends Fragment {
    private File vault;
    private TextView status;
    private View progress;

    public static OfflineBackupFragment newInstance(String vaultLoc) {
        OfflineBackupFragment fragment = new OfflineBackupFragment();
        Bundle args = new Bundle();
        args.putString("vaultLoc", vaultLoc);
        fragment.setArguments(args);
        return fragment;
    }

    /** Where the archives go: a folder of the storage, outside the vault. */
    public static File getBackupFolder() {
        return new File(Environment.getExternalStorageDirectory(), "VaultBackups");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vault = new File(getArguments().getString("vaultLoc"));
        View view = inflater.inflate(R.layout.offline_backup, container, false);
        status = view.findViewById(R.id.offlineStatus);
        progress = view.findViewById(R.id.progressBar1);
        status.setText(getString(R.string.offline_backup_folder, getBackupFolder().getAbsolutePath()));
        view.findViewById(R.id.backupButton).setOnClickListener(v -> run(true, null));
        view.findViewById(R.id.restoreButton).setOnClickListener(v -> chooseArchive());
        return view;
    }

    /** Offers the archives, newest first. */
    private void chooseArchive() {
        // Only names ending in .zip are offered. list gives null when the folder does not exist or
        // cannot be read, and that case is handled just like an empty folder.
        final String[] names = getBackupFolder().list((dir, name) -> name.endsWith(".zip"));
        if (names == null || names.length == 0) {
            status.setText(R.string.offline_backup_none);
            return;
        }
        // Each name carries a fixed-width yyyyMMdd-HHmmss stamp after the same prefix, so reverse
        // string order puts the newest archive first.
        Arrays.sort(names, Collections.reverseOrder());
        new AlertDialog.Builder(requireContext()).setTitle(R.string.offline_restore)
                .setItems(names, (dialog, which) -> run(false, new File(getBackupFolder(), names[which])))
                .show();
    }

    /** Backs up, or restores from archive, off the main thread, and reports how it went. */
    private void run(final boolean backup, final File archive) {
        progress.setVisibility(View.VISIBLE);
        status.setText(R.string.please_wait);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String result;
            // An IOException from either backup or restore becomes the generic error text.
            try {
                result = backup ? getString(R.string.offline_backup_done, backup().getAbsolutePath())
                        : getString(R.string.offline_restore_done, restore(archive));
            } catch (IOException e) {
                result = getString(R.string.error);
            }
            final String text = result;
            main.post(() -> {
                // The fragment may have been removed while the thread ran. In that case the views
                // are left untouched.
                if (isAdded()) {
                    progress.setVisibility(View.GONE);
                    status.setText(text);
                }
            });
        }).start();
    }

    File backup() throws IOException {
        File folder = getBackupFolder();
        folder.mkdirs();
        File archive = new File(folder, "vault-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            add(out, vault, "");
        } catch (IOException e) {
            archive.delete();
            throw e;
        }
        return archive;
    }

    /**
     * Walks the folder depth-first, naming each file's entry by its path below the vault, such as
     * albums/a/x.jpg. Folders get no entry of their own, so an empty folder is not stored.
     */
    private static void add(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        // listFiles gives null for an unreadable folder, and that folder is skipped.
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                add(out, file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    FileUtils.IO.copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /** Puts every file of the archive back in its place in the vault; returns how many. */
    int restore(File archive) throws IOException {
        int count = 0;
        // The trailing separator stops a sibling folder such as vault2 from passing the startsWith
        // check for vault.
        String root = vault.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // A name containing .. can resolve outside the vault, which the canonical path
                // check catches.
                File target = new File(vault, entry.getName());
                // an entry may only land inside the vault
                if (entry.isDirectory() || !target.getCanonicalPath().startsWith(root))
                    continue;
                // Parent folders are created for each file because directory entries are skipped
                // and backups never write any.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // Copies only the current entry's data, since the zip stream ends reading at
                    // the entry's end.
                    FileUtils.IO.copy(in, out);
                }
                // Counts written files only, not skipped entries.
                count++;
            }
        }
        return count;
    }
}
