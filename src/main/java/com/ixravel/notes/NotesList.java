/*
 * Shows all notes in a staggered grid and keeps that in-memory list in step with the database and
 * with the editor and viewer activities. loadData reads the notes on a background thread and hands
 * the list to the UI thread, where the adapter reads the shared list field directly. Create, edit
 * and view start other activities for a result. onActivityResult rebuilds the returned note from
 * its bundle, finds its position by id through NoteObj.equals, and applies the insert, change or
 * removal to both the list and the adapter. setNoNotesView shows a tooltip on the create item
 * whenever the list is null or empty.
 */
package com.ixravel.notes;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.ixravel.R;
import com.ixravel.util.ActivityLogout;
import com.ixravel.util.PrefManager;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.SlideInUpAnimator;

public class NotesList extends ActivityLogout {
	/**
	 * Null until loadData finishes, and still null after it when the database has no notes; it is
	 * only assigned or changed on the UI thread.
	 */
	private ArrayList<NoteObj> list = null;
	private NotesDb db;
	private ProgressBar pBar;
	/**
	 * Request codes for the activities started here; DELETE_NOTE is also the result code an
	 * activity returns for a deleted note.
	 */
	public final static int ADD_NOTE = 1, DELETE_NOTE = 2, UPDATE_NOTE = 3, VIEW_NOTE = 4;
	private NotesAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_activity);
		prefs = PrefManager.getInstance(this);

		db = NotesDb.getInstance(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// One column per roughly 180 dp of screen width, rounded: 1080 px at density 3 is 360 dp,
		// which gives 2 columns.
		int spanCount = Math.round(metrics.widthPixels / metrics.density / 180);

		RecyclerView recyclerView = findViewById(R.id.recyclerView1);
		recyclerView.setItemAnimator(new SlideInUpAnimator());
		StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
		layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

		recyclerView.setLayoutManager(layoutManager);
		adapter = new NotesAdapter(getLayoutInflater());
		recyclerView.setAdapter(adapter);
		pBar = findViewById(R.id.progressBar1);

		setTitle(getString(R.string.notes));

		loadData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_notes_list, menu);

		// Posted so it runs after this callback returns, when the create item's view may exist;
		// setNoNotesView skips the tooltip if it still does not.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				setNoNotesView();
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_create_note) {
			Intent i = new Intent(NotesList.this, NotesEdit.class);
			startActivityForResult(i, ADD_NOTE);
		}
		return super.onOptionsItemSelected(item);
	}

	Thread dbThread;

	private void loadData() {
		pBar.setVisibility(View.VISIBLE);
		dbThread = new Thread() {
			@Override
			public void run() {
				// The query runs off the UI thread, and the result is written to list only on the
				// UI thread, the same thread the adapter reads it from.
				final ArrayList<NoteObj> notes = db.getNotes();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						list = notes;
						adapter.notifyDataSetChanged();
						pBar.setVisibility(View.GONE);
						setNoNotesView();
					}
				});
			}
		};
		dbThread.start();
	}

	private void setNoNotesView() {
		if (list == null || list.size() == 0) {
			View addNotes = findViewById(R.id.menu_create_note);
			if (addNotes != null) {
				showTooltip(addNotes, getString(R.string.noteslist_no_notes_tooltip));
			}
		} else {
			hideTooltip();
		}
	}

	private void confirmDeleteDialog(final NoteObj obj) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.noteslist_delete_confirm_message).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				db.deleteNote(obj);
				// Found by id, then removed from the list and the adapter at the same position so
				// the two stay aligned.
				int index = list.indexOf(obj);
				list.remove(index);
				adapter.notifyItemRemoved(index);
				setNoNotesView();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();
		dialog.show();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final Bundle extras = data != null ? data.getExtras() : null;
		switch (requestCode) {
		case ADD_NOTE:
			if (resultCode == RESULT_OK) {
				if (extras != null) {
					final NoteObj obj = new NoteObj(extras);
					// The initial load leaves list null for an empty database, so the first added
					// note needs a list to go into.
					if (list == null)
						list = new ArrayList<NoteObj>();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Position 0 matches the newest-first order that getNotes returns.
							list.add(0, obj);
							adapter.notifyItemInserted(0);
							setNoNotesView();
						}
					}, 500);

				}
			}
			break;
		case UPDATE_NOTE:
			if (resultCode == RESULT_OK) {
				if (extras != null) {
					final NoteObj obj = new NoteObj(extras);
					// The index is taken now, before the delayed runnable applies the change 500
					// ms later on the main handler.
					final int index = list.indexOf(obj);

					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							list.set(index, obj);
							adapter.notifyItemChanged(index);
						}
					}, 500);
				}
			}
			// An emptied note that the editor deleted comes back as DELETE_NOTE, which the viewer's
			// branch below handles.
			if (resultCode != DELETE_NOTE)
				break;
		case VIEW_NOTE:
			// A result of DELETE_NOTE removes the note. Any other result with extras is treated as a
			// possible update.
			if (resultCode == NotesList.DELETE_NOTE) {
				if (extras != null) {
					final NoteObj obj = new NoteObj(extras);
					final int index = list.indexOf(obj);

					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							list.remove(index);
							adapter.notifyItemRemoved(index);
							setNoNotesView();
						}
					}, 500);

				}
			} else {
				if (extras != null) {
					final NoteObj obj = new NoteObj(extras);
					final int index = list.indexOf(obj);
					// A returned note that matches no listed note is ignored.
					if (index > -1) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								list.set(index, obj);
								adapter.notifyItemChanged(index);
							}
						}, 500);

					}
				}
			}
		}
	}

	private class NotesAdapter extends RecyclerView.Adapter<NotesViewHolder> {
		LayoutInflater mInflater;

		NotesAdapter(LayoutInflater mInflater) {
			this.mInflater = mInflater;
		}

		@Override
		public int getItemCount() {
			// Zero while list is still null, so the grid stays empty until the load publishes.
			return list == null ? 0 : list.size();
		}

		@Override
		public void onBindViewHolder(NotesViewHolder holder, int position) {
			final NoteObj obj = list.get(position);
			holder.date.setText(DateUtils.getRelativeTimeSpanString(NotesList.this, obj.lastUpdated, false));
			holder.title.setText(obj.noteTitle);
			holder.text.setText(obj.noteText);
			// The listeners capture the note bound at this moment; list.set followed by
			// notifyItemChanged rebinds the row, so the listeners then capture the replacement.
			holder.v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent viewNote = new Intent(NotesList.this, NotesView.class);
					viewNote.putExtras(obj.toBundle());
					startActivityForResult(viewNote, VIEW_NOTE);
				}
			});
			holder.v.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					PopupMenu popupMenu = new PopupMenu(NotesList.this, v);
					Menu menu = popupMenu.getMenu();
					// Item ids 1 and 2 are the ones the switch below handles.
					menu.add(Menu.NONE, 1, 1, R.string.edit);
					menu.add(Menu.NONE, 2, 2, R.string.delete);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case 1:
								Intent edit = new Intent(NotesList.this, NotesEdit.class);
								edit.putExtras(obj.toBundle());
								startActivityForResult(edit, UPDATE_NOTE);
								break;

							case 2:
								confirmDeleteDialog(obj);
								break;
							}
							return false;
						}
					});
					popupMenu.show();
					// consumed, so that the release does not also open the note
					return true;
				}
			});

		}

		@Override
		public NotesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because the RecyclerView adds the item view itself.
			return new NotesViewHolder(mInflater.inflate(R.layout.notes_activity_grid_item, parent, false));
		}

	}

	private class NotesViewHolder extends RecyclerView.ViewHolder {

		TextView title, text, date;
		View v;

		NotesViewHolder(View itemView) {
			super(itemView);
			v = itemView;
			title = itemView.findViewById(R.id.textView1);
			text = itemView.findViewById(R.id.textView2);
			date = itemView.findViewById(R.id.textView3);
		}

	}

	/**
	 * Main-looper handler that runs the delayed list updates in onActivityResult.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
}
