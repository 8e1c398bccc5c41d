/*
 * Static fields holding process-wide shared state: a video file list, two flags and a string
 * array.
 */
package com.ixravel.objects;

import com.ixravel.audio.VideoFile;

import java.util.ArrayList;

public class SingleTon
{

	public static ArrayList<VideoFile> videoFiles;
	public static boolean isCaught;

	public static boolean isSMS;

	public static String[] filesList;

}
