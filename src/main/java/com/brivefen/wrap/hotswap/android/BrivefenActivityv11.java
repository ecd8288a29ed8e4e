/*
 * Applies the BrivefenActivityv1 policy checks to a wider set of Activity start calls, including
 * batched starts and starts made on behalf of a Fragment. Each override logs through CCAPI and
 * consults Policy, Utility, NativeUtility and BrivefenPendingIntent. From those it decides whether
 * the call passes to its ori_ partner, is replaced by the DocShareHelper warning, or is handed to
 * OpenUrlHelper or DocShareHelper for a list. The ori_ methods carry the @JStyletWrapMethod
 * pairing and, as written, throw UnsupportedOperationException. startActivities is the one method
 * that splits its input and starts each intent separately through startActivity.
 */
package com.brivefen.wrap.hotswap.android;

import android.app.Activity;
import android.app.Fragment;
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

/**
 * Covers the same start calls as BrivefenActivityv1, plus startActivities and
 * startActivityFromFragment. In the single-intent methods, the URL filter comes before the
 * blocked-intent check, except in startActivityIfNeeded.
 */
@JStyletWrapper(wrappedClass = "android.app.Activity")
public class BrivefenActivityv11 extends Activity {
    private static final String TAG = "BrivefenActivity";

    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivities", wrappedMethod = "startActivities")
    public void startActivities(Intent[] intents) {
        // The logged size falls back to 0 for a null array. Reaching the loop below needs a
        // non-null array, because it reads intents.length.
        CCAPI.v(TAG, String.format("startActivities( intents.size =  %d )", intents != null ? intents.length : 0));

        // The whole array is checked in one call. If it is flagged, a single warning is shown and
        // none of the intents is started.
        if (Utility.isIntentNeedBlocked(intents)) {
            startActivity(DocShareHelper.getIntentForWarning(this));
            return;
        }

        // 0) Neither sharing policy nor URL filter in effect: start directly
        if (!Policy.SharingDocAllowed() && !Policy.isOpenURLFilter()) {

            // Unlike the single-intent methods, this shortcut tests the two features rather than
            // whether a Policy exists. With both off, the batch goes to ori_startActivities
            // unchanged. The verified "brivefen_doc_share" extra is never consulted in this
            // method.
            ori_startActivities(intents);
            return;
        }

        // Each intent is handled on its own through startActivity, never through
        // ori_startActivities. An intent sent outside the app that matches neither the URL filter
        // nor the sharing branch is started as it is.
        for (int i = 0; i < intents.length; i++) {
            // Intents sent to this app skip both checks and are started one at a time by the final
            // else.
            if (!Utility.isSendToMySelf(intents[i])) {
                Intent it = intents[i];

                // 1) URL filter
                if (Utility.isOpenURLFilter(it)) {
                    // The list gets the name "startActivity" and only {it}, so it deals with this
                    // one intent, not the batch. Example: of three intents, only the second
                    // matches the filter and the others are not caught by the sharing branch. The
                    // first and third are started directly, and the second goes to the list.
                    OpenUrlHelper.showOpenUrlList(this, it, "startActivity", new Object[]{it}, null);

                }
                // 2) Follow the document sharing policy
                else if (Policy.SharingDocAllowed() && !Utility.otherExclusionFromDocShare(it)) {
                    // it is replaced by handleIntent's result while intents[i] keeps the caller's
                    // object. The start, the workspace test and the share list all use the handled
                    // intent.
                    it = Utility.handleIntent(it, true);

                    // An unrecognised policy value only logs and skips this intent, and the loop
                    // still moves on to the next one.
                    if ("allow".equals(Policy.getDocSharing())) {
                        startActivity(it);
                    } else if ("workspace".equals(Policy.getDocSharing())) {
                        if (it.getComponent() != null)
                            if (DocShareHelper.isWorkspaceApp(it.getComponent()))
                                startActivity(it);
                            else
                                startActivity(DocShareHelper.getIntentForWarning(this));
                        else
                            DocShareHelper.showDocShareList(this, it, "startActivity", new Object[]{it}, null);
                    } else
                        CCAPI.e(TAG, "policy item is wrong");

                } else
                    startActivity(it);
            } else
                startActivity(intents[i]);
        }
    }

