/*
 * Holds the fields shared by collected items: id, date string, account, provider ids, type and
 * provider name. These fields are filled from JSON, read from an Android Parcel, or turned into
 * Date values. The Parcel constructor must read in exactly the order writeToParcel writes. The
 * three date getters each parse the same stored date string with their own pattern and return null
 * when it does not fit. getUniqueProviderId prefers the parent id over the item's own provider id.
 */
package core.valtaren.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Base class to represent the content that the app collects
 */
public class Content implements Parcelable {

    /**
     * Type codes are distinct bits, so TYPE_ALL (7) equals TYPE_PHOTO | TYPE_EMAIL | TYPE_DOCUMENT
     * (1 | 2 | 4).
     */
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_DOCUMENT = 4;
    public static final int TYPE_ALL = 7;

    public static final String PHOTO_RESULT = "1";
    public static final String EMAIL_RESULT = "6";
    public static final String DOCUMENT_RESULT = "7";

    /**
     * Defaults are empty strings and -1, so an object from the no-arg constructor holds no nulls
     * until a setter or a Parcel read supplies one.
     */
    protected String mId = "";
    protected String mDate = "";
    protected String mAccount = "";
    protected int mUniqueProviderId = -1;
    protected int mParentId = -1;
    protected int mType = -1;
    protected String mProvider = "";

    public Content() {
    }

    /**
     * Reads three strings, three ints, then the provider string, mirroring writeToParcel; a change
     * on either side must be made on the other too.
     */
    protected Content(Parcel in) {
        mId = in.readString();
        mDate = in.readString();
        mAccount = in.readString();
        mUniqueProviderId = in.readInt();
        mParentId = in.readInt();
        mType = in.readInt();
        mProvider = in.readString();
    }

    /**
     * optString turns a missing key into an empty string and optInt falls back to -1. The date
     * comes from the "update" key, and the type is set to TYPE_DOCUMENT whatever the JSON holds.
     */
    public Content(JSONObject jsonObject) {
        mId = jsonObject.optString("id");
        mDate = jsonObject.optString("update");
        mAccount = jsonObject.optString("account");
        mUniqueProviderId = jsonObject.optInt("uniqueProviderId", -1);
        mParentId = jsonObject.optInt("parentId", -1);
        mType = TYPE_DOCUMENT;
        mProvider = jsonObject.optString("provider");
    }

    public int getType() {
        return mType;
    }

    /**
     * Parses mDate as month/day/four-digit year with 12-hour time, seconds and AM/PM, e.g.
     * "03/14/2021 02:05:09 PM". On a mismatch it prints the stack trace and returns null. A new
     * formatter per call avoids sharing SimpleDateFormat state, and the AM/PM text is matched in
     * the default locale.
     */
    public Date getFullDate() {
        Date contentDate = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
        try {
            contentDate = simpleDateFormat.parse(mDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return contentDate;
    }

    /**
     * Same approach as getFullDate with a two-digit year and no seconds, e.g. "03/14/21 02:05 PM".
     */
    public Date getDate() {
        Date contentDate = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy hh:mm aa");
        try {
            contentDate = simpleDateFormat.parse(mDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return contentDate;

    }

    /**
     * Parses an abbreviated month-name form such as "Mar 14, 2021"; the month name must match the
     * default locale's short names.
     */
    public Date getSDDate() {
        Date contentDate = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy");
        try {
            contentDate = simpleDateFormat.parse(mDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return contentDate;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    /**
     * A positive parent id wins: parent 12 with own id 5 gives 12, while a parent of 0 or -1 gives
     * 5.
     */
    public int getUniqueProviderId() {
        if (mParentId > 0) {
            return mParentId;
        } else {
            return mUniqueProviderId;
        }
    }

    public void setUniqueProviderId(int uniqueProviderId) {
        mUniqueProviderId = uniqueProviderId;
    }

    public String getDateString() {
        return mDate;
    }

    public void setDateString(String date) {
        this.mDate = date;
    }

    public String getProvider() {
        return mProvider;
    }

    public void setProvider(String provider) {
        this.mProvider = provider;
    }

    public int getmParentId() {
        return mParentId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mDate);
        dest.writeString(mAccount);
        dest.writeInt(mUniqueProviderId);
        dest.writeInt(mParentId);
        dest.writeInt(this.mType);
        dest.writeString(mProvider);
    }

    /**
     * Rebuilds only the base fields, so a subclass that adds fields needs its own CREATOR, as
     * Document has.
     */
    public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
        @Override
        public Content createFromParcel(android.os.Parcel source) {
            return new Content(source);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };
}
