// The app's host here, standing in for an Android device: it starts the app as Android would, in
// Robolectric (the manifest's Application, then the launcher activity found through the package
// manager, with its real lifecycle), follows each activity that a screen starts, and prints what
// each screen shows: the visible views with their ids and texts.
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import docserver.DocServer;

import java.io.File;
import java.util.List;

public class StartApp {

    /** How many screens, one starting the next, are followed at most. */
    private static final int MAX_SCREENS = 4;

    public static void main(String[] args) throws Exception {
        DocServer docs = DocServer.start(Integer.getInteger("docserver.port", 8080), new File("docserver-data"));
        System.out.println("document service: " + docs.getUrl() + " (the server URL to type at sign-in)");
        Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Device {

        @Test
        public void start() {
            android.content.Context context = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
            intent.setClassName(context, launchers.get(0).activityInfo.name);
            for (int screen = 0; intent != null && screen < MAX_SCREENS; screen++) {
                intent = show(intent);
            }
        }

        /** Opens the activity of the intent, prints its screen and returns the intent it started, if any. */
        private Intent show(Intent intent) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                Activity activity = controller.get();
                System.out.println("== " + type.getName() + (activity.isFinishing() ? " (finishing)" : ""));
                print(activity.getWindow().getDecorView(), activity.getResources(), "");
                return Shadows.shadowOf(activity).getNextStartedActivity();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        private void print(View view, Resources res, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
            if (view.getId() != View.NO_ID) {
                try {
                    line.append(" #").append(res.getResourceEntryName(view.getId()));
                } catch (Resources.NotFoundException e) {
                    line.append(" #").append(view.getId());
                }
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                line.append(" \"").append(text.getText()).append('"');
                if (text.getText().length() == 0 && text.getHint() != null) {
                    line.append(" hint \"").append(text.getHint()).append('"');
                }
            }
            System.out.println(line);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), res, indent + "  ");
                }
            }
        }
    }
}
