/*
 * Edits one note, or writes a new one when started without extras, and reports the outcome to the
 * caller: RESULT_OK with the saved note's bundle, RESULT_CANCELED, or NotesList.DELETE_NOTE with
 * the deleted note's bundle. Back and the cancel item both go through onCancelPressed, which asks
 * before discarding changed text. Clearing all the text of an existing note turns either a save or
 * a cancel into a delete prompt.
 */
package com.ixravel.notes;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixravel.R;
import com.ixravel.util.ActivityLogout;

public class NotesEdit extends ActivityLogout {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_activity_edit);

		db = NotesDb.getInstance(this);
		edit = findViewById(R.id.editText1);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// obj stays null for a new note; onCancelPressed and onSavePressed branch on that.
			obj = new NoteObj(extras);
			edit.setText(obj.noteText);
			getSupportActionBar().setTitle(obj.noteTitle);
			getSupportActionBar().setSubtitle(DateUtils.getRelativeTimeSpanString(this, obj.lastUpdated, true));
		} else {
			getSupportActionBar().setTitle(R.string.create_new_note);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	private void confirmCancelDialog() {
		// Yes runs the normal save path, which may end the activity or show an error; No finishes
		// with RESULT_CANCELED.
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.save_changes_).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onSavePressed();
				dialog.dismiss();
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setCancelled();
			}
		}).create();
		dialog.show();
	}

	private EditText edit;
	private NoteObj obj;
	private NotesDb db;

	private void setSuccess() {
		Intent intent = new Intent();
		intent.putExtras(obj.toBundle());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void setCancelled() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onBackPressed() {
		onCancelPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_notes_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_cancel:
			onCancelPressed();
			break;

		case R.id.menu_save:
			onSavePressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An existing note that was emptied asks to delete, one that was changed asks to save, and an
	 * unchanged one closes. A new note closes when empty and asks to save otherwise. The text is
	 * trimmed first, so whitespace alone counts as empty.
	 */
	private void onCancelPressed() {
		String text = edit.getText().toString();
		if (text != null)
			text = text.trim();
		if (obj != null) {
			if (TextUtils.isEmpty(text)) {
				confirmDeleteDialog();
			} else {
				// Notes saved by this editor store trimmed text, so comparing against the trimmed
				// edit text reacts only to real changes.
				if (!obj.noteText.equals(text))
					confirmCancelDialog();
				else
					setCancelled();
			}
		} else {
			if (TextUtils.isEmpty(text)) {
				setCancelled();
			} else {
				confirmCancelDialog();
			}
		}
	}

	private void confirmDeleteDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.noteslist_delete_confirm_message).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The row is deleted here; the DELETE_NOTE result carries the note's bundle so the
				// list can drop it by id.
				db.deleteNote(obj);
				Intent intent = new Intent();
				intent.putExtras(obj.toBundle());
				setResult(NotesList.DELETE_NOTE, intent);
				finish();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		dialog.show();
	}

	private void onSavePressed() {
		String text = edit.getText().toString();
		if (text != null) {
			text = text.trim();
			if (obj != null) {
				if (text.length() == 0) {
					confirmDeleteDialog();
				} else {
					if (!obj.noteText.equals(text)) {
						String saved = obj.noteText;
						obj.noteText = text;
						// the title follows the edited text by the same rule as a new note's
						obj.noteTitle = new NoteObj(text).noteTitle;
						// a note that could not be written keeps the editor open
						if (db.updateNote(obj) == null) {
							obj.noteText = saved; // so that the next save tries again
							showError(R.string.error);
							return;
						}
						setSuccess();
					}
				}
			} else {
				if (text.length() == 0) {
					setCancelled();
				} else {
					// addNote builds the title and inserts the row; on failure the editor stays
					// open with the text intact.
					obj = db.addNote(text);
					if (obj == null) {
						showError(R.string.error);
						return;
					}
					setSuccess();
				}
			}
		} else {
			setCancelled();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the soft keyboard shown whenever the editor returns to the foreground.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}
