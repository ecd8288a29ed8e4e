/*
 * Extends AccountProvider with display, path, status and storage-space details for one document
 * account, filled from a JSON object or a Parcel. The JSON constructor trims the id to its last
 * slash-separated segment and derives a shortened path from the full path. The Parcel constructor
 * and writeToParcel mirror each other field by field after the superclass's share. A static helper
 * turns a byte count, such as the space figures, into a short size label.
 */
package core.valtaren.com.provider;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 *Extension class to handle Provider 'Accounts'.
 */
public class DocumentAccount extends AccountProvider implements Parcelable {

    private static final long serialVersionUID = 6968784005048580750L;

    private String mText = "";
    private String mNurl = "";
    private String mCls = "";
    private String mImage = "";
    private String mStringType = "";
    private boolean allowDrag = false;
    private String mCssProviderName = "";
    private String mStringId = "";
    private String mPath = "";

    private String mFullPath = "";
    private boolean isActive = true;
    /**
     * These numeric fields hold -1 when no value is known; sizeToString turns any negative count
     * into an empty string.
     */
    private int mProviderId = -1;
    private long mSpaceQuota = -1;
    private long mSpaceUsed = -1;

    public DocumentAccount() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the superclass has
     * consumed its own; any mismatch would shift every later value.
     */
    public DocumentAccount(Parcel parcel) {
        super(parcel);
        mText = parcel.readString();
        mNurl = parcel.readString();
        mCls = parcel.readString();
        mImage = parcel.readString();
        mStringType = parcel.readString();
        // Booleans here travel as ints, unlike the superclass's byte-encoded flag; only 1 reads
        // back as true.
        allowDrag = parcel.readInt() == 1;
        mCssProviderName = parcel.readString();
        mStringId = parcel.readString();
        mPath = parcel.readString();
        mFullPath = parcel.readString();
        isActive = parcel.readInt() == 1;
        mProviderId = parcel.readInt();
        mSpaceQuota = parcel.readLong();
        mSpaceUsed = parcel.readLong();
    }

    public DocumentAccount(JSONObject jsonProvider) {
        super(jsonProvider);
        mText = jsonProvider.optString("text");
        mNurl = jsonProvider.optString("nurl");
        mCls = jsonProvider.optString("cls");
        mImage = jsonProvider.optString("image");
        mStringType = jsonProvider.optString("type");
        allowDrag = jsonProvider.optBoolean("allowDrag");
        // Reads the same key the superclass constructor already stored, so the value is unchanged.
        mUrl = jsonProvider.optString("url");
        mCssProviderName = jsonProvider.optString("cssProviderName");
        // Keep only the last segment of the id
        mStringId = jsonProvider.optString("id");
        // For example, "accounts/42" gives offset 8 and keeps "42". An id without a slash, or one
        // like "abc/" where offset + 1 equals the length, is kept whole rather than cut to an
        // empty string.
        int offset = mStringId.lastIndexOf("/");
        if (offset >= 0 && (offset + 1) < mStringId.length()) {
            mStringId = mStringId.substring(offset + 1);
        }
        // Store both the full path and the path without its first two characters
        mFullPath = jsonProvider.optString("path");
        // For example, "//docs" stays "//docs" as the full path and gives "docs" as the path. A
        // full path of two characters or fewer leaves the path at its initial empty string.
        if (mFullPath.length() > 2) {
            mPath = mFullPath.substring(2);
        }
        // When these keys are absent, the defaults keep the account active and mark the provider
        // id and space figures as -1.
        isActive = jsonProvider.optBoolean("active", true);
        mProviderId = jsonProvider.optInt("providerId", -1);
        mSpaceUsed = jsonProvider.optLong("spaceUsed", -1);
        mSpaceQuota = jsonProvider.optLong("spaceQuota", -1);
    }

    //<editor-fold desc="Getters and Setters">
    public String getFullPath() {
        return mFullPath;
    }

