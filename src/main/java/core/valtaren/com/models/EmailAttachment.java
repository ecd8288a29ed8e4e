/*
 * Holds one email attachment's name, size, size text, attachment index and message number, read
 * once from a JSON object and afterwards changed only through setters. Missing numeric keys
 * default to -1 and missing strings to empty, so -1 marks an absent number.
 */
package core.valtaren.com.models;

import org.json.JSONObject;

/**
 * Class to handle the email attachments information from the mail
 */
public class EmailAttachment {

    private String sizeText = "";
    private String attachmentName = "";
    private int size = -1;
    private int attachmentIndex = -1;
    private int messageNumber = -1;

    /**
     * optInt also falls back to -1 when a value is present but cannot be read as a number.
     */
    public EmailAttachment(JSONObject emailAttachmentJson) {
        sizeText = emailAttachmentJson.optString("sizeText");
        attachmentName = emailAttachmentJson.optString("attachmentName");
        attachmentIndex = emailAttachmentJson.optInt("attachmentIndex", -1);
        size = emailAttachmentJson.optInt("size", -1);
        messageNumber = emailAttachmentJson.optInt("messageNumber", -1);
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getAttachmentIndex() {
        return attachmentIndex;
    }

    public void setAttachmentIndex(int attachmentIndex) {
        this.attachmentIndex = attachmentIndex;
    }

    public int getMessageNumber() {
        return messageNumber;
    }

    public void setMessageNumber(int messageNumber) {
        this.messageNumber = messageNumber;
    }

}
