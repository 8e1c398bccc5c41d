/*
 * Sorts a list of VideoFile by name, modification date or size, ascending or descending, as chosen
 * by a FileUtils.Sort constant. Collections.sort works in place, so the returned list is the
 * caller's own list. An unknown order returns it unchanged. If sorting throws, an empty list is
 * returned instead.
 */
package com.ixravel.audio;

import com.dalsanex.fileutils.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VideoFileSort
{
	public static ArrayList<VideoFile> sort(ArrayList<VideoFile> videoFiles, int sortOrder)
	{
		// This empty list is returned only when sorting throws, for example on a null title, size
		// or date.
		ArrayList<VideoFile> sorted = new ArrayList<VideoFile>();

		try
		{
			if (sortOrder == FileUtils.Sort.SORT_NAME_ASC)
				videoFiles = sortFileByNameAsc(videoFiles);

			else if (sortOrder == FileUtils.Sort.SORT_NAME_DESC)
				videoFiles = sortFileByNameDesc(videoFiles);

			else if (sortOrder == FileUtils.Sort.SORT_DATE_ASC)
				videoFiles = sortFileByDateAsc(videoFiles);

			else if (sortOrder == FileUtils.Sort.SORT_DATE_DESC)
				videoFiles = sortFileByDateDesc(videoFiles);

			else if (sortOrder == FileUtils.Sort.SORT_SIZE_ASC)
				videoFiles = sortFileBySizeAsc(videoFiles);

			else if (sortOrder == FileUtils.Sort.SORT_SIZE_DESC)
				videoFiles = sortFileBySizeDesc(videoFiles);

			sorted = videoFiles;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sorted;
	}

	private static ArrayList<VideoFile> sortFileByNameDesc(ArrayList<VideoFile> files)
	{
		Collections.sort(files, new Comparator<VideoFile>()
		{
			@Override
			public int compare(VideoFile f1, VideoFile f2)
			{
				// The title comparison is inverted for descending order. "apple" against "Banana"
				// gives 1, so "Banana" comes first.
				if (f1.title.compareToIgnoreCase(f2.title) < 0)
				{
					return 1;
				}
				else
				{
					if (f1.title.compareToIgnoreCase(f2.title) > 0)
					{
						return -1;
					}
					else
					{
						return 0;
					}
				}
			}
		});

		return files;
	}

	private static ArrayList<VideoFile> sortFileByNameAsc(ArrayList<VideoFile> files)
	{
		Collections.sort(files, new Comparator<VideoFile>()
		{
			@Override
			public int compare(VideoFile f1, VideoFile f2)
			{
				// The comparison ignores case, so "Clip" and "clip" compare equal and keep their
				// input order because Collections.sort is stable.
				if (f1.title.compareToIgnoreCase(f2.title) < 0)
				{
					return -1;
				}
				else
				{
					if (f1.title.compareToIgnoreCase(f2.title) > 0)
					{
						return 1;
					}
					else
					{
						return 0;
					}
				}
			}
		});

		return files;
	}

	private static ArrayList<VideoFile> sortFileBySizeAsc(ArrayList<VideoFile> files)
	{
		Collections.sort(files, new Comparator<VideoFile>()
		{
			@Override
			public int compare(VideoFile f1, VideoFile f2)
			{
				// Sizes are compared as Long values of byte length; equal sizes keep their input
				// order.
				return f1.size.compareTo(f2.size);
			}
		});

		return files;
	}

	private static ArrayList<VideoFile> sortFileBySizeDesc(ArrayList<VideoFile> files)
	{
		Collections.sort(files, new Comparator<VideoFile>()
		{
			@Override
			public int compare(VideoFile f1, VideoFile f2)
			{
				// Swapping the arguments puts the largest file first.
				return f2.size.compareTo(f1.size);
			}
		});

		return files;
	}

	private static ArrayList<VideoFile> sortFileByDateAsc(ArrayList<VideoFile> files)
	{
		Collections.sort(files, new Comparator<VideoFile>()
		{
			@Override
			public int compare(VideoFile f1, VideoFile f2)
			{
				// lastModified holds the File's modification time in milliseconds, so the oldest
				// file comes first.
				return f1.lastModified.compareTo(f2.lastModified);
			}
		});

		return files;
	}

	private static ArrayList<VideoFile> sortFileByDateDesc(ArrayList<VideoFile> files)
	{
		Collections.sort(files, new Comparator<VideoFile>()
		{
			@Override
			public int compare(VideoFile f1, VideoFile f2)
			{
				// Swapping the arguments puts the newest file first.
				return f2.lastModified.compareTo(f1.lastModified);
			}
		});

		return files;
	}
}
