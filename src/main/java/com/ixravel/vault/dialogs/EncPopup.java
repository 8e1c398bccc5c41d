/*
 * Builds an alert with a message and a checkbox; on OK it passes the checkbox choice to
 * PrefManager under "showEncPop" and opens EncFileManager. The checkbox listener keeps
 * doNotShowMsg in step, and the OK handler reads it, so the value used is the box's state at the
 * moment OK is pressed.
 */
package com.ixravel.vault.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.ixravel.R;
import com.ixravel.filemanager.EncFileManager;
import com.ixravel.util.PrefManager;

public class EncPopup extends AppCompatDialogFragment {
    /**
     * Changed only by the checkbox listener and read only by the OK handler.
     */
    boolean doNotShowMsg=false;

    /**
     * The "do not show" box, set as the alert's own view: a view from onCreateView would be
     * replaced by the alert's layout when the dialog is shown.
     */
    private View checkBoxView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_checkbox, container, false);

        CheckBox chk = view.findViewById(R.id.checkBox1);
        chk.setText(R.string.do_not_show_this_message);

        CompoundButton.OnCheckedChangeListener onCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                doNotShowMsg=isChecked;

            }
        };
        chk.setOnCheckedChangeListener(onCheckedChangeListener);



        return view;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.vault_file_encryption);
        builder.setView(checkBoxView(getActivity().getLayoutInflater(), null));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the inverse of the box: ticked gives false, unticked gives true. Only OK
                // reaches this call, so closing the dialog any other way passes nothing.
                PrefManager.getInstance(getContext()).switchers("showEncPop",!doNotShowMsg);
                startActivity(new Intent(getContext(), EncFileManager.class));
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
