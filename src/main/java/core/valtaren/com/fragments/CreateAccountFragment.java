/*
 * Registration form: onCreateView inflates the form, prefills the server URL field and attaches
 * the button and question-picker handlers. The register button first runs validateFields, which
 * stops at the first bad field; only when every check passes does register build a UserInfo and
 * send it through the shared ValtarenNetworkManager. The reply arrives in a ResponseListener
 * callback that dismisses the progress dialog shown before the request, then either offers an SSL
 * prompt, tells the RegisterResultListner, or shows the error in a toast. selectedQuestionIndex is
 * the state shared between the picker dialog, validateFields and register.
 */
package core.valtaren.com.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.R;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.user.UserInfo;
import core.valtaren.com.utils.Utils;

public class CreateAccountFragment extends BaseFragment{

    private EditText nameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private TextView secureQuestionField;
    private EditText secureAnswerField;
    private EditText serverUrl;
    /**
     * Index into R.array.hint_questions picked in the dialog; -1 means nothing picked yet, which
     * validateFields rejects before register indexes the array with it.
     */
    private int selectedQuestionIndex = -1;

    /**
     * Optional; when null a successful registration produces no callback.
     */
    private RegisterResultListner mRegisterResultListner;

    /**
     * Inflates the registration form and wires up its controls.
     *
     * @param savedInstanceState
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_account_fragment, container, false);

        nameField = (EditText)v.findViewById(R.id.createAccountName);
        lastNameField = (EditText)v.findViewById(R.id.createAccountLastName);
        emailField = (EditText)v.findViewById(R.id.createAccountEmail);
        passwordField = (EditText)v.findViewById(R.id.createAccountPassword);
        confirmPasswordField = (EditText)v.findViewById(R.id.createAccountConfirmPassword);
        secureQuestionField = (TextView)v.findViewById(R.id.createAccountSecureQuestion);
        secureAnswerField = (EditText)v.findViewById(R.id.createAccountSecureAnswer);
        serverUrl = (EditText)v.findViewById(R.id.createAccountServerURL);
        // The field starts with the manager's current API URL; register only passes it on when the
        // field is not empty.
        serverUrl.setText(ValtarenNetworkManager.SERVER_API_URL());

        Button register = (Button)v.findViewById(R.id.registerButton);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation first guarantees selectedQuestionIndex is at least 0 before register
                // reads the question array with it.
                if(validateFields()){
                    register();
                }
            }
        });

        // The question is chosen from a list dialog rather than typed, so the stored index always
        // matches an entry of the same array.
        secureQuestionField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.select_question));
                builder.setItems(R.array.hint_questions,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // which is the tapped row of R.array.hint_questions; tapping the
                                // third entry stores 2, and register later reads index 2 of the
                                // same array.
                                selectedQuestionIndex = which;
                                String[] hintQuestions = getResources().getStringArray(
                                        R.array.hint_questions);
                                secureQuestionField
                                        .setText(hintQuestions[selectedQuestionIndex]);
                            }
                        });

                builder.show();
            }
        });
        return v;
    }

    /**
     * May be set before or after the view exists; it is only read when a response arrives.
     */
    public void setRegisterResultListner(RegisterResultListner registerResultListner){
        this.mRegisterResultListner = registerResultListner;
    }

