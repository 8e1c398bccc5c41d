/*
 * Converts file names between a stored form and a readable form, and sorts file arrays for
 * display. encodeName Base64-encodes a name and appends the "~" marker. decodeName reverses that
 * when the marker is present; otherwise it swaps a stored extension back through
 * reverseSwappedNames. The nested Sort class sorts arrays in place by date, size or decoded name,
 * and sort() picks the comparator from an integer code.
 */
package com.ixravel.encodelib;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class HIPEncoder {

	/**
	 * Maps a stored extension to the one shown to the user. Lookups are exact and case-sensitive,
	 * so ".DLL" is not matched. Because ".bin" is put twice, the later put replaces the earlier
	 * one and ".bin" resolves to ".jpg".
	 */
	static HashMap<String, String> reverseSwappedNames = new HashMap<String, String>();

	/**
	 * Trailing marker that tells encoded names from plain ones; the decoders strip exactly this
	 * one character before decoding.
	 */
	static String filepad = "~";
	static {
		reverseSwappedNames.put(".bin", ".jpeg");
		reverseSwappedNames.put(".bin", ".jpg");
		reverseSwappedNames.put(".dll", ".png");
		reverseSwappedNames.put(".dat", ".gif");
		reverseSwappedNames.put(".bmp", ".cue");
	}

	public static String decodeName(String title) {
		if (title.endsWith(filepad))
			return new String(Base64
					.decodeFast(title.substring(0, title.length() - 1)));
		else
			return decodeNameOld(title);
	}

	private static String decodeNameOld(String title) {
		String[] split = new String[2];
		int dot = title.lastIndexOf(".");
		// Requires the last dot at index 2 or later, so "a.bin" (dot at 1) is returned unchanged
		// while "ab.bin" becomes "ab.jpg". A name with no dot gives -1 and is also returned as is.
		if (dot > 1) {
			split[0] = title.substring(0, dot);
			split[1] = title.substring(dot);

			if (reverseSwappedNames.containsKey(split[1])) {
				title = split[0] + reverseSwappedNames.get(split[1]);
			}
		}
		return title;
	}

	public static String encodeName(String title) {
		// getBytes here and the String constructors in the decoders all use the platform default
		// charset.
		return Base64.encodeToString(title.getBytes(), false) + filepad;
	}

	/**
	 * Works like decodeName but skips the extension swap, so an unmarked name comes back
	 * unchanged.
	 */
	public static String decodeNameNewOnly(String title) {
		if (title.endsWith(filepad))
			return new String(Base64.decodeFast(title.substring(0,
					title.length() - 1)));
		else
			return title;
	}

	public static class Sort {
		public static final int SORT_NAME_ASC = 0;
		public static final int SORT_NAME_DESC = 1;
		public static final int SORT_DATE_ASC = 2;
		public static final int SORT_DATE_DESC = 3;
		public static final int SORT_SIZE_ASC = 4;
		public static final int SORT_SIZE_DESC = 5;

		static File[] sortFileByDateDesc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.compare(f2.lastModified(), f1.lastModified());
				}
			});
			return files;
		}

		static File[] sortFileByDateAsc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.compare(f1.lastModified(), f2.lastModified());
				}
			});
			return files;
		}

		static File[] sortFileBySizeAsc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.compare(f1.length(), f2.length());
				}
			});
			return files;
		}

		static File[] sortFileBySizeDesc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.compare(f2.length(), f1.length());
				}
			});
			return files;
		}

		static File[] sortFileByNameAsc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return HIPEncoder.decodeName(f1.getName()).compareToIgnoreCase(
							HIPEncoder.decodeName(f2.getName()));
				}
			});
			return files;
		}

		static File[] sortFileByNameDesc(File[] files) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					String f1String = HIPEncoder.decodeName(f1.getName());
					String f2String = HIPEncoder.decodeName(f2.getName());
					return f2String.compareToIgnoreCase(f1String);
				}
			});
			return files;
		}

		/**
		 * Sorts the given array in place and returns that same array; any code outside 0 to 5
		 * falls back to ascending name order. The name orders decode both names on every
		 * comparison and ignore case.
		 */
		public static File[] sort(File[] files, int type) {

			switch (type) {
				case SORT_NAME_ASC:
					files = sortFileByNameAsc(files);
					break;
				case SORT_NAME_DESC:
					files = sortFileByNameDesc(files);
					break;
				case SORT_DATE_ASC:
					files = sortFileByDateAsc(files);
					break;
				case SORT_DATE_DESC:
					files = sortFileByDateDesc(files);
					break;
				case SORT_SIZE_ASC:
					files = sortFileBySizeAsc(files);
					break;
				case SORT_SIZE_DESC:
					files = sortFileBySizeDesc(files);
					break;
				default:
					files = sortFileByNameAsc(files);
					break;
			}

			return files;

		}
	}

}
