/*
 * Lets a user ask for a password recovery email by entering an email address and a server URL. The
 * URL field is prefilled from the shared network manager when credentials are already stored.
 * Tapping done checks the email locally and then sends the recovery request. The reply is handled
 * only while the fragment is still attached. On an SSL error the user can choose to allow SSL;
 * that choice is saved as "ALLOW_SSL" in the "ValtarenCore" preferences, and the request is sent
 * again with the same inputs.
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
import android.widget.Toast;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.R;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.user.UserMgr;
import core.valtaren.com.utils.Utils;

public class RecoveryAccountFragment extends BaseFragment {
    private EditText emailTextField;
    private EditText serverUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.recovery_account_fragment, container, false);
        emailTextField = (EditText) v.findViewById(R.id.emailTextField);
        serverUrl = (EditText) v.findViewById(R.id.serverURLTextField);
        // The URL is prefilled only when credentials exist; otherwise the user must type the
        // server URL.
        if (UserMgr.getInstance().getCredentials() != null) {
            // The shared manager is fetched before the static URL is read; the returned instance
            // is not used.
            ValtarenNetworkManager.getInstanceSharedManager();
            serverUrl.setText(ValtarenNetworkManager.SERVER_API_URL());
        }

        Button done = (Button) v.findViewById(R.id.doneButton);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read at tap time, so edits made after the view was created are
                // sent.
                recoverPassword(emailTextField.getText().toString(), serverUrl.getText().toString());
                getBaseActivity().hideKeyboard();
            }
        });
        return v;
    }

    /**
     * An email that fails validation never reaches the network and only shows a toast; otherwise a
     * progress dialog is shown until the callback dismisses it.
     */
    void recoverPassword(final String email, final String serverUrl) {
        if (Utils.isValidEmail(email)) {
            showProgressDialog(null);
            ValtarenNetworkManager.getInstanceSharedManager().passwordRecoveryWithURL(email, serverUrl, new ResponseListener(getActivity()) {
                @Override
                public void onResponse(NetworkManager.NetworkResult response) {
                    // The reply can arrive after the fragment is detached, when getActivity may be
                    // null, so all UI work is skipped in that case.
                    if (isAdded()) {
                        dismissProgressDialog();
                        if (response.getResponseCode() == NetworkManager.NetworkResult.SSL_ERROR) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.ssl_error_title)
                                    .setMessage(R.string.ssl_error_text)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // continue with Allow SSL
                                            ValtarenNetworkManager.getInstanceSharedManager().allowSSL();

                                            //save state to prefs
                                            final SharedPreferences settings = ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
                                            settings.edit().putBoolean("ALLOW_SSL", true).apply();

                                            // Retries with the email and URL captured by the first
                                            // call, not the current field text; the retry shows a
                                            // new progress dialog.
                                            recoverPassword(email, serverUrl);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining leaves SSL disallowed, and no retry is
                                            // made.
                                            dialog.dismiss();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else if (response.isSucces()) {
                            Toast.makeText(getActivity(), R.string.new_password_was_sent, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.registration_dialog_email_invalid, Toast.LENGTH_SHORT).show();
        }
    }
}
