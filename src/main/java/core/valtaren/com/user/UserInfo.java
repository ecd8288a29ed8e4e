/*
 * Holds a user's profile strings and id, with getters and setters. It is built either empty, with
 * every string "" and the id -1, or from a JSON object, where missing keys give the same defaults.
 */
package core.valtaren.com.user;

import org.json.JSONObject;

public class UserInfo {

    /**
     * -1 means the id was never set or was absent from the JSON.
     */
    private int mId = -1;
    private String firstName = "";
    private String lastName = "";
    private String email = "";
    private String hintQuestion = "";
    private String passwordNotChange = "";
    private String hintQuestionAnswerNotChange = "";
    private String hintQuestionAnswer = "";
    private String password = "";

    public UserInfo() {

    }

    /**
     * Copies seven values from JSON. The JSON's password and primaryHintQuestionAnswer go into
     * passwordNotChange and hintQuestionAnswerNotChange. password and hintQuestionAnswer keep ""
     * until their setters are called.
     */
    public UserInfo(JSONObject userInfoJson) {

        // optInt falls back to -1 when "id" is missing or not numeric, matching the field default.
        mId = userInfoJson.optInt("id", -1);
        // optString yields "" for a missing key, so an absent name or email is empty rather than
        // null.
        firstName = userInfoJson.optString("firstName");
        lastName = userInfoJson.optString("lastName");
        email = userInfoJson.optString("email");
        hintQuestion = userInfoJson.optString("primaryHintQuestion");
        hintQuestionAnswerNotChange = userInfoJson.optString("primaryHintQuestionAnswer");
        passwordNotChange = userInfoJson.optString("password");
    }

    public String getHintQuestionAnswer() {
        return hintQuestionAnswer;
    }

    public void setHintQuestionAnswer(String hintQuestionAnswer) {
        // Setters store whatever they are given, including null, even though every field starts
        // non-null.
        this.hintQuestionAnswer = hintQuestionAnswer;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }


    /**
     * @param firstName the firstName to set
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param lastName the lastName to set
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param hintQuestion the hintQuestion to set
     */
    public void setHintQuestion(String hintQuestion) {
        this.hintQuestion = hintQuestion;
    }

    /**
     * @return the hintQuestion
     */
    public String getHintQuestion() {
        return hintQuestion;
    }

    /**
     * @param passwordNotChange the passwordNotChange to set
     */
    public void setPasswordNotChange(String passwordNotChange) {
        this.passwordNotChange = passwordNotChange;
    }

    /**
     * @return the passwordNotChange
     */
    public String getPasswordNotChange() {
        return passwordNotChange;
    }

    /**
     * @param hintQuestionAnswerNotChange the hintQuestionAnswerNotChange to set
     */
    public void setHintQuestionAnswerNotChange(String hintQuestionAnswerNotChange) {
        this.hintQuestionAnswerNotChange = hintQuestionAnswerNotChange;
    }

    /**
     * @return the hintQuestionAnswerNotChange
     */
    public String getHintQuestionAnswerNotChange() {
        return hintQuestionAnswerNotChange;
    }

}
