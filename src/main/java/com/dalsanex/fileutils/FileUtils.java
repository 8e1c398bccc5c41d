/*
 * Static file helpers grouped in nested classes with no shared mutable state apart from the
 * constant regex pattern. Sort reorders File arrays in place by name, modification time, length or
 * extension. Mime maps a name's extension to a MIME-style string, which both the media checks and
 * the image filters consult. Calculate formats percentages, durations, dates and byte counts, and
 * sums directory sizes. IO copies, renames, moves, deletes and zips files, with renameFile and
 * moveDirectory trying File.renameTo first and falling back to copyFile or copyDirectory followed
 * by a delete. The top-level methods read and write text files and join or split colon-separated
 * lists.
 */
package com.dalsanex.fileutils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	/**
	 * Every helper sorts the array it is given in place through Arrays.sort and returns that same
	 * array, so the caller's array is reordered as well; Arrays.sort on objects is stable, so
	 * items comparing equal keep their input order.
	 */
	public static class Sort {
		public static final int SORT_NAME_ASC = 0;
		public static final int SORT_NAME_DESC = 1;
		public static final int SORT_DATE_ASC = 2;
		public static final int SORT_DATE_DESC = 3;
		public static final int SORT_SIZE_ASC = 4;
		public static final int SORT_SIZE_DESC = 5;
		public static final int SORT_TYPE_ASC = 6;
		public static final int SORT_TYPE_DESC = 7;

		static File[] sortFileByNameAsc(File[] fileList) {
			Arrays.sort(fileList, new Comparator<File>() {
				public int compare(File file1, File file2) {

					// Case-insensitive comparison folded to -1, 0 or +1, so "b.txt" vs "A.txt"
					// gives +1 and "A.txt" sorts first.
					if (file1.getName().compareToIgnoreCase(file2.getName()) < 0) {
						return -1;
					} else if (file1.getName().compareToIgnoreCase(file2.getName()) > 0) {
						return +1;
					} else {
						return 0;
					}
				}
			});
			return fileList;
		}

		static File[] sortFileByNameDesc(File[] fileList) {
			Arrays.sort(fileList, new Comparator<File>() {
				public int compare(File file1, File file2) {

					// Same test as the ascending version with the signs swapped, giving Z-to-A
					// order.
					if (file1.getName().compareToIgnoreCase(file2.getName()) < 0) {
						return +1;
					} else if (file1.getName().compareToIgnoreCase(file2.getName()) > 0) {
						return -1;
					} else {
						return 0;
					}
				}
			});
			return fileList;
		}

		static File[] sortFileByDateAsc(File[] fileList) {
			Arrays.sort(fileList, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					// Long.compare avoids the overflow that casting a long difference to int could
					// cause; File.lastModified returns 0 for a missing file, so such entries sort
					// first here.
					return Long.compare(f1.lastModified(), f2.lastModified());
				}
			});
			return fileList;
		}

		static File[] sortFileByDateDesc(File[] fileList) {
			Arrays.sort(fileList, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {

					// Arguments are swapped relative to the ascending version, so the newest file
					// comes first.
					return Long.compare(file2.lastModified(), file1.lastModified());
				}
			});

			return fileList;
		}

		static File[] sortFileBySizeAsc(File[] fileList) {
			Arrays.sort(fileList, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {

					// Smallest length first; Long.compare keeps large sizes from overflowing as a
					// subtraction would.
					return Long.compare(file1.length(), file2.length());
				}
			});

			return fileList;
		}

		static File[] sortFileBySizeDesc(File[] fileList) {
			Arrays.sort(fileList, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {

					return Long.compare(file2.length(), file1.length());
				}
			});
			return fileList;
		}

		static File[] sortByTypeAsc(File[] fileList) {
			Arrays.sort(fileList, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					// type becomes -1 when only file1 is a directory, +1 when only file2 is, and 0
					// when both or neither are, so directories precede files; e.g. a folder vs
					// "a.mp3" gives -1.
					int type = 0;
					String s1 = IO.getExt(file1.getName());
					String s2 = IO.getExt(file2.getName());

					if (file1.isDirectory())
						type--;
					if (file2.isDirectory())
						type++;
					// Only when both entries are of the same kind does the case-insensitive
					// extension decide, so "x.MP3" and "y.mp3" compare equal and keep their input
					// order.
					if (type == 0) {
						if (s1.compareToIgnoreCase(s2) > 0) {
							type++;
						} else if (s1.compareToIgnoreCase(s2) < 0) {
							type--;
						}
					}

					return type;
				}
			});

			return fileList;
		}

		static File[] sortByTypeDesc(File[] fileList) {
			Arrays.sort(fileList, new Comparator<File>() {
				@Override
				public int compare(File file1, File file2) {
					// Mirror of the ascending comparator: files come before directories and
					// extensions run Z to A.
					int type = 0;
					String s1 = IO.getExt(file1.getName());
					String s2 = IO.getExt(file2.getName());

					if (file1.isDirectory())
						type++;
					if (file2.isDirectory())
						type--;
					if (type == 0) {
						if (s1.compareToIgnoreCase(s2) > 0) {
							type--;
						} else if (s1.compareToIgnoreCase(s2) < 0) {
							type++;
						}
					}
					return type;
				}
			});

			return fileList;
		}

		/**
		 * Directories first, then case-insensitive name order inside each group; the type counter
		 * works as in sortByTypeAsc but compares whole names.
		 */
		static File[] sortByTypeFolderFirst(File[] fileList) {
			Arrays.sort(fileList, new Comparator<File>() {
				public int compare(File file1, File file2) {
					int type = 0;

					if (file1.isDirectory())
						type--;
					if (file2.isDirectory())
						type++;
					if (type == 0) {
						if (file1.getName().compareToIgnoreCase(file2.getName()) > 0) {
							type++;
						} else if (file1.getName().compareToIgnoreCase(file2.getName()) < 0) {
							type--;
						}
					}
					return type;
				}
			});
			return fileList;
		}

		static File[] sortByTypeFileFirst(File[] fileList) {
			Arrays.sort(fileList, new Comparator<File>() {

				public int compare(File object1, File object2) {
					int type = 0;
					// Swapping the arguments reverses the whole folder-first ordering, so files
					// come before directories and names within each group run Z to A.
					File file1 = object2;
					File file2 = object1;

					if (file1.isDirectory())
						type--;
					if (file2.isDirectory())
						type++;
					if (type == 0) {
						if (file1.getName().compareToIgnoreCase(file2.getName()) > 0) {
							type++;
						} else if (file1.getName().compareToIgnoreCase(file2.getName()) < 0) {
							type--;
						}
					}
					return type;
				}
			});
			return fileList;
		}

		/**
		 * 
		 * @param files
		 * @param sorttype
		 *            SORT_NAME_ASC = 0,SORT_NAME_DESC = 1, SORT_DATE_ASC =
		 *            2,SORT_DATE_DESC = 3,SORT_SIZE_ASC = 4,SORT_SIZE_DESC =
		 *            5,SORT_TYPE_ASC = 6,SORT_TYPE_DESC = 7
		 * @return sorted file[] array
		 */
		public static File[] sort(File[] files, int sorttype) {
			// Any code outside 0 to 7 falls through to the default, which is name ascending.
			switch (sorttype) {
			case SORT_NAME_ASC:
				files = Sort.sortFileByNameAsc(files);
				break;
			case SORT_NAME_DESC:
				files = Sort.sortFileByNameDesc(files);
				break;
			case SORT_DATE_ASC:
				files = Sort.sortFileByDateAsc(files);
				break;
			case SORT_DATE_DESC:
				files = Sort.sortFileByDateDesc(files);
				break;
			case SORT_SIZE_ASC:
				files = Sort.sortFileBySizeAsc(files);
				break;
			case SORT_SIZE_DESC:
				files = Sort.sortFileBySizeDesc(files);
				break;
			case SORT_TYPE_ASC:
				files = Sort.sortByTypeAsc(files);
				break;
			case SORT_TYPE_DESC:
				files = Sort.sortByTypeDesc(files);
				break;
			default:
				files = Sort.sortFileByNameAsc(files);
				break;
			}
			return files;
		}
	}

	public static class Mime {
		public static boolean isAudio(String filename) {
			String type = getMimeType(filename);
			if (type.startsWith("audio")) {
				return true;
			}
			return false;
		}

		public static boolean isVideo(String filename) {
			String type = getMimeType(filename);
			if (type.startsWith("video")) {
				return true;
			}
			return false;
		}

		public static boolean isImage(String filename) {
			String type = getMimeType(filename);
			if (type.startsWith("image")) {
				return true;
			}
			return false;
		}

		public static String getMimeType(String filename) {
			String ext = "";
			// The extension is the text after the last dot, taken only if something follows it;
			// with no dot lastIndexOf is -1, so "README" becomes the extension itself and yields
			// "application/README", while "song." yields "application/".
			if (filename.length() > (filename.lastIndexOf(".") + 1))
				ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
			if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png")
					|| ext.equalsIgnoreCase("bmp"))
				return "image/*";
			// matches needs the whole extension to fit the pattern, and (?i) makes it
			// case-insensitive, so "FLAC" matches but "flac2" does not.
			if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("wav") || ext.equalsIgnoreCase("midi")
					|| ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("aac") || ext.equalsIgnoreCase("amr")
					|| ext.matches("(?i)mpga|mid|awb|wma|ogg|oga|mka|flac"))
				return "audio/" + ext;
			if (ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("3gpp")
					|| ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("mkv")
					|| ext.equalsIgnoreCase("wmv"))
				return "video/" + ext;
			if (ext.equalsIgnoreCase("css"))
				return "text/css";
			if (ext.equalsIgnoreCase("js"))
				return "text/javascript";
			// Every unrecognised extension, including an empty one, lands here.
			return "application/" + ext;
		}
	}

	public static class Calculate {
		/**
		 * Float division then rounding: 1 of 3 gives 33, 2 of 3 gives 67; a total of zero or less
		 * returns 0 instead of dividing.
		 */
		public static int percent(int count, int total) {
			int val = 0;
			if (total > 0)
				val = Math.round((float) count / (float) total * 100);
			return val;
		}

		public static String timeRemaining(int total, int current, int speed) {
			// Remaining units divided by units per second, times 1000, gives milliseconds; a zero
			// speed makes the float quotient infinite, which the int cast clamps to
			// Integer.MAX_VALUE.
			int time = (int) ((total - current) * 1000.0F / speed);
			return durationToStr(time);
		}

		public static String timeRemaining(int total, int current, Long startTime) {
			int speed = calculateSpeed(current, startTime);
			int time = (int) ((total - current) * 1000.0F / speed);
			return durationToStr(time);
		}

		public static int calculateSpeed(int count, Long startTime) {
			// The elapsed milliseconds are divided by 1000 in long arithmetic first, so seconds
			// are truncated: 500 items after 2500 ms gives 500 / 2 = 250. startTime is unboxed
			// here, so it must be non-null.
			return (int) ((float) count / (float) ((System.currentTimeMillis() - startTime) / 1000));
		}

		public static String durationToStr(int duration) {
			String val = duration + " ms";
			try {
				// Thresholds are strict, so exactly 60000 ms prints "60 sec"; 3725000 ms gives 1
				// hour and 125000 / 60000 = 2 min, and 125000 ms gives "2 min 5 sec".
				if (duration > 3600000) {
					int hours = duration / 3600000;
					int min = (duration % 3600000) / 60000;
					val = hours + " hour " + min + " min";
				} else if (duration > 1000 * 60) {
					int min = duration / (1000 * 60);
					int seq = (duration % (1000 * 60)) / 1000;
					val = min + " min " + seq + " sec";
				} else {
					// Under a minute only whole seconds are kept, so 999 ms prints "0 sec".
					val = duration / 1000 + " sec";
				}
			} catch (Exception e) {
			}
			return val;
		}

		public static String dateToStr(long date) {
			// Uses the device's default locale, with a medium date and a short time.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			return df.format(new Date(date));
		}

		public static String sizeToStr(long bytes) {
			if (bytes < 1024)
				return bytes + " B";
			// exp is the floor of log base 1024, picking the unit letter: 1536 bytes gives exp 1,
			// "K", and 1536 / 1024 formats as "1.5 KB". String.format uses the default locale, so
			// the decimal separator can be a comma.
			int exp = (int) (Math.log(bytes) / Math.log(1024));
			String pre = "" + "KMGTPE".charAt(exp - 1);
			return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
		}

		public static String sizeToStr(long bytes, boolean si) {
			// SI mode uses 1000 with lowercase "k" and no "i"; binary mode uses 1024 with an "i"
			// suffix, so 1500 bytes gives "1.5 kB" or "1.5 KiB".
			int unit = si ? 1000 : 1024;
			if (bytes < unit)
				return bytes + " B";
			int exp = (int) (Math.log(bytes) / Math.log(unit));
			String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
			return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
		}

		/**
		 * Recursively sums file lengths; a missing path gives 0 and a plain file gives its own
		 * length.
		 */
		public static long sizeOfDirectory(File dir) {
			if (!dir.exists())
				return 0;
			if (!dir.isDirectory())
				return dir.length();

			long result = 0;
			try {
				File[] fileList = dir.listFiles();
				if (fileList == null)
					return 0;
				for (int i = 0; i < fileList.length; i++) {
					File file = fileList[i];

					// Unreadable entries contribute nothing rather than failing the whole sum.
					if (!file.canRead())
						continue;

					if (file.isDirectory())
						result += sizeOfDirectory(file);
					else
						result += file.length();

				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}

			return result;
		}

		public static String[] getNameListFromFiles(File[] flist) {
			// The result has the same length and order as the input array.
			String[] names = new String[flist.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = flist[i].getName();
			}
			return names;
		}
	}

	public static class IO {
		public static void closeQuietly(Closeable... closeables) {
			// Null entries are skipped and close failures are swallowed, so each remaining
			// closeable still gets its close attempted.
			for (Closeable c : closeables) {
				if (c != null) {
					try {
						c.close();
					} catch (Exception e) {

					}
				}
			}
		}

		/**
		 * Copies through an 8 KiB buffer until read returns -1 or 0 and returns the byte count;
		 * neither stream is closed, so the caller keeps ownership.
		 */
		public static long copy(InputStream from, OutputStream to) throws IOException {
			byte[] buf = new byte[0x2000];
			long total = 0;
			while (true) {
				int r = from.read(buf);
				if (r <= 0) {
					break;
				}
				to.write(buf, 0, r);
				total += r;
			}
			return total;
		}

		public static String getTitle(String filename) {
			File f = new File(filename);
			// Only the last path segment is kept, and then only the final extension is removed:
			// "dir/b.tar.gz" gives "b.tar". pos must be above 0, so ".nomedia" is returned whole.
			filename = f.getName();
			int pos = filename.lastIndexOf(".");
			if (pos > 0) {
				return filename.substring(0, pos);
			}

			return filename;
		}

		public static String getExt(String filename) {
			// The directory check resolves the string as a path, relative to the working directory
			// when it is not absolute.
			if (new File(filename).isDirectory())
				return "";
			if (filename.lastIndexOf(".") == -1) {
				return "";
			}
			String ext = "";
			// Text after the last dot: "a.tar.gz" gives "gz", and "name." gives "" because nothing
			// follows the dot.
			if (filename.length() > (filename.lastIndexOf(".") + 1))
				ext = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
			return ext;
		}

		public static String getExtFromUrl(String url) {
			// No directory check here; everything after the last dot is returned, so "x.jpg?s=1"
			// gives "jpg?s=1".
			if (url.lastIndexOf(".") == -1) {
				return "";
			}
			String ext = "";
			if (url.length() > (url.lastIndexOf(".") + 1))
				ext = url.substring(url.lastIndexOf(".") + 1, url.length());
			return ext;
		}

		public static String[] splitName(String filename) {
			String[] names = new String[2];
			int pos = filename.lastIndexOf(".");
			// Unlike getExt, the second part keeps its dot: "photo.jpg" gives {"photo", ".jpg"},
			// and a leading-dot name like ".hidden" gives {".hidden", ""}.
			if (pos > 0) {
				names[0] = filename.substring(0, pos);
				names[1] = filename.substring(pos);
			} else {
				names[0] = filename;
				names[1] = "";
			}
			return names;
		}

		/**
		 * Copy a single file from source to target
		 * 
		 * @param source
		 * @param target
		 * @param rename
		 *            if target exists: true deletes it, false copies to a
		 *            new free name instead
		 * @return true if successfull, false otherwise
		 */
		public static boolean copyFile(File source, File target, boolean rename) {
			try {
				// When rename is false the copy goes to a "_N" name from newFileName, so the file
				// written can differ from the target passed in and the caller is not told which
				// name was used.
				if (target.exists()) {
					if (rename)
						target.delete();
					else
						target = newFileName(target);
				}
				// The file is copied in 16 KiB chunks; any exception, including a missing source,
				// prints its trace and returns false.
				target.createNewFile();
				FileInputStream fis = new FileInputStream(source);
				FileOutputStream fos = new FileOutputStream(target);
				byte[] buffer = new byte[16384]; // 16KB
				int j = 0;
				while ((j = fis.read(buffer)) > 0) {
					fos.write(buffer, 0, j);
				}
				fis.close();
				fos.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		public static File newFileName(File file) {
			// A null or missing file is returned unchanged, so callers can pass any target and get
			// back a name that is free.
			if (file != null && file.exists()) {
				File tmpf = null;
				String dir = file.getParent();
				String name = file.getName();
				String title = IO.getTitle(name);
				String ext = IO.getExt(name);
				int index = 0;
				StringBuilder sb = new StringBuilder();
				// Tries "_0", "_1" and so on before the extension until a name is free: with
				// report.pdf and report_0.pdf present the result is report_1.pdf; a name without
				// an extension gets just the suffix, as in "photos_0".
				while (true) {
					sb.setLength(0);
					sb.append(title);
					sb.append("_").append(index);
					if (ext.length() > 0)
						sb.append(".").append(ext);
					tmpf = new File(dir, sb.toString());
					if (!tmpf.exists()) {
						break;
					}
					index++;
				}
				return tmpf;
			}
			return file;
		}

		/**
		 * @param source
		 * @param target
		 * @param overWrite
		 *            if false and target exists, a new free name is used
		 * @return true if successful false otherwise
		 */
		public static boolean renameFile(File source, File target, boolean overWrite) {
			// File.equals compares abstract paths, so only the same path string counts as the same
			// file here.
			if (source != null && source.equals(target))
				return true; // the file itself: left as it is
			// Without overwrite a free "_N" name is chosen only when the target exists; with
			// overwrite the target itself is passed on.
			return renameFile(source, !overWrite ? newFileName(target) : target);
		}

		/**
		 * @param source
		 * @param target
		 * @return true if successful false otherwise
		 */

		public static boolean renameFile(File source, File target) {
			if (target == null) {
				return false;
			}
			if (source == null) {
				return false;
			}
			// The source must exist and be readable; otherwise the method returns false without
			// touching the target.
			if (source.exists() && source.canRead()) {
			} else {
				return false;
			}

			// Missing parent directories of the target are created before the move.
			if (!target.getParentFile().exists()) {
				target.getParentFile().mkdirs();
			}
			// renameTo is tried first; the copy-and-delete path below runs only when it fails, for
			// example across file systems.
			if (source.renameTo(target)) {
				return true;
			}
			try {
				// the copy replaces a target that exists, as renameTo does
				boolean r = copyFile(source, target, true);
				if (r) {
					// Success on the fallback needs the target present with non-zero length and
					// the source deleted, so a zero-length source reports false here even after
					// being copied.
					return target.exists() && target.length() > 0 && source.delete();
				} else {
					return r;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		public static boolean deleteDirectory(File directory) {
			try {
				// A plain file or a missing path returns true without deleting anything.
				if (!directory.isDirectory()) {
					return true;
				}
				File[] files = directory.listFiles();
				if (files != null && files.length > 0) {
					// Children are removed depth-first and their results are not checked; the
					// final result is whether the directory itself could be removed, which fails
					// if any child remains.
					for (File file : files) {
						if (file.isDirectory()) {
							deleteDirectory(file);
						} else {
							file.delete();
						}
					}
				}
				return directory.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		public static boolean deleteFile(File file) {
			return file.delete();
		}

		public static void copyDirectory(File source, File target, FileFilter filter) throws IOException {
			List<String> excludeList = null;
			// When the target lies inside the source, the canonical paths that the first-level
			// copies will take are recorded, so that when the walk later enters the target it
			// skips those fresh copies instead of copying them again.
			if (target.getCanonicalPath().startsWith(source.getCanonicalPath())) {
				File[] files = null;
				if (filter == null) {
					files = source.listFiles();
				} else {
					files = source.listFiles(filter);
				}
				if (files != null && files.length > 0) {
					excludeList = new ArrayList<String>(files.length);
					for (int i = 0; i < files.length; i++) {
						File subFile = new File(target, files[i].getName());
						excludeList.add(subFile.getCanonicalPath());
					}
				}
			}
			doCopyDirectory(source, target, filter, excludeList);
		}

		private static void doCopyDirectory(File source, File target, FileFilter filter, List<String> exclude)
				throws IOException {
			// The target must be, or become, a writable directory; otherwise an IOException is
			// thrown before anything is copied.
			if (target.exists()) {
				if (!target.isDirectory()) {
					throw new IOException("Destination '" + target + "' exists but is not a directory");
				}
			} else {
				if (!target.mkdirs()) {
					throw new IOException("Destination '" + target + "' directory cannot be created");
				}
			}
			if (!target.canWrite()) {
				throw new IOException("Destination '" + target + "' cannot be written to");
			}
			File[] files = null;
			// The filter applies at every level, so it must accept directories for the copy to
			// descend into them.
			if (filter == null) {
				files = source.listFiles();
			} else {
				files = source.listFiles(filter);
			}
			if (files == null) { // null if security restricted
				throw new IOException("Failed to list contents of " + source);
			}
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				File targetFile = new File(target, file.getName());
				if (exclude == null || !exclude.contains(files[i].getCanonicalPath())) {
					if (files[i].isDirectory()) {
						doCopyDirectory(file, targetFile, filter, exclude);
					} else {
						// Files go through copyFile without overwrite, so existing files in the
						// target are kept and the copy gets a "_N" name; its boolean result is not
						// checked, so one failed file does not stop the walk.
						copyFile(file, targetFile, false);
					}
				}
			}
		}

		public static void moveDirectory(File src, File targetDir) {
			// The destination is targetDir/<source name>, given a "_N" suffix if that path already
			// exists, so an existing folder is never merged into.
			targetDir = newFileName(new File(targetDir.getAbsolutePath(), src.getName()));
			if (!src.renameTo(targetDir)) {
				try {
					Log.i("FileUtils", "renaming failed...copying files");
					// Fallback when renameTo fails: copy everything, then delete the source; any
					// exception is only printed, and nothing is returned to the caller.
					copyDirectory(src, targetDir, null);
					deleteDirectory(src);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * @return true when every file was moved
		 */
		public static boolean mergeMoveDirectory(File src, File targetDir) {
			// Unlike moveDirectory, an existing targetDir/<source name> is merged into and files
			// there with the same relative path are overwritten.
			targetDir = new File(targetDir, src.getName());
			boolean moved = true;
			ArrayList<File> fileTree = generateFileTree(src);
			// Each file's path has its source prefix replaced once, so with src /sd/A and
			// targetDir /sd/B the file /sd/A/x/y.txt moves to /sd/B/A/x/y.txt. The loop continues
			// after a failure, and only files are listed, so source directories are left in place.
			for (File file : fileTree) {
				moved &= IO.renameFile(file,
						new File(replace(file.getAbsolutePath(), src.getAbsolutePath(), targetDir.getAbsolutePath(), 1)),
						true);
			}
			return moved;
		}

		private static boolean isEmpty(String s) {
			return (s == null || s.length() == 0);
		}

		/**
		 * Replaces at most max occurrences from the left, with a negative max meaning all:
		 * replace("a.a.a", ".", "-", 1) gives "a-a.a". Null or empty text or search string, a null
		 * replacement or a max of zero returns the text unchanged.
		 */
		private static String replace(String text, String searchString, String replacement, int max) {
			if (isEmpty(text) || isEmpty(searchString) || replacement == null || max == 0) {
				return text;
			}
			int start = 0;
			int end = text.indexOf(searchString, start);
			if (end == -1) {
				return text;
			}
			int replLength = searchString.length();
			int increase = replacement.length() - replLength;
			increase = (increase < 0 ? 0 : increase);
			// Only sizes the buffer up front, allowing for the growth of up to 64 replacements, or
			// 16 when max is unlimited; the result does not depend on it.
			increase *= (max < 0 ? 16 : (max > 64 ? 64 : max));
			StringBuilder buf = new StringBuilder(text.length() + increase);
			while (end != -1) {
				buf.append(text.substring(start, end)).append(replacement);
				start = end + replLength;
				if (--max == 0) {
					break;
				}
				end = text.indexOf(searchString, start);
			}
			buf.append(text.substring(start));
			return buf.toString();
		}

		private static ArrayList<File> generateFileTree(File src) {
			ArrayList<File> ret = new ArrayList<File>();
			// Collects regular files only, depth-first in listFiles order; a non-directory source
			// gives an empty list.
			if (src.isDirectory()) {
				File[] files = src.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile()) {
							ret.add(file);
						} else if (file.isDirectory()) {
							ret.addAll(generateFileTree(file));
						}
					}
				}
			}
			return ret;
		}

		/**
		 * @return false when the archive could not be written whole
		 */
		public static boolean createZip(ArrayList<File> fileNames, File tmpZip) {
			// Entries are written with the stream's default compression through a 1 KiB buffer.
			int BUFFER = 1024;
			try {
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmpZip));
				byte data[] = new byte[BUFFER];

				for (File file : fileNames) {
					FileInputStream fi = new FileInputStream(file);
					// Entries carry only the bare file name. Two inputs with the same name make
					// putNextEntry throw, and that failure, like any IOException here, leaves the
					// archive incomplete and returns false.
					ZipEntry entry = new ZipEntry(file.getName());
					out.putNextEntry(entry);
					int count;
					while ((count = fi.read(data)) > 0) {
						out.write(data, 0, count);
					}
					out.closeEntry();
					fi.close();
				}

				out.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		public static boolean checkSd() {
			boolean exist = true;
			String SDstate = Environment.getExternalStorageState();
			// Only the MEDIA_MOUNTED state counts, so storage mounted read-only reports false.
			if (!SDstate.equals(Environment.MEDIA_MOUNTED)) {
				exist = false;
			}
			return exist;
		}

		/**
		 * Matches any character that is not a word character, whitespace or hyphen; \w is
		 * ASCII-only by default, so accented letters match too.
		 */
		private final static String pat = "[^\\w\\s-]";

		public static String getSafeFilename(String f) {
			if (f == null || f.equals(""))
				return "";
			// Each such character becomes a space before trimming, so "my:file?.txt" gives "my
			// file  txt" and the extension dot is lost as well.
			return f.replaceAll(pat, " ").trim();
		}
	}

	public static class Filters {

		public static FileFilter nonHiddenFilter() {
			return new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// A leading dot marks a hidden entry.
					if (!pathname.getName().startsWith("."))
						return true;
					else
						return false;
				}
			};
		}

		public static FileFilter imagesOnlyFilter() {
			return new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// Directories are accepted alongside images so a listing or recursive copy can
					// still descend into folders; the extension test runs on the absolute path.
					if (Mime.isImage(pathname.getAbsolutePath()) || pathname.isDirectory())
						return true;
					else
						return false;
				}
			};
		}

		public static FilenameFilter imagesOnlyFilenameFilter() {
			return new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					// Only the name is checked, so directories pass only if their name itself ends
					// in an image extension.
					if (Mime.isImage(filename))
						return true;
					else
						return false;
				}
			};
		}

		public static FileFilter nonHiddenFoldersFilter() {
			return new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory() && !pathname.getName().startsWith("."))
						return true;
					else
						return false;
				}
			};
		}

		public static FileFilter nonHiddenFileFilter() {
			return new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// Accepts only regular files whose name does not start with a dot; directories
					// are rejected.
					if (pathname.isFile() && !pathname.getName().startsWith("."))
						return true;
					else
						return false;
				}
			};
		}

		public static FilenameFilter nonHiddenFileNameFilter() {
			return new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					if (filename.startsWith("."))
						return false;
					return true;
				}
			};
		}

		public static FileFilter onlyFolders() {
			return new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory())
						return true;
					return false;
				}
			};
		}

		public static FileFilter extensionFilter(final String ext) {
			return new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					// Plain case-sensitive suffix test on the full path, so ".jpg" does not match
					// "A.JPG" and an ext without a dot also matches names like "xjpg".
					if (pathname.getAbsolutePath().endsWith(ext))
						return true;
					return false;
				}
			};
		}

		public static FilenameFilter extensionNameFilter(final String ext) {
			return new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					if (filename.endsWith(ext))
						return true;
					return false;
				}
			};
		}
	}

	public static final String getTextFromFile(File f) throws IOException {

		// Opening happens outside the try, so a missing file throws to the caller; read failures
		// inside are swallowed and the text read so far is returned.
		FileInputStream fis = new FileInputStream(f);
		BufferedReader reader = null;
		StringBuilder sb = null;
		try {
			// InputStreamReader without a charset decodes with the platform default.
			reader = new BufferedReader(new InputStreamReader(fis));

			sb = new StringBuilder();

			String line = null;

			while ((line = reader.readLine()) != null) {

				// Each line gets "\n" appended, including the last, and readLine strips "\r\n" or
				// "\r", so line endings come back normalised.
				sb.append(line).append("\n");

			}

		} catch (Exception | Error e) {
		} finally {
			fis.close();
		}
		return sb != null ? sb.toString() : null;
	}

	public static boolean writeStringToFile(String text, File f) {
		// Writes in replace mode, not append.
		return writeStringToFile(text, f, false);
	}

	/**
	 * @return false when the text could not be written
	 */
	public static boolean writeStringToFile(String text, File f,
			boolean append) {

		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			if (!f.exists()) {
				// createNewFile does not create parent directories; a missing parent makes it
				// throw and the method return false.
				f.createNewFile();
			}
			// With append false the file is truncated.
			fw = new FileWriter(f, append);
			bw = new BufferedWriter(fw);
			bw.write(text);
			// close flushes the buffered text into the file, so the write is complete only once
			// this returns.
			bw.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	public static String serializeToLine(ArrayList<String> list) {
		StringBuilder sb = new StringBuilder();
		// Every item is followed by a colon, the last included: ["a", "b"] gives "a:b:" and an
		// empty list gives "". An item containing a colon will come back as separate items.
		for (String item : list) {
			sb.append(item).append(":");
		}
		return sb.toString();
	}

	public static ArrayList<String> deserializeToList(String data) {
		// split drops trailing empty strings, and the check below drops blank items between
		// colons, so "a::b:" gives [a, b]; kept items are not trimmed, so " x " stays " x ".
		String[] items = data.split(":");
		ArrayList<String> list = new ArrayList<String>();
		for (String item : items) {
			if (item.trim().length() > 0)
				list.add(item);
		}
		return list;
	}

}
