/*
 * Base activity that gives subclasses keyboard hiding and one reusable progress dialog, and passes
 * lifecycle callbacks through the ACRTypeChecker and Initializer hooks when the app runs wrapped.
 * showProgressDialog creates the dialog on first use and reuses it afterwards, and onDestroy
 * dismisses it.
 */
package core.valtaren.com.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;

import core.valtaren.com.R;

/**
 * Base activity with utility functions, consume common resources
 */
public class BaseActivity extends FragmentActivity {

	public static final int VIEW_FILE = 1;

	public static final int EDIT_FILE = 2;
	
	public static final int EDIT_WITH_XENAPP = 3;

	protected static final String PARENT_OBJECT_KEY = "PARENT_OBJECT";

	private ProgressDialog mProgressDialog = null;

	/**
	 * Hide soft keyboard
	 */
	public final void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		// Only a focused view has a window token to hide the keyboard from, so with no focus
		// nothing is done.
		View v = this.getCurrentFocus();
		if (v != null) {
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

	}

	/**
	 * Show progress dialog if not showing
	 * 
	 * @param message
	 *            message to show
	 */
	public void showProgressDialog(String message) {
		// Creating the dialog only once means repeated calls change the message instead of
		// stacking dialogs.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}

		if (message != null) {
			mProgressDialog.setMessage(message);
		} else {
			mProgressDialog.setMessage(getResources().getString(
					R.string.default_wait_dialog));
		}

		// An already visible dialog still takes the new message set above.
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}
	
	
	/**
	 * Dismiss progress dialog if showing
	 */
	public void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Allow progress dialog cancel
	 */
	public void setProgressDialogCancelble(boolean cancelFlag) {
		// Has no effect before showProgressDialog first creates the dialog, and the flag is not
		// kept for later.
		if (null != mProgressDialog) {
			mProgressDialog.setCancelable(cancelFlag);
		}
	}

    // ====================================
    // Wrapped functions implementation
    // ====================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ACRTypeChecker.isACRLaunch(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        dismissProgressDialog();
        // Both results lead to super.onDestroy.
        if(ACRTypeChecker.ACRDestroyLaunch(this)){
            super.onDestroy();
        }else{
            super.onDestroy();
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        // When the app is not wrapped, this override does nothing with the intent.
        if(ACRTypeChecker.runAsWrappedApp()){
            ACRTypeChecker.onNewIntent2(this, intent);
        }
    }

    @Override
    public void onResume(){
        // Wrapped hooks run before the superclass callback here, and in onStart and onStop too.
        if(ACRTypeChecker.runAsWrappedApp()){
            Initializer.onResume(this);
        }
        super.onResume();
    }

    @Override
    public void onStart(){
        if(ACRTypeChecker.runAsWrappedApp()){
            Initializer.onStart();
        }
        super.onStart();
    }

    @Override
    public void onStop(){
        if(ACRTypeChecker.runAsWrappedApp()){
            Initializer.onStop();
        }
        super.onStop();
    }
}
