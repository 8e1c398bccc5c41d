/*
 * Holds one media file's name, title, path, size, modification time and the path of its thumbnail
 * in a sibling .thumbs folder. The constructor reads everything from the File. reloadFile
 * refreshes only the names and paths, and clears the thumbnail path when that file is missing.
 */
package com.ixravel.audio;

import com.ixravel.encodelib.HIPEncoder;
import com.ixravel.utils.loader.MediaFile;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;

public class VideoFile
{
	public String title;
	public String filePath;
	public String fileName;
	public String thumbnailPath;

	Long lastModified;
	public Long size;
	public int duration = 0;
	String sizeStr;

	public VideoFile(File file)
	{
		fileName = file.getName();
		title = FileUtils.IO.getTitle(fileName);
		filePath = file.getAbsolutePath();
		thumbnailPath = getThumbnailPath(file);
		size = file.length();
		sizeStr = FileUtils.Calculate.sizeToStr(size);
		lastModified = file.lastModified();
	}

	public void reloadFile(File file)
	{
		fileName = file.getName();
		title = FileUtils.IO.getTitle(fileName);
		filePath = file.getAbsolutePath();
		thumbnailPath = getThumbnailPath(file);

		File thumb = new File(thumbnailPath);

		// Only reloadFile checks that the thumbnail exists; the constructor keeps the path
		// unchecked.
		if (!thumb.exists())
			thumbnailPath = "";
	}

	static String getThumbnailPath(File file)
	{
		// For example, /a/Trip/clip.mp4 gives /a/Trip/.thumbs/clip.mp4.
		return file.getParent() + "/" + ".thumbs/" + file.getName();
	}

	public boolean isVideo()
	{
		String originalName = HIPEncoder.decodeName(fileName);

		return !FileUtils.Mime.isAudio(originalName);
	}

	String getMimeType()
	{
		MediaFile.MediaFileType m = MediaFile.getFileType(fileName);

		if (m != null)
		{
			return m.mimeType;
		}
		else
			return "video/mp4";
	}
}
