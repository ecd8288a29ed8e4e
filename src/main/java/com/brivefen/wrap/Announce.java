/*
 * Shows a blocking notice and then ends the app through Auth.die. The "type" extra chooses the
 * dialog. Type 0, the default, shows the passed title and message. Type 1, sent by
 * askUserToInstallADA, shows a fixed prompt whose OK and Cancel both finish the activity and call
 * Auth.die(null), with Cancel first calling Auth.wipeCommand.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Announce extends Activity {
	/**
	 * Values of the "type" extra read in onCreate.
	 */
	private static final int TYPE_NORMAL_BLOCK = 0;
	private static final int TYPE_ASK_INSTALL_ADA = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Auth.initializeMe(this);
		int labelRes = getApplicationInfo().labelRes;
		// labelRes is 0 when the application declares no label resource, so the title is left
		// unchanged then.
		if (labelRes != 0) {
			setTitle(labelRes);
		}

		Intent i = getIntent();
		String title = i.getStringExtra("title");
		String message = i.getStringExtra("message");
		int type = i.getIntExtra("type", TYPE_NORMAL_BLOCK);

		switch (type) {
		case TYPE_NORMAL_BLOCK:
			generateDialog(title, message);
			break;
		case TYPE_ASK_INSTALL_ADA:
			generateInstallADADialog();
			break;
		// Any other type leaves the activity with no content and no dialog.
		default:
			break;
		}

	}

	private void generateDialog(String title, String message) {
		LinearLayout sv = new LinearLayout(this);
		sv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(sv);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);

		// Cancelling the dialog ends the app at once instead of waiting for the timer thread.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
				Auth.die(null);
			}
		});
		alertDialog.show();

		// kill the app after displaying it for 3 seconds
		Thread closeActivity = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
					// finish() and Auth.die run on this worker thread, not the UI thread; an
					// interrupt during the sleep skips both and leaves the notice up.
					finish();
					Auth.die(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		closeActivity.start();
	}

	// the back key is ignored on this screen
	@Override
	public void onBackPressed() {

	}

	public static void askUserToInstallADA(Activity act) {
		Intent newIntent = new Intent(act, Announce.class);
		// The type extra makes onCreate pick the install prompt; the caller is finished right
		// after starting it.
		newIntent.putExtra("type", TYPE_ASK_INSTALL_ADA);
		act.startActivity(newIntent);
		act.finish();
	}

	private void generateInstallADADialog() {
		String title = Utility.getString("assertion_Join_title");
		String message = Utility.getString("non_compliance_sealed_need_ada");
		LinearLayout sv = new LinearLayout(this);
		sv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(sv);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title)
				.setMessage(message)
				.setPositiveButton(Utility.getString("assertion_ok", this),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
								Auth.die(null);
							}
						})
				.setNegativeButton(Utility.getString("assertion_cancel", this),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// This call to Auth.wipeCommand is the only difference from the OK
								// button.
								Auth.wipeCommand();
								dialog.dismiss();
								finish();
								Auth.die(null);
							}
						}).create().show();
	}
}