    private void ori_startActivities(Intent[] intents) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivityForResult", wrappedMethod = "startActivityForResult")
    public void startActivityForResult(Intent intent, int requestCode) {
        // Order: the verified "brivefen_doc_share" extra first, then the URL filter, then blocked
        // intents, then the sharing policy. A URL-filtered intent therefore goes to the list
        // before the blocked check is made.
        CCAPI.v(TAG, String.format("startActivityForResult( intent, requestCode = %d )", requestCode));


        // 0) No policy in effect: start directly
        if (Policy.getPolicy() == null && !ACRTypeChecker.isACRJoin()) {
            // With no Policy object and no active ACR join, the intent goes straight to the
            // original call without any other check.
            ori_startActivityForResult(intent, requestCode);
            return;
        }

        // 1) Start this from other apps
        if (intent.getStringExtra("brivefen_doc_share") != null
                && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value"))
            ori_startActivityForResult(intent, requestCode);

            // 2) URL filter
        else if (!Utility.isSendToMySelf(intent) && Utility.isOpenURLFilter(intent)) {
            OpenUrlHelper.showOpenUrlList(this, intent, "startActivityForResult", new Object[]{intent, requestCode}, null);

        } else if (Utility.isIntentNeedBlocked(intent)) {
            // The blocked check has no isSendToMySelf guard, so it also applies to intents
            // addressed to this app.
            startActivity(DocShareHelper.getIntentForWarning(this));

            // 3) Follow the document sharing policy
        } else if (!Utility.isSendToMySelf(intent) && Policy.SharingDocAllowed() && !Utility.otherExclusionFromDocShare(intent)) {
            // intent is replaced by handleIntent's result before the policy branches, so the
            // original call and the share list both see the handled intent.
            intent = Utility.handleIntent(intent, true);

            if ("allow".equals(Policy.getDocSharing())) {
                ori_startActivityForResult(intent, requestCode);
            } else if ("workspace".equals(Policy.getDocSharing())) {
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
     * Keeps the same order as startActivityForResult. It forwards fragment to the ori_ call and to
     * both list helpers, where the other methods pass null. The warning is still started on this
     * activity through startActivity, not through the fragment.
     */
    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivityFromFragment", wrappedMethod = "startActivityFromFragment")
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        CCAPI.v(TAG, String.format("startActivityFromFragment( fragment, intent, requestCode = %d )", requestCode));

        // 0) No policy in effect: start directly
        if (Policy.getPolicy() == null && !ACRTypeChecker.isACRJoin()) {
            // fragment is passed through untouched, and none of the checks in this method reads
            // it.
            ori_startActivityFromFragment(fragment, intent, requestCode);
            return;
        }

        // 1) Start this from other apps
        if (intent.getStringExtra("brivefen_doc_share") != null
                && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value"))
            ori_startActivityFromFragment(fragment, intent, requestCode);

            // 2) URL filter
        else if (!Utility.isSendToMySelf(intent) && Utility.isOpenURLFilter(intent)) {
            OpenUrlHelper.showOpenUrlList(this, intent, "startActivityFromFragment", new Object[]{intent, requestCode}, fragment);

        } else if (Utility.isIntentNeedBlocked(intent)) {
            startActivity(DocShareHelper.getIntentForWarning(this));
        }
        // 3) Follow the document sharing policy
        else if (!Utility.isSendToMySelf(intent) && Policy.SharingDocAllowed() && !Utility.otherExclusionFromDocShare(intent)) {
            // As in the other methods, the handled intent replaces the caller's before the allow,
            // workspace or list decision.
            intent = Utility.handleIntent(intent, true);

            if ("allow".equals(Policy.getDocSharing())) {
                ori_startActivityFromFragment(fragment, intent, requestCode);
            } else if ("workspace".equals(Policy.getDocSharing())) {
                if (intent.getComponent() != null)
                    if (DocShareHelper.isWorkspaceApp(intent.getComponent()))
                        ori_startActivityFromFragment(fragment, intent, requestCode);
                    else
                        startActivity(DocShareHelper.getIntentForWarning(this));
                else
                    DocShareHelper.showDocShareList(this, intent, "startActivityFromFragment", new Object[]{intent, requestCode}, fragment);
            } else
                CCAPI.e(TAG, "policy item is wrong");

        } else
            ori_startActivityFromFragment(fragment, intent, requestCode);
    }

    /**
     * Paired with startActivityFromFragment through its annotation, and throws
     * UnsupportedOperationException as written.
     */
    private void ori_startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JStyletWrapMethod(originalMethod = "ori_startActivityIfNeeded", wrappedMethod = "startActivityIfNeeded")
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        // Same rules as BrivefenActivityv1: true on both warning branches, and false when the choice
        // goes to a list or the policy value is unrecognised. There is no early no-policy return.
        boolean result = true;
        CCAPI.v(TAG, String.format("startActivityIfNeeded( intent, requestCode = %d )", requestCode));
        // 1) Start this from other apps
        if (intent.getStringExtra("brivefen_doc_share") != null
                && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value"))
            return ori_startActivityIfNeeded(intent, requestCode);

            // 2) Blocked intents
        else if (Utility.isIntentNeedBlocked(intent)) {
            // The blocked check runs first here, so an intent that is both blocked and
            // URL-filtered gets the warning and true is returned.
            startActivity(DocShareHelper.getIntentForWarning(this));
        }
        // 3) URL filter
        else if (!Utility.isSendToMySelf(intent) && Utility.isOpenURLFilter(intent)) {
            result = false;
            // result is set to false before the list appears, so the method returns false whatever
            // the user later picks there.
            OpenUrlHelper.showOpenUrlList(this, intent, "startActivityIfNeeded", new Object[]{intent, requestCode}, null);
        }
        // 4) Follow the document sharing policy
        else if (!Utility.isSendToMySelf(intent) && Policy.SharingDocAllowed() && !Utility.otherExclusionFromDocShare(intent)) {
            intent = Utility.handleIntent(intent, true);

            if ("allow".equals(Policy.getDocSharing())) {
                // Only the allow and workspace-app cases take their result from the original call,
                // which here is also the result for the unconditional fall-through.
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
            result = ori_startActivityIfNeeded(intent, requestCode);

        return result;
    }

    /**
     * Paired with startActivityIfNeeded through its annotation, and throws
     * UnsupportedOperationException as written.
     */
    private boolean ori_startActivityIfNeeded(Intent intent, int requestCode) {
        throw new UnsupportedOperationException();
    }

    /**
     * Uses the decimal string of the sender's hashCode as the key, as in BrivefenActivityv1. A
     * blocked sender shows the warning, and requestCode and the flags are not passed on.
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
