/*
 * Base login fragment: it titles the host activity and shows progress, and a subclass calls
 * onSuccess once login works. onSuccess stores the token and starts CheckinTask, which checks in
 * off the main thread and then either shows an upgrade dialog or finishes the activity and fires
 * the pending intent from the fragment arguments.
 */
package com.brivefen.wrap.auth;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NukonizerWrapService;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.hotswap.android.DownloadManagerWrapper;

public abstract class AuthenticationProvider extends Fragment {
	
	public final static String PARAM_PENDING_INTENT = "pending";
	public final static String PARAM_OFFLINE_ENABLE = "offline";
	public final static String PARAM_TOKEN = "token";
	
	public final static int REQUEST_AUTH = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		this.getActivity().setTheme(android.R.style.Theme);
		this.getActivity().setTitle(this.getActivity().getApplicationInfo().loadLabel(
				this.getActivity().getPackageManager()));
		super.onCreate(savedInstanceState);
		
		Utility.showProgress(getActivity(), "authenticating_user");
	}	
	
	protected void onSuccess(SSOToken token, String loginType) {
		
		CCAPI.i("TEST", "onSuccess");
		
		Utility.setPwdFailedTime(-1);
		Utility.setPwdRetryCount(-1);
		
		Auth.setAuthenticated(true);
		Authenticator.setToken(token);
		// getArguments() must be set; a missing PARAM_PENDING_INTENT entry gives null, which
		// onPostExecute skips.
		PendingIntent pintent = getArguments().getParcelable(PARAM_PENDING_INTENT);
		CheckinTask cTask = new CheckinTask(getActivity(),loginType, pintent);
		cTask.execute();
	}

	protected abstract SSOToken getToken();
	
	protected static class CheckinTask extends AsyncTask<Void, Void, Void> {
		
		private Activity mActivity;
		private String mLoginType;
		private PendingIntent mPendingIntent;
		public CheckinTask(Activity activity,String loginTpe, PendingIntent pintent) {
			
			mActivity = activity;
			mLoginType = loginTpe;
			mPendingIntent = pintent;
		}
		
		@Override
		protected void onPreExecute () {
			Utility.showProgress(mActivity, "updating");
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread, so the check-in and download setup do not hold up the
			// main thread while the progress from onPreExecute shows.
			CCAPI.checkin(mActivity, mLoginType);
			DownloadManagerWrapper.initDownloadFile();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			Utility.dismissProgress(mActivity);
			
			// Show an upgrade dialog if an upgrade is recommended.
			if (CCAPI.isUpgradeRecommended()) {
				Auth.showUpgradeDialog(mActivity, mPendingIntent);
			} else {			
				Auth.readyToGo();
				if (mActivity != null) {
					mActivity.finish();
				}
				
				if (mPendingIntent != null) {
					try {
						// A cancelled intent is only logged, so the flag reset and service update
						// below still run.
						mPendingIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
				
				Authenticator.setAuthenticating(false);
				NukonizerWrapService.updateWrapService(true);
			}
		}
	}
}
