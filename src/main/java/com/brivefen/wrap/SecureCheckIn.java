package com.brivefen.wrap;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Check-in screen. When the CCAPI check-in finishes it resets the K0 keys, then blocks, offers an
 * upgrade, or finishes and sends the "pendingIntent" extra.
 */
public class SecureCheckIn extends Activity {
	private static final String LOG_TAG = "SecureSignOnActivity";
	private ProgressDialog progressDialog = null;
	private CheckinTask checkinTask = null;
	String className;
	String packageName;

	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);

	   	CCAPI.e(LOG_TAG, "onCreate");
	   	Auth.initializeMe(this);
		final ApplicationInfo appInfo = getApplicationInfo();
		
		final int stringId = appInfo.labelRes;
		// labelRes is 0 when the app has no label resource, so the title is set only when one
		// exists.
		if (0 != stringId) {
			setTitle(stringId);
		}
		
	    generateUI();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Kick off check-in.
		checkinTask = new CheckinTask();
		checkinTask.execute();
	}
	
	/** Cleanly dismisses the progress dialog */
	private static ProgressDialog dismissProgressDialog(final ProgressDialog progressDialog) {
		// Always returns null so callers can clear their field in the same assignment.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		return null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Close the progress dialog if it is visible and drop the running check-in's result - we
		// will fetch the data again on resume
		progressDialog = dismissProgressDialog(progressDialog);
		checkinTask.cancel(false);
	}
	
	private ProgressDialog progressDialog(final Context context,
			final String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);

		progressDialog.setMessage(Utility.getString(message));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		return progressDialog;
	}
	
	private class CheckinTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			progressDialog = progressDialog(SecureCheckIn.this, "updating");
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return CCAPI.ccapiCheckin(SecureCheckIn.this, null);	
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The result is ignored: onSuccess runs whether or not check-in succeeded.
			progressDialog = dismissProgressDialog(progressDialog);
			onSuccess();
		}
	}
	
	private void onSuccess() {

        //remove the online and offline K0's. 
        //Create the ephemeral K0 in order to lock the screen.
		Auth.removeOnlineK0();
		Auth.removeOfflineK0();
		Auth.createEphemeralK0();
		
		//Check if the device is locked or not. 
		if (Auth.checkLock()) {
			// On this path Auth.authenticated is left unchanged and the next activity is not started.
			Auth.administrativeBlock(this, Utility.getString("has_been_blocked"));
			return;
		} 
		else {
		    //The device isn't locked at this point.
			Auth.authenticated = true;
		}
		
		// The caller's continuation; sending it starts the next activity.
		PendingIntent p = getIntent().getParcelableExtra("pendingIntent");
		if (CCAPI.isUpgradeRecommended()) {
			// Give user the ability to upgrade now
			Auth.showUpgradeDialog(this, p);
		} else {
			// finish() is called before the pending intent is sent, so this screen is already
			// closing when the next activity appears.
			finish();
			
			try {
				// This step will effectively start the next activity.					
				Auth.readyToGo();
				p.send();
			} catch (CanceledException e) {
				e.printStackTrace();
			}
		}
    }

	private void generateUI() {
		ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sv.setFillViewport(true);
		
		LinearLayout lv = new LinearLayout(this);
		lv.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setOrientation(LinearLayout.VERTICAL);
		
		sv.addView(lv);
		setContentView(sv);
	}
	
	/**
	 * Back is swallowed so this screen cannot be dismissed before check-in completes.
	 */
	@Override
	public void onBackPressed() {
		// Disable back press
	}
}
