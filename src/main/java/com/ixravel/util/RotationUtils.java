/*
 * Keeps an album's picture rotations in a hidden file inside the album folder. readRotationFile
 * parses it into a map and writeToRotationFile writes a map back in the same line format,
 * replacing or appending. Errors are printed and swallowed.
 */
package com.ixravel.util;

import com.dalsanex.fileutils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The rotation of each picture of an album, in degrees, kept in a hidden file of the album as one
 * "name=degrees" line per file. Names may hold '=', so the last one splits the line.
 */
public class RotationUtils {
    private static final String ROTATION_FILE = ".rotation";

    public static HashMap<String, Integer> readRotationFile(String albumDir) {
        HashMap<String, Integer> rotation = new HashMap<>();
        File file = new File(albumDir, ROTATION_FILE);
        // A missing file gives an empty map, not an error.
        if (!file.exists()) return rotation;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                int split = line.lastIndexOf('=');
                // split > 0 skips lines with no '=' or with '=' first, so an empty name is never
                // stored; the value is trimmed, so "a=b.jpg= 90" gives name "a=b.jpg" and 90.
                if (split > 0)
                    rotation.put(line.substring(0, split), Integer.parseInt(line.substring(split + 1).trim()));
            }
        } catch (IOException | NumberFormatException e) {
            // A non-numeric value or an I/O error ends the reading here, and the entries parsed
            // before it are still returned.
            e.printStackTrace();
        } finally {
            FileUtils.IO.closeQuietly(reader);
        }
        return rotation;
    }

    public static void writeToRotationFile(String albumDir, HashMap<String, Integer> rotation, boolean append) {
        FileWriter writer = null;
        try {
            // With append false the file is replaced; with true a name can occur twice, and on
            // reading the later line wins because put overwrites.
            writer = new FileWriter(new File(albumDir, ROTATION_FILE), append);
            for (Map.Entry<String, Integer> entry : rotation.entrySet())
                writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.IO.closeQuietly(writer);
        }
    }
}
