/*
 * Extends Provider with a user name, a search flag, a URL and an SSO URL, built either from a JSON
 * object or from a Parcel. The Parcel constructor and writeToParcel each let the superclass handle
 * its part first and then process these four fields in one fixed order, so the two must be changed
 * together.
 */
package core.valtaren.com.provider;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 *Provider extension class.
 */
public class AccountProvider extends Provider implements Parcelable {

    private static final long serialVersionUID = -6030218880797645804L;

    /**
     * These fields start as empty strings and false, so a default-constructed instance holds no
     * nulls in them before any setter runs.
     */
    protected String mUserName = "";
    private boolean enableSearch = false;
    protected String mUrl = "";
    private String mSsoUrl = "";

    public AccountProvider() {
    }

    public AccountProvider(Parcel in) {
        super(in);
        mUserName = in.readString();
        // The flag travels as one byte; any nonzero value reads back as true, matching the 1 or 0
        // written in writeToParcel.
        enableSearch = in.readByte() != 0;
        mUrl = in.readString();
        mSsoUrl = in.readString();
    }

    public AccountProvider(JSONObject jsonProvider) {
        super(jsonProvider);
        // optString and optBoolean fall back to an empty string and false when a key is missing,
        // so an absent field does not throw.
        mUserName = jsonProvider.optString("username");
        enableSearch = jsonProvider.optBoolean("enableSearch");
        mUrl = jsonProvider.optString("url");
        mSsoUrl = jsonProvider.optString("ssoUrl");
    }

    //<editor-fold desc="Getters and Setters">
    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public boolean isEnableSearch() {
        return enableSearch;
    }

    public void setEnableSearch(boolean enableSearch) {
        this.enableSearch = enableSearch;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getSsoUrl() {
        return mSsoUrl;
    }

    public void setSsoUrl(String ssoUrl) {
        mSsoUrl = ssoUrl;
    }
    //</editor-fold>

    //<editor-fold desc="Parcelable">
    public static final Parcelable.Creator<AccountProvider> CREATOR = new Parcelable.Creator<AccountProvider>() {
        @Override
        public AccountProvider createFromParcel(Parcel source) {
            return new AccountProvider(source);
        }

        @Override
        public AccountProvider[] newArray(int size) {
            return new AccountProvider[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(mUserName);
        parcel.writeByte(enableSearch ? (byte) 1 : (byte) 0);
        parcel.writeString(mUrl);
        parcel.writeString(mSsoUrl);
    }
    //</editor-fold>

}
