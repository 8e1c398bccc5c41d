/*
 * Lists the media files of one subfolder under the app's video or audio root, plays them, and runs
 * bulk file operations on a selection. A loader fills the shared videoFiles list, and a background
 * thread then writes any missing thumbnails. A tap plays a file through a saved default app, a
 * picker, or the in-app audio service. A long press starts an action mode that fills
 * selectedFiles, a list of positions into videoFiles. Rename, unhide, delete and move run as
 * AsyncTasks on that selection and end by reloading through setupDirStr. The audio service is
 * started and bound in onStart and unbound in onStop, so in-app audio needs that binding to have
 * completed.
 */
package com.ixravel.audio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixravel.R;
import com.ixravel.audio.loaders.FilesLoader;
import com.ixravel.camera.CameraKitActivity;
import com.ixravel.internalhide.InternalHiderNew;
import com.ixravel.misc.Settings;
import com.ixravel.objects.SingleTon;
import com.ixravel.util.ActivityLogout;
import com.ixravel.util.Calculator;
import com.ixravel.util.CustomIntentChooser;
import com.ixravel.util.CustomIntentList;
import com.ixravel.util.FileProvider;
import com.ixravel.util.MediaDatabase;
import com.ixravel.util.MyDialogs;
import com.ixravel.utils.Utils;
import com.ixravel.utils.loader.ThumbnailCreatorAndLoader;
import com.crashlytics.android.Crashlytics;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;
import com.dalsanex.imageutils.MyThumbUtil;
import com.dalsanex.imageutils.ThumbnailUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also acts as the loader callback for FilesLoader and as the listener for the audio player
 * fragment's dismiss event.
 */
