/*
 * Enforces the app's sharing and URL policies on the Activity start calls named in the class's
 * @JStyletWrapper and @JStyletWrapMethod annotations. Each public override logs through CCAPI and
 * runs a chain of checks against Policy, Utility, NativeUtility and BrivefenPendingIntent. It then
 * does one of three things: passes the call to its paired ori_ method, starts the DocShareHelper
 * warning screen, or hands the intent to OpenUrlHelper or DocShareHelper to show a list. The ori_
 * methods hold no logic of their own, and as written each throws UnsupportedOperationException.
 */
package com.brivefen.wrap.hotswap.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.assertion.KeyManager;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

@JStyletWrapper(wrappedClass = "android.app.Activity")
public class BrivefenActivityv1 extends Activity {
    /**
     * Same tag text as BrivefenActivityv11, so messages from both classes appear under one tag.
     */
    private static final String TAG = "BrivefenActivity";

    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivityForResult", wrappedMethod = "startActivityForResult")
    public void startActivityForResult(Intent intent, int requestCode) {
        // Checks run in a fixed order. A verified "brivefen_doc_share" extra is checked first, so it
        // is let through before the blocked-intent check. intent must be non-null, because
        // getStringExtra is called on it.
        CCAPI.v(TAG, String.format("startActivityForResult( intent, requestCode = %d )", requestCode));

        // 0) No policy in effect: start directly
        if (Policy.getPolicy() == null && !ACRTypeChecker.isACRJoin()) {
            // With no Policy object and no ACR join, nothing else is checked, so even an intent
            // that isIntentNeedBlocked would flag is started here.
            ori_startActivityForResult(intent, requestCode);
            return;
        }

        // 1) Start this from other apps
        if (intent.getStringExtra("brivefen_doc_share") != null
                && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value"))
            ori_startActivityForResult(intent, requestCode);

            // 2) Blocked intents
        else if (Utility.isIntentNeedBlocked(intent)) {
            // In this class the blocked-intent check comes before the URL filter. In
            // BrivefenActivityv11 the URL filter comes first.
            startActivity(DocShareHelper.getIntentForWarning(this));
        }
        // 3) URL filter
        else if (!Utility.isSendToMySelf(intent) && Utility.isOpenURLFilter(intent)) {
            // Only intents not sent to this app reach the URL filter. The original call is not
            // made on this path, and requestCode travels only inside the Object[] given to
            // OpenUrlHelper.
            OpenUrlHelper.showOpenUrlList(this, intent, "startActivityForResult", new Object[]{intent, requestCode}, null);
        }
        // 4) Follow the document sharing policy
        else if (!Utility.isSendToMySelf(intent) && Policy.SharingDocAllowed() && !Utility.otherExclusionFromDocShare(intent)) {
            // handleIntent's result replaces intent, so the start, the workspace test and the
            // share list below all use the handled intent rather than the caller's.
            intent = Utility.handleIntent(intent, true);

            // getDocSharing is read again for each comparison. A value other than "allow" or
            // "workspace" only logs an error, and the intent is not started at all.
            if ("allow".equals(Policy.getDocSharing())) {
                ori_startActivityForResult(intent, requestCode);
            } else if ("workspace".equals(Policy.getDocSharing())) {
                // In workspace mode an explicit component is tested directly: a workspace app
                // starts and any other app gets the warning. An implicit intent with no component
                // goes to DocShareHelper's list instead.
                if (intent.getComponent() != null)
                    if (DocShareHelper.isWorkspaceApp(intent.getComponent()))
                        ori_startActivityForResult(intent, requestCode);
                    else
                        startActivity(DocShareHelper.getIntentForWarning(this));
                else
                    DocShareHelper.showDocShareList(this, intent, "startActivityForResult", new Object[]{intent, requestCode}, null);
            } else
                CCAPI.e(TAG, "policy item is wrong");

        } else
            ori_startActivityForResult(intent, requestCode);
    }

    private void ori_startActivityForResult(Intent intent, int requestCode) {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs the same chain as startActivityForResult but has no no-policy shortcut, and it returns
     * a boolean. The verified-extra and fall-through cases return ori_startActivityIfNeeded
     * directly. Example: a blocked intent starts the warning and returns true, while a
     * URL-filtered one returns false.
     */
    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivityIfNeeded", wrappedMethod = "startActivityIfNeeded")
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        // Defaults to true, so the branches that never assign it, which are the blocked warning
        // and the non-workspace warning, report true.
        boolean result = true;
        CCAPI.v(TAG, String.format("startActivityIfNeeded( intent, requestCode = %d )", requestCode));
        // 1) Start this from other apps
        if (intent.getStringExtra("brivefen_doc_share") != null
                && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value"))
            return ori_startActivityIfNeeded(intent, requestCode);

            // 2) Blocked intents
        else if (Utility.isIntentNeedBlocked(intent)) {
            startActivity(DocShareHelper.getIntentForWarning(this));
        }
        // 3) URL filter
        else if (!Utility.isSendToMySelf(intent) && Utility.isOpenURLFilter(intent)) {
            result = false;
            OpenUrlHelper.showOpenUrlList(this, intent, "startActivityIfNeeded", new Object[]{intent, requestCode}, null);
        }
        // 4) Follow the document sharing policy
        else if (!Utility.isSendToMySelf(intent) && Policy.SharingDocAllowed() && !Utility.otherExclusionFromDocShare(intent)) {
            intent = Utility.handleIntent(intent, true);

            if ("allow".equals(Policy.getDocSharing())) {
                // Only the allow and workspace-app cases take their result from the original call.
                result = ori_startActivityIfNeeded(intent, requestCode);
            } else if ("workspace".equals(Policy.getDocSharing())) {
                if (intent.getComponent() != null)
                    if (DocShareHelper.isWorkspaceApp(intent.getComponent()))
                        result = ori_startActivityIfNeeded(intent, requestCode);
                    else
                        startActivity(DocShareHelper.getIntentForWarning(this));
                else {
                    result = false;
                    DocShareHelper.showDocShareList(this, intent, "startActivityIfNeeded", new Object[]{intent, requestCode}, null);
                }
            } else {
                result = false;
                CCAPI.e(TAG, "policy item is wrong");
            }

        } else
            return ori_startActivityIfNeeded(intent, requestCode);
        return result;
    }

    private boolean ori_startActivityIfNeeded(Intent intent, int requestCode) {
        throw new UnsupportedOperationException();
    }

    /**
     * Blocking is looked up by the decimal string of the IntentSender's hashCode, so the check
     * matches only if BrivefenPendingIntent holds that same string, and intent must be non-null.
     * None of the Intent checks apply here, not even to fillInIntent.
     */
    @Override
    @JStyletWrapMethod(originalMethod = "ori_startIntentSender", wrappedMethod = "startIntentSender")
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        CCAPI.v(TAG, "startIntentSender( ... )");
        if (BrivefenPendingIntent.isIntentBlocked(String.valueOf(intent.hashCode())))
            startActivity(DocShareHelper.getIntentForWarning(this));

        else
            ori_startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Paired with startIntentSender through its annotation, and throws
     * UnsupportedOperationException as written.
     */
    private void ori_startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        throw new UnsupportedOperationException();
    }

    /**
     * Uses the same hashCode-string lookup as startIntentSender. requestCode and the flags reach
     * the original call only when the sender is not blocked.
     */
    @Override
    @JStyletWrapMethod(originalMethod = "ori_startIntentSenderForResult", wrappedMethod = "startIntentSenderForResult")
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        CCAPI.v(TAG, "startIntentSenderForResult( ... )");
        if (BrivefenPendingIntent.isIntentBlocked(String.valueOf(intent.hashCode())))
            startActivity(DocShareHelper.getIntentForWarning(this));

        else
            ori_startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Paired with startIntentSenderForResult through its annotation, and throws
     * UnsupportedOperationException as written.
     */
    private void ori_startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        throw new UnsupportedOperationException();
    }

}
