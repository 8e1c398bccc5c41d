/*
 * Keeps the title, icon, promo text and URL in the fragment's arguments, so they survive the
 * fragment being recreated. The positive button opens the URL with ACTION_VIEW.
 */
package com.ixravel.vault.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ixravel.R;

/** Tells that a companion plugin is not installed, what it does, and offers its page. */
public class PluginNotInstalled extends AppCompatDialogFragment {

    /**
     * Use this rather than the plain constructor; onCreateDialog reads back exactly these four
     * keys.
     */
    public static PluginNotInstalled newInstance(int titleRes, int iconRes, int promoTextRes, String url) {
        PluginNotInstalled dialog = new PluginNotInstalled();
        Bundle args = new Bundle();
        args.putInt("title", titleRes);
        args.putInt("icon", iconRes);
        args.putInt("promo", promoTextRes);
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The plugin's title resource is formatted into plugin_not_installed as its argument.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.plugin_not_installed, getString(args.getInt("title"))))
                .setIcon(args.getInt("icon"))
                .setMessage(args.getInt("promo"))
                .setPositiveButton(R.string.get_plugin, (dialog, which) ->
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString("url")))))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
