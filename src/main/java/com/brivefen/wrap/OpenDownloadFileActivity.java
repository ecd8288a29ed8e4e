package com.brivefen.wrap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Relaunches the action, data, type, categories and extras of the received
 * intent as an implicit intent so the system can open the file, then finishes.
 */
public class OpenDownloadFileActivity extends Activity {
    public static final String KEY_OPEN_DOWNLOAD_FILE = "open_download_file";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent input = getIntent();
        // Only intents marked with KEY_OPEN_DOWNLOAD_FILE and carrying data are relaunched;
        // anything else just finishes.
        if (input.getBooleanExtra(KEY_OPEN_DOWNLOAD_FILE, false) && input.getData() != null) {
            Intent open = new Intent(input.getAction());
            open.setDataAndType(input.getData(), input.getType());
            if (input.getCategories() != null) {
                for (String category : input.getCategories()) {
                    open.addCategory(category);
                }
            }
            Bundle extras = input.getExtras();
            if (extras != null) {
                open.putExtras(extras);
            }
            // The marker extra is removed so the target app does not receive it.
            open.removeExtra(KEY_OPEN_DOWNLOAD_FILE);
            // URI grant flags are stripped, so the relaunch passes no read or write grant to the
            // receiving app; all other flags carry over.
            open.addFlags(input.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            try {
                startActivity(open);
            } catch (ActivityNotFoundException e) {
                // No installed app handles it; the activity just finishes.
            }
        }
        finish();
    }
}
