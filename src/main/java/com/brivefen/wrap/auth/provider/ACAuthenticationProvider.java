/*
 * Shows a username-and-password login form that can also unlock offline with a PIN, and counts
 * failed attempts toward lockout or wipe. onCreateView builds the form, attaches a TextWatcher
 * that enables the login button only when the required fields are filled, and sets up the offline
 * checkbox. The login button leads to onLogin. Offline mode checks the PIN locally through Auth;
 * otherwise LoginTask calls CCAPI.login in the background. Failures go through onFailure, which
 * keeps the retry count and the first-failure time in Utility and applies Policy's lockout
 * tolerance, while expired or change-required passwords go through onWarning.
 */
package com.brivefen.wrap.auth.provider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.auth.AuthenticationProvider;
import com.brivefen.wrap.auth.SSOToken;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.text.MessageFormat;

public class ACAuthenticationProvider extends AuthenticationProvider implements DialogInterface.OnClickListener,
		View.OnClickListener
{
	/**
	 * View ids assigned in onCreateView so that onClick(View) can tell the login button from the
	 * offline checkbox.
	 */
	private static final int ID_LOGIN_BUTTON   = 1;
	private static final int ID_OFFLINE_CHECKBOX = 2;
	/**
	 * Word the user must type in the retry warning dialog before it stays closed; it is also the
	 * third argument of the warning message.
	 */
	private static final String CONTINUE_TEXT = "continue";
	private EditText mUsernameEditText;
	private EditText mPasswordEditText;
	/**
	 * Input field of the most recent retry warning dialog. It is replaced each time the dialog is
	 * built and read by onClick(DialogInterface) through getETContinue.
	 */
	private EditText mContinue;
	private TextView mUsernameTextView;
	private TextView mPasswordTextView;
	private CheckBox mOfflineCheckBox;
	private Button   mLoginButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    Context ctx = getActivity();
	
	    ScrollView sv = new ScrollView(ctx);
	    sv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    sv.setFillViewport(true);
	
	    LinearLayout lv = new LinearLayout(ctx);
	    lv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    lv.setOrientation(LinearLayout.VERTICAL);
	    sv.addView(lv);
	
	    TextView tu = new TextView(ctx);
	    tu.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    tu.setText(Utility.getString("username"));
	    lv.addView(tu);
	
	    EditText eu = new EditText(ctx);
	    eu.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    eu.setSingleLine(true);
	    eu.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
	    lv.addView(eu);
	
	    TextView tp = new TextView(ctx);
	    tp.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    tp.setText(Utility.getString("password"));
	    lv.addView(tp);
	
	    EditText ep = new EditText(ctx);
	    ep.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    ep.setSingleLine(true);
	    ep.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    lv.addView(ep);
	
	    CheckBox cb = new CheckBox(ctx);
	    cb.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    cb.setText(Utility.getString("offline_authentication"));
	    cb.setId(ID_OFFLINE_CHECKBOX);
	    lv.addView(cb);
	
	    // 100 dp converted to pixels for the current display, used as the login button's minimum
	    // width.
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
	    Button b = new Button(ctx);
	    b.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    b.setMinimumWidth((int) px);
	    b.setGravity(Gravity.CENTER);
	    b.setText(Utility.getString("login"));
	    b.setId(ID_LOGIN_BUTTON);
	    lv.addView(b);
	
	    mUsernameEditText = eu;
	    mPasswordEditText = ep;
	    mUsernameTextView = tu;
	    mPasswordTextView = tp;
	    mOfflineCheckBox = cb;
	    mLoginButton = b;
	    
        // Only afterTextChanged does any work. Both edit fields share this watcher, so every edit
        // re-runs validateFields, including the setText("") calls elsewhere.
        TextWatcher validationTextWatcher = new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                validateFields();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        };
        mUsernameEditText.addTextChangedListener(validationTextWatcher);
        mPasswordEditText.addTextChangedListener(validationTextWatcher);
        mOfflineCheckBox.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);

        // Offline mode is offered only with the salt set and an API level above 8. The "offline"
        // argument decides the initial check. The box is hidden for an empty, "saml" or "sm" login
        // type and shown for "ac"; any other type leaves its visibility unchanged.
        // applyOfflineMode then applies the box state to the fields.
        if (Auth.isOfflineSaltInitialized() && Build.VERSION.SDK_INT > 8)
	    {
	        if(getArguments().getBoolean("offline"))
	        {
	            mOfflineCheckBox.setChecked(true);
	        }
	        else
	        {
	            mOfflineCheckBox.setChecked(false);
	        }
	        
	        if(!TextUtils.isEmpty(SSOConstant.getLoginType()) && 
	                !"saml".equals(SSOConstant.getLoginType()) && 
	                        !"sm".equals(SSOConstant.getLoginType()))
	        {
	            if ("ac".equals(SSOConstant.getLoginType()))
	            {
	                mOfflineCheckBox.setVisibility(View.VISIBLE);
	            }
	        }
	        else
	        {
	            mOfflineCheckBox.setVisibility(View.GONE);
	        }
	        
            applyOfflineMode();
	    }
	    else
	    {
	    	// Without the salt, or on API level 8 and below, the box is hidden and unchecked, so
	    	// onLogin always takes the online path.
	    	mOfflineCheckBox.setVisibility(View.GONE);
	    	mOfflineCheckBox.setChecked(false);
	    }

	    // Sets the button's initial enabled state for the starting field contents, since no text
	    // change may have fired yet.
	    validateFields();
	    Utility.dismissProgress(getActivity());

	    return sv;
	}

	@Override
	protected SSOToken getToken()
	{
	    // No token is produced here; the token reaches onSuccess directly from LoginTask.
	    return null;
	}

	@Override
	public void onClick(View v)
	{
	    // The keyboard is hidden for both the button and the checkbox before dispatching on the
	    // view id.
	    InputMethodManager im = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    im.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	
	    switch (v.getId())
	    {
	    case ID_LOGIN_BUTTON:
	        onLogin();
	        break;
	    case ID_OFFLINE_CHECKBOX:
	        applyOfflineMode();
	        break;
	    }
	}

	/**
	 * With offline checked, the PIN is verified locally and success passes a null token. Otherwise
	 * the credentials go to the server through LoginTask. Both paths report the "ac" login type.
	 */
	private void onLogin()
	{
	    if (mOfflineCheckBox.isChecked())
	    {
	        if (checkPIN())
	        {
	            onSuccess(null, "ac");    
	        }
	        else
	        {
	            onFailure();
	        }
	    }
	    else
	    {
	        new LoginTask().execute();
	    }
	}

	private class LoginTask extends AsyncTask<String, Void, Boolean>
	{
	
	    String mUsername;
	    String mPassword;
	
	    @Override
	    protected void onPreExecute()
	    {
	        Utility.showProgress(getActivity(), "authenticating_user");
	    }
	
	    @Override
	    protected Boolean doInBackground(String... params)
	    {
	        // The field text is read when the task body runs, after onPreExecute has shown the
	        // progress indicator.
	        mUsername = mUsernameEditText.getText().toString();
	        mPassword = mPasswordEditText.getText().toString();
	
	        // Status 1 is set before the call. onPostExecute treats a failed login that left it at
	        // 1 as a wrong password; any other value is handed to onWarning.
	        Utility.setPwdExpireStatus(1);
	        return CCAPI.login(getActivity(), mUsername, mPassword);
	    }
	
	    @Override
	    protected void onPostExecute(Boolean result)
	    {
	        // Clear the password.
	        mPasswordEditText.setText("");
	
	        // The password is cleared before any branch, so it leaves the field whatever the
	        // outcome. A cancelled task only dismisses progress and reports nothing.
	        if (isCancelled())
	        {
	            Utility.dismissProgress(getActivity());
	        }
	        else if (result)
	        {
	            // On success the progress indicator is left showing. The token carries the
	            // username as its name and the password as its value.
	            onSuccess(new SSOToken(SSOToken.Type.USERNAME, mUsername, mPassword), "ac");
	        }
	        else
	        {
	            Utility.dismissProgress(getActivity());
	            if (1 == Utility.getPwdExpireStatus())
	            {
	                onFailure();
	            }
	            else
	            {
	                onWarning();
	            }
	        }
	    }
	}

	/**
	 * Switching modes always clears the password, which also re-runs validateFields through the
	 * watcher. Offline mode hides the username and relabels the password field as the PIN.
	 */
	private void applyOfflineMode()
	{
	    mPasswordEditText.setText("");
	    if (mOfflineCheckBox.isChecked())
	    {
	        mUsernameEditText.setVisibility(View.GONE);
	        mUsernameTextView.setVisibility(View.GONE);
	        mPasswordTextView.setText(Utility.getString("pin"));
	        mPasswordEditText.requestFocus();
	    }
	    else
	    {
	        mUsernameEditText.setVisibility(View.VISIBLE);
	        mUsernameTextView.setVisibility(View.VISIBLE);
	        mPasswordTextView.setText(Utility.getString("password"));
	    }
	}

	private void onFailure()
	{
	    long failedTime = Utility.getPwdFailedTime();
	    int pwdRetryCount = Utility.getPwdRetryCount();
	
	    // Counting works in a window that starts at the first failure. A negative stored time (as
	    // RegisterDeviceTask leaves it), or a first failure older than the policy's lockout error
	    // time converted from minutes to milliseconds, restarts the count at 1 with the current
	    // time. Any other failure increments the count without moving the start time. Math.abs
	    // also treats a clock moved far backwards as an expired window.
	    if ((failedTime < 0)
	            || (Math.abs(System.currentTimeMillis() - failedTime) > (Policy.getLockoutErrorTime()
	                    * Utility.SECONDS_PER_MINUTE * Utility.MILLISECS_PER_SECOND)))
	    {
	        pwdRetryCount = 1;
	        failedTime = System.currentTimeMillis();
	        Utility.setPwdFailedTime(failedTime);
	        Utility.setPwdRetryCount(pwdRetryCount);
	    }
	    else
	    {
	        Utility.setPwdRetryCount(++pwdRetryCount);
	    }
	
	    // A tolerance of zero or less disables lockout: the count is still stored, but only the
	    // plain failure alert is shown.
	    int lockoutTolerance = Policy.getLockoutTolerance();
	    if (lockoutTolerance > 0)
	    {
	        boolean wipeAfterAuthFailed = Policy.isWipeAfterAuthFailed();
	        if (pwdRetryCount >= lockoutTolerance)
	        {
	            // At the tolerance, offline PIN failures act on the device. With the wipe policy
	            // it wipes, takes the "password_retry_wipe" poison pill and denies access; without
	            // it, it locks and denies. Online failures only deny, with the message chosen by
	            // the same policy.
	            if (mOfflineCheckBox.isChecked())
	            {
	                if (wipeAfterAuthFailed)
	                {
	                    Auth.wipeCommand();
	                    Auth.takePoisonPill("password_retry_wipe");
	                    Auth.deny(getActivity(), Utility.getString("login_error_title"),
	                            Utility.getString("password_retry_wipe"));
	                }
	                else
	                {
	                    Auth.lockCommand();
	                    Auth.deny(getActivity(), Utility.getString("login_error_title"),
	                            Utility.getString("password_retry_lockout"));
	                }
	            }
	            else
	            {
	                if (wipeAfterAuthFailed)
	                {
	                    Auth.deny(getActivity(), Utility.getString("login_error_title"),
	                            Utility.getString("password_retry_wipe"));
	                }
	                else
	                {
	                    Auth.deny(getActivity(), Utility.getString("login_error_title"),
	                            Utility.getString("password_retry_lockout"));
	                }
	            }
	        }
	        else
	        {
	            // Warnings start at 60% of the tolerance, rounded up and kept below the tolerance.
	            // A tolerance of 4 gives ceil(2.4) = 3, so the third failure warns and the fourth
	            // locks out. A tolerance of 2 gives ceil(1.2) = 2, clamped to 1, so the first
	            // failure already warns. With a tolerance of 1 the first failure reaches the
	            // tolerance and never gets here.
	            int warningNum = (int) Math.ceil(lockoutTolerance * 0.6);
	
	            if (warningNum >= lockoutTolerance)
	            {
	                warningNum = lockoutTolerance - 1;
	            }
	
	            if (pwdRetryCount >= warningNum)
	            {
	                // The message pattern gets the stored retry count, the tolerance and
	                // CONTINUE_TEXT as arguments 0, 1 and 2. The dialog cannot be cancelled, and
	                // its OK button goes to onClick(DialogInterface).
	                AlertDialog.Builder warnAlert = new AlertDialog.Builder(getActivity());
	                warnAlert.setTitle(Utility.getString("login_error_title"));
                    String m = Utility.getString("password_retry_warning_lockout");
                    MessageFormat formatter = new MessageFormat(m);
                    Object[] paras = { Utility.getPwdRetryCount(), Policy.getLockoutTolerance(), CONTINUE_TEXT };
                    String content = formatter.format(paras);
                    warnAlert.setMessage(content);
	                mContinue = new EditText(getActivity());
	                // Input is capped at 10 characters, enough for the 8-letter CONTINUE_TEXT.
	                mContinue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10)});
	                warnAlert.setView(mContinue);
	                warnAlert.setCancelable(false);
	                warnAlert.setPositiveButton(Utility.getString("ok"), this);
	                warnAlert.setIcon(android.R.drawable.ic_dialog_alert);
	                warnAlert.show();
	            }
	            else
	            {
	                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	                alert.setTitle(Utility.getString("login_error_title"));
	                // The PIN-specific message is used only when the offline box is both visible
	                // and checked.
	                if(mOfflineCheckBox.getVisibility() == View.VISIBLE && mOfflineCheckBox.isChecked())
	                {
	                    alert.setMessage(Utility.getString("pin_authentication_failed"));
	                }
	                else
	                {
	                    alert.setMessage(Utility.getString("authentication_failed"));
	                }
	                alert.setCancelable(false);
	                alert.setIcon(android.R.drawable.ic_dialog_alert);
	                alert.setNeutralButton(Utility.getString("ok"), new DialogInterface.OnClickListener()
	                {
	                    public void onClick(DialogInterface dialog, int id)
	                    {
	                        dialog.cancel();
	                    }
	                });
	                alert.show();
	            }
	        }
	    }
	    else
	    {
	        // Reached when lockout is disabled; shows the same plain failure alert as a failure
	        // below the warning threshold.
	        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	        alert.setTitle(Utility.getString("login_error_title"));
            if(mOfflineCheckBox.getVisibility() == View.VISIBLE && mOfflineCheckBox.isChecked())
            {
                alert.setMessage(Utility.getString("pin_authentication_failed"));
            }
            else
            {
                alert.setMessage(Utility.getString("authentication_failed"));
            }
	        alert.setCancelable(false);
	        alert.setIcon(android.R.drawable.ic_dialog_alert);
	        alert.setNeutralButton(Utility.getString("ok"), new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int id)
	            {
	                dialog.cancel();
	            }
	        });
	        alert.show();
	    }
	}

	/**
	 * Acts on the status left by CCAPI.login. Status 2 denies access, wiping first when the policy
	 * asks for it. Status 3 asks for a password change, and its OK button starts the set-password
	 * flow. Any other value shows nothing.
	 */
	private void onWarning()
	{
	    if (2 == Utility.getPwdExpireStatus())
	    {
	        boolean wipeAfterAuthFailed = Policy.isWipeAfterAuthFailed();
	        if (wipeAfterAuthFailed)
	        {
	            Auth.wipeCommand();
	            Auth.takePoisonPill("password_timed_out_wipe");
	            Auth.deny(getActivity(), Utility.getString("login_error_title"),
	                    Utility.getString("password_timed_out_wipe"));
	        }
	        else
	        {
	            Auth.deny(getActivity(), Utility.getString("login_error_title"),
	                    Utility.getString("password_timed_out_nowipe"));
	        }
	    }
	    else if (3 == Utility.getPwdExpireStatus())
	    {
	        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	        alert.setTitle(Utility.getString("login_error_title"));
	        alert.setMessage(Utility.getString("password_change_required"));
	        alert.setCancelable(false);
	        alert.setIcon(android.R.drawable.ic_dialog_alert);
	        alert.setPositiveButton(Utility.getString("ok"), new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int id)
	            {
	                Auth.initiateSetPassword(Auth.getApplicationContext());
	            }
	        });
	        alert.show();
	    }
	}

	/**
	 * The PIN is turned into bytes with the platform default charset, and the field is cleared
	 * before Auth.decodeOfflineK0 checks it, so the PIN leaves the screen whatever the result.
	 */
	private boolean checkPIN()
	{
	    byte[] password = mPasswordEditText.getText().toString().getBytes();
	    mPasswordEditText.setText("");
	    return Auth.decodeOfflineK0(password);
	}
	
    /**
     * True only for non-null text with at least one character, so a field of spaces counts as
     * filled.
     */
    private static boolean requiredFieldValid(TextView view)
    {
        return view.getText() != null && view.getText().length() > 0;
    }
    
    private void validateFields()
    {
        // If offline authentication is checked, then only the
        // offline password field is required.
        boolean enabled;
        // The login button stays disabled while any required field for the current mode is empty.
        if (mOfflineCheckBox.isChecked())
        {
            enabled = requiredFieldValid(mPasswordEditText);
        }
        else
        {
            enabled = requiredFieldValid(mUsernameEditText)
                    && requiredFieldValid(mPasswordEditText);
        }

        mLoginButton.setEnabled(enabled);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The typed text is trimmed before a case-sensitive comparison, so " continue " is
        // accepted. Any other input, empty included, builds and shows a fresh warning dialog with
        // a new input field, because pressing OK has already closed the current one.
        if (!CONTINUE_TEXT.equals(getETContinue().getText().toString().trim()))
        {
            AlertDialog.Builder warnAlert = new AlertDialog.Builder(
                    getActivity());
            warnAlert
                    .setTitle(Utility.getString("login_error_title"));
            String m = Utility.getString("password_retry_warning_lockout");
            MessageFormat formatter = new MessageFormat(m);
            Object[] paras = { Utility.getPwdRetryCount(), Policy.getLockoutTolerance(), CONTINUE_TEXT };
            String content = formatter.format(paras);
            warnAlert.setMessage(content);
            mContinue = new EditText(getActivity());
            mContinue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10)});
            warnAlert.setView(mContinue);
            warnAlert.setCancelable(false);
            warnAlert.setPositiveButton(Utility.getString("ok"), this);
            warnAlert.setIcon(android.R.drawable.ic_dialog_alert);
            warnAlert.show();
        }
    }
    
    /**
     * Returns the field of the current warning dialog. If none exists yet, it creates a detached
     * field with the same 10-character limit, so the text check never meets a null field.
     */
    private EditText getETContinue()
    {
        if(mContinue == null)
        {
            mContinue = new EditText(getActivity());
            mContinue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10)});
        }

        return mContinue;
    }
}
