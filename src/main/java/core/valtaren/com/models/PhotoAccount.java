/*
 * Carries one photo account's id, name, provider ids and type as read from a JSON object, with
 * plain getters and setters. Integer fields default to -1 and strings to an empty string, and the
 * constructor keeps those defaults for absent keys.
 */
package core.valtaren.com.models;

import org.json.JSONObject;

public class PhotoAccount {

    private int     mId               = -1;
    private String  mName             = "";
    private int     mUniqueProviderId = -1;
    private int     mProviderId       = -1;
    private String  mType             = "";

    /**
     * optInt with an explicit -1 fallback keeps -1 as the value for an absent or non-numeric id.
     * optString yields an empty string for a missing name or type.
     */
    public PhotoAccount(JSONObject jsonProvider){
        mId               = jsonProvider.optInt("id", -1);
        mName             = jsonProvider.optString("name");
        mUniqueProviderId = jsonProvider.optInt("uniqueProviderId", -1);
        mProviderId       = jsonProvider.optInt("providerId", -1);
        mType             = jsonProvider.optString("type");
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public int getUniqueProviderId() {
        return mUniqueProviderId;
    }

    public void setUniqueProviderId(int mUniqueProviderId) {
        this.mUniqueProviderId = mUniqueProviderId;
    }

    public int getProviderId() {
        return mProviderId;
    }

    public void setProviderId(int mProviderId) {
        this.mProviderId = mProviderId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }
}
