/*
 * Sorts a list of Folder objects in place, by count or by case-insensitive title, either ascending
 * or descending, as chosen by a sort-type code. The same list is returned. Codes 2, 3 and any
 * other value leave the list in its input order.
 */
package com.ixravel.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FolderSort
{
	/**
	 * The codes sort accepts; values 2 and 3 have no branch here.
	 */
	private static final int SORT_NAME_ASC = 0;
	private static final int SORT_NAME_DESC = 1;
	private static final int SORT_COUNT_ASC = 4;
	private static final int SORT_COUNT_DESC = 5;

	private static ArrayList<Folder> sortFileByCountDesc(ArrayList<Folder> entries) {
		Collections.sort(entries, new Comparator<Folder>() {
			@Override
			public int compare(Folder s1, Folder s2) {
				// Higher counts come first: for counts 3 and 7 this returns 1, so 7 sorts ahead of
				// 3. Collections.sort is stable, so equal counts keep their input order.
				if (s1.count > s2.count)
				{
					return -1;
				} else if (s1.count < s2.count) {
					return 1;
				}
				return 0;

			}
		});

		return entries;
	}

	private static ArrayList<Folder> sortFileByCountAsc(ArrayList<Folder> entries) {
		Collections.sort(entries, new Comparator<Folder>() {
			@Override
			public int compare(Folder s1, Folder s2) {
				if (s1.count < s2.count)
				{
					return -1;
				} else if (s1.count > s2.count) {
					return 1;
				}
				return 0;
			}
		});

		return entries;
	}

	private static ArrayList<Folder> sortFileByNameDesc(ArrayList<Folder> entries) {
		Collections.sort(entries, new Comparator<Folder>() {
			@Override
			public int compare(Folder s1, Folder s2) {
				// Negating the case-insensitive result reverses the order; titles that differ only
				// in case compare as 0 and keep their input order.
				return s1.title.compareToIgnoreCase(s2.title) * -1;
			}
		});
		return entries;
	}

	private static ArrayList<Folder> sortFileByNameAsc(ArrayList<Folder> entries) {
		Collections.sort(entries, new Comparator<Folder>() {
			@Override
			public int compare(Folder s1, Folder s2) {
				return s1.title.compareToIgnoreCase(s2.title);
			}
		});
		return entries;
	}

	public static ArrayList<Folder> sort(ArrayList<Folder> folders, int sortType) {
		switch (sortType)
		{
			case SORT_COUNT_ASC:
				folders = sortFileByCountAsc(folders);
				break;
			case SORT_COUNT_DESC:
				folders = sortFileByCountDesc(folders);
				break;

			case SORT_NAME_ASC:
				folders = sortFileByNameAsc(folders);
				break;
			case SORT_NAME_DESC:
				folders = sortFileByNameDesc(folders);
				break;
		}
		return folders;
	}
}
