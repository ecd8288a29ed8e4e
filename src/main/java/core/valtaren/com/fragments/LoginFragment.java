/*
 * Shows the sign-in form and sends the email, password and server address to the network manager.
 * The server field is prefilled from a managed-app policy, then from Android application
 * restrictions, then from the manager's default address, and the user can edit it. doLogin
 * validates the three fields, switches the manager's base URL if it changed, shows a progress
 * dialog and reports the result to the host activity. An SSL error instead asks the user whether
 * to allow SSL, stores that choice and retries. Registration requests are handed straight to the
 * activity.
 */
package core.valtaren.com.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.worx.sdk.MDXApplication;
import com.pelvaro.worx.sdk.MDXPolicies;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.R;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.user.UserMgr;

import java.util.Locale;

public class LoginFragment extends BaseFragment {

    private EditText emailTextField;
    private EditText passwordTextField;
    private EditText serverTextField;
    private TextView changeServerLabel;
    private LoginResultListner mLoginResultListner;
    private RegisterRequerListener mRegisterRequerListener;

    /**
     * Receives the outcome of a login request: the success flag together with the response's error
     * message.
     */
    public interface LoginResultListner{
        public void loginDoneWithSuccess(boolean success, String message);
    }

    public interface RegisterRequerListener {
        public void doRegister();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The casts throw ClassCastException unless the host activity implements both interfaces.
        // The references are cleared in onDetach, so clicks after detach go nowhere.
        mLoginResultListner = (LoginResultListner) activity;
        mRegisterRequerListener = (RegisterRequerListener) activity;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mRegisterRequerListener = null;
        mLoginResultListner = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_fragment, container, false);

        Button loginButton = (Button) v.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        Button registerButton = (Button) v.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisterRequerListener!=null){
                    mRegisterRequerListener.doRegister();
                }
            }
        });

        emailTextField = (EditText) v.findViewById(R.id.loginUserEmail);
        passwordTextField = (EditText) v.findViewById(R.id.loginUserPassword);
        // When stored credentials carry a user name, it is filled in and focus moves to the
        // password field, so a returning user only types the password.
        if (UserMgr.getInstance().getCredentials() != null && !"".equals(UserMgr.getInstance().getCredentials().getUserName())) {
            emailTextField.setText(UserMgr.getInstance().getCredentials().getUserName());
            emailTextField.setFocusable(false);
            emailTextField.setFocusableInTouchMode(true);
            passwordTextField.requestFocus();
        }
        passwordTextField = (EditText) v.findViewById(R.id.loginUserPassword);

        String url = null;
        serverTextField = (EditText) v.findViewById(R.id.loginServerChange);
        // Any Throwable from the wrapper check or the policy lookup is swallowed and leaves the
        // address empty, so the next source is tried.
        try{
            if ( MDXApplication.isWrapped(getActivity())) {
                url = MDXPolicies.getPolicyValue(getActivity(), "ServerUrl");
            }
        } catch (Throwable t) {
            url = "";
        }
        // Application restrictions are read only on API 21 and above, and only when no policy
        // value was found. A missing key yields an empty string.
        if (TextUtils.isEmpty(url) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RestrictionsManager restrictioneManager = (RestrictionsManager) getActivity().getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle bundle = restrictioneManager.getApplicationRestrictions();


            UserManager userManager = (UserManager) getActivity().getSystemService(Context.USER_SERVICE);
            bundle = userManager.getApplicationRestrictions("com.valtaren.unifyle");
            url = bundle.getString("unifyle_server_url","");
        }
        // The last fallback is the network manager's current default server address.
        if (TextUtils.isEmpty(url)) {
            url = ValtarenNetworkManager.SERVER_API_URL();
        }
        serverTextField.setText(url);
        changeServerLabel = (TextView)v.findViewById(R.id.changeServerLabel);
        serverTextField.setVisibility(View.VISIBLE);

        serverTextField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Pressing Enter in the server field hides the keyboard and starts login. Reacting
                // only to ACTION_DOWN gives one attempt per key press.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Perform action on key press
                    getBaseActivity().hideKeyboard();
                    doLogin();
                    return true;
                }
                return false;
            }
        });

        return v;
    }

    /**
     * Returns true only when a request was actually sent. Fields are checked in the order email,
     * password, server; a failed check shows a toast and focuses that field.
     */
    private boolean doLogin() {
        boolean loginStarted = false;
        String email = emailTextField.getText().toString();
        String password = passwordTextField.getText().toString();
        if (email.isEmpty()) {
            Toast.makeText(getActivity(), R.string.login_email_empty, Toast.LENGTH_SHORT).show();
            emailTextField.requestFocus();
        } else if (password.isEmpty()) {
            Toast.makeText(getActivity(), R.string.login_password_empty, Toast.LENGTH_SHORT).show();
            passwordTextField.requestFocus();
        } else {
            String inputURL = serverTextField.getText().toString();
            if ((!inputURL.toLowerCase(Locale.getDefault()).contains("http")) || (inputURL.lastIndexOf("/") < 10 )){
                Toast.makeText(getActivity(), R.string.login_server_url, Toast.LENGTH_SHORT).show();
                serverTextField.requestFocus();
            } else{
                // The manager's base URL is replaced only when the typed address differs from the
                // current one.
                if (!ValtarenNetworkManager.SERVER_API_URL().equals(inputURL)) {
                    ValtarenNetworkManager.setUrl(inputURL);
                }
                showProgressDialog(null);
                ValtarenNetworkManager.getInstanceSharedManager().loginWithEmailPassword(email, password, false, new ResponseListener(getActivity()) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult response) {
                        // A response that arrives after the fragment is detached is ignored
                        // entirely, including the progress dialog dismissal.
                        if (isAdded()) {
                            dismissProgressDialog();
                            // On an SSL error the user chooses. Yes enables SSL acceptance in the
                            // manager, saves ALLOW_SSL in the ValtarenCore preferences and reruns
                            // doLogin with the current field values. No only closes the dialog.
                            if (response.getResponseCode() == NetworkManager.NetworkResult.SSL_ERROR) {

                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.ssl_error_title)
                                        .setMessage(R.string.ssl_error_text)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ValtarenNetworkManager.getInstanceSharedManager().allowSSL();
                                                SharedPreferences settings = ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
                                                settings.edit().putBoolean("ALLOW_SSL", true).apply();
                                                doLogin();
                                            }
                                        })

                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();

                            } else {
                                // Any other result, success or failure, is passed to the activity
                                // along with the response's error message.
                                if (mLoginResultListner != null) {
                                    mLoginResultListner.loginDoneWithSuccess(response.isSucces(), response.getErrorMessage());
                                }
                            }
                        }
                    }
                });
                loginStarted = true;
            }

        }
        return loginStarted;
    }
}
