/*
 * Extends ContextWrapper over the application context and checks activity, intent-sender and
 * service launches against policy before passing them on. startActivity runs an ordered chain:
 * signed doc-share extra, URL filter, block list, passthrough exclusions, and then the doc-sharing
 * policy value. startActivities applies a per-intent form of that chain when sharing or URL
 * filtering is on, and otherwise forwards the whole array. startIntentSender redirects blocked
 * senders to a warning, and startService defers until Auth is ready. Each override is annotated as
 * the wrap of the ori_ method it calls for the actual launch.
 */
package com.brivefen.wrap.hotswap.android;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.ServiceHelper;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.assertion.KeyManager;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

@JStyletWrapper(wrappedClass = "android.content.ContextWrapper")
public class BrivefenContextWrapperv11 extends ContextWrapper {

	private static final String TAG = "BrivefenContextWrapper";

	public BrivefenContextWrapperv11() {

		// Every ContextWrapper call not overridden here goes to the application context from Auth.
		super(Auth.getApplicationContext());
	}

	//
	// doc sharing
	//
	@Override
	@JStyletWrapMethod(originalMethod = "ori_startActivity", wrappedMethod = "startActivity")
	public void startActivity(Intent intent) {
		CCAPI.v(TAG, "startActivity( intent )");

		// A brivefen_doc_share extra that verifies against the KeyManager certificate to the
		// expected value bypasses all the checks below.
		if(intent.getStringExtra("brivefen_doc_share") != null && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value")){
			ori_startActivity(intent);
			return;
		}
		
		// The URL filter is tested before the block list, so a matching outbound intent gets the
		// open-URL list even if it would also be blocked.
		if (!Utility.isSendToMySelf(intent) && Utility.isOpenURLFilter(intent)) {
			OpenUrlHelper.showOpenUrlList(this, intent, "startActivity",
					new Object[] { intent }, null);
			return;
		}

		if (Utility.isIntentNeedBlocked(intent)) {
			ori_startActivity(DocShareHelper.getIntentForWarning(this));
			return;
		}

		if (Utility.isSendToMySelf(intent) || !Policy.SharingDocAllowed()
				|| Utility.otherExclusionFromDocShare(intent)) {
			ori_startActivity(intent);
			return;
		}

		// Only intents that survived the earlier exits are rewritten before the policy value is
		// read; a value other than allow or workspace logs an error and launches nothing.
		intent = Utility.handleIntent(intent, true);
		if ("allow".equals(Policy.getDocSharing())) {
			ori_startActivity(intent);
		} else if ("workspace".equals(Policy.getDocSharing())) {
			if (intent.getComponent() != null) {
				if (DocShareHelper.isWorkspaceApp(intent.getComponent())) {
					ori_startActivity(intent);
				} else {
					ori_startActivity(DocShareHelper.getIntentForWarning(this));
				}
			} else {
				DocShareHelper.showDocShareList(this, intent,
						"startActivity", new Object[] { intent }, null);
			}
		} else {
			CCAPI.e(TAG, "policy item is wrong");
		}
	}

	@Override
	@JStyletWrapMethod(originalMethod = "ori_startActivities", wrappedMethod = "startActivities")
	public void startActivities(Intent[] intents) {
		CCAPI.v(TAG,
				String.format("startActivities( intents.size =  %d )",
						intents != null ? intents.length : 0));
		// The block test covers the whole array. If it matches, a single warning is launched and
		// none of the given intents start.
		if (Utility.isIntentNeedBlocked(intents)) {
			ori_startActivity(DocShareHelper.getIntentForWarning(this));
			return;
		}

		// When either policy is on, intents are launched one at a time with separate calls rather
		// than as one batch. A URL-filter match shows a list for that intent and the loop moves on
		// to the next.
		if (Policy.SharingDocAllowed() || Policy.isOpenURLFilter()) {
			for (int i = 0; i < intents.length; i++) {
				// Self-targeted intents skip URL filtering and the sharing rules, but they were
				// already covered by the array block test above.
				if (Utility.isSendToMySelf(intents[i])) {
					ori_startActivity(intents[i]);
					continue;
				}

				Intent intent = intents[i];
				if (Utility.isOpenURLFilter(intent)) {
					OpenUrlHelper.showOpenUrlList(this, intent, "startActivity",
							new Object[] { intent }, null);
				} else if (Policy.SharingDocAllowed()
						&& !Utility.otherExclusionFromDocShare(intent)) {
					intent = Utility.handleIntent(intent, true);
					if ("allow".equals(Policy.getDocSharing())) {
						ori_startActivity(intent);
					} else if ("workspace".equals(Policy.getDocSharing())) {
						if (intent.getComponent() != null) {
							if (DocShareHelper.isWorkspaceApp(intent
									.getComponent())) {
								ori_startActivity(intent);
							} else {
								ori_startActivity(DocShareHelper
										.getIntentForWarning(this));
							}
						} else {
							DocShareHelper.showDocShareList(this, intent,
									"startActivity", new Object[] { intent }, null);
						}
					} else {
						CCAPI.e(TAG, "policy item is wrong");
					}
				} else {
					ori_startActivity(intent);
				}
			}
		} else {
			// With neither policy on, the array goes to ori_startActivities in one call,
			// unchanged.
			ori_startActivities(intents);
		}
	}

	@Override
	@JStyletWrapMethod(originalMethod = "ori_startIntentSender", wrappedMethod = "startIntentSender")
	public void startIntentSender(IntentSender intent, Intent fillInIntent,
			int flagsMask, int flagsValues, int extraFlags)
			throws IntentSender.SendIntentException {
		CCAPI.v(TAG, "startIntentSender( ... )");
		// Blocked senders are keyed by the decimal string of IntentSender.hashCode(). Entries in
		// BrivefenPendingIntent must use that same form.
		if (BrivefenPendingIntent.isIntentBlocked(String.valueOf(intent
				.hashCode()))) {
			// The warning is launched through this class's startActivity, so it passes through the
			// same checks as any other intent.
			startActivity(DocShareHelper.getIntentForWarning(this));
		} else {
			ori_startIntentSender(intent, fillInIntent, flagsMask, flagsValues,
					extraFlags);
		}
	}

	@Override
	@JStyletWrapMethod(originalMethod = "ori_startService", wrappedMethod = "startService")
	public ComponentName startService(Intent service) {
		if (Auth.isReadyToGo()) {
			ComponentName cn = ori_startService(service);
			CCAPI.i(TAG, String.format("start service: %s", cn));
			return cn;
		} 

		// Until Auth reports ready, the service is handed to ServiceHelper.defer, and its result
		// is returned in place of a started component.
		return ServiceHelper.defer(service);
	}

	// below are definition for invoking legacy methods
	private void ori_startActivity(Intent intent) {
		throw new UnsupportedOperationException();
	}

	private void ori_startActivities(Intent[] intents) {
		throw new UnsupportedOperationException();
	}

	private void ori_startIntentSender(IntentSender intent,
			Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
			throws IntentSender.SendIntentException {
		throw new UnsupportedOperationException();
	}

	private ComponentName ori_startService(Intent service) {
		throw new UnsupportedOperationException();
	}

}