public class VideoBrowserChild extends ActivityLogout implements
		AudioPlayer.AudioPlayerInterface, LoaderManager.LoaderCallbacks<ArrayList<VideoFile>> {
	/**
	 * Request code for the player chooser; onActivityResult only acts on code 0, so results for
	 * this code are ignored.
	 */
	private static final int DO_NOT_LOCK = 100;
	/**
	 * Subfolder name relative to videoFolder; used as the title, in file paths, and as the folder
	 * key for MediaDatabase calls.
	 */
	private String currentFolder;
	/**
	 * Replaced by each finished load and by sorting; selectedFiles holds indexes into it, and it
	 * is handed to SingleTon.videoFiles before a player is launched.
	 */
	private ArrayList<VideoFile> videoFiles=new ArrayList<>();
	int folderType;
	ProgressDialog pDialog;
	ActionMode actionMode;
	/**
	 * Set by the thumbnail thread while it runs, so startThumbnailThread returns without starting
	 * a second pass.
	 */
	boolean isThumbThreadRunning=false;
	int itemNo = 0;

    /**
     * Entries for the player picker dialogs; cleared and rebuilt on each chooser call.
     */
    ArrayList<CustomIntentList> players = new ArrayList<>();
	private String videoFolder;
	int progress;
	ExecutorService exec;
	/**
	 * Destination for unhidden files; null until unhideMenu or the folder selector's result sets
	 * it, then kept for later unhides.
	 */
	private String unhidePath;
	/**
	 * The picker dialog currently showing, dismissed from its own item click handler.
	 */
	AlertDialog dlg;
	/**
	 * Bottom action bar; stays null until setupBottomButtons inflates the ViewStub the first time.
	 */
	private LinearLayout ll;
	private MyAdapter adapter;
	private ProgressBar pBar;
	private ContentResolver cr;
	private AdapterView lv;
	/**
	 * Positions into videoFiles in the order they were picked; onDestroyActionMode clears it.
	 */
	private ArrayList<Integer> selectedFiles = new ArrayList<>();
	private boolean markMultiple = false;
	AudioPlayerService audioPlayerService;
	/**
	 * On connect the player panel is shown only when the service is already set up for this
	 * folder, so reopening a folder with playback in progress brings its controls back.
	 */
	ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {

			AudioPlayerService.LocalBinder b = (AudioPlayerService.LocalBinder) binder;

			audioPlayerService = b.getService();

			if (audioPlayerService.isSetup(currentFolder))
				setAudioPlayer();

		}

		public void onServiceDisconnected(ComponentName className) {
			audioPlayerService = null;
		}
	};

	/**
	 * Builds the intent whose "folderType" and "directory" extras onCreate reads.
	 */
	public static Intent getLaunchIntent(Context context, String directory, int folderType) {
		Intent intent = new Intent(context, VideoBrowserChild.class);
		intent.putExtra("folderType", folderType);
		intent.putExtra("directory", directory);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cr = getContentResolver();
		setContentView(R.layout.video_browser_child);
		Bundle b = getIntent().getExtras();
		// Without extras there is no folder to show, so the activity closes before touching the
		// list.
		if (b == null) {
			finish();
			return;
		}
		// A missing folderType defaults to the video folder, which selects the video root; any
		// other value selects the audio root.
		folderType = b.getInt("folderType", GenericFolderActivity.VIDEO_FOLDER);
		currentFolder = b.getString("directory");

		// Root under which currentFolder lives; every file path, thumbnail folder and move target
		// below is built from it.
		videoFolder = folderType == GenericFolderActivity.VIDEO_FOLDER ? prefs.getMyVideos() : prefs
				.getMyAudio();
		setupViews();
		updateTitle();
		// getSupportActionBar can return null for a theme without an action bar; the exception is
		// caught so creation still completes.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A tap plays the file, or toggles its selection while in mark mode; a long press selects the
	 * row and starts mark mode.
	 */
	private void setupViews() {
		pBar = findViewById(R.id.progressBar1);
		setTitle(currentFolder);
		lv = findViewById(R.id.list);
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos,
                                    long id) {
				if (markMultiple) {
					// Toggle: with selection [2, 5], tapping row 5 leaves [2]; tapping row 7 gives
					// [2, 7].
					if (selectedFiles.contains(pos)) {
						int index = selectedFiles.lastIndexOf(pos);
						selectedFiles.remove(index);
					} else {
						selectedFiles.add(pos);
					}
					updateTitle();
					adapter.notifyDataSetChanged();
				} else {
					// Passing true sends videos through customVideoIntentChooser instead of the
					// system chooser.
					startVideoPlayer(true,videoFiles.get(pos));
				}

			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// The position is added before enterMarkMultiple, so the action mode opens with
				// one item already selected.
				selectedFiles.add(pos);
				adapter.notifyDataSetChanged();
				enterMarkMultiple();
				return true;
			}

		});
	}

	private void setNoFoldersView() {
        // While a load is running the list may still be empty, so the hint would flash;
        // onLoadFinished calls this again when the data arrives.
        if (getSupportLoaderManager().hasRunningLoaders())
			return;
		if (videoFiles == null || videoFiles.size() == 0)
			showNoFoldersView();
		else
			hideNoFoldersView();
	}

	private void showNoFoldersView() {
		// The add item's view exists only after the menu is laid out, which is why
		// onCreateOptionsMenu posts this check.
		View v = findViewById(R.id.menu_add);

		if (v != null) {
			hideTooltip();
			showTooltip(v, R.string.no_files_arrowview);
		}
	}

	private void hideNoFoldersView() {
		hideTooltip();
	}
	
	private Uri getPlayUri(File file) {
		return FileProvider.getUriForFile(file);
	}

	/**
	 * Builds an ACTION_VIEW intent for the file; any exception along the way falls back to opening
	 * the in-app VideoPlayer with the file's path.
	 */
	public void startVideoPlayer(boolean playInbackground, VideoFile vFile) {
		try {

		// Gives the launched player access to the whole folder list, not just the tapped file.
		SingleTon.videoFiles = videoFiles;

		Intent i = new Intent(Intent.ACTION_VIEW);
		File videoFile = new File(vFile.filePath);
		Uri fileUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fileUri = getPlayUri(videoFile);
		} else {
			fileUri = Uri.fromFile(videoFile);
		}
		Log.i("Anuj", "mimetype:" + vFile.getMimeType());
		i.setDataAndType(fileUri, vFile.getMimeType());

		// Needed for the receiving app to open a content URI from the FileProvider.
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		i.putExtra(Intent.EXTRA_STREAM, fileUri);
		i.putExtra("videopath", videoFile.getAbsolutePath());

		if (vFile.isVideo()) {
			if (i.getType() == null || !i.getType().startsWith("video")) {
				i.setType("video/*");
			}
			if (playInbackground)
				customVideoIntentChooser(i);
			else {
				// The in-app VideoPlayer is offered as an extra entry at the top of the system
				// chooser.
				Intent chooser = Intent.createChooser(i, getString(R.string.video_browser_select_video_player));
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{VideoPlayer.getPlayerIntent(this, videoFile.getAbsolutePath())});
				startActivityForResult(chooser, DO_NOT_LOCK);
			}
		} else {
			if (i.getType() == null || !i.getType().startsWith("audio")) {
				i.setType("audio/*");
			}
			customAudioIntentChooser(i, vFile);
		}

		} catch (Exception e) {
			e.printStackTrace();
			startActivity(VideoPlayer.getPlayerIntent(VideoBrowserChild.this, new File(vFile.filePath).getAbsolutePath()));
		}
	}

	/**
	 * Shows the player card and adds the "audio" fragment on first use, or shows the existing
	 * hidden one; commitAllowingStateLoss lets this run from the service callback even after state
	 * has been saved.
	 */
	private void setAudioPlayer() {
		// get the audio player fragment
		Fragment audioPlayer = getSupportFragmentManager().findFragmentByTag("audio");
		findViewById(R.id.cardView).setVisibility(View.VISIBLE);
		// add the fragment if it doesn't exist yet, otherwise show it
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayer();
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.design_bottom_sheet_slide_in, R.anim.design_bottom_sheet_slide_out).add(R.id.audioFrame, audioPlayer, "audio").commitAllowingStateLoss();
		} else {
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.design_bottom_sheet_slide_in, R.anim.design_bottom_sheet_slide_out).show(audioPlayer).commitAllowingStateLoss();
		}

	}

	@Override
	public void onAudioPlayerDismiss() {
		audioPlayerService.reset();
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.design_bottom_sheet_slide_in, R.anim.design_bottom_sheet_slide_out).hide(getSupportFragmentManager().findFragmentByTag("audio")).commitAllowingStateLoss();
		findViewById(R.id.cardView).setVisibility(View.GONE);

	}

	/**
	 * restartLoader with id 0 drops the previous loader, so FilesLoader rereads the folder;
	 * onLoadFinished hides the progress bar again.
	 */
	void loadData() {
		pBar.setVisibility(View.VISIBLE);
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Reads the activity's videoFiles field directly, so assigning a new list and calling
	 * notifyDataSetChanged is enough to refresh rows.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ThumbnailCreatorAndLoader imageLoader;

		/**
		 * Constructor
		 * 
		 * @param activity
		 *            The activity that sets up the instance.
		 */
		MyAdapter(Activity activity) {
			super();

			imageLoader = ThumbnailCreatorAndLoader.getInstance(activity);
			mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return videoFiles != null ? videoFiles.size() : 0;
		}

		@Override
		public View getView(int pos, View convert, ViewGroup parent) {
			ViewHolder vh;

			// Recycled rows keep their holder in the view tag, avoiding repeated findViewById
			// calls.
			if (convert == null) {
				convert = mInflater.inflate(
						R.layout.video_browser_child_listview, parent, false);
				vh = new ViewHolder();
				vh.iv = convert.findViewById(R.id.ImageView01);
				vh.title = convert.findViewById(R.id.fileName);
				vh.fileSize = convert.findViewById(R.id.fileSize);

				convert.setTag(vh);
			} else {
				vh = (ViewHolder) convert.getTag();
			}

			vh.fileSize.setVisibility(View.VISIBLE);
			// A recycled row may still show another file's thumbnail, so the placeholder is set
			// before the new image loads.
			vh.iv.setImageDrawable(Utils.getDrawableFromAttr(VideoBrowserChild.this, R.attr.roundedBorder));
			VideoFile f = videoFiles.get(pos);

			// Videos get their thumbnail file with gif_play_icon as the fallback resource; audio
			// files get a vector placeholder.
			if (f.isVideo())
				imageLoader.DisplayImage(f.thumbnailPath, vh.iv,
						R.drawable.gif_play_icon);
			else {
				vh.iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				VectorDrawableCompat d = VectorDrawableCompat.create(getResources(), R.drawable.vector_ic_audio_placeholder, getTheme());
				vh.iv.setImageDrawable(d);
			}
			vh.title.setText(f.title);
			vh.fileSize.setText(f.sizeStr);

			// Selected rows are highlighted only in mark mode; any other row has its background
			// cleared.
			if (markMultiple && selectedFiles.contains(pos)) {
				convert.setBackgroundResource(R.drawable.list_activated_holo);
			} else {
				convert.setBackgroundDrawable(null);
			}

			return convert;
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

	}

	static class ViewHolder {
		TextView fileSize, title;
		ImageView iv;
	}

	/**
	 * Only triggers a reload; every file operation ends here so the list matches the disk.
	 */
	private void setupDirStr() {
		loadData();
	}

	private void renamePopup() {
		// Uses the first selected file's title as the default; an empty or null name starts no
		// rename.
		MyDialogs.showRenameDialog(this, videoFiles.get(selectedFiles.get(0)).title,
				new MyDialogs.OnSelectionListener() {
					public void onSelected(String path) {
						if (path != null && !path.equals(""))
							new RenameFile().execute(path);
					}

                    public void onDismissed() {
                    }

					@Override
					public void onCancelled() {

					}
				});
	}

	/**
	 * Renames the first selected file, then its MediaDatabase entry and its thumbnail; a progress
	 * update carries the new path so the list entry is changed on the UI thread.
	 */
	private class RenameFile extends AsyncTask<String, String, Boolean> {

		protected void onPreExecute() {

		}

		protected void onProgressUpdate(String... path) {
			// Runs on the UI thread; points the selected entry at the new file and redraws the
			// list.
			videoFiles.get(selectedFiles.get(0)).reloadFile(new File(path[0]));
			adapter.notifyDataSetChanged();
		}

		@Override
		protected Boolean doInBackground(String... name) {
			String fileName = name[0];

			// No selection, or a position past the end of the list, counts as a failed rename.
			if (selectedFiles.size() == 0
					|| videoFiles.size() <= selectedFiles.get(0))
				return false;

			// now we have the filename path. Rename the file itself
			VideoFile file = videoFiles.get(selectedFiles.get(0));
			File oldname = new File(file.filePath);
			// The new name stays in the current folder and keeps the file's extension. An existing
			// file with that name makes the rename fail instead of overwriting it.
			File newname = new File(videoFolder + "/" + currentFolder + "/"
					+ fileName + FileUtils.IO.splitName(file.fileName)[1]);
			if (newname.exists())
				return false;

			// A database failure is swallowed, so the rename still counts as a success once the
			// file itself moved.
			if (oldname.renameTo(newname)) {
				// rename success
				try{
				MediaDatabase.getDatabase(VideoBrowserChild.this).renameItem(currentFolder,
						oldname.getName(), newname.getName(),
						newname.getName(), folderType);
				}
				catch(Exception e){}
			} else {
				return false;
			}

			// rename thumbnail
			File thumbnail = new File(file.thumbnailPath);
			// The thumbnail is renamed only after the file moved; a failure here is ignored and
			// the thumbnail thread can regenerate it.
			if (thumbnail.exists()) {
				// The thumbnail follows the file's name; renaming to "clip.mp4" gives
				// .thumbs/clip.mp4.
				thumbnail.renameTo(new File(VideoFile.getThumbnailPath(newname)));
			}
			publishProgress(newname.getAbsolutePath());
			return true;

		}

		protected void onPostExecute(Boolean success) {
			if (!success)
				showError(R.string.error_rename_file);

		}
	}
	
	/**
	 * Moves each selected file to unhidePath, registers it in the MediaStore, deletes its
	 * thumbnail, drops the moved names from MediaDatabase, then rescans and reloads.
	 */
	private class UnHideFiles extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.please_wait));
			pDialog.setProgress(0);
			// The maximum is the selection size; progress counts files handled, published only for
			// successful moves.
			pDialog.setMax(selectedFiles.size());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pDialog.setProgress(progress[0]);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			int len = selectedFiles.size();
			// Entries are resolved from positions first, so the loop works on files rather than
			// indexes.
			ArrayList<VideoFile> selVideos = new ArrayList<>(len);
			for (int i = 0; i < len; i++) {
				selVideos.add(videoFiles.get(selectedFiles.get(i)));
			}
			boolean failed = false;
			int index = 0;
			ArrayList<String> filenames = new ArrayList<>(len); 
			for (VideoFile f : selVideos) {
				index++;
				String fileName = f.fileName;
				File oldname = new File(f.filePath);
				new File(unhidePath).mkdirs();
				File newname = new File(unhidePath, fileName);
				boolean moved = FileUtils.IO.renameFile(oldname, newname, false);
				if (!moved) {
					// a failed move marks the result as an error but the rest are still tried
					failed = true;
					continue;
				}
				// Only names that actually moved are collected, so failed files keep their
				// database entries.
				filenames.add(oldname.getName());
				insertInMediaDatabase(newname);
				File thumbnail = new File(f.thumbnailPath);
				thumbnail.delete();
				publishProgress(index);
			}
			
			try {
				MediaDatabase.getDatabase(VideoBrowserChild.this).deleteItems(currentFolder, filenames, folderType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// True means at least one file failed to move; onPostExecute shows an error toast for
			// that case.
			return failed;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			hideProgressDialog();
			if (error)
				showToast(r.getString(R.string.error));
			else
				showToast(r
						.getString(R.string.success_unhide_files));
			// Asks for a media scan so other apps see the unhidden files.
			prefs.scanMedia();
			if (markMultiple)
				exitMarkMultiple();
			setupDirStr();

		}
	}

	/**
	 * Writes a thumbnail for every listed file that has none, at lowest thread priority; each
	 * finished file triggers a list refresh.
	 */
	private void startThumbnailThread() {
		if (isThumbThreadRunning)
			return;
		Thread t = new Thread() {

			@Override
			public void run() {
				isThumbThreadRunning = true;
				ArrayList<VideoFile> list = new ArrayList<>();
				// Iterates over a copy, so a reload that replaces videoFiles mid-run does not
				// disturb this pass.
				ArrayList<VideoFile> snapshot = new ArrayList<>(videoFiles);
				for (VideoFile f : snapshot) {
					if (!new File(f.thumbnailPath).exists())
						list.add(f);
				}

				if (list.size() > 0) {
					// The .thumbs folder inside the current folder is created before any thumbnail
					// is written there.
					new File(videoFolder + "/" + currentFolder + "/.thumbs/").mkdirs();

					Iterator<VideoFile> itr = list.iterator();

					while (itr.hasNext()) {
						try {
							VideoFile f = itr.next();
							File thumbFile = new File(f.thumbnailPath);
							// Checked again because the file may have been written since the
							// missing list was built.
							if (thumbFile.exists()) {
								continue;
							}
							Bitmap b = null;
							try {
								b = ThumbnailUtil.createVideoThumbnail(
										f.filePath, 101);
								b = MyThumbUtil.getThumbnail(b, 340, 256);
								b = MyThumbUtil.getRoundedCornerBitmap(b);
							} catch (Exception e) {
							}
							if (b != null) {
								try {
									FileOutputStream fo = new FileOutputStream(
											thumbFile);
									// JPEG at quality 85 over the bitmap returned by the rounding
									// step.
									b.compress(Bitmap.CompressFormat.JPEG, 85, fo);
									fo.close();

								} catch (Exception e) {

								}
							} else {
								// empty file marks that no thumbnail could be created
								thumbFile.createNewFile();
							}

							// Adapter changes must happen on the UI thread, so the refresh is
							// posted there.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									adapter.notifyDataSetChanged();
								}
							});

						} catch (Exception | Error e) {
						}
					}
				}
				isThumbThreadRunning = false;
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	private void createThumbs() {
		startThumbnailThread();
	}

	/**
	 * The dialog is created once and reused; progress and maximum are reset to 0 here, and callers
	 * set the real maximum afterward.
	 */
	private void showProgressDialog(String msg) {
		try {
			if (pDialog == null) {
				pDialog = new ProgressDialog(this);
				// Progress dialog attributes

				pDialog.setMessage("Processing request");
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			pDialog.setProgress(0);
			pDialog.setMax(0);
			pDialog.setMessage(msg);
			pDialog.show();
		} catch (Exception e) {
		}
	}

	private void hideProgressDialog() {
		try {
			if (pDialog != null)
				pDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers the file in the external audio or video table by folderType; inserts run on a
	 * lazily created pool of three threads so the caller does not wait.
	 */
	private void insertInMediaDatabase(final File newFile) {

		if (exec == null)
			exec = Executors.newFixedThreadPool(3);

		exec.execute(new Runnable() {

			public void run() {
				ContentValues cv = new ContentValues();
				cv.put(MediaStore.Images.ImageColumns.DATA, newFile.getPath());
				cv.put(MediaStore.Images.ImageColumns.TITLE, newFile.getName());
				cr.insert(folderType == GenericFolderActivity.AUDIO_FOLDER ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
			}
		});

	}
	
	/**
	 * Deletes each selected file and its thumbnail, then removes the deleted names from
	 * MediaDatabase.
	 */
	private class DeleteFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.deleting));
			pDialog.setProgress(0);
			pDialog.setMax(selectedFiles.size());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pDialog.setProgress(progress[0]);
		}

		@Override
		protected Boolean doInBackground(String... params) {

				int N = selectedFiles.size();
				ArrayList<String> filenames = new ArrayList<>(N); 
				// true once any file is skipped or not deleted
				boolean failed = false;
				for (int i = 0; i < N; i++) {
					try {
						// A position past the end of the list counts as a failure instead of
						// throwing.
						if (videoFiles.size() <= selectedFiles.get(i)) {
							failed = true;
							continue;
						}

						VideoFile f = videoFiles.get(selectedFiles.get(i));

						File toDelete = new File(f.filePath);
						if (toDelete.delete()) {
							filenames.add(toDelete.getName());
							new File(f.thumbnailPath).delete();
							// Progress here is the zero-based index, so the bar shows one less
							// than the count handled.
							publishProgress(i);
						} else
							failed = true;

					} catch (Exception e) {
						failed = true;
						Crashlytics.logException(e);
					}
				}
				try {
					MediaDatabase.getDatabase(VideoBrowserChild.this).deleteItems(currentFolder, filenames, folderType);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return failed;
			}

		/**
		 * The error toast is shown before the dialog closes; both branches then leave mark mode
		 * and reload.
		 */
		protected void onPostExecute(Boolean failed) {
			if (failed)
				showToast(r.getString(R.string.error_delete_files));
			hideProgressDialog();
			if (markMultiple)
				exitMarkMultiple();
			setupDirStr();

		}
	}
	
	/**
	 * Moves selected files and their thumbnails into videoFolder/folderName and records the old
	 * and new names in MediaDatabase; any per-file exception is swallowed.
	 */
	private class MoveFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.moving));
			pDialog.setMax(selectedFiles.size());
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pDialog.setProgress(progress[0]);
		}

		@Override
		protected Boolean doInBackground(String... params) {

				String folderName = params[0];

				int N = selectedFiles.size();
				// Creating the target's .thumbs folder also creates the target folder itself.
				new File(videoFolder, folderName + "/.thumbs").mkdirs();

				ArrayList<String> oldNames = new ArrayList<>(N);
				ArrayList<String> newNames = new ArrayList<>(N);

				for (int i = 0; i < N; i++) {
					try {
						// Published before the move, so progress counts files started rather than
						// finished.
						publishProgress(i);

						VideoFile f = videoFiles.get(selectedFiles.get(i));
						String name = f.fileName;
						File oldname = new File(f.filePath);
						// The target name is taken from FileUtils.IO.newFileName, so the name
						// recorded in newNames is that result rather than the original name.
						File newname = FileUtils.IO.newFileName(new File(videoFolder, folderName
								+ "/" + name));
						oldNames.add(oldname.getName());
						newNames.add(newname.getName());

						FileUtils.IO.renameFile(oldname, newname, false);

						// Thumbnail paths are derived from the file paths, so the thumbnail
						// follows the file to the new folder.
						File f1 = new File(VideoFile.getThumbnailPath(oldname));
						File f2 = new File(VideoFile.getThumbnailPath(newname));
						FileUtils.IO.renameFile(f1, f2);
					} catch (Exception e) {
					}
				}

				try {
					MediaDatabase.getDatabase(VideoBrowserChild.this)
							.moveItems(currentFolder, folderName, oldNames, newNames,
									folderType);
				} catch (Exception e) {
				}
				// The result is not read by onPostExecute, which only closes the dialog and
				// reloads.
				return null;
		}

		protected void onPostExecute(Boolean error) {
			hideProgressDialog();

			if (markMultiple)
				exitMarkMultiple();
			setupDirStr();

		}
	}
	
	
	private void confirmDialog() {
		// The message includes the selection count, for example "3" for three files.
		MyDialogs.deleteConfirmDialog(this, String.format(
				getString(R.string.confirm_delete_files),
				selectedFiles.size()), new MyDialogs.OnDeleteConfirmedListener() {

			public void onConfirmed() {
				new DeleteFiles().execute("");
			}
		});
	}

	/**
	 * After creating, cancelling or dismissing, the move-target picker opens again so the new
	 * folder can be chosen.
	 */
	private void create_folder_popup() {

		MyDialogs.createFolderDialog(this, new MyDialogs.OnSelectionListener() {

			public void onSelected(String folderName) {
				File f = new File(videoFolder, folderName);
				if (f.mkdirs()) {
					showToast(getString(R.string.folder_created));
				} else {
					showToast(getString(R.string.error_create_folder));
				}
				show_folders_popup();
			}

			public void onCancelled() {
				show_folders_popup();
			}

			@Override
			public void onDismissed() {
				show_folders_popup();
			}
		}, videoFolder);
	}

	private void show_folders_popup() {

		MyDialogs.showFoldersDialog(this, videoFolder,
				new MyDialogs.OnSelectionListener() {
					public void onSelected(String path) {
						// Choosing the current folder starts no move; the name is trimmed before
						// the comparison.
						if (!path.trim().equals(currentFolder))
							new MoveFiles().execute(path);
						else
							showToast("You are moving to the same folder");
					}

					public void onCancelled() {
					}

					public void onDismissed() {
					}
				}, getString(android.R.string.ok), getString(android.R.string.cancel),
				getString(R.string.move_to));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return videoFiles;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 is the FolderSelector; the chosen path comes back in the result intent's
		// action string.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			unhidePath = data.getAction();
			unhideMenu();
		}
	}

	private void unhideMenu() {
		// The first default is the external storage root plus the current folder name, e.g.
		// .../Trips for folder "Trips".
		unhidePath = unhidePath == null ? Environment.getExternalStorageDirectory()
				+ File.separator
				+ currentFolder
				: unhidePath;
		MyDialogs.unhideDialog(this, unhidePath, new MyDialogs.OnSelectionListener() {
			public void onSelected(String path) {
				unhidePath = path;
				new UnHideFiles().execute();

			}

			public void onDismissed() {
			}

			// Cancel opens the FolderSelector; its result comes back through onActivityResult,
			// which shows this dialog again with the picked path.
			public void onCancelled() {
				startActivityForResult(new Intent(getApplicationContext(),
						FolderSelector.class), 0);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		setupDirStr();
	}

	@Override
	public Loader<ArrayList<VideoFile>> onCreateLoader(int id, Bundle args) {
		return new FilesLoader(this, videoFolder, currentFolder);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<VideoFile>> loader, ArrayList<VideoFile> data) {
        videoFiles = data;
		if (videoFiles != null && videoFiles.size() > 0)
			createThumbs();
		lv.setVisibility(View.INVISIBLE);
		adapter.notifyDataSetChanged();
		lv.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
		setNoFoldersView();
		pBar.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<VideoFile>> loader) {

	}

	/**
	 * Order: a saved default that is this app plays in-app; another saved default is launched
	 * directly; otherwise a picker is built, with this app as its first entry.
	 */
	private void customAudioIntentChooser(final Intent i, final VideoFile selectedFile) {
		players.clear();
		String packageName = prefs.getDefaultSystemAudioPlayerPackage();
		String activityName = prefs.getDefaultSystemAudioPlayerActivity();
		if (packageName != null) {
			if (packageName.equals(getPackageName())) {
				startAudioPlayer(selectedFile);
				return;
			}
			try {
				SingleTon.videoFiles = videoFiles;
				i.setClassName(packageName, activityName);
				startActivity(i);
				return;
			} catch (Exception e) {
			}
		}
		if (players.size() == 0) {
			players.add(0, CustomIntentChooser.getIntent(this, R.mipmap.ic_launcher, getString(R.string.app_name),
					null,
					getPackageName()));
			players.addAll(CustomIntentChooser.getIntentItems(
					this, i));
		}

		// If no other app handles the intent, the list holds only this app's entry, so playback
		// starts in-app without a dialog.
		if (players.size() == 1) {
			startAudioPlayer(selectedFile);
			return;
		}

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		View v = View.inflate(this, R.layout.video_player_picker, null);
		final CheckBox setAsDefault = v.findViewById(R.id.checkbox1);
		setAsDefault.setHint(R.string.videobrowse_set_default_media_player);
		ListView playerList = v.findViewById(R.id.listView1);
		CustomIntentChooser chooser = new CustomIntentChooser();

		playerList.setAdapter(chooser.getAdapter(getLayoutInflater(), players));

		playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int which, long id) {
				final CustomIntentList info = players.get(which);
				if (info.packageName.equals(getPackageName()))

					startAudioPlayer(selectedFile);
				else {
				i.setClassName(info.packageName, info.activityName);
					startActivity(i);
				}

				// The chosen default is saved after the player starts, and the next call skips the
				// picker.
				if (setAsDefault.isChecked()) {
					prefs.setDefaultSystemAudioPlayer(info.packageName,
							info.activityName);
				}
				dlg.dismiss();
			}
		});
		b.setView(v);
		b.setTitle(R.string.play);
		dlg = b.create();
		dlg.show();
	}

	/**
	 * Gives the service every file in list order plus the index of the chosen one, so the player
	 * can move through the whole folder.
	 */
	void startAudioPlayer(VideoFile selectedFile) {

		ArrayList<File> list = new ArrayList<>(videoFiles.size());
		for (VideoFile audioFile : videoFiles) {
			list.add(new File(audioFile.filePath));
		}
		// The service is bound in onStart; until the binding is made there is nothing to play on.
		if (audioPlayerService == null)
			return;
		setAudioPlayer();
		audioPlayerService.setFiles(list, videoFiles.indexOf(selectedFile));

	}

	/**
	 * A saved default needs both package and activity name; otherwise the picker opens with this
	 * app's VideoPlayer first and, unlike audio, is shown even with one entry.
	 */
	private void customVideoIntentChooser(final Intent i) {

		players.clear();

		String packageName = prefs.getDefaultSystemVideoPlayerPackage();
		String activityName = prefs.getDefaultSystemVideoPlayerActivity();
		if (packageName != null && activityName != null) {
			try {
				SingleTon.videoFiles = videoFiles;
				i.setClassName(packageName, activityName);
				startActivity(i);
				return;
			} catch (Exception e) {
			}
		}
		if (players.size() == 0) {
            players.add(CustomIntentChooser.getIntent(this, R.mipmap.ic_launcher, getString(R.string.app_name),
					getPackageName() + ".audio.VideoPlayer",
					getPackageName()));
			players.addAll(CustomIntentChooser.getIntentItems(
					this, i));
		}

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		View v = View.inflate(this, R.layout.video_player_picker, null);
		final CheckBox setAsDefault = v.findViewById(R.id.checkbox1);
		setAsDefault.setHint(R.string.videobrowse_set_default_media_player);
		ListView playerList = v.findViewById(R.id.listView1);
		CustomIntentChooser chooser = new CustomIntentChooser();

		playerList.setAdapter(chooser.getAdapter(getLayoutInflater(), players));

		playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view,
					int which, long id) {
				final CustomIntentList info = players.get(which);
				if (setAsDefault.isChecked()) {
					prefs.setDefaultSystemVideoPlayer(info.packageName,
							info.activityName);
				}
				i.setClassName(info.packageName, info.activityName);
				startActivity(i);
				dlg.dismiss();
			}
		});
		b.setView(v);
		b.setTitle(R.string.video_browser_select_video_player);
		dlg = b.create();
		dlg.show();
	}

	/**
	 * Finishing the action mode runs onDestroyActionMode, which clears the selection and hides the
	 * bar.
	 */
	private void exitMarkMultiple() {
		if (actionMode != null)
			actionMode.finish();
	}

	/**
	 * The bottom bar is set up before the action mode starts, so ll is non-null when it is made
	 * visible below.
	 */
	private void enterMarkMultiple() {
		setupBottomButtons();
		actionMode = getSupportActionBar().startActionMode(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				getMenuInflater().inflate(R.menu.editmode_singleitem, menu);
				menu.findItem(R.id.menu_album_cover).setTitle(R.string.play);

				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// If all files selected, alter the "select_all" menu
				// to unselect
				if (selectedFiles.size() == videoFiles.size()) {
					MenuItem selectAll = menu.findItem(R.id.menu_select_all);
					selectAll.setTitle(R.string.select_none);
				} else {
					MenuItem selectAll = menu.findItem(R.id.menu_select_all);
					selectAll.setTitle(R.string.Select_All);
				}
				// single-item actions are only offered when exactly one file is selected
				boolean single = selectedFiles.size() == 1;
				menu.findItem(R.id.menu_rename).setVisible(single);
				menu.findItem(R.id.menu_album_cover).setVisible(single);
				menu.findItem(R.id.menu_details).setVisible(single);
				menu.findItem(R.id.menu_share).setVisible(single);
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
				case R.id.menu_details:
					Calculator.getInstance(videoFiles.get(selectedFiles.get(0)).filePath).show(
							getSupportFragmentManager(), "calc");
					break;
				case R.id.menu_share:
					// More than one file shares a list of files; a single file uses the
					// single-file share intent.
					if (selectedFiles.size() > 1) {
						ArrayList<File> files = new ArrayList<>(selectedFiles.size());
						for (int index : selectedFiles) {
							files.add(new File(videoFiles.get(index).filePath));
						}
						startActivity(FileProvider.getCustomShareIntent(getApplicationContext(), files));
					} else {
						VideoFile f = videoFiles.get(selectedFiles.get(0));
						startActivity(FileProvider.getCustomShareIntent(getApplicationContext(), new File(f.filePath)));
					}

					break;
				case R.id.menu_album_cover: {
					startVideoPlayer(true,videoFiles.get(selectedFiles.get(0)));
				}
					break;
				case R.id.menu_select_all:
					// Select all fills positions 0 to size-1; the other title clears the
					// selection.
					if (item.getTitle().equals(getString(R.string.Select_All))) {
						int N = videoFiles.size();
						selectedFiles.clear();
						for (int i = 0; i < N; i++) {
							selectedFiles.add(i);
						}
					} else {
						selectedFiles.clear();
					}

					adapter.notifyDataSetChanged();

					updateTitle();
					return true;

				case R.id.menu_rename:
					renamePopup();
					break;
				}
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Runs for every exit path, including back, so selection and mark state are reset
				// in one place.
				selectedFiles.clear();
				adapter.notifyDataSetChanged();
				markMultiple = false;
				if (ll != null)
					ll.setVisibility(View.GONE);
				updateTitle();
			}
		});

		ll.setVisibility(View.VISIBLE);
		markMultiple = true;
		adapter.notifyDataSetChanged();
		updateTitle();
	}

	private void updateTitle() {
		// In mark mode the title shows the count, e.g. "3", or the select prompt for none;
		// invalidate reruns onPrepareActionMode to update the menu.
		if (actionMode != null && markMultiple) {
			int N = selectedFiles.size();
			if (N != 0) {
				actionMode.setTitle(String.format("%1$d", N));
			} else {
				actionMode.setTitle(getString(R.string.select_files));
			}
			actionMode.invalidate();
		} else
			setTitle(currentFolder);
	}

	/**
	 * Inflates the ViewStub once; later calls reuse ll and its buttons.
	 */
	private void setupBottomButtons() {
		if (ll == null) {
			ViewStub stub = ((ViewStub) findViewById(R.id.viewStub1));
			View bar = stub.inflate();
			ll = bar.findViewById(R.id.LinearLayout01);
			Button unhideButton = bar.findViewById(R.id.button1);
			Button moveButton = bar.findViewById(R.id.button2);
			Button deleteButton = bar.findViewById(R.id.button3);
			VectorDrawableCompat move = VectorDrawableCompat.create(getResources(), R.drawable.vector_ic_move_up , getTheme());
			VectorDrawableCompat unhide = VectorDrawableCompat.create(getResources(), R.drawable.vector_ic_undo, getTheme());
			VectorDrawableCompat delete = VectorDrawableCompat.create(getResources(), R.drawable.vector_ic_trash, getTheme());
			unhideButton.setCompoundDrawablesWithIntrinsicBounds(null, unhide, null, null);
			moveButton.setCompoundDrawablesWithIntrinsicBounds(null, move, null, null);
			deleteButton.setCompoundDrawablesWithIntrinsicBounds(null, delete, null, null);

			moveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each bar action first checks for a selection and otherwise shows the
					// select-at-least-one toast.
					if (selectedFiles.size() > 0)
						show_folders_popup();
					else
						showToast(getString(R.string.thumbview_select_at_least_one_file));
				}

			});
			unhideButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (selectedFiles.size() > 0)
						unhideMenu();
					else
						showToast(getString(R.string.thumbview_select_at_least_one_file));

				}
			});
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (selectedFiles.size() > 0)
						confirmDialog();
					else
						showToast(getString(R.string.thumbview_select_at_least_one_file));

				}
			});
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (videoFiles == null || videoFiles.size()==0)
			inflater.inflate(R.menu.no_items, menu);
		else {
			inflater.inflate(R.menu.generic_child, menu);
			SubMenu subMenu1 = menu.findItem(R.id.sortBy).getSubMenu();
			// Item ids 0 to 5 are the sort order codes stored in prefs and handled by cases 0 to 5
			// in onOptionsItemSelected.
			subMenu1.add(2, 0, 0, R.string.sortopts_name_asc); // groupId, itemId, order, title
			subMenu1.add(2, 1, 1, R.string.sortopts_name_desc);
			subMenu1.add(2, 2, 2, R.string.sortopts_date_asc);
			subMenu1.add(2, 3, 3, R.string.sortopts_date_desc);
			subMenu1.add(2, 4, 4, R.string.sortopts_size_asc);
			subMenu1.add(2, 5, 5, R.string.sortopts_size_desc);
			subMenu1.setGroupCheckable(2, true, true);

			int order = prefs.getVideoSortOrder();

			if (subMenu1.findItem(order) != null)
				subMenu1.findItem(order).setChecked(true);
		}

		if (folderType == GenericFolderActivity.AUDIO_FOLDER)
			menu.findItem(R.id.from_camera).setVisible(false);
		// Posted so the check runs after the menu views exist, letting showNoFoldersView find the
		// add item.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				setNoFoldersView();
			}

		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.from_gallery:
			Intent i = new Intent(this, InternalHiderNew.class);
			i.putExtra("type", folderType);
			i.putExtra("folder", currentFolder);
			startActivity(i);
			return true;
		case R.id.from_camera:
			startActivity(CameraKitActivity.getLaunchIntent(this,
					new File(videoFolder, currentFolder).getAbsolutePath(), true));
			return true;
		case R.id.settings:

			startActivity(new Intent(this, Settings.class));

			return true;
		case R.id.details:
			Calculator.getInstance(new File(videoFolder, currentFolder).getAbsolutePath()).show(
					getSupportFragmentManager(), "calc");
			return true;
		case R.id.markMultiple:
			if (markMultiple) {
				exitMarkMultiple();
			} else {
				enterMarkMultiple();
			}
			return true;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// The item id is the sort order; the list is re-sorted in place of a reload and the
			// choice is saved for later loads.
			int sortOrder = item.getItemId();
			item.setChecked(true);
			prefs.setVideoSortOrder(sortOrder);
			videoFiles = VideoFileSort.sort(videoFiles, sortOrder);
            adapter.notifyDataSetChanged();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// Started as well as bound, so the service outlives the unbind in onStop when playback
		// continues.
		startService(new Intent(this, AudioPlayerService.class));
		bindService(new Intent(this, AudioPlayerService.class), mConnection,
				Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			if (audioPlayerService != null) {
				// A paused player, or continuous playback turned off, stops the service; otherwise
				// a notification keeps playback visible after leaving.
				if (audioPlayerService.isPaused() || !prefs.continuousAudioPlayback())
					stopService(new Intent(this, AudioPlayerService.class));
				else
					audioPlayerService.showNotification();
			}
			unbindService(mConnection);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves mark mode; only outside it does the activity close.
		if (markMultiple) {
			exitMarkMultiple();
		} else {
			super.onBackPressed();
			finish();
		}
	}

}
