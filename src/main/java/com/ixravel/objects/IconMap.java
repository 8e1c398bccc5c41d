/*
 * A static table, filled once when the class loads, that maps a file extension written with its
 * leading dot to a drawable resource id for that file type. Keys are plain lowercase strings, so
 * ".JPG" finds no entry, and a HashMap get returns null for any extension that has no entry.
 * Several types share one icon. The map is public and not final, so other code may add or replace
 * entries.
 */
package com.ixravel.objects;

import com.ixravel.R;

import java.util.HashMap;

public class IconMap
{

	/**
	 * A lookup must use the extension with its dot, such as ".mp4", not "mp4".
	 */
	public static HashMap<String, Integer> iconMap = new HashMap<String, Integer>();

	static
	{
		//images
		iconMap.put(".jpg", R.drawable.ic_file_image_o);
		iconMap.put(".bmp", R.drawable.ic_file_image_o);
		iconMap.put(".gif", R.drawable.ic_file_image_o);
		iconMap.put(".jpeg", R.drawable.ic_file_image_o);
		iconMap.put(".png", R.drawable.ic_file_image_o);
		
		//apk
		iconMap.put(".apk", R.drawable.ic_file_archive_o);
		
		//word
		iconMap.put(".doc", R.drawable.ic_file_word_o);
		iconMap.put(".docx", R.drawable.ic_file_word_o);
		
		//excel
		iconMap.put(".xls", R.drawable.ic_file_excel_o);
		iconMap.put(".xlsx", R.drawable.ic_file_excel_o);
		
		//presentation
		iconMap.put(".ppt", R.drawable.ic_file_powerpoint_o);
		iconMap.put(".pptx", R.drawable.ic_file_powerpoint_o);
		
		// Executables and shell scripts use the same archive icon as .apk and the zip group.
		iconMap.put(".exe", R.drawable.ic_file_archive_o);
		iconMap.put(".sh", R.drawable.ic_file_archive_o);
		
		// HTML files use the same text icon as .txt and .text.
		iconMap.put(".html", R.drawable.ic_file_text_o);
		iconMap.put(".htm", R.drawable.ic_file_text_o);
		
		//zip
		iconMap.put(".zip", R.drawable.ic_file_archive_o);
		iconMap.put(".tar", R.drawable.ic_file_archive_o);
		iconMap.put(".gz", R.drawable.ic_file_archive_o);
		
		//audio
		iconMap.put(".mp3", R.drawable.ic_file_audio_o);
		iconMap.put(".wav", R.drawable.ic_file_audio_o);
		iconMap.put(".midi", R.drawable.ic_file_audio_o);
		iconMap.put(".amr", R.drawable.ic_file_audio_o);
		iconMap.put(".aac", R.drawable.ic_file_audio_o);
		iconMap.put(".m4a", R.drawable.ic_file_audio_o);
		
		//video
		iconMap.put(".mp4", R.drawable.ic_file_video_o);
		iconMap.put(".m4v", R.drawable.ic_file_video_o);
		// Both .3gpp and .3gp map to the video icon, along with .3g2 and .3gpp2.
		iconMap.put(".3gpp", R.drawable.ic_file_video_o);
		iconMap.put(".3g2", R.drawable.ic_file_video_o);
		iconMap.put(".3gpp2", R.drawable.ic_file_video_o);
		iconMap.put(".asf", R.drawable.ic_file_video_o);
		iconMap.put(".mov", R.drawable.ic_file_video_o);
		iconMap.put(".flv", R.drawable.ic_file_video_o);
		iconMap.put(".wmv", R.drawable.ic_file_video_o);
		iconMap.put(".avi", R.drawable.ic_file_video_o);
		iconMap.put(".mkv", R.drawable.ic_file_video_o);
		iconMap.put(".3gp", R.drawable.ic_file_video_o);
		iconMap.put(".mpg", R.drawable.ic_file_video_o);
		iconMap.put(".mpeg", R.drawable.ic_file_video_o);
		
		//pdf
		iconMap.put(".pdf", R.drawable.ic_file_pdf_o);
		
		//text file
		iconMap.put(".txt", R.drawable.ic_file_text_o);
		iconMap.put(".text", R.drawable.ic_file_text_o);
		
	}

}