    public void setFullPath(String fullPath) {
        this.mFullPath = fullPath;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getnUrl() {
        return mNurl;
    }

    public void setnUrl(String nUrl) {
        this.mNurl = nUrl;
    }

    public String getCls() {
        return mCls;
    }

    public void setCls(String cls) {
        this.mCls = cls;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        this.mImage = image;
    }

    public String getStringType() {
        return mStringType;
    }

    public void setStringType(String type) {
        this.mStringType = type;
    }

    public boolean isAllowDrag() {
        return allowDrag;
    }

    public void setAllowDrag(boolean allowDrag) {
        this.allowDrag = allowDrag;
    }

    public String getCssProviderName() {
        return mCssProviderName;
    }

    public void setCssProviderName(String cssProviderName) {
        this.mCssProviderName = cssProviderName;
    }

    public String getStringId() {
        return mStringId;
    }

    public void setStringId(String id) {
        this.mStringId = id;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    @Override
    public String getUserName() {
        return mUserName;
    }

    @Override
    public void setUserName(String userName) {
        mUserName = userName;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public int getProviderId() {
        return mProviderId;
    }

    public void setProviderId(int providerId) {
        this.mProviderId = providerId;
    }

    public long getSpaseQuota() {
        return mSpaceQuota;
    }

    public void setSpaseQuota(long spaseQuota) {
        this.mSpaceQuota = spaseQuota;
    }

    public long getSpaceUsed() {
        return mSpaceUsed;
    }

    public void setSpaceUsed(long spaceUsed) {
        this.mSpaceUsed = spaceUsed;
    }

    /**
     * Helper method to convert provider size as long value to useable string.
     */
    public static String sizeToString(long docsize) {
        // Each branch divides by the unit's power of 1024 and allows more decimals for larger
        // units. For example, 1536 becomes 1.5 and then "1.5KB", and 5,000,000 becomes about 4.768
        // and then "4.77MB".
        double size = docsize;
        // Formatters
        DecimalFormat df3 = new DecimalFormat("#.###");
        DecimalFormat df2 = new DecimalFormat("#.##");
        DecimalFormat df1 = new DecimalFormat("#.#");

        String sizeString;
        if (docsize < 0) {
            sizeString = "";
        } else if (docsize < 1024)
            sizeString = String.format("%sbytes", df1.format(size));
        else if (docsize < (1024 * 1024)) {
            size /= 1024;
            sizeString = String.format("%sKB", df1.format(size));
        } else if (docsize < (1024 * 1024 * 1024)) {
            size /= (1024 * 1024);
            sizeString = String.format("%sMB", df2.format(size));
        } else {
            // Every count from 1073741824 bytes upward is shown in GB with up to three decimals.
            size /= (1024 * 1024 * 1024);
            sizeString = String.format("%sGB", df3.format(size));
        }
        return sizeString;
    }
    //</editor-fold>

    //<editor-fold desc="Parcelable">
    public static final Creator<DocumentAccount> CREATOR = new Creator<DocumentAccount>() {
        @Override
        public DocumentAccount createFromParcel(Parcel in) {
            // Rebuilds through the Parcel constructor, so it reads this class's layout including
            // the superclass's fields.
            return new DocumentAccount(in);
        }

        @Override
        public DocumentAccount[] newArray(int size) {
            return new DocumentAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the superclass fields first, then these in the same order the Parcel constructor
        // reads them.
        super.writeToParcel(parcel, flags);
        parcel.writeString(mText);
        parcel.writeString(mNurl);
        parcel.writeString(mCls);
        parcel.writeString(mImage);
        parcel.writeString(mStringType);
        parcel.writeInt(allowDrag ? 1 : 0);
        parcel.writeString(mCssProviderName);
        parcel.writeString(mStringId);
        parcel.writeString(mPath);
        parcel.writeString(mFullPath);
        parcel.writeInt(isActive ? 1 : 0);
        parcel.writeInt(mProviderId);
        parcel.writeLong(mSpaceQuota);
        parcel.writeLong(mSpaceUsed);
    }
    //</editor-fold>

}
