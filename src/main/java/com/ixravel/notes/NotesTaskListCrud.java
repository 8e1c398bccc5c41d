/*
 * An Android screen for editing a task list: a title field plus a list of TaskItem rows shown
 * through a RecyclerView adapter and holder. The add button appends a blank item and notifies the
 * adapter at the new last index. When a row is bound, its delete, undo and check-box handlers
 * change the shared items list and notify the same adapter. The mode value decides which row
 * controls the holder hides or disables, and TaskItem writes itself to JSON under short keys.
 */
package com.ixravel.notes;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.R;
import com.ixravel.util.ActivityLogout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotesTaskListCrud extends ActivityLogout
{
	/**
	 * Values for mode: review hides each row's delete button, while create and update disable the
	 * check box.
	 */
	static final int MODE_CREATE = 1;
	static final int MODE_REVIEW = 2;
	static final int MODE_UPDATE = 3;

	/**
	 * The window's decor view, used as the anchor for the delete Snackbar.
	 */
	View parent;
	EditText taskListTitle;
	int mode;
	/**
	 * The backing list shared by the add button, the row handlers and the adapter notifications;
	 * indices passed to notifyItem* calls are indices into this list.
	 */
	ArrayList<TaskItem> items = new ArrayList<TaskItem>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.note_tasklist_crud);

		parent = getWindow().getDecorView();
		taskListTitle = findViewById(R.id.editText1);
		
		findViewById(R.id.addItem).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				items.add(new TaskItem());
				
				// The notification has to follow the append so both agree; with 3 items, the new
				// one sits at index 3 and that index is announced.
				adapter.notifyItemInserted(items.size()-1);
			}
		});
	}


	/**
	 * Row view holder; the mode is read once, when the holder is built, to fix which controls the
	 * row shows.
	 */
	class TaskListItemHolder extends RecyclerView.ViewHolder
	{
		CheckBox checkBox;
		ImageButton deleteBtn;
		EditText editText;

		public TaskListItemHolder(View itemView)
		{
			super(itemView);
			if (mode == MODE_REVIEW)
			{
				deleteBtn.setVisibility(View.GONE);
			}
			else if (mode == MODE_CREATE ||	mode == MODE_UPDATE)
			{
				checkBox.setEnabled(false);
			}
		}

		/**
		 * The undo and check listeners capture the position as it was at bind time, while delete
		 * looks up the item's current index by identity.
		 */
		void bindItem( final int position, final TaskItem item)
		{
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// offer undo only for items with a blank title
					if(item.title != null && item.title.trim().length() == 0)
					{
						final Snackbar snack = Snackbar.make(parent, "Deleted", Snackbar.LENGTH_LONG);
						snack.setAction("Undo", new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Undo puts the same object back at the bind-time position and
								// announces an insert there.
								items.add(position,item);
								adapter.notifyItemInserted(position);
							}
						});
						snack.show();
					}
					
					// indexOf uses TaskItem's default identity equals, so only this exact object
					// matches; -1 means it is already gone, and then nothing is removed or
					// announced.
					int index = items.indexOf(item);
					if(index > -1)
					{ 
						items.remove(index);
						adapter.notifyItemRemoved(index);
					}
				}
			});
			
			// A spannable copy of the title lets a strike span cover the whole text; an empty
			// title gives length 0, so the span covers nothing.
			SpannableStringBuilder sb = new SpannableStringBuilder(item.title);
			checkBox.setChecked(item.isCompleted);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
				{
					// The flag is stored on the item and the row is rebound, so the strike-through
					// is redrawn to match.
					item.isCompleted = isChecked;
					adapter.notifyItemChanged(position);
				}
			});

			// strike through completed items
			if (item.isCompleted)
			{
				sb.setSpan(new StrikethroughSpan(), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			editText.setText(sb);

		}
	}

	/**
	 * One task entry; completedWhen is only carried into JSON here.
	 */
	class TaskItem
	{
		// a new item starts blank, not null
		String title = "";
		boolean isCompleted;
		long completedWhen;

		JSONObject toJSONObject()
		{
			JSONObject obj = new JSONObject();
			try
			{
				// Keys c, t and d hold the completion flag, the title and completedWhen. If a put
				// throws, the trace is printed and the partly filled object is still returned.
				obj.put("c", isCompleted);
				obj.put("t", title);
				obj.put("d", completedWhen);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return obj;
		}
	}

	/**
	 * Created with the activity instance, before onCreate runs, so the add listener and row
	 * handlers always have an adapter to notify.
	 */
	TaskListAdapter adapter = new TaskListAdapter();

	class TaskListAdapter extends RecyclerView.Adapter<TaskListItemHolder> {

		@Override
		public TaskListItemHolder onCreateViewHolder(ViewGroup parentGroup, int viewType) {
			return null;
		}

		@Override
		public void onBindViewHolder(TaskListItemHolder holder, int position) {
			
		}

		@Override
		public int getItemCount() {
			return 0;
		}
	}

}
