/*
 * Routes every ContextWrapper launch overload through policy checks, including the Bundle-options
 * forms, and then calls the platform method through Sandbox.invokeOriginalMethod. Each
 * startActivity overload tests, in order: a signed doc-share extra, the URL filter, the block
 * list, passthrough exclusions, and finally the doc-sharing policy value. The startActivities
 * overloads first test the whole array against the block list, then either handle each intent on
 * its own or forward the array unchanged. startIntentSender looks up senders by hashCode string,
 * and startService defers until Auth is ready. Each ori_ helper names the exact parameter types,
 * so reflection picks the matching overload.
 */
package com.brivefen.wrap.hotswap.android;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.ServiceHelper;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.assertion.KeyManager;
import com.brivefen.wrap.sandbox.Sandbox;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

@JStyletWrapper(wrappedClass = "android.content.ContextWrapper")
public class BrivefenContextWrapperv16 extends ContextWrapper {

	private static final String TAG = "BrivefenContextWrapper";

	public BrivefenContextWrapperv16() {

		// Because the base is the application context from Auth, calls not overridden here
		// delegate to it.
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
		// expected value launches the intent without any further checks.
		if(intent.getStringExtra("brivefen_doc_share") != null && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value")){
			ori_startActivity(intent);
			return;
		}
		
		if (!Utility.isSendToMySelf(intent) && Utility.isOpenURLFilter(intent)) {
			OpenUrlHelper.showOpenUrlList(this, intent, "startActivity",
					new Object[] { intent }, null);
			return;
		}

		// Blocking comes before the send-to-self passthrough, so a blocked intent is replaced by
		// the warning even when it targets this app.
		if (Utility.isIntentNeedBlocked(intent)) {
			ori_startActivity(DocShareHelper.getIntentForWarning(this));
			return;
		}

		if (Utility.isSendToMySelf(intent) || !Policy.SharingDocAllowed()
				|| Utility.otherExclusionFromDocShare(intent)) {
			ori_startActivity(intent);
			return;
		}

		// The rewrite happens only after the exclusions above. Under workspace, an explicit
		// component must be a workspace app or the warning is shown, and an implicit intent goes
		// to the chooser list.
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
	@JStyletWrapMethod(originalMethod = "ori_startActivity", wrappedMethod = "startActivity")
	public void startActivity(Intent intent, Bundle options) {
		CCAPI.v(TAG, "startActivity( intent )");

		// This overload mirrors the one-argument version, but options are kept on its allowed
		// launches.
		if(intent.getStringExtra("brivefen_doc_share") != null && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value")){
			ori_startActivity(intent, options);
			return;
		}
		
		if (!Utility.isSendToMySelf(intent) && Utility.isOpenURLFilter(intent)) {
			// The method name and the args array, options included, are handed to the list helper
			// together.
			OpenUrlHelper.showOpenUrlList(this, intent, "startActivity",
					new Object[] { intent, options }, null);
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

		// When the policy is allow or workspace, intents that pass are launched with the caller's
		// options.
		intent = Utility.handleIntent(intent, true);
		if ("allow".equals(Policy.getDocSharing())) {
			ori_startActivity(intent, options);
		} else if ("workspace".equals(Policy.getDocSharing())) {
			if (intent.getComponent() != null) {
				if (DocShareHelper.isWorkspaceApp(intent.getComponent())) {
					ori_startActivity(intent, options);
				} else {
					ori_startActivity(DocShareHelper.getIntentForWarning(this));
				}
			} else {
				DocShareHelper.showDocShareList(this, intent,
						"startActivity", new Object[] { intent, options }, null);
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
		// The whole array is tested at once. A match launches one warning and none of the intents.
		if (Utility.isIntentNeedBlocked(intents)) {
			ori_startActivity(DocShareHelper.getIntentForWarning(this));
			return;
		}

		// When sharing or URL filtering is on, each intent is decided and launched separately
		// instead of as a single startActivities call. With both off, the array is forwarded as
		// one batch.
		if (Policy.SharingDocAllowed() || Policy.isOpenURLFilter()) {
			for (int i = 0; i < intents.length; i++) {
				// Intents that target this app go straight through, skipping the URL filter and
				// sharing rules.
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
			ori_startActivities(intents);
		}
	}

	@Override
	@JStyletWrapMethod(originalMethod = "ori_startActivities", wrappedMethod = "startActivities")
	public void startActivities(Intent[] intents, Bundle options) {
		CCAPI.v(TAG,
				String.format("startActivities( intents.size =  %d )",
						intents != null ? intents.length : 0));
		if (Utility.isIntentNeedBlocked(intents)) {
			ori_startActivity(DocShareHelper.getIntentForWarning(this));
			return;
		}

		if (Policy.SharingDocAllowed() || Policy.isOpenURLFilter()) {
			for (int i = 0; i < intents.length; i++) {
				// In this overload, the pass-through and allowed launches carry the caller's
				// options.
				if (Utility.isSendToMySelf(intents[i])) {
					ori_startActivity(intents[i], options);
					continue;
				}

				Intent intent = intents[i];
				if (Utility.isOpenURLFilter(intent)) {
					OpenUrlHelper.showOpenUrlList(this, intent, "startActivity",
							new Object[] { intent, options }, null);
				} else if (Policy.SharingDocAllowed()
						&& !Utility.otherExclusionFromDocShare(intent)) {
					intent = Utility.handleIntent(intent, true);
					if ("allow".equals(Policy.getDocSharing())) {
						ori_startActivity(intent, options);
					} else if ("workspace".equals(Policy.getDocSharing())) {
						if (intent.getComponent() != null) {
							if (DocShareHelper.isWorkspaceApp(intent
									.getComponent())) {
								ori_startActivity(intent, options);
							} else {
								ori_startActivity(DocShareHelper
										.getIntentForWarning(this));
							}
						} else {
							DocShareHelper.showDocShareList(this, intent,
									"startActivity", new Object[] { intent, options }, null);
						}
					} else {
						CCAPI.e(TAG, "policy item is wrong");
					}
				} else {
					ori_startActivity(intent, options);
				}
			}
		} else {
			// With sharing and URL filtering both off, the array and options are forwarded
			// unchanged as one call.
			ori_startActivities(intents, options);
		}
	}

	@Override
	@JStyletWrapMethod(originalMethod = "ori_startIntentSender", wrappedMethod = "startIntentSender")
	public void startIntentSender(IntentSender intent, Intent fillInIntent,
			int flagsMask, int flagsValues, int extraFlags)
			throws IntentSender.SendIntentException {
		CCAPI.v(TAG, "startIntentSender( ... )");
		// The lookup key is the decimal hashCode string, so a hashCode of 12345 is looked up as
		// "12345". The warning goes through the wrapped startActivity and therefore runs the usual
		// checks.
		if (BrivefenPendingIntent.isIntentBlocked(String.valueOf(intent
				.hashCode()))) {
			startActivity(DocShareHelper.getIntentForWarning(this));
		} else {
			ori_startIntentSender(intent, fillInIntent, flagsMask, flagsValues,
					extraFlags);
		}
	}

	@Override
	@JStyletWrapMethod(originalMethod = "ori_startIntentSender", wrappedMethod = "startIntentSender")
	public void startIntentSender(IntentSender intent, Intent fillInIntent,
			int flagsMask, int flagsValues, int extraFlags, Bundle options)
			throws IntentSender.SendIntentException {
		CCAPI.v(TAG, "startIntentSender( ... )");
		// This overload uses the same hashCode key. Options reach only the forwarded call, not the
		// warning.
		if (BrivefenPendingIntent.isIntentBlocked(String.valueOf(intent
				.hashCode()))) {
			startActivity(DocShareHelper.getIntentForWarning(this));
		} else {
			ori_startIntentSender(intent, fillInIntent, flagsMask, flagsValues,
					extraFlags, options);
		}
	}

	@Override
	@JStyletWrapMethod(originalMethod = "ori_startService", wrappedMethod = "startService")
	public ComponentName startService(Intent service) {
		// Before Auth is ready, the intent goes to ServiceHelper.defer and its return value
		// replaces a started component.
		if (Auth.isReadyToGo()) {
			ComponentName cn = ori_startService(service);
			CCAPI.i(TAG, String.format("start service: %s", cn));
			// The stack is logged after every successful start, which shows who requested the
			// service.
			CCAPI.showJavaStack();
			return cn;
		} 

		return ServiceHelper.defer(service);
	}

	// below are definition for invoking legacy methods
	private void ori_startActivity(Intent intent) {
		// The type array selects the single-Intent overload of ContextWrapper.startActivity, with
		// this object as the target.
		Class<?> c[] = { Intent.class };
		Object p[] = { intent };

		Sandbox.invokeOriginalMethod(ContextWrapper.class, "startActivity", c,
				this, p);
	}
	
	private void ori_startActivity(Intent intent, Bundle options) {
		// Listing Bundle.class as the second parameter type selects the options overload instead
		// of the one-argument form.
		Class<?>[] paramClass = { Intent.class, Bundle.class };
		Object p[] = { intent, options };
		Sandbox.invokeOriginalMethod(ContextWrapper.class, "startActivity",
				paramClass, this, p);
	}


	private void ori_startActivities(Intent[] intents) {
		// Intent[].class is needed here because reflection matches the array type, not the element
		// type.
		Class<?>[] paramClass = { Intent[].class };
		Object p[] = { intents };
		Sandbox.invokeOriginalMethod(ContextWrapper.class, "startActivities",
				paramClass, this, p);
	}
	
	private void ori_startActivities(Intent[] intents, Bundle options) {
		Class<?>[] paramClass = { Intent[].class, Bundle.class };
		Object p[] = { intents, options };
		Sandbox.invokeOriginalMethod(ContextWrapper.class, "startActivities",
				paramClass, this, p);
	}

	private void ori_startIntentSender(IntentSender intent,
			Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
			throws IntentSender.SendIntentException {

		Class<?>[] paramClass = { IntentSender.class, Intent.class, int.class,
				int.class, int.class };
		// The int arguments are boxed into the Object array, while the type array keeps int.class,
		// so the primitive signature is matched.
		Object p[] = { intent, fillInIntent, flagsMask, flagsValues, extraFlags };
		Sandbox.invokeOriginalMethod(ContextWrapper.class,
				"startIntentSender", paramClass, this, p);
	}

	private void ori_startIntentSender(IntentSender intent,
			Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options)
			throws IntentSender.SendIntentException {

		// The type list must stay in step with p: six types for six arguments, with Bundle last.
		Class<?>[] paramClass = { IntentSender.class, Intent.class, int.class,
				int.class, int.class, Bundle.class };
		Object p[] = { intent, fillInIntent, flagsMask, flagsValues, extraFlags, options };
		Sandbox.invokeOriginalMethod(ContextWrapper.class,
				"startIntentSender", paramClass, this, p);
	}

	private ComponentName ori_startService(Intent service) {
		// The reflective call returns Object, which is cast back to the ComponentName that
		// startService yields.
		return (ComponentName) Sandbox.invokeOriginalMethod(
				ContextWrapper.class, "startService", new Class[] { Intent.class },
				this, new Object[] { service });
	}

}
