/*
 * Models one catalogue entry of a storage service the user can add, filled from a JSON object of
 * the catalogue or rebuilt from a Parcel, and maps its unique provider id to icon, background and
 * text-colour resources. The Parcel constructor and writeToParcel must handle the same seven
 * fields in the same order, and the content type travels as the enum ordinal. The auth-type checks
 * decide which sign-up path the entry supports, while the drawables depend only on the unique
 * provider id, never on mId.
 */
package core.valtaren.com.provider;

import android.os.Parcel;
import android.os.Parcelable;

import core.valtaren.com.R;
import core.valtaren.com.models.Content;


import org.json.JSONObject;

/**
 * A storage service the user can add (a provider of the catalogue), and the base of the user's
 * accounts with such a service. The unique provider id names the kind of service (143 SkyDrive,
 * 166 favourites, ...), the id the catalogue entry.
 */
public class Provider implements Parcelable {

    /**
     * authType values: the user registers the account in the app's own form, or signs in on the
     * service's OAuth page. Any other value can only be added on the web login page.
     */
    public static final int AUTH_TYPE_LOCAL = 1;
    public static final int AUTH_TYPE_OAUTH = 2;

    /**
     * The constant's ordinal is what gets parcelled, so reordering or inserting constants changes
     * which type an unparcelled int maps to.
     */
    public enum ProvirerType {
        PHOTO, EMAIL, DOCUMENT
    }

    /**
     * -1 and "" stand for unset values; the no-argument constructor keeps all of them.
     */
    protected int mId = -1;
    protected String mName = "";
    protected String mDisplayName = "";
    protected int mUniqueProviderId = -1;
    protected int mAuthType = -1;
    protected String mServiceURL = "";
    protected ProvirerType mType = ProvirerType.DOCUMENT;

    public Provider() {
    }

    /**
     * Reads in exactly writeToParcel's order, so a field added to one side must be added at the
     * same point on the other, or every later field is shifted; an ordinal outside values() throws
     * ArrayIndexOutOfBoundsException.
     */
    public Provider(Parcel in) {
        mId = in.readInt();
        mName = in.readString();
        mDisplayName = in.readString();
        mUniqueProviderId = in.readInt();
        mAuthType = in.readInt();
        mServiceURL = in.readString();
        mType = ProvirerType.values()[in.readInt()];
    }

    /**
     * Absent keys give "" and -1; "contentType" uses the Content type codes and defaults to
     * documents.
     */
    public Provider(JSONObject jsonProvider) {
        // optString without a default yields "" for an absent key, matching the field defaults.
        mId = jsonProvider.optInt("id", -1);
        mName = jsonProvider.optString("name");
        mDisplayName = jsonProvider.optString("displayName");
        mUniqueProviderId = jsonProvider.optInt("uniqueProviderId", -1);
        mAuthType = jsonProvider.optInt("authType", -1);
        mServiceURL = jsonProvider.optString("serviceURL");
        // An absent key falls back to Content.TYPE_DOCUMENT and reaches the default branch; for
        // example a value equal to Content.TYPE_EMAIL gives EMAIL, and any code not listed here
        // becomes DOCUMENT.
        switch (jsonProvider.optInt("contentType", Content.TYPE_DOCUMENT)) {
            case Content.TYPE_PHOTO:
                mType = ProvirerType.PHOTO;
                break;
            case Content.TYPE_EMAIL:
                mType = ProvirerType.EMAIL;
                break;
            default:
                mType = ProvirerType.DOCUMENT;
                break;
        }
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getUniqueProviderId() {
        return mUniqueProviderId;
    }

    public void setUniqueProviderId(int uniqueProviderId) {
        mUniqueProviderId = uniqueProviderId;
    }

    public int getAuthType() {
        return mAuthType;
    }

    public String getServiceURL() {
        return mServiceURL;
    }

    public ProvirerType getType() {
        return mType;
    }

    /**
     * Both auth checks are false for every other value, including the -1 default.
     */
    public boolean canRegisterProviderLocally() {
        return mAuthType == AUTH_TYPE_LOCAL;
    }

    public boolean canRegisterProviderWithOAuth() {
        return mAuthType == AUTH_TYPE_OAUTH;
    }

    /**
     * Looks up by mUniqueProviderId, so an entry without that key gets the default icon.
     */
    public int getIcoId() {
        return getIcoId(mUniqueProviderId);
    }

    public int getColorId() {
        return getColorId(mUniqueProviderId);
    }

    /**
     * Picks the text colour by whether the icon lookup fell through: unique id -1 gets
     * default_doc_provider and so default_doc_provider_text_color, while 146 gets the ftp icon and
     * doc_provider_text_color.
     */
    public int getTextColorId() {
        return getIcoId(mUniqueProviderId) == R.drawable.default_doc_provider
                ? R.color.default_doc_provider_text_color : R.color.doc_provider_text_color;
    }

    /**
     * Icon drawable of a unique provider id.
     */
    public static int getIcoId(int uniqueProviderId) {
        // Ids 149 and 164 share one drawable; any id not listed, including -1, gets
        // default_doc_provider, which getTextColorId tests for.
        switch (uniqueProviderId) {
            case 42:
                return R.drawable.recent;
            case 140:
                return R.drawable.idrivesync;
            case 142:
                return R.drawable.sharefile;
            case 143:
                return R.drawable.skydrive;
            case 146:
                return R.drawable.ftp;
            case 149:
            case 164:
                return R.drawable.webdav;
            case 150:
                return R.drawable.sharepoint;
            case 156:
                return R.drawable.samba;
            case 157:
                return R.drawable.nfc;
            case 165:
                return R.drawable.shared_with_me;
            case 166:
                return R.drawable.favorite;
            case 167:
                return R.drawable.shared_by_me;
            case 168:
                return R.drawable.office365;
            default:
                return R.drawable.default_doc_provider;
        }
    }

    /**
     * Background drawable (the provider colour, with its pressed state) of a unique provider id.
     */
    public static int getColorId(int uniqueProviderId) {
        // Lists the same ids as getIcoId; adding an id to only one of the two pairs its icon with
        // the default selector, or the reverse.
        switch (uniqueProviderId) {
            case 42:
                return R.drawable.recent_selector;
            case 140:
                return R.drawable.idrivesync_selector;
            case 142:
                return R.drawable.sharefile_selector;
            case 143:
                return R.drawable.skydrive_selector;
            case 146:
                return R.drawable.ftp_selector;
            case 149:
            case 164:
                return R.drawable.webdav_selector;
            case 150:
                return R.drawable.sharepoint_selector;
            case 156:
                return R.drawable.samba_selector;
            case 157:
                return R.drawable.nfc_selector;
            case 165:
                return R.drawable.shared_with_me_selector;
            case 166:
                return R.drawable.favorite_selector;
            case 167:
                return R.drawable.shared_by_me_selector;
            case 168:
                return R.drawable.office365_selector;
            default:
                return R.drawable.default_selector;
        }
    }

    /**
     * Required by Parcelable to rebuild the object; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel source) {
            return new Provider(source);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order must stay the one the Parcel constructor reads.
        parcel.writeInt(mId);
        parcel.writeString(mName);
        parcel.writeString(mDisplayName);
        parcel.writeInt(mUniqueProviderId);
        parcel.writeInt(mAuthType);
        parcel.writeString(mServiceURL);
        // Written as ordinal; the reader indexes ProvirerType.values() with it.
        parcel.writeInt(mType.ordinal());
    }
}
