package de.elrolio.citypizzaHallet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * downloadFile, saveFile and getPathFromFileName do no I/O. They return a File for the given
 * string, true, and "" respectively.
 */
public class FileManager {

    public File downloadFile(String sURL) {

        File fFile = new File(sURL);

        return fFile;
    }

    public Boolean saveFile(File fFile, String sToPath) {

        return true;
    }

    public String getPathFromFileName(String sFileName) {

        return "";
    }

    public Bitmap readFile(String sFromPath) {
        {
            File imgFile = new  File(sFromPath);

            File sdcard = Environment.getExternalStorageDirectory();
            // The path is resolved relative to external storage, not used as given. decodeFile
            // returns null if the file is missing or cannot be decoded.
            File file = new File(sdcard.getAbsolutePath(), sFromPath);

            Bitmap image = BitmapFactory.decodeFile(String.valueOf(file));
            return image;
        }
    }

}
