package core.valtaren.com.network;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Utilities required for {@link NetworkManager} to address somewhat complex HTTP interactions.
 */
public class NetworkUtils {
    /**
     * Generate the byte buffer needed to send a multipart/form-data upload request of a JPEG image
     * to the given destination path.
     */
    public static byte[] generatePostBodyForImageUpload(String filename, String destPath, Bitmap image) throws UnsupportedEncodingException, IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Multipart boundary line. The request's Content-Type header must name this same boundary,
        // and the boundary must not occur inside the path value or the image bytes.
        final String bodyString = "--aBcD0EzYfd4f\r\n";
        // Closing delimiter with "--" after the boundary. The leading CRLF ends the image part,
        // because the JPEG bytes are written without one.
        final String endBody = "\r\n--aBcD0EzYfd4f--\r\n";

        // write the first bodyString constant
        os.write(bodyString.getBytes("UTF-8"));

        // write path + path var
        final String pathContentDisp = "Content-Disposition: form-data; name=\"path\"\r\n";
        // The CRLF before the value is the blank line that ends the part headers. The CRLF after
        // it is where the next delimiter line starts.
        final String pathContentDispVal = "\r\n" + destPath + "\r\n";
        os.write(pathContentDisp.getBytes("UTF-8"));
        os.write(pathContentDispVal.getBytes("UTF-8"));
        os.write(bodyString.getBytes("UTF-8"));

        final String fileContentDisp = "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n";
        final String fileContentType = "Content-Type: image/jpg\r\n";
        // The double CRLF ends the part headers, and raw bytes follow directly.
        final String fileContentEnc = "Content-Transfer-Encoding: binary\r\n\r\n";
        os.write(fileContentDisp.getBytes("UTF-8"));
        os.write(fileContentType.getBytes("UTF-8"));
        os.write(fileContentEnc.getBytes("UTF-8"));

        // Quality 100 keeps the most detail. The encoded JPEG is written straight into the
        // in-memory body.
        image.compress(Bitmap.CompressFormat.JPEG, 100, os);

        // write ending body
        os.write(endBody.getBytes("UTF-8"));

        // return the prepared bytes
        return os.toByteArray();
    }

    /**
     * Creates a very simplistic HTTP multipart entity byte array for upload, set to upload to the
     * specified destination path.
     */
    public static byte[] generatePostBodyForUpload(String filename, String destPath, File file) throws Throwable {
        // The whole file is buffered in memory. The body size is the file length plus a few
        // hundred header bytes.
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final String bodyString = "--aBcD0EzYfd4f\r\n";
        final String endBody = "\r\n--aBcD0EzYfd4f--\r\n";

        // write the first bodyString constant
        os.write(bodyString.getBytes("UTF-8"));

        // write path + path var
        final String pathContentDisp = "Content-Disposition: form-data; name=\"path\"\r\n";
        final String pathContentDispVal = "\r\n" + destPath + "\r\n";
        os.write(pathContentDisp.getBytes("UTF-8"));
        os.write(pathContentDispVal.getBytes("UTF-8"));
        os.write(bodyString.getBytes("UTF-8"));

        // Same layout as the image body, except that the file part is named "UploadedFile" rather
        // than "file".
        final String fileContentDisp = "Content-Disposition: form-data; name=\"UploadedFile\"; filename=\"" + filename + "\"\r\n";
        final String fileContentType = "Content-Type: application/octet-stream\r\n";
        final String fileContentEnc = "Content-Transfer-Encoding: binary\r\n\r\n";

        os.write(fileContentDisp.getBytes("UTF-8"));
        os.write(fileContentType.getBytes("UTF-8"));
        os.write(fileContentEnc.getBytes("UTF-8"));

        // stream the file contents from input stream
        FileInputStream is = new FileInputStream(file);
        int bytesRead;
        byte[] buffer = new byte[1024];

        // read returns -1 at end of file. On each pass only the first bytesRead bytes of the
        // buffer are valid.
        try {
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } finally {
            is.close();
        }

        // write ending body
        os.write(endBody.getBytes("UTF-8"));

        // return the prepared bytes
        return os.toByteArray();
    }
}
