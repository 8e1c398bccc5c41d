/*
 * Builds a one-column dialog from an array of lock types passed as arguments. Each row is labelled
 * pattern, password or PIN, and a tap hands the row's type to the target fragment through
 * LockChooserInterface.
 */
package com.ixravel.lockhelper;

import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PASSWORD;
import static com.ixravel.lockhelper.utils.LockTypes.LOCK_PATTERN;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

/** A dialog listing the given lock types; the one picked goes to the target fragment. */
public class LockChooserFragment extends AppCompatDialogFragment {
    /**
     * Must be implemented by the target fragment. It receives this dialog so it can dismiss it,
     * because the chooser never dismisses itself.
     */
    public interface LockChooserInterface {
        void onSelected(DialogFragment dialog, int lockType);
    }

    /**
     * The types go into the argument Bundle, so they come back when the fragment is recreated. The
     * order given is the row order.
     */
    public static LockChooserFragment newInstance(int... lockTypes) {
        LockChooserFragment fragment = new LockChooserFragment();
        Bundle args = new Bundle();
        args.putIntArray("lockTypes", lockTypes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int[] lockTypes = getArguments().getIntArray("lockTypes");
        String[] names = new String[lockTypes.length];
        for (int i = 0; i < lockTypes.length; i++)
            names[i] = getString(lockTypes[i] == LOCK_PATTERN ? R.string.pattern : lockTypes[i] == LOCK_PASSWORD ? R.string.password : R.string.pin_code);
        getDialog().setTitle(R.string.lock_choose_type);
        // The dialog's own themed context, so the rows take the dialog theme's text colour.
        ListView list = new ListView(getDialog().getContext());
        list.setAdapter(new ArrayAdapter<>(getDialog().getContext(), android.R.layout.simple_list_item_1, names));
        // getTargetFragment is cast to LockChooserInterface, so the caller must set a target that
        // implements it before showing the dialog. The row position indexes lockTypes directly.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((LockChooserInterface) getTargetFragment()).onSelected(LockChooserFragment.this, lockTypes[position]);
            }
        });
        return list;
    }
}
