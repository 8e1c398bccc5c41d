package com.ixravel.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.ixravel.R;

import java.io.File;
import java.util.ArrayList;

/** Finds the vault on the phone's storage volumes. */
public class SdUtils {
    private static final String VAULT_PATH = "ProgramData/Android/Language/.fr";

    /**
     * The root of the storage volume that holds a vault, the primary storage first, or null when
     * no volume has one.
     */
    public static String findMeBestVault(Context context) {
        for (File root : storageRoots(context)) {
            File vault = new File(root, VAULT_PATH);
            if (vault.isDirectory() && vault.canWrite())
                return root.getAbsolutePath();
        }
        return null;
    }

    /** The primary storage, then each other volume, from the app's folders on them. */
    private static ArrayList<File> storageRoots(Context context) {
        ArrayList<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        for (File appFolder : context.getExternalFilesDirs(null)) {
            if (appFolder == null)
                continue;
            String path = appFolder.getAbsolutePath();
            int android = path.indexOf("/Android/data/");
            File root = new File(android > 0 ? path.substring(0, android) : path);
            if (!roots.contains(root))
                roots.add(root);
        }
        return roots;
    }

    /**
     * Makes sure the vault that the settings name can be reached. If it can't, the vault is looked
     * for on the storage volumes and the settings point at it; if none is found, the user is told.
     */
    public static void doVaultCheck(Activity activity, PrefManager prefs) {
        File vault = new File(prefs.getVaultLoc());
        if (vault.isDirectory() && vault.canWrite())
            return;
        String root = findMeBestVault(activity);
        if (root != null)
            prefs.setVaultLoc(activity, new File(root, VAULT_PATH).getAbsolutePath());
        else
            Toast.makeText(activity, R.string.vault_not_found, Toast.LENGTH_LONG).show();
    }
}
