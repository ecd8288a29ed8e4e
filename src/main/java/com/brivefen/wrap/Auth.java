/*
 * Acts as the central static gatekeeper for a wrapped Android app. It records the application
 * context, loads native support, and decides on each activity launch whether the app may run.
 * authenticate is the main path: it checks platform support, administrator marker files, a
 * timebomb clock, device compliance and root status, and any returned check-in object, then either
 * accepts an existing session or hands off to an authenticator or check-in activity and finishes
 * the caller. doAssertionCheck wraps authenticate with queries to the ADA content provider, whose
 * signed and encrypted directory fills the shared EK message and app lists. All state lives in
 * static fields shared by every activity, files under the app's files directory act as clocks and
 * markers, and key material goes to native methods under one shared lock.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.brivefen.wrap.assertion.ADAListView;
import com.brivefen.wrap.assertion.AssertionHelper;
import com.brivefen.wrap.assertion.KeyManager;
import com.brivefen.wrap.auth.Authenticator;
import com.brivefen.wrap.auth.sso.SSOConstant;
import com.lanretro.mobile.Detective;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

// supports authentication and access controls

public class Auth { 

    public final static String CONTENT_PROVIDER_TAG = "content provider";
    /**
     * Intent extra holding a JSON check-in result as text; authenticate parses it and passes it to
     * CCAPI.ccapiProcessObject.
     */
    public final static String EXTRA_CCAPI_RETURN = "com.brivefen.wrap.ccapi_return";
    /**
     * Extras put on intents to the ADA package so it can tell which app package and activity class
     * launched it.
     */
    private final static String EXTRA_INSTALLER_PACKAGE_NAME = "com.brivefen.wrap.INSTALLER_PACKAGE_NAME";
    private final static String EXTRA_INSTALLER_CLASS_NAME = "com.brivefen.wrap.INSTALLER_CLASS_NAME";
    public final static String NOTIFICATION_KEY_CONTENT = "content";
    /**
     * Values of Message.what handled by notificationHandler: 1 shows the whitelist block notice
     * and 2 shows a toast whose text is stored under NOTIFICATION_KEY_CONTENT.
     */
    public final static int NOTIFICATION_TAG_WHITELIST = 1;
    public final static int NOTIFICATION_TAG_SHOWTOAST = 2;
    public final static String LAUNCH_MODE = "launchMode";
    private final static String TAG_POLICYBLOCK = "policyBlock";
    private final static String TAG_ENTAPPLIST = "entapplist";
    private final static String TAG_APPLIST = "applist";
    private final static String TAG_EKMSGLIST = "ekmsglist";
    /**
     * Created once in initializeMe; sendToast and showWhitelistNotification post to it, so they
     * need initializeMe to have run first or they dereference null.
     */
    public static Handler notificationHandler;

    /**
     * Check-in heartbeat timer; configurePolicyHeartbeat cancels it and replaces it on every call.
     */
    protected static Timer timer;

    /**
     * authenticated is the session flag. authentication_expired is set by onStart from the auth
     * clock file and makes the next authenticate clear the session. authenticating keeps
     * authenticate from running twice at once until finishAuthenticate or one of its own clearing
     * paths resets it.
     */
    protected static boolean authenticated = false;
    protected static boolean authentication_expired = false;
    protected static boolean authenticating = false;
    protected static boolean offlineSaltFileExist = false;

	public static Context AppContext = null;

    /**
     * Set by deny; while it is true, authenticate returns true right after handling the launching
     * intent, skipping every other check.
     */
    protected static boolean safeIntent = false;

    /**
     * Enables the info logs that name which exit authenticate took.
     */
    private static boolean TRACE_AUTHENTICATE = true;
	/**
	 * isEnterpriseApp holds the answer of the first isEnterpriseApp() call, and isAppTypeChecked
	 * marks that this answer has been filled in.
	 */
	private static boolean isEnterpriseApp = false;
    private static boolean isAppTypeChecked = false;

    /**
     * Both lists are replaced from the decrypted directory in initDirectoryStr. ekMsgList is
     * handed to native code joined with ';', and appList decides isRevokedByServer.
     */
    private static ArrayList<String> ekMsgList = new ArrayList<String>();
    private static ArrayList<String> appList = new ArrayList<String>();
    
    // Initially, the app cannot access any data without proof of authentication
    private static boolean isReadyToGo = false;

    /**
     * Component of the most recently resumed activity, recorded by onResume.
     */
    public static ComponentName lastActivity = null;

    private static final String LOG_TAG = "brivefen-wrap";
    /**
     * Set once initializeLib confirms native initialization; setApplicationContext initializes
     * Policy only after it becomes true.
     */
    public static Boolean initializeLibDone = false;

    public static boolean isReadyToGo() {
        return isReadyToGo;
    }

    /**
     * Opens the gate read by isReadyToGo and isReceiveAllowed, then calls ServiceHelper.release.
     */
    public static void readyToGo() {
        isReadyToGo = true;
        ServiceHelper.release();
    }

    /**
     * Only the first context is kept, and later calls leave AppContext and the package name
     * untouched, so library and policy setup run at most once per process. For enterprise or
     * ACR-joined apps the native check runs first, and Policy setup and data clearing follow only
     * if it succeeded.
     */
    public static synchronized void setApplicationContext(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Context cannot be null!");
        }

        if (AppContext == null) {
            AppContext = ctx;
            Utility.packageName = ctx.getPackageName();
            // isEnterpriseApp reads Policy.getPolicy here, so its cached answer is fixed by the
            // state at this first call.
            if(isEnterpriseApp() 
            	|| ACRTypeChecker.isACRJoin())
            {
            	//Load libapp library and initialize JNI Functions
            	initializeLib();
            	//Initialize the Policy Class with all the Policy Values
            	if(initializeLibDone)
            	{
                    Policy.initializePolicy();
                    //Clear any persistent Directory Data if app is in a fresh install state
                    NativeUtility.clearDataIfNecessary();
            	}
            }
        }
    }

    /**
     * Returns null until setApplicationContext has run; every path builder and launcher below
     * relies on it.
     */
    public static Context getApplicationContext() 
    {
    	return AppContext;
    }

	/**
	 * Marks the native layer ready when NativeUtility.INITIALIZED is true. Otherwise it kills the
	 * whole process, so no caller continues without native support. The flag is tested inside the
	 * lock, so concurrent first callers log and set it once.
	 */
	public static void initializeLib()
	{
		synchronized(initializeLibDone)
		{
			if(!initializeLibDone)
			{
				if(NativeUtility.INITIALIZED )
					
				{
					CCAPI.i(LOG_TAG, "Auth.initializeLib done");
					initializeLibDone = true;
				}
				else
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
    }
	
	
    /**
     * Dereferences AppContext, so calling it before setApplicationContext throws
     * NullPointerException.
     */
    public static String getPackageName() 
    {
    	return getApplicationContext().getPackageName();
    }

	
	
    /**
     * Guards initializeMe so its setup runs once per process; authenticate also sets it on an
     * unsupported platform.
     */
    private static boolean _isInitialize = false;
    /**
     * One-time setup: sets the APK path for encrypted bundles when auth is required, initializes
     * external storage handling and builds notificationHandler. The no-argument Handler binds to
     * the looper of the calling thread, so messages run on the thread that first called this,
     * which is the activity's thread when reached from authenticate.
     */
    public static void initializeMe(Activity activity) {
        if (!_isInitialize) {
            if (Policy.AuthRequired() && Policy.IsBundleEncrypted()) {
                Utility.setApkPath(getPackageName());
            }
            ExternalStorageManager.initialize();
            _isInitialize = true;

            notificationHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what){
                        // Whitelist notices go to the status bar while the app process is in the
                        // background, and to a toast otherwise.
                        case NOTIFICATION_TAG_WHITELIST:
                            if (Auth.isBackground()){
                                Auth.showWhitelistNotificationStatusBar();
                            }else {
                                Auth.showWhitelistNotificationToast();
                            }
                            break;
                        case NOTIFICATION_TAG_SHOWTOAST:
                            // A message without the content key gives null text to the toast.
                            String content = msg.getData().getString(NOTIFICATION_KEY_CONTENT,null);
                            Utility.showToast(content, Toast.LENGTH_SHORT);
                            break;
                        default:
                            // no op
                            break;
                    }
                }
            };

        }
    }



    /**
     * Resolves the directory "files" under the app's data directory and creates it when absent. It
     * throws RuntimeException if the directory can't be made or the path is taken by a
     * non-directory, and every marker and key path below inherits these exceptions. Synchronized,
     * so concurrent callers check and create the directory one at a time.
     */
    public synchronized static String getBaseDirectory() {
        String packName = getPackageName();
        if (packName == null) {
        	CCAPI.e(LOG_TAG, "getBaseDirectory: invalid getPackageName");
            throw new RuntimeException("invalid getPackageName!");
        }

        String home_dir = getApplicationContext().getApplicationInfo().dataDir;
        File baseDir = new File(home_dir, "files");
        
        if (!baseDir.exists() && !baseDir.mkdir()) {
        	CCAPI.e(LOG_TAG, "getBaseDirectory: failed to create files directory");
            throw new RuntimeException("failed to create files directory!");
        }
        if (!baseDir.isDirectory()) {
        	CCAPI.e(LOG_TAG, "getBaseDirectory: the path of files directory has been occupied");
            throw new RuntimeException("the path of files directory has been occupied!");
        } 
        
        return baseDir.getAbsolutePath();
    }
    
    /**
     * Fixed names under the base directory for the online key, offline key and salt, poison pill,
     * timebomb clock, lock marker and auth-timeout clock.
     */
    private static String getOnlineKeyFile() {
        return getBaseDirectory() + "/Brivefen.dat";
    }

    private static String getOfflineKeyFile() {
        return getBaseDirectory() +  "/BrivefenOffline.dat";
    }

    private static String getOfflineKeySaltFile() {
        return getBaseDirectory() +  "/BrivefenOfflineSalt.dat";
    }
    
    private static String getPillFile() {
        return getBaseDirectory() + "/BrivefenPill.dat";
    }
    
    private static String getBombFile() {
        return getBaseDirectory() + "/BrivefenBomb.dat";
    }

    private static String getLockFile() {
        return getBaseDirectory() + "/BrivefenLock.dat";
    }

    protected static String getAuthFile() {
        return getBaseDirectory() + "/BrivefenAuth.dat";
    }


    /**
     * Clears the re-entry guard so the next authenticate runs its checks again; onDestroy calls
     * it.
     */
    public static void finishAuthenticate() {
    	authenticating = false;
    }

    /**
     * Setting true also stamps the auth file, which restarts the auth-timeout window from this
     * moment.
     */
    public static void setAuthenticated(boolean authenticated) {
    	Auth.authenticated = authenticated;
    	if (Auth.authenticated) {
    		updateAuth();
    	}
    }

    public static boolean isAuthenticated() {
    	return authenticated;
    }
    
    /**
     * An app counts as enterprise when Policy.getPolicy returns non-null on the first call; later
     * policy changes don't alter the cached answer.
     */
    public static boolean isEnterpriseApp(){
    	if(!isAppTypeChecked){
    		isEnterpriseApp = (Policy.getPolicy() != null);
    		isAppTypeChecked = true;
    	}
    	return isEnterpriseApp;
    }
    
    /**
     * Ignores its argument and ends the process with exit status 0.
     */
    protected static void die(Activity ctx) {
        CCAPI.e(LOG_TAG, "die die die die");
        System.exit(0);
    }

    
    /**
     * The pill is a marker file: its existence alone makes authenticate block, whatever its
     * content.
     */
    protected static boolean tookPoisonPill() {
        File f = new File(getPillFile());
        return f.exists();
    }
    
    /**
     * Reads the whole pill file, joining lines with no separator, and uses that text as the key
     * for Utility.getString. An absent, empty or unreadable file falls back to the default_disable
     * key.
     */
    protected static String getPoisonPill() {
        String pillFile = getPillFile();
        CCAPI.hideLog(LOG_TAG, "getPoisonPill looking for " + pillFile);
		File f = new File(pillFile);

        String sourceString;
        StringBuilder stringBuilder = new StringBuilder();
        
		if (true == f.exists()) {
			try {
				BufferedReader bufferedReader = new BufferedReader(new FileReader(f));
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}
			} catch (FileNotFoundException e) {
				CCAPI.e(LOG_TAG, "unable to fine file:" + getPillFile());
			} catch (IOException e) {
				CCAPI.e(LOG_TAG, "unable to read:" + getPillFile());
			}
        }

        sourceString = stringBuilder.toString();
        String targetString;
        if(sourceString == null || sourceString.length() == 0) {
            targetString = Utility.getString("default_disable");
        } else {
            targetString = Utility.getString(sourceString);
        }
        return targetString;
    }

    @Deprecated
    public static void takePoisonPill() {
        takePoisonPill("default_disable");
    }
    
    /**
     * Wipes keys, caches and databases in every app, but writes the pill marker only for
     * enterprise apps. killKey becomes the file's content for getPoisonPill to look up. FileWriter
     * truncates, so any earlier pill text is overwritten.
     */
    public static void takePoisonPill(String killKey) 
    {
    	wipeCommand();
        
        if (isEnterpriseApp()) {
            String fileName = getPillFile();
            File f = new File(fileName);
            
            try {
                f.createNewFile();
                BufferedWriter output = new BufferedWriter(new FileWriter(f));
                output.write(killKey);
                output.close();
                CCAPI.hideLog(LOG_TAG, "wrote poison pill " + fileName + ": " + killKey);
            } catch (IOException e) {
                CCAPI.e(LOG_TAG, "unable to write:" + fileName);
            }
        }    
    }
    
    /**
     * Results of File.delete are ignored here and in removeOfflineK0, so a missing file is not an
     * error.
     */
    static void removeOnlineK0() {
        new File(getOnlineKeyFile()).delete();
    }
    
    /**
     * Removes both the offline key file and its salt, so isOfflineSaltInitialized finds no salt
     * file afterwards.
     */
    static void removeOfflineK0() {
    	new File(getOfflineKeyFile()).delete();
        new File(getOfflineKeySaltFile()).delete();
    }
    
    /**
     * Removes both key files, the internal and external cache directories, the external files
     * directory and every database, then asks native code to wipe its files. Each step has its own
     * try block, so a failure is logged and the remaining steps still run.
     */
    public static void wipeCommand() {
        CCAPI.i(LOG_TAG, "wipeCommand");

    	removeOnlineK0();
        removeOfflineK0();

        try {
        	Utility.deleteRecursive(getApplicationContext().getCacheDir());
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "getCacheDir " + e.toString());
            e.printStackTrace();
        }
        try {
        	Utility.deleteRecursive(getApplicationContext().getExternalCacheDir());
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "getExternalCacheDir " + e.toString());
            e.printStackTrace();
        }
        try {
        	Utility.deleteRecursive(getApplicationContext().getExternalFilesDir(null));
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "getExternalFilesDir " + e.toString());
            e.printStackTrace();
        }
        try {
            // Each database is deleted by name; a false return is logged and the loop moves on.
            for (String db : getApplicationContext().databaseList()) {
                if (getApplicationContext().deleteDatabase(db)) {
                    CCAPI.i(LOG_TAG, "Deleting database: " + db);
                } else {
                    CCAPI.e(LOG_TAG, "Error deleting database: " + db);
                }
            }
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "databaseList " + e.toString());
            e.printStackTrace();
        }

        NativeUtility.wipeFiles();


    }
    
    /**
     * Creates the lock marker that checkLock reports, then drops the offline key files. A failure
     * to create the marker is logged, and the keys are removed anyway. unlockCommand deletes the
     * marker.
     */
    public static void lockCommand() {
        String fileName = getLockFile();
        File f = new File(fileName);
        
        try {
            f.createNewFile();
            CCAPI.hideLog(LOG_TAG, "lockCommand created " + fileName);
        } catch (Exception e) {
            CCAPI.e(LOG_TAG, "lockCommand " + e.toString());
        }
        
    	removeOfflineK0();
    }

    protected static void unlockCommand() {
        String fileName = getLockFile();
        File f = new File(fileName);
        if(f.exists()) {
            f.delete();
            CCAPI.hideLog(LOG_TAG, "unblockCommand deleted " + fileName);
        }
    }
    
    /**
     * Drops only the offline key files, leaving the online key in place and writing no lock
     * marker.
     */
    public static void suspendCommand() {
    	removeOfflineK0();
    }
    
    protected static boolean checkLock() {
        String fileName = getLockFile();
        File lockFile = new File(fileName);
        boolean bHasLock = lockFile.exists();
        if(bHasLock) {
            CCAPI.hideLog(LOG_TAG, "checkLock found " + fileName);
        }
        return bHasLock;
    }
    
    /**
     * With timebombs enabled, the first call only creates the clock file and reports not expired;
     * later calls compare the file's modification time with now. Example: a lifetime of 30 gives
     * max = 30*1000*60 = 1,800,000 ms, so a file last touched 40 minutes ago (2,400,000 ms) is
     * expired. With timebombs off the result is always false.
     */
    protected static boolean checkBomb() {
        boolean expired = false;
        if (Policy.TimebombEnabled() == true) {
            File bombFile = new File(getBombFile());
            if (bombFile.exists() == false) {
                try {
                    bombFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                long max = Policy.TimebombLifetime() * 1000 * 60;
                long lastTouched = bombFile.lastModified();
                long now = new Date().getTime();
                long age = now - lastTouched;
                CCAPI.i(LOG_TAG, "checkbomb: " + now + " - " + lastTouched + " = " + age + " limit=" + max);

                if (age > max) {
                    expired = true;
                }
            }
        }
        return expired;
    }


    /**
     * Stamps the clock file with the current time, or creates it when missing, which restarts the
     * timebomb window.
     */
    protected static void updateTimebomb() {
        File bombFile = new File(getBombFile());
        if (bombFile.exists() == false) {
            try {
                bombFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            long now = new Date().getTime();
            bombFile.setLastModified(now);
        }
    }

    /**
     * Uses the same scheme as checkBomb with AuthTimeout minutes and the auth file. Example: a
     * timeout of 15 gives 900,000 ms, and a file stamped by onStop 20 minutes earlier is 1,200,000
     * ms old and expired. A missing file is created and counts as fresh.
     */
    public static boolean authExpired() {
        boolean expired = false;
        if (Policy.AuthTimeoutEnabled() == true) {
            File authFile = new File(getAuthFile());
            if (authFile.exists() == false) {
                try {
                    authFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                long max = Policy.AuthTimeout() * 1000 * 60;
                long lastTouched = authFile.lastModified();
                long now = new Date().getTime();
                long age = now - lastTouched;
                CCAPI.i(LOG_TAG, "authExpired: " + now + " - " + lastTouched + " = " + age + " limit=" + max);

                if (age > max) {
                    expired = true;
                }
            }
        }
        return expired;
    }

    /**
     * Called from onStop and from setAuthenticated(true), so the timeout counts from the last stop
     * or successful login.
     */
    protected static void updateAuth() {
        File authFile = new File(getAuthFile());
        if (authFile.exists() == false) {
            try {
                authFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            long now = new Date().getTime();
            authFile.setLastModified(now);
        }
    }
    
    /**
     * Cancels any previous timer first, so at most one heartbeat runs and a frequency of zero or
     * less simply stops polling. Frequency is in minutes: 5 gives 300,000 ms for both the first
     * delay and the period, and each tick starts a CheckinTask.
     */
    protected static void configurePolicyHeartbeat() {
		int frequency = Policy.CheckinPollingFrequency();
		if (timer != null) {
			timer.cancel();
		}
		
		if (frequency > 0) {
	        TimerTask task = new TimerTask() {
	            public void run() {
	                Auth.handleHeartbeat();
	            }
	        };
	        
	        timer = new Timer();
    		int msFrequency = 60 * 1000 * frequency;
	        timer.schedule(task, msFrequency, msFrequency);
	        
		}
	}
    
    /**
     * Runs on the timer thread; CheckinTask's shared in-flight flag drops a check-in that overlaps
     * another.
     */
    private static void handleHeartbeat() {
    	new CheckinTask().execute();
    }

    /**
     * Looks up the baked-in ADA package. PackageManager throws when the package is absent; this is
     * caught and logged, giving false. A null package name returns false without logging.
     */
    public synchronized static boolean isAdaInstalled() {
        boolean installed = false;
        String packageName = Policy.bakedInAdaPackageName();
        if (packageName != null) {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            try {
                ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
                if (ai != null) {                    
                    return true;
                }
            } catch (Exception e) {
                CCAPI.e(LOG_TAG, "isAdaInstalled: exception: " + e.toString());
            }
            CCAPI.e(LOG_TAG, "isAdaInstalled: ADA is not installed");
        }    
        return installed;
    }
    
    /**
     * When Policy rejects the check-in return object, ctx is blocked with the policy-update
     * failure message; the result is returned either way.
     */
    protected static boolean updatePolicyFromReturnObject(Activity ctx, JSONObject returnObject) {
    	boolean result = Policy.updatePolicyFromReturnObject(returnObject);
        if (!result) {
            administrativeBlock(ctx, Utility.getString("checkin_fail_policy_cannot_update"));
        }
        return result;
    }
    
    /**
     * Pulls key material from a check-in return object and hands it to native code, then sets up
     * the app's certificate and ADA cert for enterprise apps, saves the ADA cert and writes the
     * ADA-derived policy.
     */
    private static void extractKeysFromReturnObject(JSONObject returnObject) {
    	TransientKeys keys = new TransientKeys();

        
        String akekapp = null;
        // update-info, and the keys and pkcs5 members inside it, arrive as JSON encoded within
        // string fields, so each level is parsed from a string.
        JSONObject updateInfo = Utility.jsonSafeGetObject(
                Utility.jsonSafeGetString(returnObject, "update-info", null), null);
        if (updateInfo == null) {
            CCAPI.e(LOG_TAG, "no update info in ccapi return object");
        }
        String keysString = Utility.jsonSafeGetString(updateInfo, "keys", null);
        JSONObject keysJSON = Utility.jsonSafeGetObject(keysString, null);
        if (keysJSON == null) {
            CCAPI.e(LOG_TAG, "no keys in ccapi return object");
        } else {
            String encoded_kek_online = Utility.jsonSafeGetString(keysJSON, "kek-online", null);
            if (encoded_kek_online == null) {
                keys.kek_online = null;
            } else {
                // The online KEK is also kept in SSOConstant as its base64 text.
                keys.kek_online = Base64.decode(encoded_kek_online, Base64.DEFAULT);
                SSOConstant.kekOnline = encoded_kek_online;

            }
            String encoded_kek_offline = Utility.jsonSafeGetString(keysJSON, "kek-offline", null);
            if (encoded_kek_offline == null) {
                keys.kek_offline = null;
            } else {
                keys.kek_offline = Base64.decode(encoded_kek_offline, Base64.DEFAULT);
            }
            String encoded_ek_bundle = Utility.jsonSafeGetString(keysJSON, "ek-bundle", null);
            if (encoded_ek_bundle == null) {
                keys.ek_bundle = null;
            } else {
                keys.ek_bundle = Base64.decode(encoded_ek_bundle, Base64.DEFAULT);
            }

            akekapp = Utility.jsonSafeGetString(keysJSON, "akekapp", null);

            // The online and offline KEKs are always passed, as null when absent, while the bundle
            // EK is set only when present.
            setOnlineKek(keys.kek_online);
            setOfflineKek(keys.kek_offline);
            if (keys.ek_bundle != null) {
                setBundleEk(keys.ek_bundle);
            }

            // Runs after the online KEK text has been stored in SSOConstant above.
            SSOConstant.encryptSSOCookie();

            // Clears the decoded key arrays held by TransientKeys once they have been passed to
            // native code.
            keys.clear();
        }
        
        String pkcs5String = Utility.jsonSafeGetString(updateInfo, "pkcs5", null);
        JSONObject pkcs5 = Utility.jsonSafeGetObject(pkcs5String, null);
        if (pkcs5 == null) {
            CCAPI.e(LOG_TAG, "no pkcs5 in ccapi return object");
        } else {
            String saltString = Utility.jsonSafeGetString(pkcs5, "salt", null);
            int saltIterations = Utility.jsonSafeGetInteger(pkcs5, "iterations", 0);
            // The salt string's bytes in the default charset and the iteration count, 0 when
            // absent, go to native code.
            Auth.setPkcs5Params(saltIterations, saltString.getBytes());
        }

        // Online key creation runs only when a keys object arrived, after the KEKs and PKCS#5
        // parameters above have been set.
        if (keysJSON != null) {
            createOnlineKeyCallback();
        }

        // For enterprise apps that received an akekapp PKCS#12 blob, old keys are cleared and the
        // blob is split into the KeyManager cert and key files. An agentcert from the ecosystem is
        // held in memory, and an alive query runs with no activity; a directory failure in that
        // query reaches deny with null and ends the process.
        if (isEnterpriseApp() && ( akekapp != null)) {
        	KeyManager.clearKeys();
        	
            NativeUtility.pkcs12Parse(Utility.formatBase64Str(akekapp), KeyManager.cert_file_name, KeyManager.key_file_name);

            JSONObject ecosystem = Utility.jsonSafeGetObject(returnObject,  "ecosystem", null);
            if (ecosystem != null) {            	
                String adacert = Utility.jsonSafeGetString(ecosystem, "agentcert", null);
                if (adacert != null) {
                	KeyManager.setADACertInMemory(adacert);
                    queryAliveByEntApp(null);
                }
            }
        }
        
        
        // Runs even when no new cert arrived in this object.
        KeyManager.saveADACert();
        
        AssertionHelper.writePolicyFromADA(getApplicationContext());
    }
    
    /**
     * The key extraction and native key callbacks all lock on the LOG_TAG string, so initializeK0,
     * decodeOfflineK0 and createEphemeralK0 never run at the same time.
     */
    protected static void initializeK0(JSONObject ccapiReturnObject) {
        synchronized (LOG_TAG) {
            extractKeysFromReturnObject(ccapiReturnObject);
        }
    }

    /**
     * The native callback's 0 is reported as failure, and any other value as decoded.
     */
    public static boolean decodeOfflineK0(byte[] password) {
        boolean decoded = false;

        synchronized(LOG_TAG) {
            if (0 == createOfflineKeyCallback(password)) {
                decoded = false;
            } else {
                decoded = true;
            }
        }

        return decoded;
    }

    static void createEphemeralK0() {
        synchronized (LOG_TAG) {
            createEphemeralKeyCallback();
        }
    }

    /**
     * When offline auth is disallowed, the cached flag is reset and false is returned. Otherwise a
     * cached true answers at once, or else the salt file must exist as a regular file. Any
     * exception, such as from getBaseDirectory, counts as not initialized.
     */
    public static boolean isOfflineSaltInitialized() {
    	boolean initialized = false;

    	if (!Policy.OfflineAuthAllowed()) {
    		offlineSaltFileExist = false;
    	}
    	else if (offlineSaltFileExist) {
    		initialized = true;
    	}
    	else {
    	    try {
                File f = new File(getOfflineKeySaltFile());
                if (f.exists() && f.isFile()) {
                    initialized = true;
                }
            } catch (Exception e) {
            }
        }
        return initialized;
    }
        
    /**
     * Opens the SecureSignOn activity of the baked-in ADA package and passes this app's package
     * and activity class as extras. NEW_TASK is needed because ctx may not be an activity; a
     * missing target activity is only logged.
     */
    protected static void initiateUpgrade(Context ctx) {
        String adaPackageName = Policy.bakedInAdaPackageName();
        if (adaPackageName == null) {
            CCAPI.e(LOG_TAG, "baked-in ada package name is null");
        } else {
            try {
                Intent sso = new Intent(Intent.ACTION_VIEW);
                sso.setComponent(new ComponentName(adaPackageName, "com.brivefen.installer.SecureSignOn"));
                sso.putExtra(EXTRA_INSTALLER_PACKAGE_NAME, ctx.getPackageName());
                sso.putExtra(EXTRA_INSTALLER_CLASS_NAME, ctx.getClass().getName());
                sso.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(sso);
            } catch (ActivityNotFoundException e) {
                CCAPI.e(LOG_TAG, "baked-in ada package name not found: " + adaPackageName);
            }
        }
    }
    

    
    /**
     * Opens the ADA SingleSignOn activity. Caller names are attached only when ctx is an activity,
     * isACR is always the string "false", and isWipeDirectory is added only when true.
     */
    protected static void initiateADALogin(Context ctx, boolean isWipeDirectory) {
        String adaPackageName = Policy.bakedInAdaPackageName();
        if (adaPackageName == null) {
            CCAPI.e(LOG_TAG, "baked-in ada package name is null");
        } else {
            try {
                Intent sso = new Intent(Intent.ACTION_VIEW);
                sso.setComponent(new ComponentName(adaPackageName, "com.brivefen.installer.SingleSignOn"));
                if(ctx instanceof Activity)
                {
                	sso.putExtra(EXTRA_INSTALLER_PACKAGE_NAME, ctx.getPackageName());
                    sso.putExtra(EXTRA_INSTALLER_CLASS_NAME, ctx.getClass().getName());
                }
                sso.putExtra("isACR", "false");
                if(isWipeDirectory) {
                    sso.putExtra("isWipeDirectory", true);
                }
                sso.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(sso);
            } catch (ActivityNotFoundException e) {
                CCAPI.e(LOG_TAG, "baked-in ada package name not found: " + adaPackageName);
            }
        }
    }    
    
    /**
     * Yes sends a PendingIntent to the ADA SecureSignOn activity and then exits this process. No
     * dismisses the dialog and, only when pi is given, finishes ctx and fires pi; with a null pi
     * the activity stays open.
     */
    public static void showUpgradeDialog(final Activity ctx, final PendingIntent pi) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(Utility.getString("upgrade_recommendation"));
        builder.setPositiveButton(Utility.getString("dialog_yes"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent iSSO = new Intent(Intent.ACTION_VIEW);
                iSSO.setComponent(new ComponentName(Policy.bakedInAdaPackageName(), "com.brivefen.installer.SecureSignOn"));
                iSSO.putExtra(Auth.EXTRA_INSTALLER_PACKAGE_NAME, ctx.getPackageName());
                iSSO.putExtra(Auth.EXTRA_INSTALLER_CLASS_NAME, ctx.getClass().getName());
                PendingIntent p = PendingIntent.getActivity(ctx, 0, iSSO, Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    p.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                // die runs right after send, so the process ends whether or not the send
                // succeeded.
                die(ctx);
            }
        });
        builder.setNegativeButton(Utility.getString("dialog_no"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // just dismiss the activity
                dialog.dismiss();
                if (pi != null) {
                    ctx.finish();

                    try {
                        pi.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        
        builder.create().show();
    }


	
	/**
	 * Uses the same launch pattern as initiateUpgrade, aimed at the ADA PasswordChangeActivity.
	 */
	public static void initiateSetPassword(Context ctx) {
        String adaPackageName = Policy.bakedInAdaPackageName();
        if (adaPackageName == null) {
            CCAPI.e(LOG_TAG, "baked-in ada package name is null");
        } else {
        	
            try {
                Intent sso = new Intent(Intent.ACTION_VIEW);
                sso.setComponent(new ComponentName(adaPackageName, "com.brivefen.installer.PasswordChangeActivity"));
                sso.putExtra(EXTRA_INSTALLER_PACKAGE_NAME, ctx.getPackageName());
                sso.putExtra(EXTRA_INSTALLER_CLASS_NAME, ctx.getClass().getName());
                sso.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(sso);
            } catch (ActivityNotFoundException e) {
                CCAPI.e(LOG_TAG, "baked-in ada package name not found: " + adaPackageName);
            }
        }
    }
	
    /**
     * Noncompliance means MDM noncompliance when policy requires MDM, and a missing ADA otherwise.
     * The onNoncompliance action then decides: "allow", "block" (locking first when auth is
     * required), or any other value, which wipes and blocks. Returns false whenever the user was
     * redirected or blocked.
     */
    private static boolean enforceCompliance(Activity ctx) {
        boolean compliant = true;

        if (Policy.requireMDM() ? !BrivefenAdmin.isMdmCompliant() : !isAdaInstalled()) {
            String action = Policy.onNoncompliance();

            if (action.equalsIgnoreCase("allow")) {
                // Even under allow, a non-enterprise app without ADA is stopped. With
                // join_required exactly "false" the user is asked to install ADA; otherwise a join
                // failure naming the app and workspace is shown.
                if(!isEnterpriseApp() && !isAdaInstalled())
                {
	                String joinRequired = AssertionHelper.getJoinRequiredField();
	                if("false".equals(joinRequired))
	                {
	                	Announce.askUserToInstallADA(ctx);
	                	
	                	compliant = false;
	                }
	                else
	                {
	                	String failedReason = Utility.getString("assertion_Join_failed_ada_exist");
	                    // Create a new MessageFormat instance based on the pattern.
	                    MessageFormat formatter = new MessageFormat(failedReason);  
	        			String WorkspaceTitle = AssertionHelper.getEcosystem(Auth.getApplicationContext());
	        			if(TextUtils.isEmpty(WorkspaceTitle))
	        				WorkspaceTitle = "";
	        			
	        			// The message's {0} and {1} receive the app name and the stored workspace
	        			// title, or an empty string when none is stored.
	        			Object[] paras = {Utility.getAppName(Auth.getApplicationContext().getPackageName()),WorkspaceTitle};// application name, WorkspaceTitle
	        			failedReason = formatter.format(paras);  
	        			secureWorkspaceBlock(ctx, failedReason);
	                	
	                   compliant = false;
	                }
                }
                else{
                	CCAPI.i(LOG_TAG, "noncompliant device allowed by policy");
                }
            }
            else if (action.equalsIgnoreCase("block")) {
                // treat as lock()
                if (Policy.AuthRequired()) {
                    lockCommand();
                }
                administrativeBlock(ctx, Utility.getString("non_compliance_block"));
                compliant = false;
            }
            else {
                takePoisonPillAndBlock(ctx, Utility.getString("non_compliance_wipe"));
                compliant = false;
            }
        }

        return compliant;
    }
    
    /**
     * Wipes and blocks only when policy blocks rooted devices and the detector reports root; it
     * returns false in that case and true otherwise.
     */
    public static boolean maybeWipeJailbrokenDevice(Activity ctx) {
    	boolean allowed = true;
    	if (Policy.jailbrokenBlocked() && Detective.isRooted()) {
            takePoisonPillAndBlock(ctx, Utility.getString("rooted_device_wipe"));
            allowed = false;
    	}
    	
    	return allowed;
    } 

    /**
     * Set after the first successful query and authenticate; from then on doAssertionCheck
     * refreshes the alive query in the background.
     */
    private static boolean mQueried = false;

    /**
     * Worker thread and handler created lazily by trigerQueryAlive and reused for the life of the
     * process.
     */
    private static HandlerThread mQueryAliveThread = null;
    private static Handler     mQueryAliveHandler = null;

    /**
     * Chooses by app type. Enterprise apps query ADA only once authenticated, ACR-joined apps
     * without a session go straight to authenticate, unjoined apps start the join flow, and
     * authenticated ACR-joined apps use queryAlive. Example: the first call for an authenticated
     * enterprise app runs queryAliveByEntApp and authenticate in turn; after both succeed, later
     * calls post a background query and wait only for authenticate.
     */
    public static boolean doAssertionCheck(Activity ctx)
    {
    	boolean ok = false;
	    if(isEnterpriseApp())
	    {
	    	if (isAuthenticated()) {
	            // the first check queries synchronously, later checks query in the background
	            if (!mQueried) {
	                if (queryAliveByEntApp(ctx) && authenticate(ctx)) {
	                    ok = true;
	                }
	                if (ok) {
	                    mQueried = true;
	                }
	            } else {
	                trigerQueryAlive(ctx);
	                ok = authenticate(ctx);
	            }
	        } else {
	            ok = authenticate(ctx);
	        }
	    }
	    else if(ACRTypeChecker.isACRJoin() && !isAuthenticated())
	    {
	    	ok = authenticate(ctx);
	    }
	    else if(!ACRTypeChecker.isACRJoin())
	    {
	    	// This branch never sets ok, so it returns false while the user is sent to pick an ADA
	    	// or shown a block.
	    	CCAPI.e(LOG_TAG,"the app has not been registered!");
	    	//get assertion
	    	if(AssertionHelper.hasAssertion(ctx)) 
	    	{
				//generate key pair
	            if (!KeyManager.generateKeyPair()) {
	            	CCAPI.e(LOG_TAG,"cannot create the cert!");
	            }else {
	            	CCAPI.i(LOG_TAG,"the app has assertion!");
	            	// With at least one ADA found, ADAListView starts with this activity's local
	            	// class name, and the current activity finishes.
	            	List<ResolveInfo> rList = Utility.getInstalledADA(ctx);
	            	CCAPI.i(LOG_TAG,"ADAs find in this device : " + rList.size());
	            	
	            	if (rList != null && rList.size() > 0 ) {
		            	//Let the user choose on which ADA he wants to receive  the assertion
		            	Intent intent = new Intent(ctx, ADAListView.class);
		            	intent.putExtra("activity", ctx.getLocalClassName());
		            	ctx.startActivity(intent);
		            	ctx.finish();
	            	} else {
	            		CCAPI.e(LOG_TAG,"No ADA is found in this device!");
	                    secureWorkspaceBlock(ctx, Utility.getString("join_fail_ada_not_found"));
	            	}
	            }
	    	} else {
	    		CCAPI.e(LOG_TAG,"the app has no assertion!");
	    		String failedReason = Utility.getString("assertion_join_reject");
                // Create a new MessageFormat instance based on the pattern.
                MessageFormat formatter = new MessageFormat(failedReason);  
    			// The message's {0} receives the app name.
    			Object[] paras = {Utility.getAppName(Auth.getApplicationContext().getPackageName())};// application name
    			failedReason = formatter.format(paras);  
    			secureWorkspaceBlock(ctx, failedReason);
	    	}
	    }
	    else {
    		if (!mQueried) {
                if (queryAlive(ctx) && authenticate(ctx)) {
                    ok = true;
                }
                if (ok) {
                    mQueried = true;
                }
            } else {
            	trigerQueryAlive(ctx);
            	ok = authenticate(ctx);
            }
    	}
	    return ok;
	}

    
    /**
     * Creates the min-priority QueryAlive thread and its handler on first use, then posts an empty
     * message so the query runs off the calling thread. The anonymous handler captures ctx from
     * the call that created it, so later calls query with that first activity.
     */
    private static void trigerQueryAlive(final Activity ctx) {
    	if (mQueryAliveThread == null) {
        	mQueryAliveThread = new HandlerThread("QueryAlive");
        	mQueryAliveThread.setPriority(Thread.MIN_PRIORITY);
        	mQueryAliveThread.start();
        }
        if (mQueryAliveHandler == null) {
        	mQueryAliveHandler = new Handler(mQueryAliveThread.getLooper()) {
        		@Override
            	public void handleMessage(Message msg) {
        			invokeQueryAlive();
        		}
        		
        		// Chooses queryAliveByEntApp or queryAlive at each message, based on the cached
        		// app type.
        		public synchronized void invokeQueryAlive() {
		    		if(isEnterpriseApp())
		    		{
		    			queryAliveByEntApp(ctx);
		    		}
		    		else {
		        		queryAlive(ctx);
		        	}
        		}
        	};
        }
        
        mQueryAliveHandler.sendEmptyMessage(0);
    }
	
    public static boolean queryAlive(Activity ctx) {
        String path = "content://" + Policy.bakedInAdaPackageName() + ".DirectoryContentProvider/" + getApplicationContext().getPackageName() + ";isAlive";
        Uri authFileUri = Uri.parse(path);

        // checking whether the app has authorized access to ADA
        Cursor result = ctx.getContentResolver().query(authFileUri, null, null, null, null);

        boolean ok = false;

        // Row one, column 0, holds the ecosystem title; row two, column 0, holds the signed and
        // encrypted directory, and is null when that row is missing.
        if (result != null && result.moveToNext()) {
                String ecosystemTitle = result.getString(0);
                String directoryStr = result.moveToNext() ? result.getString(0) : null;

                if (TextUtils.isEmpty(directoryStr)) {
                    redirectToADAForDirectory(ctx);
                    ok = false;
                } else {
                    boolean isInitSucc = initDirectoryStr(directoryStr);
                    result.close();

                    if (!isInitSucc) {
                        redirectToADAForDirectory(ctx);
                        ok = false;
                    } else if (isRevokedByServer(getApplicationContext().getPackageName())) {
                        wipeCommand();
                        String failedReason = Utility.getString("assertion_failed");
                        // Create a new MessageFormat instance based on the pattern.
                        MessageFormat formatter = new MessageFormat(failedReason);
                        // The stored workspace title takes priority; the cursor's title fills in
                        // when none is stored, and an empty string when neither exists.
                        String workspaceTitle = AssertionHelper.getEcosystem(getApplicationContext());
                        if (TextUtils.isEmpty(workspaceTitle)) {
                            if (TextUtils.isEmpty(ecosystemTitle)) {
                                workspaceTitle = "";
                            } else {
                                workspaceTitle = ecosystemTitle;
                            }
                        }
                        Object[] paras = {Utility.getAppName(getApplicationContext().getPackageName()), workspaceTitle};// application name, WorkspaceTitle
                        failedReason = formatter.format(paras);
                        deny(ctx, Utility.getString("assertion_Join_title"), failedReason);
                    } else {
	        			AssertionHelper.setEcosystem(Auth.getApplicationContext(),ecosystemTitle);
                        // The EK messages travel to native code as the ';'-joined list split back
                        // into an array.
                        String[] ekMsgs = getEKMsgList().split(";");
                        NativeUtility.setEKMsgs(ekMsgs, Policy.bakedInAdaPackageName());
                        ok = true;
                    }
                }    		
    	}
    	else {
            //ADA is not installed on the device or disconnect from ADA.
    		//revoke assertion, wipe workspace and quit this activity.
    		wipeCommand();
    		// No cursor or no row means ADA is absent or disconnected, so data is wiped and the
    		// workspace blocked.
    		String failedReason = Utility.getString("assertion_Join_failed_ada_exist");
            // Create a new MessageFormat instance based on the pattern.
            MessageFormat formatter = new MessageFormat(failedReason);  
			String WorkspaceTitle = AssertionHelper.getEcosystem(Auth.getApplicationContext());
			if(TextUtils.isEmpty(WorkspaceTitle))
				WorkspaceTitle = "";
			
			Object[] paras = {Utility.getAppName(Auth.getApplicationContext().getPackageName()),WorkspaceTitle};// application name, WorkspaceTitle
			failedReason = formatter.format(paras);  
			secureWorkspaceBlock(ctx, failedReason);
    	}
        
        return ok;
    }

    /**
     * Starts ADA login without a directory wipe, then denies with the workspace-update message,
     * which finishes ctx.
     */
    private static void redirectToADAForDirectory(Activity ctx) {
        initiateADALogin(ctx, false);
        String failedReason = Utility.getString("assertion_workspace_update");
        // Create a new MessageFormat instance based on the pattern.
        MessageFormat formatter = new MessageFormat(failedReason);
        Object[] paras = {Utility.getAppName(getApplicationContext().getPackageName())};// application name
        failedReason = formatter.format(paras);
        deny(ctx, Utility.getString("assertion_Join_title"), failedReason);
    }
	
	/**
	 * Enterprise variant. It returns true at once when policy doesn't require auth, and also when
	 * the provider gives no cursor or no row, where queryAlive wipes instead. The query uses the
	 * application context so ctx may be null, but on a bad directory deny with a null ctx ends the
	 * process.
	 */
	public static boolean queryAliveByEntApp(Activity ctx)
	{
		 boolean ok = false;
	     if (!Policy.AuthRequired()) {
	        	return true;
	     } else {
	        String path = "content://" + Policy.bakedInAdaPackageName() + ".DirectoryContentProvider/" + getApplicationContext().getPackageName() + ";isAlive";
	        Uri authFileUri = Uri.parse(path);
	
	        // checking whether the app has authorized access to ADA
	        Cursor result = getApplicationContext().getContentResolver().query(authFileUri, null, null, null, null);
	
		    if (result != null && result.moveToNext()) {
		        String ecosystemTitle = result.getString(0);
		        String directoryStr = result.moveToNext() ? result.getString(0) : null;
	
		        // || short-circuits, so initDirectoryStr, which replaces the EK and app lists,
		        // runs only for a non-empty directory.
		        if (TextUtils.isEmpty(directoryStr) || !initDirectoryStr(directoryStr)) {
                    if (ctx != null) {
                        initiateADALogin(ctx, false);
                    } else {
                        initiateADALogin(getApplicationContext(), false);
                    }
                    String failedReason = Utility.getString("assertion_workspace_update");
                    // Create a new MessageFormat instance based on the pattern.
                    MessageFormat formatter = new MessageFormat(failedReason);
                    Object[] paras = {Utility.getAppName(getApplicationContext().getPackageName())};// application name
                    failedReason = formatter.format(paras);
                    deny(ctx, Utility.getString("assertion_Join_title"), failedReason);
                } else {
		            result.close();
		            AssertionHelper.setEcosystem(Auth.getApplicationContext(),ecosystemTitle);
		            String[] ekMsgs = getEKMsgList().split(";");
	                NativeUtility.setEKMsgs(ekMsgs, Policy.bakedInAdaPackageName());
	                ok = true;
	        	}
		    } else {
		        ok = true;
		    }
	     }
	     return ok;
	}
	
	
	/**
	 * Verifies the PKCS#7 signature with the stored ADA cert, decrypts the content with this app's
	 * private key and parses the JSON; a null at any step returns false. Each list is replaced
	 * only when its array is present. Example: {"applist":[{"packageName":"p"}]} sets appList to
	 * [p] and leaves ekMsgList as it was.
	 */
	public static boolean initDirectoryStr(String encryptData) {
        boolean ret = true;
        String directoryStr = NativeUtility.pkcs7Verify(encryptData, KeyManager.getADACert());
        if (directoryStr == null) {
            return false;
        }
        directoryStr = NativeUtility.pkcs7MsgDecrypt(directoryStr, KeyManager.getPrivateKey());

        if (directoryStr == null) {
            ret = false;
        } else {
            JSONObject directoryJson = Utility.jsonSafeGetObject(directoryStr, null);
            if (directoryJson != null) {
                JSONArray ekMsgArr = Utility.jsonSafeGetArray(directoryJson, TAG_EKMSGLIST, null);
                if (ekMsgArr != null) {
                    ekMsgList.clear();
                    for (int i = 0; i < ekMsgArr.length(); i++) {
                        ekMsgList.add((String) Utility.jsonSafeGetObject(ekMsgArr, i, ""));
                    }
                }

                JSONArray revokeAppArr = Utility.jsonSafeGetArray(directoryJson, TAG_APPLIST, null);
                if (revokeAppArr != null) {
                    appList.clear();
                    for (int i = 0; i < revokeAppArr.length(); i++) {
                        // Each applist entry is an object whose packageName is kept, as an empty
                        // string when absent.
                        JSONObject item = (JSONObject) Utility.jsonSafeGetObject(revokeAppArr, i, "");
                        appList.add(Utility.jsonSafeGetString(item, "packageName", ""));
                    }
                }
            } else{
                ret = false;
            }
        }
        return ret;
    }
	
	/**
	 * Joins entries with ';' and no trailing separator: [a, b, c] gives "a;b;c". An empty list
	 * gives "", which callers' split turns into a single empty element.
	 */
	private static String getEKMsgList(){
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ekMsgList.size(); i++){
            sb.append(ekMsgList.get(i));
            if (i < ekMsgList.size()-1){
                sb.append(";");
            }
        }
        return sb.toString();
	}

    /**
     * An app counts as revoked unless its package name appears in appList, so an empty list
     * revokes every app. Example: appList [a.b, c.d] with package c.d returns false.
     */
    private static boolean isRevokedByServer(String packageName) {
        for (int i = 0; i < appList.size(); i++) {
            if (packageName.equals(appList.get(i))){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null on a supported CPU architecture, and otherwise the arch_not_supported message
     * with {0} set to NativeUtility.CPU_ARCH.
     */
    static String detectPlatformProblem() {
        String problem = null;
        if (!NativeUtility.IS_SUPPORTED_CPU_ARCH) {
            String template = Utility.getString("arch_not_supported");
            MessageFormat formatter = new MessageFormat(template);
            Object[] paras = {NativeUtility.CPU_ARCH};
            problem = formatter.format(paras);
        }

        return problem;
    }

	/**
	 * Runs the gate checks in a fixed order and stops at the first failure: platform, intent
	 * handling, safe-intent bypass, pill, timebomb, compliance, root, returned check-in, expiry
	 * and existing session. Without a session it sends the user to Authenticator when auth is
	 * required, or to SecureCheckIn, and finishes ctx. Returns true only through the safe-intent
	 * or session paths, or a re-entrant call while the session flag is set.
	 */
	public static boolean authenticate(Activity ctx) {
        boolean success = true;
        boolean result = false;
        // A re-entrant call skips every check and reports the current session flag.
        if (authenticating) {
        	result = authenticated;
        } else {
	        authenticating = true;
	
	        String platformProblem = detectPlatformProblem();
	        if (null != platformProblem) {
	            // immediate show-stopper we can't do anything about
	            if (TRACE_AUTHENTICATE) {
	                CCAPI.i(LOG_TAG, "authenticate platformProblem");
	            }
	            // Marks initialization done, so initializeMe never runs on an unsupported
	            // platform.
	            _isInitialize = true;
	            deny(ctx, Utility.getString("device_compatibility_error"), platformProblem);
	            return result;
	        }
	
	        initializeMe(ctx);
	
	        // check for intents from ADA and handle
	        Intent input = ctx.getIntent();
	        if (null != input) {
	            Utility.handleIntent(input, false);
	        }
	
	        if (safeIntent) {
                authenticating = false;
            	if (TRACE_AUTHENTICATE) {
                	CCAPI.i(LOG_TAG, "authenticate safeIntent" );
                }
        		result = true;
	            return result;
	        }
	
	        // detect poison pill deployed by administrator
	        if (true == tookPoisonPill()) {
	            administrativeBlock(ctx, getPoisonPill());
	            if (TRACE_AUTHENTICATE) {
	            	CCAPI.i(LOG_TAG, "authenticate Poison" );
	            }
	            return result;
	        }
	
	        if (true == checkBomb()) {
	            takePoisonPillAndBlock(ctx, Utility.getString("authenticate_bomb"));
	            if (TRACE_AUTHENTICATE) {
	            	CCAPI.i(LOG_TAG, "authenticate Bomb" );
	            }
	        	return result;
	        }
	
	        // detect non-compliance device trying to access app
	        if (!enforceCompliance(ctx)) {
	        	if (TRACE_AUTHENTICATE) {
					CCAPI.i(LOG_TAG, "authenticate not enforce" );
				}
				return result;
	        }
	
	        if (!maybeWipeJailbrokenDevice(ctx)) {
	        	if (TRACE_AUTHENTICATE) {
					CCAPI.i(LOG_TAG, "authenticate jail" );
				}
				return result;
			}
		
	        // are we returning from the CCAPI?
	        String ccapiObjectString = ctx.getIntent().getStringExtra(Auth.EXTRA_CCAPI_RETURN);
	        // A null processing result ends this call. It counts as expected only if the raw text
	        // contains WIPE or LOCK; otherwise CCAPI.assert_ receives false.
	        if (ccapiObjectString != null) {
	            JSONObject ccapiObject = Utility.jsonSafeGetObject(ccapiObjectString, null);
	            JSONObject ret = CCAPI.ccapiProcessObject(ctx, ccapiObject);
	            if (ret == null) {
	                if (!ccapiObjectString.contains("WIPE") && !ccapiObjectString.contains("LOCK")) {
	                    success = false;
	                }
	                authenticating = false;
	                if (TRACE_AUTHENTICATE) {
		                CCAPI.i(LOG_TAG, "authenticate ADA kill" );
		            }
		            CCAPI.assert_(success, "Unexpected death: " + ccapiObjectString);
		            return result;
	            }
	        }
	
	        // An expiry flagged by onStart forces a fresh login here, and the flag is cleared so
	        // it applies once.
	        if (authentication_expired) {
	            authenticated = false;
	            authentication_expired = false;
	            if (TRACE_AUTHENTICATE) {
	            	CCAPI.i(LOG_TAG, "authenticate expired" );
	            }
	        }
	
	        if (authenticated) {
	            authenticating = false;
	            if (TRACE_AUTHENTICATE) {
	            	CCAPI.i(LOG_TAG, "authenticate ok" );
	            }
	            result = true;
	            return result;
	        }
	
	        // poll the policy if desired
	        configurePolicyHeartbeat();
	
	        // wake up authenticator when this activity returns
	        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, ctx.getIntent(),
	                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
	
	        // if we require authentication, launch dialog
	        if (Policy.AuthRequired()) {
	            Intent intent = new Intent(ctx, Authenticator.class);
	            intent.putExtra("pending", pendingIntent);
	            ctx.startActivity(intent);
	            // authenticating stays set after this hand-off, so repeat calls return the session
	            // flag until finishAuthenticate runs.
	            ctx.finish();
	            if (TRACE_AUTHENTICATE) {
	            	CCAPI.i(LOG_TAG, "authenticate authReq" );
	            }
	            return result;
	        }

	        // otherwise user just needs to be online
	        Intent checkIn = new Intent(ctx, SecureCheckIn.class);
	        checkIn.putExtra("pendingIntent", pendingIntent);
	        ctx.startActivity(checkIn);
	        ctx.finish();
	        if (TRACE_AUTHENTICATE) {
            	CCAPI.i(LOG_TAG, "authenticate SecureCheckIn" );
            }
	        return result;
        }
        return result;
    }
	
    /**
     * Logs title and message and exits the process when ctx is null. Otherwise it sets safeIntent
     * and replaces ctx with the Announce activity showing the title and message.
     */
    public static void deny(Activity ctx, String title, String localizedMessage) {
        String text = title + ": " + localizedMessage;
        CCAPI.e(LOG_TAG, text);
        if (ctx == null) die(null);
        
        safeIntent = true;
		// allow this activity to reappear one time
    	Intent announce = new Intent(ctx, Announce.class);
    	announce.putExtra("message", localizedMessage);
    	announce.putExtra("title", title);
    	ctx.startActivity(announce);
    	ctx.finish();
    }
    
    /**
     * Wipes and plants a pill whose content is the message text, then shows the administrative
     * block.
     */
    protected static void takePoisonPillAndBlock(Activity ctx, String localizedMessage) {
        takePoisonPill(localizedMessage);
        deny(ctx, Utility.getString("administrative_block"), localizedMessage);
    }

    protected static void administrativeBlock(Activity ctx, String localizedMessage) {
        deny(ctx, Utility.getString("administrative_block"), localizedMessage);
    }

	/**
	 * Differs from administrativeBlock only in the title key passed to deny.
	 */
	public static void secureWorkspaceBlock(Activity ctx, String localizedMessage) {
        deny(ctx, Utility.getString("assertion_Join_title"), localizedMessage);
    }

    /**
     * Application-level entry point; it must run before authenticate or any path builder, since
     * those read AppContext.
     */
    public static void onCreate(Application app) {
        setApplicationContext(app.getApplicationContext());
	    CCAPI.callStack(LOG_TAG,"Application.onCreate");
    }

    
    /**
     * Starts a background check-in, then reads the auth clock: an expired session closes the
     * isReadyToGo gate and makes the next authenticate require a fresh login.
     */
    public static void onStart() {
        CCAPI.callStack(LOG_TAG, "Auth.onStart");

    	// poll the server for policy changes
        new CheckinTask().execute();

        authentication_expired = authExpired();
        isReadyToGo = !authentication_expired;

        CCAPI.i(LOG_TAG, "Auth.onStart completed");
    }

    public static void onResume(Activity ctx) {
		CCAPI.d(LOG_TAG, "Auth.onResume");

        lastActivity = ctx.getComponentName();
    }
    
    /**
     * Stamps the auth file, so the timeout counts from the last time an activity stopped.
     */
    public static void onStop() {
    	CCAPI.i(LOG_TAG,"onStop");
        updateAuth();
    }
    
    public static void onDestroy() {
        CCAPI.i(LOG_TAG,"onDestroy");

        finishAuthenticate();

        CCAPI.i(LOG_TAG,"onDestroy: *checkLocks*");
    }
    
    /**
     * Broadcasts pass only while the ready gate is open, that is after readyToGo and until an
     * onStart finds the session expired.
     */
    public static boolean isReceiveAllowed(Context ctx, Intent i) {
        boolean allowed = true;

    	if (isReadyToGo()) {
    		CCAPI.v(LOG_TAG, String.format("onReceive: forward - context=%s, intent=%s", ctx, i));
    	} else {
    		CCAPI.i(LOG_TAG, String.format("onReceive: blocked - context=%s, intent=%s", ctx, i));
    		allowed = false;
    	}

		return allowed;
	}
	
	/**
	 * Runs CCAPI.checkin off the main thread. The static AtomicBoolean is shared by all instances,
	 * so a task that starts while another is checking in skips its own check-in instead of
	 * queueing.
	 */
	protected static class CheckinTask extends AsyncTask<Void, Void, Integer> {
	    
	    protected static AtomicBoolean mInFlight = new AtomicBoolean(false);

		@Override
		protected Integer doInBackground(Void... params) {
			// don't start if there's one in flight 
	        CCAPI.i(LOG_TAG, "CheckinTask: checking semaphore\n");
		    if(mInFlight.compareAndSet(false, true)) {
				CCAPI.checkin(null, null);
				mInFlight.set(false);
				CCAPI.i(LOG_TAG,"CheckinTask: cleared semaphore: *checkLocks*");
			}
			
			return null;
		}
	}
	
	/**
	 * Starts CopyWarning from the application context, which needs NEW_TASK because no activity
	 * task is available.
	 */
	public static void showDialog(){
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(getApplicationContext(), CopyWarning.class);
		getApplicationContext().startActivity(intent);
	}

    /**
     * Posts through notificationHandler, so the toast is shown on that handler's thread whatever
     * thread calls this.
     */
    public static void sendToast(String content) {
        android.os.Message msg = android.os.Message.obtain();
        msg.what = NOTIFICATION_TAG_SHOWTOAST;
        Bundle data = new Bundle();
        data.putString(NOTIFICATION_KEY_CONTENT, content);
        msg.setData(data);
        notificationHandler.sendMessage(msg);
    }

	/**
	 * The handler picks a status-bar notice or a toast depending on whether the process is in the
	 * background.
	 */
	public static void showWhitelistNotification() {
		android.os.Message msg = new android.os.Message();
		msg.what = NOTIFICATION_TAG_WHITELIST;
		notificationHandler.sendMessage(msg);
	}

	/**
	 * Builds a legacy Notification with the app icon and whitelist_block ticker text, empty title
	 * and text, then posts and cancels id 0.
	 */
	public static void showWhitelistNotificationStatusBar(){
        CharSequence tickerText = Utility.getString("whitelist_block");
        long when = System.currentTimeMillis();
        //app icon
        int icon = getApplicationContext().getApplicationInfo().icon;

        Intent intent = new Intent(getApplicationContext(), Auth.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification();
        notification.when = when;
        notification.tickerText = tickerText;
        notification.icon = icon;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(getApplicationContext(),"", "", contentIntent);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0,notification);
        notificationManager.cancel(0);
	}

    public static void showWhitelistNotificationToast(){
        CharSequence tickerText = Utility.getString("whitelist_block");
        Toast.makeText(getApplicationContext(), tickerText, Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the process named after the package and reports whether its importance equals
     * IMPORTANCE_BACKGROUND. Any other importance counts as foreground, and a null list or no
     * match gives false.
     */
    public static boolean isBackground(){
        boolean background = false;
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return background;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(getApplicationContext().getPackageName())) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {

                    background = true;
				} else {

                    background = false;
				}
                break;
            }
        }
        return background;
    }
	/**
	 * Logs the resolved text of several block and wipe message keys, so each can be checked in the
	 * log.
	 */
	public static void selfTest()
    {
    	CCAPI.i(LOG_TAG, Utility.getString("administrative_block"));
    	CCAPI.i(LOG_TAG, Utility.getString("non_compliance_block"));
    	CCAPI.i(LOG_TAG, Utility.getString("non_compliance_wipe"));
    	CCAPI.i(LOG_TAG, Utility.getString("rooted_device_wipe"));
    	CCAPI.i(LOG_TAG, Utility.getString("has_been_wiped"));
    	CCAPI.i(LOG_TAG, Utility.getString("will_be_wiped"));
    	CCAPI.i(LOG_TAG, Utility.getString("has_been_blocked"));
    }
	
	// native key handling
    public static native void createEphemeralKeyCallback();
    /**
     * Its return value is read by decodeOfflineK0, where 0 means failure.
     */
    public static native int createOfflineKeyCallback(byte[] password);
    public static native void createOnlineKeyCallback();
    public static native void setOnlineKek(byte[] kek);
    public static native void setOfflineKek(byte[] kek);
    public static native void setGroupKek(byte[] kek);
    public static native void setBundleEk(byte[] ek);
    public static native void setGroupEk(byte[] ek);
    
    /**
     * Called from extractKeysFromReturnObject with the pkcs5 salt bytes and iteration count before
     * online key creation.
     */
    public static native void setPkcs5Params(int iterations, byte[] salt);
    
	
	
}
