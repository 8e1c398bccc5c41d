/*
 * Helpers for the capture screen: each capture gets a timestamped file in a save folder, image
 * bytes are written to a file, and a recording time is turned into text for display.
 */
package com.ixravel.camera;

import com.ixravel.encodelib.HIPEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class CameraUtils {
    static File createUniqueFile(String destinationFolder, boolean isVideo) {
        // The timestamp has one-second resolution; video names are plain VID_<timestamp>_.mp4,
        // while photo names go through HIPEncoder.encodeName before use.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = (isVideo ? "VID_" + timeStamp + "_.mp4" :
                HIPEncoder.encodeName("JPEG_" + timeStamp + "_.jpg"));
        return new File(destinationFolder, fileName);
    }

    static void writeToDisk(byte[] bytes, File imageFile) throws IOException {
        BufferedOutputStream stream = new BufferedOutputStream(
                new FileOutputStream(imageFile));
        // The finally block closes the stream whether or not the write succeeds, and any
        // IOException goes on to the caller.
        try {
            stream.write(bytes);
            stream.flush();
        } finally {
            stream.close();
        }
    }

    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     */
    static String durationToTimer(long milliSeconds) {
        long MILLI_SECONDS_IN_AN_HOUR = 1000 * 60 * 60;
        // Worked example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, shown as 1:2:05
        // because only the seconds are padded; below an hour the hours part is left out, e.g.
        // 61000 gives 1:01.
        int hours = (int) (milliSeconds / MILLI_SECONDS_IN_AN_HOUR),
                minutes = (int) (milliSeconds % MILLI_SECONDS_IN_AN_HOUR) / (1000 * 60),
                seconds = (int) ((milliSeconds % MILLI_SECONDS_IN_AN_HOUR %
                        (1000 * 60)) / 1000);
        // Prepending 0 to seconds if it is one digit
        String secs = (seconds < 10 ? "0" + seconds : "" + seconds),
                mins = minutes + "", hoursString = (hours > 0 ? hours + ":" : "");
        return hoursString + mins + ":" + secs;
    }
}
