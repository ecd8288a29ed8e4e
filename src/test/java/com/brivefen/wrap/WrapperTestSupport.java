package com.brivefen.wrap;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brivefen.wrap.auth.Authenticator;
import com.brivefen.wrap.auth.sso.SSOConstant;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mgmtserver.MgmtServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the wrapper's job tests: a fresh app process, the stand-in server, sign-in. */
public class WrapperTestSupport {
    static final String USER = "alice";
    static final String PASSWORD = "secret";
    private static final int PORT = 8091;
    private static boolean serverUp;
    private static MgmtServer server;

    /** Starts the management stand-in once (the port is the one in policy.json) and adds the user. */
    public static void startServer() throws Exception {
        if (!serverUp) {
            try {
                server = MgmtServer.start(PORT);
            } catch (BindException e) {
                // already running in this JVM (another sandbox) or by hand
            }
            serverUp = true;
        }
        admin("user", "name=" + USER + "&password=" + PASSWORD);
    }

    /** Stops the stand-in, so the app finds no server; the next startServer starts it again. */
    static void stopServer() {
        server.stop();
        serverUp = false;
    }

    /** Sets one value of the app policy the stand-in hands out, until it is started again. */
    static void setPolicy(String name, String value) throws Exception {
        admin("policy", "name=" + name + "&value=" + value);
    }

    /** Queues wipe, lock, unlock or sendlogs for the user, as an administrator would. */
    static void queueCommand(String command) throws Exception {
        admin("command", "user=" + USER + "&command=" + command);
    }

    /** The logs the app sent, as the server's /admin/logs lists them (JSON array). */
    static String sentLogs() throws Exception {
        try (InputStream in = new URL("http://localhost:" + PORT + "/admin/logs").openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** An administrator's form POST to the stand-in, e.g. admin("sso", "type=saml"). */
    static void admin(String what, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/admin/" + what).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException("admin " + what + ": " + c.getResponseCode());
        }
    }

    /**
     * What a new process would start with: the wrapper's static state of an earlier test in this
     * JVM is dropped and the wrapper is set up on this test's application.
     */
    public static void freshProcess() throws Exception {
        Auth.AppContext = null;
        Auth.authenticated = false;
        Auth.authenticating = false;
        Auth.authentication_expired = false;
        Auth.safeIntent = false;
        set(Auth.class, "isReadyToGo", false);
        set(Auth.class, "mQueried", false);
        set(Auth.class, "isAppTypeChecked", false);
        set(Policy.class, "policyObject", null);
        set(Policy.class, "bakedInPolicyObject", null);
        set(Policy.class, "digestPolicy", null);
        set(CCAPI.class, "deviceHash", null);
        set(CCAPI.class, "localContext", null);
        set(CCAPI.class, "firstTime", true);
        set(Authenticator.class, "mAuthenticating", false);
        set(Authenticator.class, "mWaiting", false);
        SSOConstant.kekOnline = "";
        SSOConstant.ssoCookie = "";
        Utility.upc = null;
        Auth.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    public static void set(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started (from an activity or from a pending intent). */
    static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the activity of the intent with its real lifecycle. */
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** From the app's first screen through the wrapper's sign-in and check-in, back to the app. */
    public static Activity signInFromStart() throws Exception {
        Activity authenticator = authenticatorFromStart();
        signIn(authenticator, USER, PASSWORD);
        waitFor(authenticator::isFinishing);
        return authenticator;
    }

    /** The app's first screen sends a signed-out user to the wrapper's sign-in screen, opened here. */
    static Activity authenticatorFromStart() throws Exception {
        ActivityController<?> first = Robolectric.buildActivity(
                com.valtaren.primadeskenterprise.activities.WelcomeActivity.class).create();
        Activity authenticator = open(startedUntil(Authenticator.class));
        // The first screen finished itself in onCreate for the sign-in; Android destroys it unstarted.
        first.destroy();
        return authenticator;
    }

    /** The started activities, oldest first, until one of the given class (null if none). */
    static Intent startedUntil(Class<?> type) {
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Waits for the sign-in form of the Authenticator, types the credentials and presses sign in. */
    static void signIn(Activity authenticator, String user, String password) throws Exception {
        List<View> fields = new ArrayList<View>();
        waitFor(() -> { fields.clear(); collect(authenticator.getWindow().getDecorView(), fields); return fields.size() == 3; });
        ((EditText) fields.get(0)).setText(user);
        ((EditText) fields.get(1)).setText(password);
        fields.get(2).performClick();
    }

    private static void collect(View v, List<View> out) {
        if (v instanceof EditText || (v instanceof Button && !(v instanceof android.widget.CompoundButton))) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
