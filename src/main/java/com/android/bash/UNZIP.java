/*
 * Extracts every entry of a zip archive under a target folder and creates folders as needed. Each
 * file's bytes come from the zip stream, which IO.copy reads only up to the end of the current
 * entry.
 */
package com.android.bash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UNZIP {

    // Unpacks the zip file args[0] into the folder args[1].
    public static void unzip(String[] args) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(args[0]))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Entry names are joined to args[1] as they stand, so a name such as bin/x lands
                // in the matching subfolder.
                File file = new File(args[1], entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // Only out is closed here; zip stays open so the loop can move on to the next
                    // entry.
                    IO.copy(zip, out);
                }
            }
        } catch (Exception e) {
            // An error stops the unpacking at that entry; files already written stay on disk.
            e.printStackTrace();
        }
    }
}
