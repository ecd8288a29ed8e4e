/*
 * Builds a full email from one JSON object: header fields, body, account and message identifiers,
 * a path, and a list of attachments. The path is split the same way as for documents. Some values
 * go into fields inherited from the superclass, and the rest are kept here behind plain getters
 * and setters. Attachments are parsed only when the "hasAttachment" flag is true, each array
 * element becoming an EmailAttachment.
 */
package core.valtaren.com.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to handle the email information
 */
public class FullEmail extends Email {

    private String mCc = "";
    private String mTo = "";
    private int mAccountId = -1;
    private boolean hasAttachment = false;
    private boolean isSeen = false;
    private String mSender = "";
    private String mPath = "";
    private String mFullPath = "";
    private String mUserName = "";
    private int mMessageNumber = -1;
    private String mMessageUID = "";
    /**
     * Starts empty, so getAttachments returns an empty list, not null, for an email without
     * attachments unless setAttachments replaces it.
     */
    private ArrayList<EmailAttachment> mAttachments = new ArrayList<EmailAttachment>();

    /**
     * There is no explicit super call, so the superclass's no-argument constructor runs before
     * these assignments.
     */
    public FullEmail(JSONObject emailJson) {

        mTo = emailJson.optString("to");
        mBody = emailJson.optString("body");
        mAccountId = emailJson.optInt("accountId", -1);
        hasAttachment = emailJson.optBoolean("hasAttachment");
        mSubject = emailJson.optString("subject");
        mFrom = emailJson.optString("from");
        mDate = emailJson.optString("date");
        isSeen = emailJson.optBoolean("seen");
        mSender = emailJson.optString("sender");
        // The "accountName" and "service" keys fill the inherited account and provider fields.
        mAccount = emailJson.optString("accountName");
        mFullPath = emailJson.optString("path");
        // Same two-character trim as Document, e.g. "xy/Inbox" gives "/Inbox"; two characters or
        // fewer leave mPath empty.
        if (mFullPath.length() > 2) {
            mPath = mFullPath.substring(2);
        }
        mProvider = emailJson.optString("service");
        mUserName = emailJson.optString("userName");
        mMessageNumber = emailJson.optInt("messageNumber", -1);
        mMessageUID = emailJson.optString("messageUID");

        this.mCc = emailJson.optString("cc");

        // A true flag with a missing or non-array "attachmentList" leaves the list empty, and a
        // false flag ignores any list present.
        if (hasAttachment) {
            JSONArray jsonAttachments = emailJson.optJSONArray("attachmentList");

            if (jsonAttachments != null) {
                for (int i = 0; i < jsonAttachments.length(); i++) {
                    // Keeps the array's order, so list position follows the JSON, while each
                    // attachment still carries its own attachmentIndex.
                    mAttachments.add(new EmailAttachment(jsonAttachments.optJSONObject(i)));
                }
            }
        }

    }

    public ArrayList<EmailAttachment> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(ArrayList<EmailAttachment> attachments) {
        mAttachments = attachments;
    }

    public String getCc() {
        return mCc;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        this.mTo = to;
    }

    public int getAccountId() {
        return mAccountId;
    }

    public void setAccountId(int accountId) {
        this.mAccountId = accountId;
    }

    public boolean isHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean isSeen) {
        this.isSeen = isSeen;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        this.mSender = sender;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public String getFullPath() {
        return mFullPath;
    }

    public void setFullPath(String fullPath) {
        this.mFullPath = fullPath;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public int getMessageNumber() {
        return mMessageNumber;
    }

    public void setMessageNumber(int messageNumber) {
        this.mMessageNumber = messageNumber;
    }

    public String getMessageUID() {
        return mMessageUID;
    }

    public void setMessageUID(String messageUID) {
        this.mMessageUID = messageUID;
    }

}
