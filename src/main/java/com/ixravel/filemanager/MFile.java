/*
 * Holds display data for one file or folder in a listing: its size, name, absolute path, the name
 * split into base and extension, an icon chosen from that extension, and an optional bitmap set
 * later. isImage recognises images only by the icon that setIcon chose.
 */
package com.ixravel.filemanager;

import android.graphics.Bitmap;

import com.ixravel.R;
import com.ixravel.objects.IconMap;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.util.Locale;

public class MFile {
	public long length;
	public boolean isFile;
	public String title;
	public String fullPath;
	public int icon;
	public Bitmap image = null;
	public String[] splitTitle = new String[2];

	public MFile(File file) {
		this.isFile = file.isFile();
		this.length = file.length();
		this.title = file.getName();
		this.fullPath = file.getAbsolutePath();

		if (isFile) {
			splitTitle = FileUtils.IO.splitName(file.getName());
		} else {
			// Folders keep their whole name as the base and an empty extension, and setIcon gives
			// them the folder icon.
			splitTitle[0] = file.getName();
			splitTitle[1] = "";
		}
		setIcon();
	}

	public void setIcon() {
		if (isFile) {
			if (IconMap.iconMap.containsKey(splitTitle[1].toLowerCase(Locale.ENGLISH))) {
				this.icon = IconMap.iconMap.get(splitTitle[1].toLowerCase(Locale.ENGLISH));
			} else {
				this.icon = R.drawable.ic_file_o;
			}
		} else {
			this.icon = R.drawable.ic_folder_o;
		}
	}

	public boolean isImage(){
		return icon == R.drawable.ic_file_image_o;
	}

	public void setBitmap(Bitmap bitmap) {
		this.image = bitmap;
	}
}
