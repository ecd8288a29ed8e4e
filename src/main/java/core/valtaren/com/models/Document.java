/*
 * Represents one file or folder item and adds presentation helpers on top of the Content fields.
 * An item is built from JSON, copied field by field, or carried through a Parcel. The JSON
 * constructor normalises a few values: it trims the id to its last path segment, gives folders
 * size -1, and derives the short path from the full path. The size text, icon lookup and
 * comparators rely on these values. The static comparators sort by name, by three date formats or
 * by size, and writeToParcel must stay in step with the Parcel constructor.
 */
package core.valtaren.com.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.R;
import core.valtaren.com.network.ValtarenNetworkManager;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Document extends Content implements Parcelable, Serializable {

    private String mText = "";
    private String mCls = "";
    private String mAlbumName = "";
    private boolean mLeaf = false;
    private boolean mAllowDrag = false;
    /**
     * Boxed so it can pass through writeValue/readValue. Folders hold -1, which getStringSize
     * turns into an empty string and sizeComparator sorts ahead of any non-negative size.
     */
    protected Long mSize = 0L;
    private String mFolferId = "";
    private boolean mIsFolder = false;
    private String mThumbnail = "";
    protected String mName = "";
    protected String mPath = "";
    protected String mFullPath = "";
    private int mBackupFlag = -1;
    private String mNdocurl = "";
    private String mDocurl = "";
    private String mCreate = "";
    private String mUrl = "";
    private String mXenAppLauncherURI = "";
    private String mPreviewUrl = "";
    /**
     * Never set from JSON; only setLocal, setFilesToLocal or a Parcel read fill it, so items
     * parsed from JSON start as false.
     */
    private boolean isLocal;
    private String pathToUpload = "";

    /**
     * Sets the type here to match the JSON path, where Content's constructor assigns
     * TYPE_DOCUMENT.
     */
    public Document() {
        mType = TYPE_DOCUMENT;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    /**
     * Flags every item in place and returns the same list instance; an empty list comes back
     * unchanged.
     */
    public static ArrayList<Document> setFilesToLocal(ArrayList<Document> documents, boolean isLocal) {
        for (Document doc : documents) {
            doc.setLocal(isLocal);
        }

        return documents;
    }

    @Override
    protected Document clone() {
        // Builds a new Document and assigns each listed field, so a field added to the class is
        // not copied unless it is also assigned here. Object.clone is not called, so Cloneable is
        // not required.
        Document mClone = new Document();
        mClone.mDate = this.mDate;
        mClone.mText = this.mText;
        mClone.mCls = this.mCls;
        mClone.mAlbumName = this.mAlbumName;
        mClone.mProvider = this.mProvider;
        mClone.mLeaf = this.mLeaf;
        mClone.mAllowDrag = this.mAllowDrag;
        mClone.mSize = this.mSize;
        mClone.mFolferId = this.mFolferId;
        mClone.mId = this.mId;
        mClone.mIsFolder = this.mIsFolder;
        mClone.mThumbnail = this.mThumbnail;
        mClone.mName = this.mName;
        mClone.mFullPath = this.mFullPath;
        mClone.mPath = this.mPath;
        mClone.mBackupFlag = this.mBackupFlag;
        mClone.mAccount = this.mAccount;
        mClone.mUniqueProviderId = this.mUniqueProviderId;
        mClone.mNdocurl = this.mNdocurl;
        mClone.mDocurl = this.mDocurl;
        mClone.mCreate = this.mCreate;
        mClone.mUrl = this.mUrl;
        mClone.mXenAppLauncherURI = this.mXenAppLauncherURI;
        mClone.mPreviewUrl = this.mPreviewUrl;
        mClone.mType = this.mType;
        mClone.pathToUpload = this.pathToUpload;

        return mClone;
    }

    /**
     * super fills the Content fields first, so mId is already set when it is trimmed below.
     */
    public Document(JSONObject jsonDocument) {
        super(jsonDocument);

        mText = jsonDocument.optString("text");
        mCls = jsonDocument.optString("cls");
        mAlbumName = jsonDocument.optString("albumName");
        mLeaf = jsonDocument.optBoolean("leaf");
        mAllowDrag = jsonDocument.optBoolean("allowDrag");
        mSize = jsonDocument.optLong("size", 0);
        mFolferId = jsonDocument.optString("folderId");

        // Keeps only the text after the last slash, e.g. "root/docs/123" becomes "123". An id with
        // no slash stays unchanged, and so does one ending in a slash such as "root/docs/".
        int offset = mId.lastIndexOf("/");
        if (offset >= 0 && offset + 1 < mId.length()) {
            mId = mId.substring(offset + 1);
        }

        mIsFolder = jsonDocument.optBoolean("isFolder");
        // Folders get size -1 whatever "size" held; the size text and size ordering depend on that
        // marker.
        if (mIsFolder) {
            mSize = -1L;
        }
        mThumbnail = jsonDocument.optString("thumbnail");
        mName = jsonDocument.optString("name");
        mFullPath = jsonDocument.optString("path");
        // Drops the first two characters of the full path, e.g. "xy/docs/a.txt" gives
        // "/docs/a.txt"; a full path of two characters or fewer leaves mPath empty.
        if (mFullPath.length() > 2) {
            mPath = mFullPath.substring(2);
        }

        mBackupFlag = jsonDocument.optInt("backupFlag", -1);
        mNdocurl = jsonDocument.optString("ndocurl");
        mDocurl = jsonDocument.optString("docurl");
        mCreate = jsonDocument.optString("create");
        mXenAppLauncherURI = jsonDocument.optString("editurl");
        mUrl = jsonDocument.optString("url");
        mPreviewUrl = jsonDocument.optString("previewURL");
    }

    /**
     * super(in) reads the base fields first, then the Document fields follow. The base fields are
     * then read a second time at the end, overwriting the first copy. This matches writeToParcel,
     * which writes them both before and after, and any change must keep both sequences identical.
     */
    protected Document(Parcel in) {
        super(in);
        mText = in.readString();
        mCls = in.readString();
        mAlbumName = in.readString();
        mLeaf = in.readByte() != 0;
        mAllowDrag = in.readByte() != 0;
        // readValue pairs with writeValue, which stores a type tag, so a null size survives the
        // round trip.
        mSize = (Long) in.readValue(Long.class.getClassLoader());
        mFolferId = in.readString();
        mIsFolder = in.readByte() != 0;
        mThumbnail = in.readString();
        mName = in.readString();
        mPath = in.readString();
        mFullPath = in.readString();
        mBackupFlag = in.readInt();
        mNdocurl = in.readString();
        mDocurl = in.readString();
        mCreate = in.readString();
        mUrl = in.readString();
        mXenAppLauncherURI = in.readString();
        mPreviewUrl = in.readString();
        isLocal = in.readByte() != 0;
        pathToUpload = in.readString();
        mId = in.readString();
        mDate = in.readString();
        mAccount = in.readString();
        mUniqueProviderId = in.readInt();
        mParentId = in.readInt();
        mType = in.readInt();
        mProvider = in.readString();
    }

    public String getText() {
        return mText;
    }

    /**
     * Appends the full path directly to the network manager's base URL, with no separator added.
     */
    public String getPlayOnlineUrl() {
        return ValtarenNetworkManager.DOCUMENT_PLAYONLINE_URL() + getFullPath();
    }

    public void setText(String text) {
        mText = text;
    }

    public String getCls() {
        return mCls;
    }

    public void setCls(String cls) {
        mCls = cls;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }

    public boolean isLeaf() {
        return mLeaf;
    }

    public void setLeaf(boolean leaf) {
        mLeaf = leaf;
    }

    public boolean isAllowDrag() {
        return mAllowDrag;
    }

    public void setAllowDrag(boolean allowDrag) {
        mAllowDrag = allowDrag;
    }

    public Long getSize() {
        return mSize;
    }

    public void setSize(Long size) {
        mSize = size;
    }

    /**
     * Picks a unit by binary thresholds and divides once. For example, 500 gives "500 bytes", 1536
     * gives "1.5 KB", and 5,000,000 gives 4.768 MB, shown as "4.77 MB". Zero and negative sizes
     * such as folders give "". Unboxing requires mSize to be non-null, and the decimal separator
     * follows the default locale.
     */
    public String getStringSize() {
        double size = mSize;
        String sizeString;
        DecimalFormat df3 = new DecimalFormat("#.###");
        DecimalFormat df2 = new DecimalFormat("#.##");
        DecimalFormat df1 = new DecimalFormat("#.#");

        if (mSize <= 0) sizeString = "";
        else if (mSize < 1024) sizeString = String.format("%s bytes", df1.format(size));
        else if (mSize < 1048576) {
            size = size / 1024;
            sizeString = String.format("%s KB", df1.format(size));
        } else if (mSize < 1073741824) {
            size = size / (1024 * 1024);
            sizeString = String.format("%s MB", df2.format(size));
        } else {
            // 1024 * 1024 * 1024 is 1073741824, still within int range, and dividing the double
            // keeps the fraction.
            size = size / (1024 * 1024 * 1024);
            sizeString = String.format("%s GB", df3.format(size));
        }

        return sizeString;
    }

    public String getPathToUpload() {
        return pathToUpload;
    }

    public void setPathToUpload(String pathToUpload) {
        this.pathToUpload = pathToUpload;
    }

    public String getFolferId() {
        return mFolferId;
    }

    public void setFolferId(String folferId) {
        mFolferId = folferId;
    }

    public boolean isFolder() {
        return mIsFolder;
    }

    public void setIsFolder(boolean isFolder) {
        mIsFolder = isFolder;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getFullPath() {
        return mFullPath;
    }

    public void setFullPath(String fullPath) {
        mFullPath = fullPath;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public int getBackupFlag() {
        return mBackupFlag;
    }

    public void setBackupFlag(int backupFlag) {
        mBackupFlag = backupFlag;
    }

    public String getNdocurl() {
        return mNdocurl;
    }

    public void setNdocurl(String ndocurl) {
        mNdocurl = ndocurl;
    }

    public String getDocurl() {
        return mDocurl;
    }

    public void setDocurl(String docurl) {
        mDocurl = docurl;
    }

    /**
     * Replaces an empty value with a fixed launcher URI and stores it. Later calls and
     * writeToParcel then see that fallback instead of an empty string.
     */
    public String getXenAppURI() {
        if (mXenAppLauncherURI.equals(""))
            mXenAppLauncherURI = "citrixreceiver://launchapp?pid=2&inname=CitrixCloud%3AUnifiedLauncher&LCmdLine=";
        return mXenAppLauncherURI;
    }

    public void setXenAppURI(String docurl) {
        mXenAppLauncherURI = docurl;
    }

    public String getCreate() {
        return mCreate;
    }

    public void setCreate(String create) {
        this.mCreate = create;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getPreviewUrl() {
        return mPreviewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.mPreviewUrl = previewUrl;
    }

    /**
     * Lowercases the text after the last dot and looks it up in Android's MimeTypeMap. It returns
     * null when there is no dot, when the only dot is first as in ".profile", or when the
     * extension is unknown.
     */
    public String getMimeType() {
        String mimeType = null;

        int index = mName.lastIndexOf('.');
        if (index > 0) {
            String extension = mName.substring(index + 1);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.getDefault()));
        }

        return mimeType;
    }

    /**
     * Looks for a drawable named after the lowercased extension, e.g. "Report.PDF" looks for
     * "pdf". getIdentifier returns 0 when no such resource exists, so the generic file icon stays,
     * as it does for names without an extension or with a trailing dot.
     */
    public int getIconId() {
        if (mIsFolder) {
            return R.drawable.folder;
        } else {
            int id = R.drawable.file;
            int index = mName.lastIndexOf('.');
            if (index > 0 && index + 1 < mName.length()) {
                String extension = mName.substring(index + 1);
                int extensionIconId = ValtarenCoreApplication.getAppContext().getResources().getIdentifier(extension.toLowerCase(Locale.getDefault()), "drawable", ValtarenCoreApplication.getAppContext().getPackageName());
                if (extensionIconId > 0) {
                    id = extensionIconId;
                }
            }

            return id;
        }
    }

    /**
     * Orders by name ignoring case, so "apple" and "Apple" compare equal.
     */
    public static final Comparator<Document> nameComparator = new Comparator<Document>() {

        public int compare(Document object1, Document object2) {
            return (object1.getName().compareToIgnoreCase(object2.getName()));
        }
    };

    /**
     * Parses both date strings again on every comparison. A string that fails to parse counts as
     * null, nulls sort before parsed dates, and two nulls compare equal.
     */
    public static final Comparator<Document> fullDateComparator = new Comparator<Document>() {
        @Override
        public int compare(Document object1, Document object2) {
            Date date1 = object1.getFullDate();
            Date date2 = object2.getFullDate();

            int result;

            if (date1 != null && date2 != null) {
                result = date1.compareTo(date2);
            } else if (date1 == null && date2 != null) {
                result = -1;
            } else if (date1 != null && date2 == null) {
                result = 1;
            } else {
                result = 0;
            }

            return result;
        }
    };

    /**
     * Same null-first rule as fullDateComparator, using getSDDate's month-name pattern.
     */
    public static final Comparator<Document> SD_DateComparator = new Comparator<Document>() {
        @Override
        public int compare(Document object1, Document object2) {
            Date date1 = object1.getSDDate();
            Date date2 = object2.getSDDate();

            int result;

            if (date1 != null && date2 != null) {
                result = date1.compareTo(date2);
            } else if (date1 == null && date2 != null) {
                result = -1;
            } else if (date1 != null && date2 == null) {
                result = 1;
            } else {
                result = 0;
            }

            return result;
        }
    };

    /**
     * Same null-first rule again, using getDate's two-digit-year pattern.
     */
    public static final Comparator<Document> dateComparator = new Comparator<Document>() {
        @Override
        public int compare(Document object1, Document object2) {
            Date date1 = object1.getDate();
            Date date2 = object2.getDate();

            int result;

            if (date1 != null && date2 != null) {
                result = date1.compareTo(date2);
            } else if (date1 == null && date2 != null) {
                result = -1;
            } else if (date1 != null && date2 == null) {
                result = 1;
            } else {
                result = 0;
            }

            return result;
        }
    };

    /**
     * Compares the boxed sizes, so folders (-1) come before files; both sizes must be non-null.
     */
    public static final Comparator<Document> sizeComparator = new Comparator<Document>() {

        public int compare(Document object1, Document object2) {
            return object1.getSize().compareTo(object2.getSize());
        }
    };

    /**
     * Treats two documents as the same item when full path and name both match exactly, case
     * included, ignoring id and every other field.
     */
    public static boolean isEquel(Document doc1, Document doc2) {
        return (doc1.getFullPath().equals(doc2.getFullPath()) && doc1.getName().equals(doc2.getName()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // super writes the base fields first; they are written again after the Document fields,
        // and Document(Parcel) reads in exactly this sequence.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mText);
        dest.writeString(this.mCls);
        dest.writeString(this.mAlbumName);
        dest.writeByte(this.mLeaf ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mAllowDrag ? (byte) 1 : (byte) 0);
        dest.writeValue(this.mSize);
        dest.writeString(this.mFolferId);
        dest.writeByte(this.mIsFolder ? (byte) 1 : (byte) 0);
        dest.writeString(this.mThumbnail);
        dest.writeString(this.mName);
        dest.writeString(this.mPath);
        dest.writeString(this.mFullPath);
        dest.writeInt(this.mBackupFlag);
        dest.writeString(this.mNdocurl);
        dest.writeString(this.mDocurl);
        dest.writeString(this.mCreate);
        dest.writeString(this.mUrl);
        dest.writeString(this.mXenAppLauncherURI);
        dest.writeString(this.mPreviewUrl);
        dest.writeByte(this.isLocal ? (byte) 1 : (byte) 0);
        dest.writeString(this.pathToUpload);
        dest.writeString(this.mId);
        dest.writeString(this.mDate);
        dest.writeString(this.mAccount);
        dest.writeInt(this.mUniqueProviderId);
        dest.writeInt(this.mParentId);
        dest.writeInt(this.mType);
        dest.writeString(this.mProvider);
    }

    /**
     * Lets Android rebuild Document instances, base fields included, through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel source) {
            return new Document(source);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
}
