/*
 * Holds one photo entry read from a JSON object, with getters and setters for its thumbnail, URL,
 * album and path strings. Every string field starts as an empty string, and the JSON constructor
 * fills them with optString, so absent keys leave empty strings rather than null. The relative
 * path is cut out of the full path once, during construction.
 */
package core.valtaren.com.models;

import org.json.JSONObject;

public class Photo extends Content {

    private String mThumbnail = "";
    private String mPhotoURL = "";
    private String mAlbumName = "";
    private String mAlbumId = "";
    private String mPath = "";
    private String mFullPath = "";
    private String mPhotoName = "";

    public Photo() {
        super ();
        this.mType = TYPE_PHOTO;
    }

    /**
     * Each key is read with optString, which yields an empty string for an absent key. The
     * relative path comes from the last "/photos/" in the full path: for "u/photos/a.jpg" the
     * match starts at 1, so substring(8) gives "/a.jpg", keeping the leading slash. Without such a
     * segment mPath stays empty.
     */
    public Photo(JSONObject jsonProvider) {
        super ();
        mThumbnail = jsonProvider.optString("thumbnail");
        mPhotoURL  = jsonProvider.optString("photoURL");
        mAlbumId   = jsonProvider.optString("albumId");
        mFullPath  = jsonProvider.optString("path");
        int offset = mFullPath.lastIndexOf("/photos/");
        if (offset >= 0 && offset + 7 < mFullPath.length()) {
            mPath = mFullPath.substring(offset + 7);
        }
        mAlbumName = jsonProvider.optString("albumName");
        mPhotoName = jsonProvider.optString("photoName");
        this.mType = TYPE_PHOTO;
    }

    public String getFullPath() {
        return mFullPath;
    }
    public String getAlbumId() {
        return mAlbumId;
    }
    public void setAlbumId(String id) {
        mAlbumId = id;
    }

    /**
     * Only the full path changes here; mPath keeps the value derived in the constructor or set
     * through setPath.
     */
    public void setFullPath(String fullPath) {
        mFullPath = fullPath;
    }

    /**
     * Any non-empty album name marks an album. An entry built with the no-argument constructor is
     * not an album until setAlbumName gives it a name.
     */
    public boolean isAlbum() {
        return mAlbumName.length() > 0;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String mThumbnail) {
        this.mThumbnail = mThumbnail;
    }

    public String getPhotoURL() {
        return mPhotoURL;
    }

    public void setPhotoURL(String mPhotoURL) {
        this.mPhotoURL = mPhotoURL;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String mPath) {
        this.mPath = mPath;
    }

    public String getPhotoName() {
        return mPhotoName;
    }

    public void setPhotoName(String mPhotoName) {
        this.mPhotoName = mPhotoName;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String mAlbumName) {
        this.mAlbumName = mAlbumName;
    }
}