    /**
     * Precondition: validateFields returned true. Also re-entered from the SSL dialog, and each
     * call re-reads the current field contents.
     */
    protected void register() {

        UserInfo userInfo = new UserInfo();
        userInfo.setFirstName(this.nameField.getText().toString());
        userInfo.setLastName(this.lastNameField.getText().toString());
        userInfo.setEmail(this.emailField.getText().toString());
        userInfo.setPassword(this.passwordField.getText().toString());
        // The question text, not its index, goes into UserInfo.
        userInfo.setHintQuestion(getResources().getStringArray(R.array.hint_questions)[selectedQuestionIndex]);
        userInfo.setHintQuestionAnswer(this.secureAnswerField.getText().toString());

        // An empty field leaves the manager's URL as it is; any other text is passed to the static
        // setUrl before the request is made.
        if(!("").equals(this.serverUrl.getText().toString())){
            ValtarenNetworkManager.setUrl(this.serverUrl.getText().toString());
        }

        // Goes through the host BaseActivity and does nothing if the host is not one; the matching
        // dismiss happens in the callback.
        this.showProgressDialog(null);
        ValtarenNetworkManager.getInstanceSharedManager().registerUser(userInfo, new ResponseListener(getActivity()) {

            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                // Replies that arrive after the fragment has left its activity are dropped, so no
                // dialog or toast is built without a host; the progress dialog is not dismissed
                // here in that case.
                if (CreateAccountFragment.this.isAdded()) {
                    CreateAccountFragment.this.dismissProgressDialog();

                    // The SSL case is tested before isSucces, so it never reaches the generic
                    // error toast.
                    if(response.getResponseCode() == NetworkManager.NetworkResult.SSL_ERROR){
                        new AlertDialog.Builder(CreateAccountFragment.this.getActivity())
                                .setTitle(R.string.ssl_error_title)
                                .setMessage(R.string.ssl_error_text)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Yes calls allowSSL on the shared manager, stores
                                        // ALLOW_SSL as true in the private ValtarenCore
                                        // preferences through the application context, then
                                        // re-runs register, which shows the progress dialog again.
                                        ValtarenNetworkManager.getInstanceSharedManager().allowSSL();

                                        SharedPreferences settings = ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
                                        settings.edit().putBoolean("ALLOW_SSL", true).apply();

                                        CreateAccountFragment.this.register();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // No only closes the prompt; the progress dialog is
                                        // already gone, so the user can press register again.
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                    else if(response.isSucces()){
                        if(CreateAccountFragment.this.mRegisterResultListner != null){
                            CreateAccountFragment.this.mRegisterResultListner.registerDone();
                        }
                    }
                    else{
                        // Any other failure shows the message carried in the response.
                        Toast.makeText(CreateAccountFragment.this.getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

            }

        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which focuses that field and
     * shows one toast; with an empty first name and a malformed email only the first-name toast
     * appears.
     */
    protected boolean validateFields() {

        boolean valid = false;

        if("".equals(this.nameField.getText().toString())){
            this.nameField.requestFocus();
            Toast.makeText(this.getActivity(), R.string.registration_dialog_first_name_empty, Toast.LENGTH_SHORT).show();
        }
        else if ("".equals(this.lastNameField.getText().toString())){
            this.lastNameField.requestFocus();
            Toast.makeText(this.getActivity(),  R.string.registration_dialog_last_name_empty, Toast.LENGTH_SHORT).show();
        }
        else if ("".equals(this.emailField.getText().toString())){
            this.emailField.requestFocus();
            Toast.makeText(this.getActivity(),  R.string.registration_dialog_email_empty, Toast.LENGTH_SHORT).show();
        }
        else if(!Utils.isValidEmail(this.emailField.getText().toString())){
            this.emailField.requestFocus();
            Toast.makeText(this.getActivity(),  R.string.registration_dialog_email_invalid, Toast.LENGTH_SHORT).show();
        }
        else if ("".equals(this.passwordField.getText().toString())){
            this.passwordField.requestFocus();
            Toast.makeText(this.getActivity(),  R.string.registration_dialog_password_empty, Toast.LENGTH_SHORT).show();
        }
        else if ("".equals(this.confirmPasswordField.getText().toString())){
            this.confirmPasswordField.requestFocus();
            Toast.makeText(this.getActivity(),  R.string.registration_dialog_confirm_password_empty, Toast.LENGTH_SHORT).show();
        }
        else if (!this.confirmPasswordField.getText().toString().equals(this.passwordField.getText().toString())){
            this.passwordField.requestFocus();
            Toast.makeText(this.getActivity(),  R.string.registration_dialog_password_mismatch, Toast.LENGTH_SHORT).show();
        }
        else if(this.selectedQuestionIndex < 0){
            this.secureQuestionField.requestFocus();
            Toast.makeText(this.getActivity(),  R.string.registration_dialog_hint_question_1_empty, Toast.LENGTH_SHORT).show();
        }
        else if("".equals(this.secureAnswerField.getText().toString())){
            this.secureAnswerField.requestFocus();
            Toast.makeText(this.getActivity(),  R.string.registration_dialog_hint_answer_1_empty, Toast.LENGTH_SHORT).show();
        }
        else{
            valid = true;
        }

        return valid;
    }

    /**
     * Interface to inform that register is done.
     */
    public interface RegisterResultListner{

        /**
         * Inform, that registration is done.
         */
        public void registerDone();
    }
}
