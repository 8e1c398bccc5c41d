/*
 * Wraps a folder's File, using its name as the title; count and path are left for other code to
 * fill, and thumbnailFile names a hidden .thumbnail file inside the folder.
 */
package com.ixravel.objects;

import java.io.File;

public class Folder
{
	public int count;
	public String path;
	public String title;
	public File file;

	public Folder(File parent)
	{
		title = parent.getName();
		this.file = parent;
	}

	public File getFile()
	{
		return this.file;
	}

	public File thumbnailFile()
	{
		return new File(file, ".thumbnail");
	}
}
