package com.ixravel.vault.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ixravel.R;
import com.ixravel.apps.HiddenAppsParent;
import com.ixravel.util.PrefManager;

/**
 * Explains that hiding apps needs a rooted phone, then opens the hidden apps. Ticking "do not show
 * this message again" clears the switch "showRootPop", so the vault goes straight to the list.
 */
public class RootPopup extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_checkbox, null);
        final CheckBox doNotShow = view.findViewById(R.id.checkBox1);
        doNotShow.setText(R.string.do_not_show_this_message);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.hidden_apps)
                .setMessage(R.string.root_needed)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (doNotShow.isChecked())
                        PrefManager.getInstance(getContext()).switchers("showRootPop", false);
                    startActivity(new Intent(getContext(), HiddenAppsParent.class));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
