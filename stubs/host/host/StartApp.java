// The app's host here, standing in for an Android device: it starts the app as Android would, in
// Robolectric (the manifest's Application, then the launcher activity found through the package
// manager, with its real lifecycle), follows each activity that a screen starts, and prints what
// each screen shows: the visible views with their ids and texts. On a screen with empty text
// fields it types the next values of the system property typing (comma-separated) into them, one
// a field, and presses the screen's first button (the device's keyboard and finger); without
// values left it stops there.
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import mgmtserver.MgmtServer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class StartApp {

    /** How many screens, one starting the next, are followed at most. */
    private static final int MAX_SCREENS = 4;

    public static void main(String[] args) throws Exception {
        DocServer docs = DocServer.start(Integer.getInteger("docserver.port", 8080), new File("docserver-data"),
                Boolean.getBoolean("docserver.https"));
        System.out.println("document service: " + docs.getUrl() + " (the server URL to type at sign-in)");
        MgmtServer.main(new String[] {"8091"}); // the port of policy.json's urls.prefix
        Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Device {
        private final Deque<String> typing = new ArrayDeque<String>(Arrays.asList(System.getProperty("typing", "").split(",")));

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
                Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
                if (next == null && type(activity)) {
                    for (int i = 0; i < 400 && next == null && !activity.isFinishing(); i++) {
                        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                        Thread.sleep(25);
                        next = Shadows.shadowOf(activity).getNextStartedActivity();
                    }
                    next = next != null ? next : Shadows.shadowOf(activity).getNextStartedActivity();
                }
                return next;
            } catch (ClassNotFoundException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        /** Types a line into each empty text field and presses the first button; false without input. */
        private boolean type(Activity activity) {
            List<View> fields = new ArrayList<View>();
            collect(activity.getWindow().getDecorView(), fields);
            if (fields.size() < 2 || !(fields.get(fields.size() - 1) instanceof Button)) {
                return false;
            }
            if (typing.size() < fields.size() - 1 || typing.peek().isEmpty()) {
                return false;
            }
            for (View field : fields.subList(0, fields.size() - 1)) {
                ((EditText) field).setText(typing.poll());
            }
            System.out.println("press: " + ((Button) fields.get(fields.size() - 1)).getText());
            fields.get(fields.size() - 1).performClick();
            return true;
        }

        /** The visible empty text fields, then the first button after them. */
        private void collect(View view, List<View> out) {
            if (view.getVisibility() != View.VISIBLE || (!out.isEmpty() && out.get(out.size() - 1) instanceof Button)) {
                return;
            }
            if (view instanceof EditText && ((EditText) view).getText().length() == 0
                    || view instanceof Button && !out.isEmpty()) {
                out.add(view);
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collect(group.getChildAt(i), out);
                }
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
