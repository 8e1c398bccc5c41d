/*
 * Shows the pictures of one hidden folder, named by the "directory" extra, as a grid of thumbnails
 * and lets the user open, pick, share, rename, move, unhide or delete them. PicsFilesLoader fills
 * filesList with the stored file names, and the RecyclerView adapter reads that array live. A
 * selection is a list of positions into filesList, so every operation reads names through those
 * indices. Move, unhide and delete run as AsyncTasks that end with reloadData(), which clears the
 * selection before the list is scanned again. Mark-multiple mode couples an ActionMode with a
 * bottom button bar.
 */
package com.ixravel.picture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixravel.R;
import com.ixravel.camera.CameraKitActivity;
import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.internalhide.InternalHiderNew;
import com.ixravel.objects.SingleTon;
import com.ixravel.picture.loaders.PicsFilesLoader;
import com.ixravel.util.ActivityLogout;
import com.ixravel.util.Calculator;
import com.ixravel.util.FileProvider;
import com.ixravel.util.MediaDatabase;
import com.ixravel.util.MyDialogs;
import com.ixravel.util.views.ItemOffsetDecoration;
import com.ixravel.util.views.SquareImageView;
import com.ixravel.utils.MemCache;
import com.ixravel.utils.Utils;
import com.ixravel.utils.loader.MediaFile;
import com.ixravel.utils.loader.ThumbUtils;
import com.ixravel.utils.loader.ThumbnailCreatorAndLoader;
import com.crashlytics.android.Crashlytics;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives the folder's file names as a String[] through loader id 0, which onCreateLoader and
 * reloadData both use.
 */
