/*
 * Every byte transfer goes through copy, which closes both streams. Failures come back as null or
 * false, not as exceptions. readFile and getPathFromFileName resolve names under the external
 * storage root, while saveFile writes to the path exactly as given.
 */
package de.elrolio.citypizzaHallet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads, saves, locates and reads image files. File names are relative to external storage.
 */
public class FileManager {

    /**
     * GETs the URL into a new temporary file; null when the download fails.
     */
    public File downloadFile(String sURL) {
        try {
            // A null suffix gives the temp file the ".tmp" suffix in the default temporary
            // directory.
            File fFile = File.createTempFile("download", null);
            copy(new URL(sURL).openStream(), fFile);
            return fFile;
        } catch (IOException e) {
            return null;
        }
    }

    public Boolean saveFile(File fFile, String sToPath) {
        try {
            // sToPath is used as given, not resolved against external storage.
            copy(new FileInputStream(fFile), new File(sToPath));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getPathFromFileName(String sFileName) {

        return new File(Environment.getExternalStorageDirectory(), sFileName).getAbsolutePath();
    }

    private static void copy(InputStream in, File fTo) throws IOException {
        // The passed-in stream is bound to a resource variable so that it is closed with the
        // output, even when reading or writing throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(fTo)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream. Writing only n bytes keeps stale data from the
            // last, partly filled buffer out of the file.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    public Bitmap readFile(String sFromPath) {
        File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard.getAbsolutePath(), sFromPath);

        // decodeFile returns null when the file is missing or cannot be decoded as an image.
        return BitmapFactory.decodeFile(String.valueOf(file));
    }

}
