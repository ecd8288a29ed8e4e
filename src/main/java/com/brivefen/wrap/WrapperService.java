/*
 * Handles two actions on the IntentService worker thread, one intent at a time. For the foreground
 * action, it looks through the running tasks for one whose top activity equals Auth.lastActivity.
 * It moves that task to the front, or otherwise starts the package's launch activity. For the
 * download action, it queues the intent's data URI with DownloadManager. Any other action is
 * ignored.
 */
package com.brivefen.wrap;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public class WrapperService extends IntentService {

	public static final String ACTION_BRING_TASK_TO_FOREGROUND = "symantec.intent.action.BRING_TASK_TO_FRONT";
	public static final String ACTION_START_DOWNLOAD = "symantec.intent.action.START_DOWNLOAD";

	public WrapperService() {
		super("WrapperService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();

		if (ACTION_BRING_TASK_TO_FOREGROUND.equals(action)) {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Only up to 50 running tasks are examined.
			List<RunningTaskInfo> tasks = am.getRunningTasks(50);
			Integer taskId = null;
			// Scan through the tasks and find the one corresponding to the last
			// activity shown to the user
			for (ActivityManager.RunningTaskInfo runningTaskInfo : tasks) {
				// There is no break, so if several tasks match, the last one in the list wins.
				if (runningTaskInfo.topActivity.equals(Auth.lastActivity)) {
					taskId = runningTaskInfo.id;
				}
			}

			if (taskId != null) {
				am.moveTaskToFront(taskId, 0);
			} else {
				// Just bring the launcher Activity
				Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
				startActivity(launcher);
			}
		} else if (ACTION_START_DOWNLOAD.equals(action)) {
			Uri uri = intent.getData();
			// A download intent with no data URI is dropped without any request.
			if (uri != null) {
				Request request = new Request(uri);
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				dm.enqueue(request);
			}

		}
	}
}
