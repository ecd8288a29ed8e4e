/*
 * Reads MDM state from a content provider whose authority is built from the baked-in package name,
 * and turns its first row into yes/no answers. Both public methods run the same query and compare
 * integer columns against 1. They log why an answer is negative and close the cursor in a finally
 * block. isMdmEnabled checks only the enabled column, while isMdmCompliant also requires the
 * password column. A null cursor, an empty result or any exception gives false.
 */
package com.brivefen.wrap;

import android.database.Cursor;
import android.net.Uri;

public class BrivefenAdmin {
    private static final String LOG_TAG = "BrivefenAdmin";
    private static final String COL_MDM_ENABLED = "MdmEnabled";
    private static final String COL_MDM_PASSWORD = "PasswordOK";
    /**
     * A column counts as set only when it equals exactly 1, so 0, 2 or -1 all read as false.
     */
    private static final int MDM_OK = 1;

    private static Cursor queryMdmState() {
        // The authority is the baked-in package name plus ".BrivefenProvider". The query can return
        // null when no provider answers.
        Uri CONTENT_URI = Uri.parse("content://" + Policy.bakedInAdaPackageName() + ".BrivefenProvider");
        return Auth.getApplicationContext().getContentResolver().query(CONTENT_URI, null, null, null, null);
    }

    public static boolean isMdmEnabled() {
        Cursor cur = null;
        try {
            cur = queryMdmState();

            // moveToFirst is false for an empty cursor, so an empty result is treated like no
            // answer; only the first row is ever read.
            if ( cur != null && cur.moveToFirst() ) {
                // Any exception thrown while reading the column is caught below and turns into
                // false.
                int MdmEnabled = cur.getInt(cur.getColumnIndex(COL_MDM_ENABLED));
                if ( MDM_OK == MdmEnabled ) {
                    return true;
                } else {
                    CCAPI.i(LOG_TAG, "MDM component disabled");
                }
            } else {
                CCAPI.e(LOG_TAG, "No response from ACA");
            }
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return false;
    }

    public static boolean isMdmCompliant() {
        Cursor cur = null;
        try {
            cur = queryMdmState();

            if ( cur != null && cur.moveToFirst()) {
                int MdmEnabled = cur.getInt(cur.getColumnIndex(COL_MDM_ENABLED));
                // The enabled flag is checked first, and a disabled component returns false before
                // the password column is read.
                if ( MDM_OK != MdmEnabled) {
                    CCAPI.i(LOG_TAG, "MDM component disabled");
                    return false;
                }

                // Reached only when the component is enabled; compliance then depends solely on
                // this column being 1.
                int PasswordOK = cur.getInt(cur.getColumnIndex(COL_MDM_PASSWORD));
                if ( MDM_OK == PasswordOK) {
                    return true;
                }

                CCAPI.i( "BrivefenAdmin", "MDM password restriction violated");
            } else {
                CCAPI.e( "BrivefenAdmin", "No response from ACA");
            }
        } catch( Exception e) {
            CCAPI.e("BrivefenAdmin", e.getMessage());
        } finally {
            // The finally block closes the cursor on every path, including the early returns
            // above.
            if (cur != null)
                cur.close();
        }

        return false;
    }
}
