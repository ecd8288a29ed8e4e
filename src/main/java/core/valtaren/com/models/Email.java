package core.valtaren.com.models;

/**
 * Base class of the email content: subject, sender and body beside the common content fields.
 */
public class Email extends Content {

    protected String mBody = "";
    protected String mSubject = "";
    protected String mFrom = "";

    public Email() {
    }
}
