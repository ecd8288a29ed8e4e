package core.valtaren.com.network;

/**
 * Names the disk-cache file of a downloaded image after its URL.
 */
public class ImageDownloader {

    /**
     * The URL with every character that is not safe in a file name replaced by "_", so
     * "http://h/a/b.png?x=1" gives "http___h_a_b.png_x_1". A URL ending in ".png" keeps that
     * ending, and the cache stores it as PNG.
     */
    public static String getImageName(String url) {
        if (url == null) {
            return "";
        }
        return url.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
