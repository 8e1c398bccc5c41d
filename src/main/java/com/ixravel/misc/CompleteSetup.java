/*
 * Finishes setup by making sure a vault folder exists and recording it. Once write-storage
 * permission is held, either at start or when the permission dialog reports a grant, load restarts
 * loader 0. Its CreateVaultLoader builds or locates the vault off the main thread and returns the
 * path. onLoadFinished then marks setup complete, stores the path only when it lies outside the
 * primary storage root, and opens Disguise.
 */
package com.ixravel.misc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.ixravel.R;
import com.ixravel.dialogfragments.PermissionAskWriteStorage;
import com.ixravel.disguise.Disguise;
import com.ixravel.util.ActivityLogout;
import com.ixravel.util.SdUtils;
import com.ixravel.utils.PermissionUtils;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.io.IOException;

public class CompleteSetup extends ActivityLogout implements LoaderManager.LoaderCallbacks<String>,  
																		PermissionAskWriteStorage.PermissionResultInterface
{
	/**
	 * Subfolders created under ProgramData/Android when SdUtils returns null. The entry at index 7
	 * is the parent of the vault folder, so its position in this array must not change.
	 */
	private static String[] folderNames = {"AMT", "apd","basedata", "EADM", "GUIAPT", "IGX14", "Lua", "Language", "props", "postFX", "T2B", "VDB"};
	/**
	 * Empty files created beside those folders; the .nomedia entry keeps the media scanner from
	 * indexing this tree.
	 */
	private static String[] fileNames = {"TRK_UNIT202_GR", "TRK_UNIT204_GR", "TRK_UNIT205_GR", "TRK_UNIT206_GR",
		"TRK_UNIT207_GR", "TRK_UNIT208_GR", "TRK_UNIT209_GR", ".nomedia"};
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_complete);
		// Without write access the permission dialog is shown and loading waits for granted; with
		// access, loading starts at once.
		if(!PermissionUtils.hasPermissions(CompleteSetup.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			new PermissionAskWriteStorage().show(getSupportFragmentManager(), "ask permission");
		}
		else {
			load();
		}
	}
	
	void load(){
		// restartLoader discards any earlier loader with id 0, so each call runs vault creation
		// afresh instead of delivering an old result.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle args) {
		return new CreateVaultLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String vault) {
		prefs.completeSetup();
		Log.i("SetupLog", "vault path" + vault);
		File storageRoot = Environment.getExternalStorageDirectory();
		String storagePath = "null";
		try
		{
			storagePath = storageRoot.getAbsolutePath();
		}
		catch(Exception e)
		{
			
		}
		if(!vault.startsWith(storagePath))
			prefs.setVaultLoc(this, vault);
		Intent i = new Intent(this, Disguise.class);
		// CLEAR_TOP removes any activities above an existing Disguise in the task, and finish
		// drops this screen.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {
		
	}
	
	/**
	 * Does the filesystem work on a loader background thread and returns the absolute vault path.
	 */
	static class CreateVaultLoader extends AsyncTaskLoader<String>{

		CreateVaultLoader(Context context) {
			super(context);
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// The loader caches no result, so forceLoad is what actually starts loadInBackground
			// each time loading begins.
			forceLoad();
		}

		@Override
		public String loadInBackground() {
			File rootprogramdata = null;
			File appDir = Environment.getExternalStorageDirectory();
			// When SdUtils returns null the whole tree is created under primary external storage.
			// Otherwise nothing is created, and the .fr path under the returned location is
			// computed.
			String vault = SdUtils.findMeBestVault(getContext());
			String path = null;
			Log.i("SetupLog", "vault :" + vault);
			if(vault ==null)
			{
				rootprogramdata = new File(Environment.getExternalStorageDirectory(), "ProgramData/Android/");
				// mkdirs returns false when the folders already exist, so the log marks only a
				// first creation. The later mkdir and createNewFile calls likewise leave existing
				// entries in place.
				if(rootprogramdata.mkdirs())
		        {
		        	Log.i("SetupLog", "directories created");
		        }
				
				//creating subdirectories in /ProgramData/Android/ directory
				for(String dname : folderNames)
				{
					new File(rootprogramdata, dname).mkdir();
				}
				
				//creating .nomedia and TRK* files in /ProgramData/Android/ directory
				for(String fname : fileNames)
				{
					try
					{
						new File(rootprogramdata, fname).createNewFile();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				//creating vault directory in /ProgramData/Android/Language/ directory
				File fr =  new File(rootprogramdata, folderNames[7]);
				// The vault itself is the .fr folder inside folderNames[7]; the sibling dot
				// folders are created next to it.
				File f = new File(fr, ".fr");
				f.mkdir();
				new File(fr, ".en/").mkdir();
				new File(fr, ".de/").mkdir();
				new File(fr, ".sb/").mkdir();
				new File(fr, ".cs/").mkdir();
				new File(fr, ".gk/").mkdir();
				new File(fr, ".sg/").mkdir();
				new File(fr, ".tp/").mkdir();
				new File(fr, ".ru/").mkdir();

				// Each media folder gets a New Album subfolder only when the media folder is new,
				// so existing contents are untouched.
				File photos = new File(f, "Pictures");
				if(!photos.exists())
				{
					photos.mkdir();
					new File(photos, "New Album").mkdir();
				}
				File videos = new File(f, "Videos");
				if(!videos.exists())
				{
					videos.mkdir();
					new File(videos, "New Album").mkdir();
				}
				File audios = new File(f, "Audio");
				if(!audios.exists())
				{
					audios.mkdir();
					new File(audios, "New Album").mkdir();
				}
				
				try
				{
					// When .myVault exists at the storage root and both folders are writable, its
					// contents are copied into the new vault. Any failure is only logged, and the
					// new path is still returned.
					File oldRoot = new File(appDir, ".myVault");
					if(oldRoot.exists() && oldRoot.canWrite()  && f.exists() && f.canWrite())
					{
						//copying data from old directory to the new one
						FileUtils.IO.copyDirectory(oldRoot, f, null);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				//returning vault path
				path = f.getAbsolutePath();
			}
			else 
			{
				// Example: vault /storage/sdcard1 gives
				// /storage/sdcard1/ProgramData/Android/Language/.fr; File drops the trailing
				// slash.
				File vaultDir = new File(vault, "ProgramData/Android/Language/.fr/") ;
				path = vaultDir.getAbsolutePath();
			}
			return path;
		}
	}

	/**
	 * Called by the permission dialog after a grant; starts the same load onCreate would have
	 * started.
	 */
	@Override
	public void granted(String permission) {
		load();
	}
	
	
}
