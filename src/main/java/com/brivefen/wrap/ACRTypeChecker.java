/*
 * Decides whether a launching activity may run, and when the assertion check calls for it, asks
 * the user how the app should run. isACRLaunch is the entry gate: it either hands off to askUser,
 * which starts this activity with the caller's class name, or records the caller in a weak ignore
 * list. onCreate shows a choice dialog only when Utility.getInstalledADA returns a non-empty
 * collection. The choice is stored in the static acrType, isBtnClick is set, and the original
 * activity is relaunched by name. runAsWrappedApp, ACRfinishLaunch and ACRDestroyLaunch then read
 * that shared static state.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.brivefen.wrap.assertion.AssertionHelper;

import java.text.MessageFormat;
import java.util.Map;
import java.util.WeakHashMap;

public class ACRTypeChecker extends Activity {
	/**
	 * Set by startOrigActivity so that isACRLaunch does not send the relaunched activity back to
	 * this prompt.
	 */
	public static boolean isBtnClick = false;

	public static final String ACR_TYPE_PARTNER = "partner";

	public static final String ACR_TYPE_SARAN = "saran";

	/**
	 * Null until startOrigActivity runs; runAsWrappedApp treats null and "partner" alike.
	 */
	private static String acrType = null;

	public static Application ACRTypeCheckerMe = null;

	/**
	 * Weak keys let finished activities be collected without explicit removal; only key presence
	 * is read, never the Boolean.
	 */
	private static Map<Activity, Boolean> ignoreList = new WeakHashMap<Activity, Boolean>();

	public static boolean isACRJoin() {
		return Utility.isFileExist(AssertionHelper.policyFromADA)
				|| AssertionHelper.brivefen_policy != null;
	}

	/**
	 * True tells the caller to stop its own launch. The prompt branch is tested first. Otherwise a
	 * non-wrapped run or a passing Auth.doAssertionCheck lets the launch proceed, and a failed
	 * check marks the activity so the finish and destroy hooks return true for it.
	 */
	public static boolean isACRLaunch(Object inst) {
		if (inst != null && inst instanceof Activity) {
			Activity inputAct = (Activity) inst;
			if (AssertionHelper.hasAssertion(inputAct) && !isACRJoin()
					&& !isBtnClick) {
				askUser(inputAct);
				return true;
			} else if (!runAsWrappedApp() || Auth.doAssertionCheck(inputAct)) {
				return false;
			} else {
				ignoreList.put(inputAct, true);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * The intent is replaced before decryptSharedData reads it, so the new intent is handled
	 * rather than the launch one.
	 */
	public static void onNewIntent2(Activity act, Intent intent) {
		act.setIntent(intent);
		decryptSharedData(act);

	}

	public static void decryptSharedData(Object inst) {
		if (inst != null) {
			Activity act = null;
			if (inst instanceof Activity) {
				act = (Activity) inst;
			}
			if (act != null) {
				Intent input = act.getIntent();
				if (input != null) {
					Utility.handleIntent(input, false);
				}
			}
		}
	}

	/**
	 * In wrapped mode with auth required, true means not yet authenticated; without it, true means
	 * isACRLaunch put the activity in ignoreList.
	 */
	public static boolean ACRfinishLaunch(Object inst) {
		if (inst != null && inst instanceof Activity) {
			if (runAsWrappedApp()) {
				if (Policy.AuthRequired()) {
					if (!Auth.isAuthenticated()) {
						return true;
					} else {
						return false;
					}
				} else {
					Boolean isIgnore = ignoreList.get(inst);
					if (isIgnore != null) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean ACRDestroyLaunch(Object inst) {
		if (inst != null && inst instanceof Activity) {
			if (runAsWrappedApp()) {
				// Runs on every wrapped-mode destroy, before and regardless of the decision below.
				Initializer.onDestroy();
				if (Policy.AuthRequired()) {
					if (!Auth.isAuthenticated()) {
						return true;
					} else {
						return false;
					}
				} else {
					Boolean isIgnore = ignoreList.get(inst);
					if (isIgnore != null) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static String getAcrType() {
		return acrType;
	}

	public static boolean runAsWrappedApp() {
		// Example: null gives true, "partner" gives true, "saran" gives false.
		if (acrType == null || !acrType.equals(ACR_TYPE_SARAN)) {
			return true;
		} else {
			return false;
		}
	}

	public static void askUser(Activity act) {
		Intent newIntent = new Intent(act, ACRTypeChecker.class);
		// getLocalClassName may be package-relative; startOrigActivity prefixes the package when
		// the name does not load as a class.
		newIntent.putExtra("activity", act.getLocalClassName());
		act.startActivity(newIntent);
		act.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Utility.getInstalledADA(this).size() > 0) {
			generateUI();
		} else {
			// With no such install found, no dialog is shown and the app runs in "saran" mode
			// directly.
			startOrigActivity(ACR_TYPE_SARAN);
		}
	}

	private void startOrigActivity(String option) {
		acrType = option;
		ACRTypeChecker.isBtnClick = true;
		String pkgName = this.getPackageName();
		Intent launchIntent = getIntent();
		String actName = launchIntent.getStringExtra("activity");
		try {
			Class.forName(actName);
		} catch (ClassNotFoundException e) {
			actName = pkgName + "." + actName;
		}
		Intent i = new Intent("");
		ComponentName cn = new ComponentName(pkgName, actName);
		i.setComponent(cn);
		startActivity(i);
		ACRTypeChecker.this.finish();
	}

	private void generateUI() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(Utility.getString("assertion_run_as_normal", this))
				.setPositiveButton(Utility.getString("assertion_ok", this),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Auth.initializeLib();
								// A rejected assertion blocks the app with a message whose
								// placeholder MessageFormat fills with the app name; a passing one
								// relaunches in "partner" mode.
								if (!AssertionHelper.isCorrectAssertion()) {
									String failedReason = Utility
											.getString("assertion_join_reject");
									MessageFormat formatter = new MessageFormat(
											failedReason);
									Object[] paras = { Utility
											.getAppName(getPackageName()) };
									failedReason = formatter.format(paras);
									Auth.secureWorkspaceBlock(
											ACRTypeChecker.this, failedReason);
								} else {
									startOrigActivity(ACR_TYPE_PARTNER);
								}
							}
						})
				.setNegativeButton(Utility.getString("assertion_cancel", this),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startOrigActivity(ACR_TYPE_SARAN);
							}
						}).create().show();
	}
}
