package core.valtaren.com.utils;

import android.os.Environment;
import android.util.Patterns;

import core.valtaren.com.localfiles.SDFileService;
import core.valtaren.com.models.Document;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Local file helpers and input checks shared by the screens.
 */
public class Utils {

    /**
     * Copies the whole stream and closes both ends.
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n;
        try {
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
                count += n;
            }
            output.flush();
        } finally {
            input.close();
            output.close();
        }
        return count;
    }

    /**
     * Creates the folder under parentPath, or under the SD card root when parentPath is null.
     */
    public static boolean createFolderOnSDcard(String parentPath, String name) {
        if (parentPath == null) {
            parentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return SDFileService.getInstance().createFolder(name, parentPath);
    }

    /**
     * Deletes the local files and folders of the documents; false if any of them stays.
     */
    public static boolean deleteLocalFile(ArrayList<Document> documents) {
        boolean result = true;
        for (Document document : documents) {
            result &= SDFileService.getInstance().deleteDocument(document);
        }
        return result;
    }

    /**
     * Copies the local files of the documents into the folder destPath; folders are not copied.
     */
    public static boolean CopySDFilesToSD(String destPath, ArrayList<Document> documents) {
        boolean result = true;
        for (Document document : documents) {
            File src = new File(document.getFullPath());
            if (src.isFile()) {
                result &= SDFileService.getInstance().copy(src, new File(destPath, src.getName()));
            } else {
                result = false;
            }
        }
        return result;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