public class ThumbView extends ActivityLogout implements
		LoaderManager.LoaderCallbacks<String[]> {

	private ProgressDialog pDialog;
	RecyclerViewImagesAdapter recAdapter;
	private ProgressBar pBar;
	/**
	 * File names as stored on disk, in display order; the empty start value gives the adapter a
	 * count of 0 before the first load.
	 */
	private String[] filesList = {};
	private String path;
	/**
	 * Thumbnails live in a ".thumbs" subfolder under the same names as their pictures, so every
	 * rename, move or delete repeats the step on this path.
	 */
	private String thumbPath;
	/**
	 * The folder's own name, used as the title and as the folder key for every MediaDatabase call.
	 */
	private String currentDir;
	private ContentResolver cr;
	/**
	 * Last unhide target, taken from MediaDatabase or from the folder selector's result; it may
	 * stay null, and unhideMenu then falls back to a default.
	 */
	private String tempPath;
	private String myPictures;
	/**
	 * True from enterMarkMultiple until onDestroyActionMode, while the action mode and the bottom
	 * buttons are shown.
	 */
	boolean markMultiple = false;
	ActionMode actionMode;
	private boolean isPickIntent = false;
	boolean isPickMultiple = false;
	private LinearLayout ll;
	/**
	 * Positions into filesList in the order they were tapped, so get(0) is the first selected
	 * item; any change to filesList's order makes these positions point at other files.
	 */
	private ArrayList<Integer> selectedFiles = new ArrayList<Integer>();

	boolean pauseLoading;
	int itemNo = 0, colWidth;
	/**
	 * Created on first use by insertInMediaDatabase with three threads, then reused for the rest
	 * of the activity's life.
	 */
	ExecutorService exec;

	/**
	 * Carries the list and the selection across a configuration change;
	 * onRetainCustomNonConfigurationInstance stores the same list objects, not copies.
	 */
	public class RetainData {
		ArrayList<Integer> selectedFiles;
		String[] filesList;
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		cr = getContentResolver();
		r = getResources();
		setContentView(R.layout.thumb_view_large);
		myPictures = prefs.getMyPictures();
		// Without a directory there is nothing to show, so the activity finishes before any view
		// or path is set up.
		path = getIntent().getStringExtra("directory");
		isPickIntent = getIntent().getBooleanExtra("isPickIntent", false);
		isPickMultiple = getIntent().getBooleanExtra("isPickMultiple", false);
		if (isPickIntent) {
			setSubtitle(getString(R.string.select_photos));
		}
		if (path == null) {
			finish();
			return;
		}
		currentDir = new File(path).getName();
		thumbPath = path + "/.thumbs/";
		setupViews();
		setupRecyclerView();
		// checks if it was previously in mark multiple mode. If yes restore
		// save data
		RetainData data = (RetainData) getLastCustomNonConfigurationInstance();
		if (data != null) {
			this.filesList = data.filesList;
			if (data.selectedFiles.size() > 0) {
				enterMarkMultiple();
				this.selectedFiles = data.selectedFiles;
			}
		}
		updateTitle();

		// getSupportActionBar() may return null, and the exception is ignored so the screen still
		// opens.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
		}
	}

	/**
	 * The column count comes from the photos_per_row integer resource, with 1 dp between cells;
	 * for example, 1 dp becomes 3 px at a density of 3.
	 */
	private void setupRecyclerView() {
		recAdapter = new RecyclerViewImagesAdapter(this);
		int spacing = (int) Utils.dipToPixels(this, 1);
		ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(
				spacing);
		int photosPerRow = getResources().getInteger(R.integer.photos_per_row);
		GridLayoutManager manager = new GridLayoutManager(this, photosPerRow);

		RecyclerView recView = findViewById(R.id.recyclerView1);
		recView.setAdapter(recAdapter);
		recView.addItemDecoration(itemOffsetDecoration);
		recView.setLayoutManager(manager);
		recView.setHasFixedSize(true);
		recView.setItemViewCacheSize(20);
	}

	private void setupViews() {
		pBar = findViewById(R.id.progressBar1);
		pBar.setVisibility(View.GONE);
		setTitle(currentDir);
	}

	/**
	 * A ViewStub can be inflated only once, so the bar is inflated on the first call and kept in
	 * ll; later calls just reuse it.
	 */
	private void setupBottomButtons() {
		if (ll == null) {
			ViewStub vs = findViewById(R.id.viewStub1);
			View v = vs.inflate();
			ll = v.findViewById(R.id.LinearLayout01);
			Button unhideButton = v.findViewById(R.id.button1);
			Button moveButton = v.findViewById(R.id.button2);
			Button deleteButton = v.findViewById(R.id.button3);
			VectorDrawableCompat drawableMove = VectorDrawableCompat.create(
					getResources(), R.drawable.vector_ic_move_up, getTheme());
			VectorDrawableCompat drawableUnhide = VectorDrawableCompat.create(
					getResources(), R.drawable.vector_ic_undo, getTheme());
			VectorDrawableCompat drawableDelete = VectorDrawableCompat.create(
					getResources(), R.drawable.vector_ic_trash, getTheme());

			unhideButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableUnhide,
					null, null);
			moveButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableMove,
					null, null);
			deleteButton.setCompoundDrawablesWithIntrinsicBounds(null, drawableDelete,
					null, null);
			// moveButton moves the selection into another folder under myPictures.
			moveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedFiles.size() > 0) {
						show_folders_popup();
					} else {
						showToast(getString(R.string.thumbview_select_at_least_one_file));
					}
				}
			});
			// unhideButton unhides the selection. The target folder is looked up for each unhide, from
			// the first selected file.
			unhideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedFiles.size() > 0) {
						try {
							// If the lookup throws, tempPath keeps whatever it held before, and a
							// null value makes unhideMenu use its default folder.
							tempPath = MediaDatabase.getDatabase(
									ThumbView.this).getUnhidePath(
									currentDir,
									filesList[selectedFiles.get(0)],
									MediaDatabase.MediaTypes._pictures);
						} catch (Exception e) {
							e.printStackTrace();
						}
						unhideMenu(tempPath);
					} else {
						showToast(getString(R.string.thumbview_select_at_least_one_file));
					}
				}
			});

			// deleteButton deletes the selection after a confirmation dialog.
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedFiles.size() > 0) {
						confirmDialog();
					} else {
						showToast(getString(R.string.thumbview_select_at_least_one_file));
					}
				}
			});

		}
	}

	/**
	 * The actionMode.invalidate() call below re-runs onPrepareActionMode, so the Select All title
	 * and the single-item entries follow the new count.
	 */
	private void updateTitle() {
		// In mark-multiple or pick-multiple mode the action mode shows the selection count instead
		// of the folder name. Picking several starts no action mode, so the title stays.
		if (actionMode != null && (isPickMultiple || markMultiple)) {
			int size = selectedFiles.size();
			if (size != 0) {
				actionMode.setTitle(String.valueOf(size));
			} else {
				actionMode.setTitle(getString(R.string.tap_to_select_items));
			}
			actionMode.invalidate();
			return;
		}
		setTitle(currentDir);
	}

	private void setAlbumCoverFromSelectedFile() {
		// Uses the first selected file; the action-mode menu offers this entry only when exactly
		// one file is selected.
		File absoluteFile = new File(path,
				filesList[selectedFiles.get(0)]).getAbsoluteFile();
		String src = absoluteFile.getAbsolutePath();
		// The cover is half the screen width; on a 1080 px wide screen it is saved at 540 px.
		int albumSize = getResources().getDisplayMetrics().widthPixels / 2;
		String dest = new File(path, ".thumbnail")
				.getAbsolutePath();
		ThumbUtils.saveBitmap(src, dest, albumSize);
		// The cached bitmap for the cover path is evicted, so the next display reads the new file
		// instead of the old image.
		MemCache.remove(dest);
		showToast(R.string.thumbView_folderThumbChanged);
	}

	private void showFileDetails() {
		int index = selectedFiles.get(0);
		// Opens the details dialog fragment for the single selected file's full path.
		Calculator.getInstance(path + "/" + filesList[index]).show(
				getSupportFragmentManager(), "calc");
	}

	// ***********************************Unhide
	// Menu*****************************************
	private void unhideMenu(String oriPath1) {
		// gets the original path.
		// if it returns null, just use default as original path
		if (oriPath1 == null) {
			// The default target is a folder of the same name at the root of external storage.
			oriPath1 = Environment.getExternalStorageDirectory() + "/"
					+ currentDir;
		}

		final String oriPath = oriPath1;
		// Choosing the suggested path starts UnHideFiles. Cancelling opens FolderSelector with
		// request code 0, and onActivityResult feeds the chosen folder back into this method.
		MyDialogs.unhideDialog(this, oriPath, new MyDialogs.OnSelectionListener() {
			@Override
			public void onSelected(String newPath) {
				new UnHideFiles().execute(newPath);
			}

			@Override
			public void onCancelled() {
				Intent myIntent = FolderSelector.getLaunchIntent(
						ThumbView.this, false, oriPath);
				startActivityForResult(myIntent, 0);
			}

			@Override
			public void onDismissed() {
			}
		});

	}

	public void confirmDialog() {
		// The selection count is formatted into the delete_photos message; the empty string passed
		// to DeleteFiles is never read.
		MyDialogs.deleteConfirmDialog(this, String.format(
				getString(R.string.delete_photos), selectedFiles.size()),
				new MyDialogs.OnDeleteConfirmedListener() {
					@Override
					public void onConfirmed() {
						new DeleteFiles().execute("");
					}

				});
	}

	private void renamePopup() {
		// The decoded name is split so the dialog shows only name[0], and name[1] is appended
		// again after editing.
		String fileName = HIPEncoder.decodeName(filesList[selectedFiles.get(0)]);
		final String[] name = FileUtils.IO.splitName(fileName);
		MyDialogs.showRenameDialog(this, name[0], new MyDialogs.OnSelectionListener() {
			@Override
			public void onSelected(String s) {
				s = s.trim();
				if (s == null || s.length() <= 0) {
					// newName is empty. Dont do anything
					return;
				}
				if (name.length > 0) {
					s += name[1];
				}
				// The new plain name is encoded again, so the file on disk keeps the encoded
				// naming that decodeName expects.
				File destFile = new File(path, HIPEncoder.encodeName(s));

				// An existing target name refuses the rename instead of overwriting the other
				// file.
				if (destFile.exists()) {
					showError(R.string.error_rename_file);
					return;
				}

				File src = new File(path, filesList[selectedFiles.get(0)]);
				if (src.renameTo(destFile)) {
					// The thumbnail follows the file under the new encoded name, and the filesList
					// entry is replaced in place so all positions stay valid.
					File thumbFile = new File(thumbPath,
							filesList[selectedFiles.get(0)]);
					thumbFile.renameTo(new File(thumbPath, destFile.getName()));
					String oldName = filesList[selectedFiles.get(0)];
					filesList[selectedFiles.get(0)] = destFile.getName();
					showToast(R.string.file_renamed);
					try {
						// The database gets the old encoded name, the new plain name and the new
						// encoded name; a failure there is ignored after the file is already
						// renamed.
						MediaDatabase.getDatabase(ThumbView.this).renameItem(
								currentDir, oldName, s,
								destFile.getName(),
								MediaDatabase.MediaTypes._pictures);
					} catch (Exception e) {
					}

				}
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onDismissed() {
			}
		});
	}

	/**
	 * One dialog is created and reused. Max and progress are reset on every call, and a null
	 * message keeps the previous text, which is please_wait at first. Each task sets the real
	 * maximum right after this call.
	 */
	private void showProgressDialog(String message) {
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.please_wait));
			pDialog.setCancelable(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}

		pDialog.setMax(0);
		pDialog.setProgress(0);
		if (message != null) {
			pDialog.setMessage(message);
		}
		pDialog.show();
	}

	/**
	 * Dismissal errors, such as a dialog that was never created, are ignored.
	 */
	private void hideProgressDialog() {
		try {
			pDialog.dismiss();
		} catch (Exception e) {
		}
	}

	void filterFiles(int... fileTypes) {

	}

	@Override
	public Loader<String[]> onCreateLoader(int id, Bundle args) {
		return new PicsFilesLoader(ThumbView.this, path);
	}

	@Override
	public void onLoadFinished(Loader<String[]> loader, String[] data) {
		onAfterLoad(data);
	}

	/**
	 * The selection is cleared first because its positions would point into the new list.
	 * restartLoader drops the old loader's data, so every call scans the folder again.
	 */
	private void reloadData() {
		selectedFiles.clear();
		onBeforeLoad();
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	void onBeforeLoad() {
		// INVISIBLE marks a load in progress: the bar turns VISIBLE only if it is still INVISIBLE
		// after 1000 ms. onAfterLoad sets GONE, so a load that finishes sooner never shows it.
		pBar.setVisibility(View.INVISIBLE);
		pBar.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (pBar.getVisibility() == View.INVISIBLE) {
					pBar.setVisibility(View.VISIBLE);
				}
			}
		}, 1000);
	}

	void onAfterLoad(String[] result) {
		pBar.setVisibility(View.GONE);
		// A null result keeps the current list; the menu is rebuilt either way because its content
		// depends on whether the list is empty.
		if (result != null) {
			filesList = result;
			recAdapter.notifyDataSetChanged();
		}
		invalidateOptionsMenu();
		setNoFilesView();

	}

	@Override
	public void onLoaderReset(Loader<String[]> loader) {
	}

	/**
	 * Registers an unhidden file with MediaStore on the thread pool so the media apps can list it.
	 * The Video or the Images table is chosen by the file name, and any exception while queueing
	 * is ignored.
	 */
	private void insertInMediaDatabase(final File newFile) {
		try {
			if (exec == null) {
				exec = Executors.newFixedThreadPool(3);
			}
			exec.execute(new Runnable() {
				@Override
				public void run() {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, newFile.getPath());
					values.put(MediaStore.Images.Media.TITLE, newFile.getName());
					cr.insert(FileUtils.Mime.isVideo(newFile.getName()) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
							: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Selecting several files only needs the confirm menu, and a single pick gets a reduced
		// menu with sorting; neither is affected by an empty folder.
		if (isPickMultiple) {
			getMenuInflater().inflate(R.menu.generic_pick_multiple, menu);
			return true;
		}

		if (isPickIntent) {
			getMenuInflater().inflate(R.menu.thumb_view_pick_intent, menu);
			setSortMenu(menu);
			return true;
		}
		MenuInflater inflater = getMenuInflater();
		if (filesList == null || filesList.length == 0) {
			inflater.inflate(R.menu.no_items, menu);
		} else {
			inflater.inflate(R.menu.thumb_view, menu);
			setSortMenu(menu);
		}
		// Posted so it runs after the menu is laid out, because showNoFilesView anchors its
		// tooltip to the menu_add view.
		new Handler().post(new Runnable() {
			public void run() {
				setNoFilesView();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Adds six sort entries with ids 0 to 5 in group 2, the same ids onOptionsItemSelected
	 * handles. The group is exclusive-checkable, and the entry whose id matches the saved sort
	 * order is checked.
	 */
	private void setSortMenu(Menu menu) {
		MenuItem sortByMenu = menu.findItem(R.id.sortBy);
		if (sortByMenu != null) {
			SubMenu sortByMenuItem = sortByMenu.getSubMenu();
			sortByMenuItem.add(2, 0, 0, R.string.sortopts_name_asc);
			sortByMenuItem.add(2, 1, 1, R.string.sortopts_name_desc);
			sortByMenuItem.add(2, 2, 2, R.string.sortopts_date_asc);
			sortByMenuItem.add(2, 3, 3, R.string.sortopts_date_desc);
			sortByMenuItem.add(2, 4, 4, R.string.sortopts_size_asc);
			sortByMenuItem.add(2, 5, 5, R.string.sortopts_size_desc);
			sortByMenuItem.setGroupCheckable(2, true, true);
			int order = prefs.getPicturesSortOrder();
			if (sortByMenuItem.findItem(order) != null) {
				sortByMenuItem.findItem(order).setChecked(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.details:
			Calculator.getInstance(path).show(getSupportFragmentManager(),
					"calc");
			break;

		case R.id.from_camera:
			Intent i = CameraKitActivity.getLaunchIntent(this, path, false);
			startActivity(i);
			break;
		case R.id.from_gallery:
			Intent intent = new Intent(this, InternalHiderNew.class);
			intent.putExtra("folder", currentDir);
			intent.putExtra("type", MediaDatabase.MediaTypes._pictures);
			startActivity(intent);
			break;

		case R.id.slideshow:
			startActivity(Gallery.slideshowIntent(this, path));
			break;

		case R.id.pickMultiple:
			// An empty selection cancels; otherwise the absolute paths are returned as an
			// ArrayList<String> under EXTRA_STREAM.
			if (selectedFiles.size() == 0) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				Intent data = new Intent();
				ArrayList<String> files = new ArrayList<String>(
						selectedFiles.size());
				for (Integer index : selectedFiles) {
					files.add(new File(path, filesList[index])
							.getAbsolutePath());
				}
				data.putExtra(Intent.EXTRA_STREAM, files);
				setResult(RESULT_OK, data);
				finish();

			}
			break;
		case R.id.markMultiple:
			if (markMultiple) {
				exitMarkMultiple();
			} else {
				enterMarkMultiple();
			}
			break;
		// Sort entries from setSortMenu: the choice is saved, the current names are sorted as File
		// objects, and filesList is replaced by the sorted names without reloading the folder.
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			int sortOrder = item.getItemId();
			prefs.setPicturesSortOrder(sortOrder);
			ArrayList<File> tempFile = new ArrayList<File>();
			for (String file : filesList) {
				File f = new File(path, file);
				tempFile.add(f);
			}
			File[] sortedFiles = HIPEncoder.Sort.sort(
					tempFile.toArray(new File[tempFile.size()]), sortOrder);
			this.filesList = FileUtils.Calculate.getNameListFromFiles(sortedFiles);
			recAdapter.notifyDataSetChanged();
			item.setChecked(true);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// ***************************************************** All Async
	// Tasks*******************************************
	private class MoveImages extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... folderName) {

			// The folder name is relative to myPictures; mkdirs on its .thumbs subfolder also
			// creates the folder itself.
			String moveToFolder = folderName[0];
			int fileCount = selectedFiles.size();
			File destFolder = new File(myPictures, moveToFolder + "/.thumbs");
			if (!destFolder.exists()) {
				destFolder.mkdirs();
			}

			ArrayList<String> oldNames = new ArrayList<String>(fileCount);
			ArrayList<String> newNames = new ArrayList<String>(fileCount);
			for (int i = 0; i < fileCount; i++) {

				try {

					publishProgress(i);
					String fileName = filesList[selectedFiles.get(i)];
					oldNames.add(fileName);
					File srcFile = new File(path, fileName);
					// On a clash a free name is looked for on the decoded name and encoded again,
					// so the moved file's name still decodes. Its name is read back from dest for
					// both the thumbnail and the database.
					File dest = new File(myPictures, moveToFolder + "/" + fileName);
					String[] split = FileUtils.IO.splitName(HIPEncoder.decodeName(fileName));
					// For example, if "a.jpg" already exists in the target, the names tried next
					// are the encoded forms of "a_0.jpg", "a_1.jpg" and so on, until one is free.
					for (int n = 0; dest.exists(); n++)
						dest = new File(dest.getParent(), HIPEncoder.encodeName(split[0] + "_" + n + split[1]));

					// An exception for one file skips the rest of that file's steps and goes on
					// with the next one.
					FileUtils.IO.renameFile(srcFile, dest);
					File thumbFile = new File(path, ".thumbs/" + fileName);
					FileUtils.IO.renameFile(thumbFile, new File(myPictures,
							moveToFolder + "/.thumbs/" + dest.getName()));
					newNames.add(dest.getName());
				} catch (Exception e) {
				}

			}
			// The database is updated once after the loop, moving the collected old names to their
			// final new names in the target folder.
			MediaDatabase.getDatabase(ThumbView.this).moveItems(currentDir,
					moveToFolder, oldNames, newNames, MediaDatabase.MediaTypes._pictures);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(null);
			pDialog.setMax(selectedFiles.size());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The task ends by closing the dialog, leaving mark-multiple mode and reloading, which
			// also clears the now stale selection.
			hideProgressDialog();
			if (markMultiple) {
				exitMarkMultiple();
			}
			reloadData();
		}

	}

	private class UnHideFiles extends AsyncTask<String, Integer, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			int fileCount = selectedFiles.size();
			String unHidePath = params[0];
			ArrayList<String> successfullyMovedFiles = new ArrayList<String>(
					fileCount);
			ArrayList<String> paths = new ArrayList<String>();
			// The target folder is created first so each rename has somewhere to land.
			new File(unHidePath).mkdirs();
			for (int i = 0; i < fileCount; i++) {
				publishProgress(i);
				String fileName = filesList[selectedFiles.get(i)];
				File srcFile = new File(path, fileName);
				// An unhidden file gets its decoded, readable name at the destination.
				File destFile = new File(unHidePath,
						HIPEncoder.decodeName(fileName));

				// Only files whose rename succeeded are registered with MediaStore, recorded and
				// lose their thumbnail.
				if (FileUtils.IO.renameFile(srcFile, destFile, false)) {
					insertInMediaDatabase(destFile);
					successfullyMovedFiles.add(fileName);
					paths.add(destFile.getAbsolutePath());
					new File(thumbPath, fileName).delete();
				}
			}
			try {
				// Only the files that actually moved are removed from the database, so failed ones
				// stay listed in this folder.
				MediaDatabase.getDatabase(ThumbView.this).deleteItems(
						currentDir, successfullyMovedFiles,
						MediaDatabase.MediaTypes._pictures);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return paths;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(null);
			pDialog.setMax(selectedFiles.size());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			hideProgressDialog();
			// An empty result means no file was unhidden, which is reported as an error.
			if (result == null || result.size() == 0) {
				showError(R.string.error);
			}
			hideProgressDialog();
			if (markMultiple) {
				exitMarkMultiple();
			}
			reloadData();
		}
	}

	private class DeleteFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			int fileCount = selectedFiles.size();
			ArrayList<String> deletedFiles = new ArrayList<String>(fileCount);
			// Starts as true and is cleared by the first successful delete, so the error message
			// appears only if no file was deleted. For example, with 3 selected and 1 deleted, the
			// success toast is shown.
			boolean error = true;
			for (int i = 0; i < fileCount; i++) {
				publishProgress(i);
				String fileName = filesList[selectedFiles.get(i)];
				File file = new File(path, fileName);
				if (file.delete()) {
					error = false;
					File thumb = new File(thumbPath,
							filesList[selectedFiles.get(i)]);
					thumb.delete();
					deletedFiles.add(fileName);
				}
			}
			try {
				MediaDatabase.getDatabase(ThumbView.this).deleteItems(
						currentDir, deletedFiles, MediaDatabase.MediaTypes._pictures);
			} catch (Exception e) {
			}
			return error;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(null);
			pDialog.setMax(selectedFiles.size());
		}

		@Override
		protected void onPostExecute(Boolean error) {
			if (error) {
				showError(R.string.error_delete_files);
			} else {
				showToast(R.string.success_delete_files);
			}
			hideProgressDialog();
			if (markMultiple) {
				exitMarkMultiple();
			}
			reloadData();
		}
	}

	class ImagesHolder extends RecyclerView.ViewHolder {
		View row;
		SquareImageView iv;
		FrameLayout overlayFrame;

		ImagesHolder(View view) {
			super(view);
			row = view;
			iv = row.findViewById(R.id.image);
			overlayFrame = row.findViewById(R.id.overlayFrame);
		}

		void bindItem(final int position, ThumbnailCreatorAndLoader loader,
				Drawable defDrawable) {
			MediaFile.MediaFileType fileType = MediaFile
					.getFileType(HIPEncoder.decodeName(filesList[position]));
			if (MediaFile.isVideoFileType(fileType.fileType)) {
				iv.drawPlayIcon(true);
			} else if (MediaFile.isAudioFileType(fileType.fileType)) {
				iv.drawAudioIcon(true);
			} else {
				iv.drawPlayIcon(false);
			}

			// The thumbnail is looked up by its path in .thumbs; onDestroy evicts the same paths
			// from MemCache.
			loader.DisplayImage(thumbPath + filesList[position], iv);
			if ((isPickMultiple || markMultiple)
					&& selectedFiles.contains(position)) {
				overlayFrame.setVisibility(View.VISIBLE);
			} else {
				overlayFrame.setVisibility(View.GONE);
			}

			// A long press enters mark-multiple mode and then performs a click, so the pressed
			// item is selected through the normal click path. Single-pick screens get no
			// long-press handler.
			if (!isPickIntent) {
				row.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (!markMultiple) {
							enterMarkMultiple();
						}
						v.performClick();
						return true;
					}
				});
			}

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (markMultiple || isPickMultiple) {
						if (selectedFiles.contains(position)) {
							// Removal goes through the list index because remove(position) with an
							// int would remove by index, not by value.
							int index = selectedFiles.lastIndexOf(position);
							selectedFiles.remove(index);
						} else {
							selectedFiles.add(position);
						}
						recAdapter.notifyItemChanged(position);
						updateTitle();
						return;
					}
					// A single pick returns the file Uri of the tapped item and closes the screen.
					if (isPickIntent) {
						Intent myResult = new Intent();
						myResult.setData(Uri.fromFile(new File(path,
								filesList[position])));
						setResult(RESULT_OK, myResult);
						finish();
					} else {
						selectedFiles.clear();
						Intent intent = new Intent(ThumbView.this, Gallery.class);
						intent.putExtra("directory", path);
						intent.putExtra("startFrom", position);
						intent.putExtra("sortOrder", prefs.getPicturesSortOrder());

						// the file list is handed to the gallery through a static field
						SingleTon.filesList = filesList;

						startActivityForResult(intent, 1, v);
					}
				}
			});
		}
	}

	/**
	 * getItemCount reads the filesList field on each call, so assigning a new array and notifying
	 * is enough to refresh the grid.
	 */
	private class RecyclerViewImagesAdapter extends RecyclerView.Adapter<ImagesHolder> {
		LayoutInflater mInflater;
		ThumbnailCreatorAndLoader loader;
		Drawable placeholder;

		RecyclerViewImagesAdapter(Activity act) {
			mInflater = (LayoutInflater) act
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			loader = ThumbnailCreatorAndLoader.getInstance(act);
			placeholder = VectorDrawableCompat.create(getResources(), R.drawable.ic_014_image, getTheme());
		}

		@Override
		public ImagesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = mInflater.inflate(R.layout.thumb_view_large_grid, parent,
					false);
			return new ImagesHolder(v);
		}

		@Override
		public void onBindViewHolder(ImagesHolder holder, int position) {
			holder.bindItem(position, loader, placeholder);

		}

		@Override
		public int getItemCount() {
			return filesList != null ? filesList.length : 0;
		}

	}

	@Override
	public void onBackPressed() {
		// Back first leaves mark-multiple mode; only a second press closes the screen, returning
		// RESULT_CANCELED.
		if (markMultiple) {
			exitMarkMultiple();
		} else {
			super.onBackPressed();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes from FolderSelector, which returns the chosen folder as the
		// Intent's action string; the unhide dialog then reopens with it.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			tempPath = data.getAction();
			unhideMenu(tempPath);
		} 
	}

	private void exitMarkMultiple() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	private void enterMarkMultiple() {
		try {
			actionMode = getSupportActionBar().startActionMode(
					new ActionMode.Callback() {

						@Override
						public boolean onCreateActionMode(ActionMode mode,
								Menu menu) {
							getMenuInflater().inflate(
									R.menu.editmode_singleitem, menu);
							return true;
						}

						@Override
						public boolean onPrepareActionMode(ActionMode mode,
								Menu menu) {
							// The entry shows "select none" when every file is selected;
							// onActionItemClicked decides by comparing this title.
							if (selectedFiles.size() == filesList.length) {
								menu.findItem(R.id.menu_select_all).setTitle(
										R.string.select_none);

							} else {
								menu.findItem(R.id.menu_select_all).setTitle(
										R.string.Select_All);
							}

							// Rename, album cover and details work on get(0), so they are shown
							// only when exactly one file is selected.
							boolean singleMode = selectedFiles.size() == 1;
							menu.findItem(R.id.menu_rename).setVisible(
									singleMode);
							menu.findItem(R.id.menu_album_cover).setVisible(
									singleMode);
							menu.findItem(R.id.menu_details).setVisible(
									singleMode);
							return true;
						}

						@Override
						public boolean onActionItemClicked(ActionMode mode,
								MenuItem item) {
							switch (item.getItemId()) {
							case R.id.menu_rename:
								renamePopup();
								break;
							case R.id.menu_select_all:
								if (item.getTitle().equals(
										getString(R.string.Select_All))) {
									// Selects every position from 0 to length - 1 after clearing,
									// so no position is listed twice.
									int length = filesList.length;
									selectedFiles.clear();
									for (int i = 0; i < length; i++) {
										selectedFiles.add(i);
									}
								} else {
									selectedFiles.clear();
								}

								recAdapter.notifyDataSetChanged();
								updateTitle();

								break;
							case R.id.menu_album_cover:
								setAlbumCoverFromSelectedFile();
								break;
								
							case R.id.menu_details:
								showFileDetails();
								break;
								
							case R.id.menu_share:
								if (selectedFiles.size() > 0) {
									// Several files are shared with one intent that holds the
									// list; a single file uses the overload that takes a single
									// File.
									if (selectedFiles.size() > 1) {
										ArrayList<File> listOfFiles = new ArrayList<File>(
												selectedFiles.size());
										for (int index : selectedFiles) {
											listOfFiles
													.add(new File(
															path,
															filesList[index]));
										}
										startActivity(FileProvider
												.getCustomShareIntent(
														getApplicationContext(),
														listOfFiles));
									} else {
										int index = selectedFiles.get(0);
										startActivity(FileProvider
												.getCustomShareIntent(
														getApplicationContext(),
														new File(
																path,
																filesList[index])));

									}
								}
								break;
							}
							return false;
						}

						@Override
						public void onDestroyActionMode(ActionMode mode) {
							markMultiple = false;
							selectedFiles.clear();
							recAdapter.notifyDataSetChanged();
							ll.setVisibility(View.GONE);
							updateTitle();
						}
					});
		} catch (NullPointerException e) {

		}
		setupBottomButtons();
		ll.setVisibility(View.VISIBLE);
		markMultiple = true;
		recAdapter.notifyDataSetChanged();
		updateTitle();
	}

	// ************************************Creating Folders*************************************************************
	private void create_folder_popup() {
		// Every outcome, whether created, failed, cancelled or dismissed, reopens the folder
		// chooser so the move can continue.
		MyDialogs.createFolderDialog(this, new MyDialogs.OnSelectionListener() {
			@Override
			public void onSelected(String result) {
				File newFile = new File(myPictures, result);
				if (newFile.mkdirs()) {
					showToast(R.string.folder_created);
				} else {
					showError(R.string.error_create_folder);
				}
				show_folders_popup();
			}

			@Override
			public void onDismissed() {
				show_folders_popup();
			}

			@Override
			public void onCancelled() {
				show_folders_popup();
			}
		}, myPictures);
	}

	private void show_folders_popup() {
		MyDialogs.showFoldersDialog(this, myPictures, new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String s) {
				// Choosing the current folder again starts no move; names are compared after
				// trimming.
				if (!s.trim().equals(currentDir.trim())) {
					new MoveImages().execute(s);
				}
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onDismissed() {
			}
		}, getString(R.string.Move), getString(android.R.string.cancel),
				getString(R.string.where_to));
	}

	private void setNoFilesView() {
		try {
			// While a load runs the list may still be empty, so the tooltip is decided only after
			// onAfterLoad.
			if (getSupportLoaderManager().hasRunningLoaders()) {
				return;
			}
			if (filesList == null || filesList.length == 0) {
				showNoFilesView();
			} else {
				hideNoFilesView();
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

	}

	private void showNoFilesView() {
		// menu_add exists only when the inflated menu has that item and is laid out; otherwise no
		// tooltip is shown.
		View v = findViewById(R.id.menu_add);
		if (v != null) {
			hideTooltip();
			showTooltip(v, R.string.thumbview_no_pics_here);
		}
	}

	private void hideNoFilesView() {
		hideTooltip();
	}

	@Override
	public void onResume() {
		super.onResume();
		// In mark-multiple mode no reload happens, because reloadData would clear the selection
		// and could reorder the list.
		if (!markMultiple) {
			reloadData();
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		RetainData data = new RetainData();
		data.selectedFiles = selectedFiles;
		data.filesList = filesList;
		return data;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (filesList == null)
			return;
		for (String f : filesList) {
			// Thumbnails are cached under thumbPath plus the file name, the same key DisplayImage
			// is given; each one is evicted and recycled if still live.
			Bitmap b = MemCache.remove(thumbPath + f);
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
	}
}
