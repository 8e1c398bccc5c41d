/*
 * Lists the album folders under a configured videos or music root and lets the user open, create,
 * rename, unhide, delete, inspect and sort them. A loader scans the root on every resume and fills
 * the shared folders list, which the adapter, the options menu and the background tasks all read.
 * A long press records selectedFolder and selectedPosition; the options dialog and the AsyncTasks
 * it starts act on those fields. The tasks change files on a worker thread and then update the
 * list on the UI thread. Unhidden files are registered with the media store on a small thread
 * pool.
 */
package com.ixravel.audio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixravel.R;
import com.ixravel.audio.loaders.FoldersLoader;
import com.ixravel.misc.Settings;
import com.ixravel.objects.Folder;
import com.ixravel.objects.FolderSort;
import com.ixravel.util.ActivityLogout;
import com.ixravel.util.Calculator;
import com.ixravel.util.MediaDatabase;
import com.ixravel.util.MyDialogs;
import com.ixravel.util.PrefManager;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GenericFolderActivity extends ActivityLogout implements LoaderManager.LoaderCallbacks<ArrayList<Folder>>
{
	/**
	 * Expected values of the "folderType" extra; any other value leaves folderPath null and the
	 * title unchanged.
	 */
	public final static int VIDEO_FOLDER = 2, AUDIO_FOLDER = 3;
	private PrefManager prefs;
	private ListView lv;
	private MyAdapter adapter;
	/**
	 * Null until the first load finishes. Each load and each sort replace the list; rename,
	 * delete, unhide and create edit it in place.
	 */
	private ArrayList<Folder> folders = null;
	/**
	 * selectedFolder is the long-pressed folder's title, folderPath the root that holds every
	 * album folder, and unhidePath the destination root remembered between unhides.
	 */
	private String selectedFolder, folderPath, unhidePath;
	/**
	 * Row index the tasks update when they finish; removeData resets it to -1.
	 */
	private int selectedPosition;
	private int folderType;
	private ProgressBar pBar;
	/**
	 * Index of the last option chosen in the options dialog. It is never reset, so the dialog
	 * opens with the previous choice preselected.
	 */
	int selection;
	/**
	 * Created on the first media-store insert together with cr, then reused.
	 */
	ExecutorService exec;
	ContentResolver cr;

	/**
	 * Holds the row's child views as the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	static class ViewHolder
	{
		TextView title;
		TextView sub;
		ImageView iv;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = new PrefManager(this);

		setContentView(R.layout.video_browser_parent);

		// Without extras the folder type cannot be read, so the activity closes before any view is
		// wired up.
		if (getIntent().getExtras() == null)
		{
			finish();
			return;
		}

		// This must run before onResume starts the loader, because onCreateLoader reads
		// folderPath.
		getIntentData();

		setupListView();

		setBackButton();
	}

	private void getIntentData()
	{
		// getInt returns 0 when the key is absent, which matches neither constant.
		folderType = getIntent().getExtras().getInt("folderType");

		if (folderType == VIDEO_FOLDER)
		{
			folderPath = prefs.getMyVideos();
			setTitle(getString(R.string.Videos));
		}

		else if (folderType == AUDIO_FOLDER)
		{
			folderPath = prefs.getMyAudio();
			setTitle(getString(R.string.Music));
		}
	}

	public void setupListView()
	{
		lv = findViewById(R.id.list);
		pBar = findViewById(R.id.progressBar1);

		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The folder is passed to the child browser by its title. folders cannot be null
				// here, because the adapter reports no rows while it is.
				startActivity(VideoBrowserChild.getLaunchIntent(GenericFolderActivity.this, folders.get(position).title, folderType));
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Later dialogs and tasks read these two fields, not the listener's position
				// argument.
				selectedFolder = folders.get(position).title;
				selectedPosition = position;

				showOptionsPopup();

				// Returning true marks the long press as handled, so the tap listener does not
				// also fire.
				return true;
			}
		});
	}

	public void showOptionsPopup()
	{
		// The order of these options must match cases 0 to 3 of the switch below.
		String[] options = new String[] { getString(R.string.Rename), getString(R.string.Unhide), getString(R.string.Delete), getString(R.string.Details) };

		// Tapping an option only records it; the action runs when OK is pressed.
		new AlertDialog.Builder(this).setSingleChoiceItems(options, selection, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				selection = which;
			}
		}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// For example, choosing Delete (index 2) and pressing OK leads to
				// confirmDeleteDialog.
				switch (selection)
				{
				case 0:
					renamePopup();
					break;
				case 1:
					unhideMenu();
					break;
				case 2:
					confirmDeleteDialog();
					break;
				case 3:
					startCalc();
					break;
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).create().show();
	}

	private void startCalc()
	{
		// Details are computed for the selected album's absolute path under folderPath.
		Calculator.getInstance(new File(folderPath, selectedFolder).getAbsolutePath()).show(getSupportFragmentManager(), "calc");
	}

	@Override
	public Loader<ArrayList<Folder>> onCreateLoader(int id, Bundle args)
	{
		// Loader id 0, restarted in onResume, always scans the current folderPath.
		return new FoldersLoader(this, folderPath);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Folder>> loader, ArrayList<Folder> loaded)
	{
		// invalidateOptionsMenu rebuilds the menu later, after folders is assigned. That rebuild
		// chooses between the two menus and posts setNoFoldersView again.
		pBar.setVisibility(View.GONE);
		invalidateOptionsMenu();

		setNoFoldersView();

		// The whole list is replaced by the new result, and the adapter is then told to redraw.
		folders = loaded;

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Folder>> loader)
	{
	}

	public void confirmDeleteDialog()
	{
		// The album name fills the placeholder in the confirmation text.
		final String msg = String.format(getString(R.string.confirm_delete_album), selectedFolder);

		MyDialogs.deleteConfirmDialog(this, msg, new MyDialogs.OnDeleteConfirmedListener()
		{
			@Override
			public void onConfirmed()
			{
				// The delete task starts only after the user confirms.
				new DeleteFolder().execute(selectedFolder);
			}
		});
	}

	public void unhideMenu()
	{
		// The album goes into a folder of its own name inside unhidePath, by default the external
		// storage root. Once the user picks a path, that path is kept for later unhides.
		if (unhidePath == null)
			unhidePath = Environment.getExternalStorageDirectory().getAbsolutePath();

		MyDialogs.unhideDialog(this, unhidePath, new MyDialogs.OnSelectionListener()
		{
			@Override
			public void onSelected(String path)
			{
				// The path the user accepts becomes the default for later unhides.
				unhidePath = path;
				new UnhideFolder().execute(selectedFolder);
			}

			@Override
			public void onDismissed()
			{
			}

			@Override
			public void onCancelled()
			{
				// Cancelling opens a folder picker. Its result returns with request code 0 to
				// onActivityResult, which reopens this dialog with the picked path.
				startActivityForResult(new Intent(getApplicationContext(), FolderSelector.class), 0);
			}
		});
	}

	public void renamePopup()
	{
		MyDialogs.showRenameDialog(this, selectedFolder, new MyDialogs.OnSelectionListener()
		{
			@Override
			public void onSelected(String newName)
			{
				// A null or empty name is ignored and no task runs.
				if (newName != null && !newName.equals(""))
					new RenameFolder().execute(selectedFolder, newName);
			}

			@Override
			public void onDismissed()
			{
			}

			@Override
			public void onCancelled()
			{
			}
		});
	}

	public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		MyAdapter(Context context)
		{
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// Reporting zero rows while nothing has loaded keeps getView from ever reading a null
			// list.
			return folders != null ? folders.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// This returns the position, not the Folder; callers index folders directly.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are inflated and their holder cached only when no recycled row is offered.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.video_browser_parent_listview, parent, false);

				holder = new ViewHolder();
				holder.title = convertView.findViewById(R.id.folderName);
				holder.sub = convertView.findViewById(R.id.folderStats);
				holder.iv = convertView.findViewById(R.id.folder_icon);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			Folder f = folders.get(position);

			holder.title.setText(f.title);
			// The file count is shown as plain digits, for example 12 becomes "12".
			String count = "" + f.count;
			holder.sub.setText(count);
			holder.sub.setVisibility(View.VISIBLE);

			return convertView;
		}
	}

	private void insertInMediaDatabase(final File newFile)
	{
		// A pool of three threads is created once, so inserts can run concurrently and finish in
		// any order.
		if (exec == null)
		{
			exec = Executors.newFixedThreadPool(3);
			cr = getContentResolver();
		}

		exec.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Registers a moved file. The DATA column gets its path and TITLE its name, and
				// folderType picks the table; other types insert nothing.
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.MediaColumns.DATA, newFile.getPath());
				cv.put(MediaStore.MediaColumns.TITLE, newFile.getName());
				switch (folderType)
				{
				case VIDEO_FOLDER:
					cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
					break;
				case AUDIO_FOLDER:
					cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
					break;
				}
			}
		});
	}

	/**
	 * Moves an album's visible files into unhidePath/<album>. It returns true on error, and false
	 * only when every move succeeded.
	 */
	private class UnhideFolder extends AsyncTask<String, String, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			showToast(getString(R.string.please_wait));
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// This starts as an error, so an exception thrown before the assignment below still
			// reports failure.
			boolean error = true;

			try
			{
				String folder = params[0];

				File f = new File(folderPath, folder);

				// Each visible file moves to unhidePath/<folder>/<name>. listFiles returns null when
				// the path is not a directory; the exception that follows is swallowed and the task
				// reports an error.
				// Any file that fails to move makes the whole unhide an error.
				boolean failed = false;
				for (File from : f.listFiles(FileUtils.Filters.nonHiddenFileFilter()))
				{
					File toDir = new File(unhidePath, folder);
					toDir.mkdirs();
					File to = new File(toDir, from.getName());

					// Only files that renameFile reports as moved are registered with the media
					// store.
					boolean result = FileUtils.IO.renameFile(from, to, false);

					if (result)
					{
						insertInMediaDatabase(to);
					}
					else
						failed = true;
				}
				error = failed;

				// Once every file has been moved out, the album folder goes with its hidden entries
				// (thumbnails), and then its record.
				if (!failed && FileUtils.IO.deleteDirectory(f))
					MediaDatabase.getDatabase(GenericFolderActivity.this).deleteAlbum(folder, folderType);
			}
			catch (Exception e)
			{
			}

			// The return value is inverted, so onPostExecute tests !error.
			return error;
		}

		@Override
		protected void onPostExecute(Boolean error)
		{
			// On success, the row at selectedPosition leaves the list.
			if (!error)
				removeData(selectedPosition);
			else
				showToast(getString(R.string.error));
		}
	}

	/**
	 * Removes a row only when the position is below the list size, then refreshes the adapter and
	 * the empty-folder hint. Any exception is swallowed.
	 */
	private void removeData(int position)
	{
		try
		{
			if (folders != null && folders.size() > position)
			{
				folders.remove(position);

				adapter.notifyDataSetChanged();

				setNoFoldersView();

				selectedPosition = -1;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Takes the old and new names. It renames the directory, then the album record, then the row.
	 */
	private class RenameFolder extends AsyncTask<String, String, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean renamed = false;

			String oldName = params[0], newName = params[1];

			File oldDir = new File(folderPath, oldName);

			File newDir = new File(folderPath, newName);

			// renameTo is tried only when nothing with the new name exists. For example, renaming
			// "Trip" to "Beach" while folderPath/Beach exists returns false and shows an error.
			if (!newDir.exists() && oldDir.renameTo(newDir))
			{
				try
				{
					// A failure in the database rename is ignored; the directory rename still
					// counts.
					MediaDatabase.getDatabase(GenericFolderActivity.this).renameAlbum(oldName, newName, folderType);
				}
				catch (Exception e)
				{
				}

				// publishProgress hands the new name to onProgressUpdate, so the list is changed
				// on the UI thread and not on the worker.
				publishProgress(newName);
				renamed = true;
			}

			return renamed;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			// Only the title of the selected row changes in place; the list order stays the same.
			folders.get(selectedPosition).title = values[0];
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Only a failure shows a message, because success has already updated the row.
			if (!result)
				showError(getString(R.string.error_rename_folder));
		}
	}

	private class DeleteFolder extends AsyncTask<String, String, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			showToast(getString(R.string.deleting));
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			File fileDeleting = null;
			boolean result = false;
			try
			{
				final String folder = params[0];

				fileDeleting = new File(folderPath, folder);

				// The album record is deleted only after deleteDirectory reports success, and a
				// failure there is ignored.
				result = FileUtils.IO.deleteDirectory(fileDeleting);

				if (result)
				{
					try
					{
						MediaDatabase.getDatabase(GenericFolderActivity.this).deleteAlbum(folder, folderType);
					}
					catch (Exception e)
					{
					}

					result = true;
				}
			}
			catch (Exception e)
			{
			}

			// False when deletion fails or anything throws; true only when the directory was
			// removed.
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The row is removed only when the directory is gone; otherwise a toast reports the
			// failure.
			if (result)
				removeData(selectedPosition);
			else
				showToast(getString(R.string.error_delete_folder));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 matches the FolderSelector launch in unhideMenu.
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			// The picked path is read from the result intent's action string, then the unhide
			// dialog reopens with it as the default.
			unhidePath = data.getAction();
			unhideMenu();
		}
	}

	private void setNoFoldersView()
	{
		// While a load is running nothing changes; onLoadFinished settles the state afterwards.
		boolean isFolderLoading = getSupportLoaderManager().hasRunningLoaders();

		if (isFolderLoading)
			return;

		// The hint shows when the list is null or empty and is hidden otherwise.
		if (folders == null || folders.size() == 0)
			showNoFoldersView();
		else
			hideNoFoldersView();
	}

	private void showNoFoldersView()
	{
		// This looks up the view of the create-folder menu item. When that view is absent, no
		// tooltip appears.
		View noFolders = findViewById(R.id.createFolder);

		if (noFolders != null)
		{

			// Any showing tooltip is hidden first, so the hint is not shown twice.
			hideTooltip();

			showTooltip(noFolders, R.string.picsbrowser_press_here_to_create_a_new_folder);
		}
	}

	private void hideNoFoldersView()
	{
		hideTooltip();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reloads the folders every time the activity returns to the foreground, replacing any
		// earlier loader with id 0.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// With folders present, the full menu with its sort submenu is built; otherwise only the
		// no-folder menu is.
		if (folders != null && folders.size() != 0)
		{
			inflater.inflate(R.menu.generic_parent, menu);

			MenuItem item = menu.findItem(R.id.sortBy);

			SubMenu subMenu = item.getSubMenu();

			// Item ids 0, 1, 4 and 5 are the values onOptionsItemSelected matches and stores as
			// the sort order. Group 2 is made single-choice so only one item shows as checked.
			subMenu.add(2, 0, 0, R.string.sortopts_name_asc);
			subMenu.add(2, 1, 1, R.string.sortopts_name_desc);
			subMenu.add(2, 4, 2, R.string.sortopts_size_asc);
			subMenu.add(2, 5, 3, R.string.sortopts_size_desc);
			subMenu.setGroupCheckable(2, true, true);

			MenuItem mItem;

			final int sortOrder = prefs.getFolderSortOrder();

			// The stored sort order is looked up as an item id; an unknown value leaves nothing
			// checked.
			mItem = subMenu.findItem(sortOrder);

			if (mItem != null)
				mItem.setChecked(true);
		}
		else
			inflater.inflate(R.menu.no_folder_items, menu);

		// Posted so the empty-folder check runs after this callback returns, once the new menu is
		// in place.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setNoFoldersView();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
														// options icon
	{
		switch (item.getItemId())
		{

		case R.id.createFolder:
			create_folder_popup();
			break;

		case R.id.details:
			Calculator.getInstance(folderPath).show(getSupportFragmentManager(), "calc");
			break;

		case R.id.settings:
			Intent i = new Intent(this, Settings.class);
			startActivity(i);
			break;

		// Sort options added in onCreateOptionsMenu
		case 0:
		case 1:
		case 4:
		case 5:
			// The chosen id is stored and then sorted by, and checking the item moves the radio
			// mark to it.
			prefs.setFolderSortOrder(item.getItemId());
			sortFiles(prefs.getFolderSortOrder());
			item.setChecked(true);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void sortFiles(int sortOrder)
	{
		try
		{
			// FolderSort's result replaces the list. If anything throws, the list and the display
			// stay as they were.
			folders = FolderSort.sort(folders, sortOrder);

			adapter.notifyDataSetChanged();
		}
		catch (Exception e)
		{
		}
	}

	public void create_folder_popup()
	{
		MyDialogs.createFolderDialog(GenericFolderActivity.this, new MyDialogs.OnSelectionListener()
		{
			@Override
			public void onSelected(String folderName)
			{
				File folder = new File(folderPath, folderName);
				// mkdirs returns false both when the folder already exists and when it cannot be
				// created; both cases show the same error.
				boolean success = folder.mkdirs();
				if (success)
				{
					// The list can still be null if no load has finished yet.
					if (folders == null)
						folders = new ArrayList<Folder>(1);

					Folder folderObj = new Folder(folder);
					// The new folder shows a count of 0 and is appended at the end, whatever the
					// current sort order.
					folderObj.count = 0;

					folders.add(folderObj);

					adapter.notifyDataSetChanged();
					lv.setVisibility(View.VISIBLE);
					hideNoFoldersView();
				}
				else
					showToast(getString(R.string.error_create_folder));
			}

			@Override
			public void onDismissed()
			{
			}

			@Override
			public void onCancelled()
			{
			}
		}, folderPath);
	}
}
