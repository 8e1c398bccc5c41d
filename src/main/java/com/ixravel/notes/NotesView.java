/*
 * Shows one note rebuilt from the launching intent's extras: its text, its title, and its last
 * update as a relative time in the subtitle. The menu either opens NotesEdit with the note as
 * extras or asks to confirm deletion. onActivityResult takes an edited note back, redraws it and
 * sets noteUpdated. On back, that flag decides between returning the note with RESULT_OK and
 * returning RESULT_CANCELED. A delete here or from the edit screen finishes with
 * NotesList.DELETE_NOTE and the note's intent.
 */
package com.ixravel.notes;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.ixravel.R;
import com.ixravel.util.ActivityLogout;

public class NotesView extends ActivityLogout
{
	NoteObj obj;

	TextView text;
	NotesDb db;
	/**
	 * Set only when an edit returns RESULT_OK; read on back to pick the result.
	 */
	boolean noteUpdated = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		db = NotesDb.getInstance(this);
		setContentView(R.layout.notes_activity_view);

		ActionBar b = getSupportActionBar();
		b.setDisplayHomeAsUpEnabled(true);

		obj = new NoteObj(getIntent().getExtras());
		text = findViewById(R.id.textView1);
		fillData();

	}

	private void fillData()
	{
		text.setText(obj.noteText);
		setTitle(obj.noteTitle);
		// The true argument asks for a preposition before the relative time.
		setSubtitle(DateUtils.getRelativeTimeSpanString(this, obj.lastUpdated,true));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_notes_view, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId())
		{
			case R.id.menu_edit:
			{
				Intent i = new Intent(this, NotesEdit.class);
				i.putExtras(obj.toBundle());
				startActivityForResult(i, _edit_request_code);
				break;
			}			
			case R.id.menu_delete:
			{
				confirmDeleteDialog();
				break;
			}
		}
		// Both handled and unhandled items are also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	private void confirmDeleteDialog()
	{
		new AlertDialog.Builder(this)
				.setTitle(R.string.delete)
				.setMessage(R.string.noteslist_delete_confirm_message)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						// The note is removed from the database first, and only then is the caller
						// told with DELETE_NOTE and the note's intent.
						db.deleteNote(obj);
						setResult(NotesList.DELETE_NOTE, obj.toIntent());
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						dialog.dismiss();
					}
				})
				.create()
				.show();

	}

	private static final int _edit_request_code = 11;

	@Override
	public void onBackPressed() {

		if(noteUpdated)
		{
			setResult(RESULT_OK,obj.toIntent());
			finish();
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode,
			int resultCode, Intent data)
	{
		// Only the result code is examined; the request code is not compared.
		switch(resultCode)
		{
			case RESULT_OK:
				obj = new NoteObj(data.getExtras());
				fillData();
				noteUpdated = true;
				break;

			// note was deleted from the edit screen
			case NotesList.DELETE_NOTE:
			{
				// Passes the delete on to this screen's caller using the note as it was held
				// before the edit; the case then runs into default, which only breaks.
				setResult(resultCode, obj.toIntent());
				finish();
			}

			default:
				break;
		}
	}

}
