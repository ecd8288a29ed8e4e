/*
 * Represents a document returned by a search, built from a JSON result or restored from a Parcel,
 * with three comparators for sorting results by name, size or date. The JSON constructor lets the
 * parent parse the object first, then overwrites shared fields from search-specific keys. When the
 * result has no path, it builds one from the current user's id and the dotted search id.
 * Parcelling writes the parent's fields first and then this class's fields in a fixed order, which
 * the Parcel constructor reads back in the same order.
 */
package core.valtaren.com.models;

import android.os.Parcel;
import android.os.Parcelable;

import core.valtaren.com.user.UserMgr;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class SearchDocument extends Document implements Parcelable {

    /**
     * Orders results alphabetically by name, ignoring case.
     */
    public static final Comparator<SearchDocument> nameComparator = new Comparator<SearchDocument>() {
        @Override
        public int compare(SearchDocument object1, SearchDocument object2) {
            return object1.getName().compareToIgnoreCase(object2.getName());
        }
    };

    public static final Comparator<SearchDocument> sizeComparator = new Comparator<SearchDocument>() {
        @Override
        public int compare(SearchDocument object1, SearchDocument object2) {
            return object1.getSize().compareTo(object2.getSize());
        }
    };


    /**
     * Entries without a date sort before dated ones, and two missing dates count as equal, so
     * compareTo is only reached when both dates exist.
     */
    public static final Comparator<SearchDocument> dateComparator = new Comparator<SearchDocument>() {
        @Override
        public int compare(SearchDocument object1, SearchDocument object2) {
            final Date date1 = object1.getDate();
            final Date date2 = object2.getDate();
            if (date1 != null && date2 != null) {
                return date1.compareTo(date2);
            }
            else if (date1 == null && date2 != null) {
                return -1;
            }
            else if (date1 != null) {
                return 1;
            }
            return 0;
        }
    };

    private String mFolder;

    public static final Parcelable.Creator<SearchDocument> CREATOR =
            new Parcelable.Creator<SearchDocument>() {
                @Override
                public SearchDocument createFromParcel(Parcel source) {
                    return new SearchDocument(source);
                }

                @Override
                public SearchDocument[] newArray(int size) {
                    return new SearchDocument[size];
                }
            };

    /**
     * Values set here replace whatever the parent constructor parsed for the same fields. Account
     * and provider both take the accountName key. mId is not assigned here, so the path built
     * below uses the value the parent constructor gave it.
     */
    public SearchDocument(JSONObject jsonDocument) {
        super(jsonDocument);

        mUniqueProviderId = jsonDocument.optInt("providerId");
        mAccount          = jsonDocument.optString("accountName");
        mProvider         = jsonDocument.optString("accountName");
        mSize             = jsonDocument.optLong("size", 0);
        mType             = TYPE_DOCUMENT;
        mName             = jsonDocument.optString("header");
        mDate             = jsonDocument.optString("date");
        mFullPath         = jsonDocument.optString("path");
        mFolder           = jsonDocument.optString("folder");
        // With no path in the result, one is assembled as pd/<user id>/docs/<id before the
        // dot>/<folder>/<id after the dot>. The folder is the third ";"-separated field of the
        // tag, or "~" when the tag has fewer than three fields. For id "7.abc", user 12 and tag
        // "x;y;inbox" this gives "pd/12/docs/7/inbox/abc". The user id is read from UserMgr, so
        // this branch depends on user info being available there.
        if (mFullPath.isEmpty()) {
            String[] tagParts = jsonDocument.optString("tag").split(";");
            int userID    = UserMgr.getInstance().getUserInfo().getId();
            if (tagParts.length > 2) {
                mFullPath = "pd/"+userID+"/docs/" + searchProviderId(mId) + "/" +tagParts[2] + "/" + searchIdtoId(mId);
            } else {
                mFullPath = "pd/"+userID+"/docs/" + searchProviderId(mId) + "/~/"+searchIdtoId(mId);
            }
        }

        // mPath drops the first two characters of the full path, so "pd/12/docs/7/~/abc" becomes
        // "/12/docs/7/~/abc". A full path of two characters or fewer leaves mPath as the parent
        // set it.
        if (mFullPath.length() > 2) {
            mPath = mFullPath.substring(2);
        }

    }

    /**
     * Returns the part before the first '.', so "7.abc" gives "7". An id with no dot, or one that
     * starts with a dot, is returned whole.
     */
    private String searchProviderId(String id) {
        int idx = id.indexOf('.');
        if (idx > 0) {
            return id.substring(0, idx);
        }
        return id;
    }

    /**
     * Returns everything after the first '.', so "7.a.b" gives "a.b". Ids with no dot, or starting
     * with one, come back unchanged.
     */
    private String searchIdtoId(String id) {
        int idx=id.indexOf('.');
        if (idx>0) {
            return id.substring(idx + 1);
        }
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel values are positional, so these writes must match the reads in the Parcel constructor
     * one for one. The size goes through writeValue so that a null Long can be restored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeValue(mSize);
        dest.writeString(mName);
        dest.writeString(mPath);
        dest.writeString(mFullPath);
        dest.writeString(mId);
        dest.writeString(mDate);
        dest.writeString(mAccount);
        dest.writeInt(mUniqueProviderId);
        dest.writeInt(mParentId);
        dest.writeInt(mType);
        dest.writeString(mProvider);
        dest.writeString(mFolder);

    }

    /**
     * Calls the parent first so that its fields are consumed before this class's, mirroring the
     * order in writeToParcel.
     */
    public SearchDocument(Parcel in) {
        super(in);

        mSize     = (Long)  in.readValue(Long.class.getClassLoader());
        mName     = in.readString();
        mPath     = in.readString();
        mFullPath = in.readString();
        mId       = in.readString();
        mDate     = in.readString();
        mAccount  = in.readString();
        mUniqueProviderId = in.readInt();
        mParentId         = in.readInt();
        mType             = in.readInt();
        mProvider         = in.readString();
        mFolder           = in.readString();
    }

    public String getFolder() {
        return mFolder;
    }
}
