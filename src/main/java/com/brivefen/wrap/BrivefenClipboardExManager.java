/*
 * Intercepts the Samsung extended clipboard class, found by reflection, so that copy and paste
 * follow the copy-sharing policy from Policy.getCopySharing. isWrapAvailable runs initialize once,
 * which resolves the classes and whichever getData/setData signature exists, and injection then
 * passes the matching wrap_/ori_ pair for each method to JStylet.hotswap. Under "workspace" the
 * setData wrappers write an empty text item to the real clipboard and hand the data to Utility
 * instead. The getData wrappers fall back to Utility when the real clipboard returns nothing or an
 * empty item. The static reflection fields are filled only by initialize, so saveToExClipBoard and
 * clearSamsungClipBoardV23 need it to have run first.
 */
package com.brivefen.wrap;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;

import com.brivefen.wrap.sandbox.Sandbox;
import com.lanretro.eme.jstylet.JStylet;
import com.lanretro.eme.jstylet.JStyletException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BrivefenClipboardExManager {

	private static final String TAG = "BrivefenClipboardExManager";

	/**
	 * Looked up with Class.forName; if any of the three is absent, initialize sets canWrap to
	 * FALSE and no hook is installed.
	 */
	private static final String CLIPBOARD_EX_MANAGER_CLASS_NAME = "android.sec.clipboard.ClipboardExManager";
	private static final String CLIPBOARD_DATA_CLASS_NAME = "android.sec.clipboard.data.ClipboardData";
	private static final String CLIPBOARD_DATA_TEXT_CLASS_NAME = "android.sec.clipboard.data.list.ClipboardDataText";

	/**
	 * Three states: null means initialize has not run, while TRUE or FALSE records whether every
	 * class and method was found; nothing resets it.
	 */
	private static Boolean canWrap = null;
	/**
	 * True when getData/setData take a leading Context; injection uses it to choose between the
	 * _new and _old wrapper pairs.
	 */
	private static boolean newVersion = false;

	private static Class<?> clipboardExManagerClass = null;
	private static Class<?> clipboardDataClass = null;
	private static Class<?> clipboardDataTextClass = null;
	private static Method clipboardExManager_setData = null;
	private static Method clipboardExManager_getData = null;
	private static Method clipboardDataText_GetText = null;
	private static Method clipboardDataText_SetText = null;

	/**
	 * Synchronized so that concurrent first callers resolve only once; the null check inside makes
	 * any later call a no-op.
	 */
	private synchronized static void initialize() {

		if (canWrap == null) {
			try {
				clipboardExManagerClass = Class.forName(CLIPBOARD_EX_MANAGER_CLASS_NAME);
				clipboardDataClass = Class.forName(CLIPBOARD_DATA_CLASS_NAME);
				clipboardDataTextClass = Class.forName(CLIPBOARD_DATA_TEXT_CLASS_NAME);
				clipboardDataText_GetText = clipboardDataTextClass.getMethod("GetText");
				clipboardDataText_SetText = clipboardDataTextClass.getMethod("SetText", CharSequence.class);

				// newer variant: getData/setData take a Context
				try {
					clipboardExManager_getData = clipboardExManagerClass.getDeclaredMethod("getData", Context.class,  int.class);                      
					clipboardExManager_setData = clipboardExManagerClass.getDeclaredMethod("setData", Context.class, clipboardDataClass);
					newVersion = true;
					CCAPI.d(TAG, "The newer version of class ClipboardExManager is available.");
				}
				// older variant: getData/setData without a Context
				catch(NoSuchMethodException e) {
					// A failure here is not caught by the inner handler, so it reaches the outer
					// NoSuchMethodException handler and canWrap becomes FALSE.
					clipboardExManager_getData = clipboardExManagerClass.getDeclaredMethod("getData", int.class);                      
					clipboardExManager_setData = clipboardExManagerClass.getDeclaredMethod("setData", clipboardDataClass);
					newVersion = false;
					CCAPI.d(TAG, "The older version of class ClipboardExManager is available.");
				}	

				// Set only after every lookup has succeeded, so TRUE guarantees that all the
				// static Method and Class fields are non-null.
				canWrap = Boolean.TRUE;
			}
			catch(ClassNotFoundException e) {
				canWrap = Boolean.FALSE;
				// clipboardExManagerClass is assigned first, so a non-null value here means the
				// manager exists but a companion class is missing.
				if(clipboardExManagerClass == null)
					CCAPI.d(TAG, "Class ClipboardExManager is not available.");
				else
					CCAPI.e(TAG, String.format("Class ClipboardExManager is available, but one of its companion classes is not: %s", e.toString()));
			}
			catch(NoSuchMethodException e) {
				canWrap = Boolean.FALSE;
				CCAPI.e(TAG, String.format("Class ClipboardExManager is available, but one of its methods could not be found: %s", e.toString()));
			}
		}
	}

	/**
	 * Replaces setData(Context, ClipboardData). It returns the original result under "allow". It
	 * returns false under "block", for an unknown policy value, and under "workspace" when
	 * clipData is not a ClipboardDataText or a reflective step throws.
	 */
	public boolean wrap_setData_new(Context ctx, Object clipData) {
		boolean ret = false;
		CCAPI.v(TAG, "wrap_setData( Context, ClipboardData ) : " + Policy.getCopySharing());
		String copyPolicy = Policy.getCopySharing();
		if("block".equals(copyPolicy))
		{
			Auth.showDialog();
		}
		else if("allow".equals(copyPolicy))
		{	
			ret = ori_setData_new(ctx, clipData);
		}else if("workspace".equals(copyPolicy)) {
			try {
				// The empty item overwrites the real clipboard so it keeps no copy of clipData;
				// the result of this setData call is ignored.
				Object emptyData = clipboardDataTextClass.newInstance();
				ori_setData_new(ctx, emptyData);
				Utility.copyObjectToSecureClipboard(clipData, Utility.CLIPBOARD_TYPE_SAMSUNG);

				// Text items are also mirrored into the system-clipboard store so the
				// ClipboardManager wrappers can paste them; non-text data is still stored, but ret
				// stays false.
				if ( clipboardDataTextClass.isInstance(clipData) )
				{
					CharSequence clip = (CharSequence)clipboardDataText_GetText.invoke(clipData);
					// SDK_INT above 10 (API 11 and later) uses the ClipData-based store, and older
					// releases use the CharSequence one.
					if ( Build.VERSION.SDK_INT > 10 )
						BrivefenClipboardManagerv11.saveToSysClipBoard(clip);
					else
						BrivefenClipboardManagerv1.saveToSysClipBoard(clip);
					ret = true;
				}
			} catch (InstantiationException e) {
				CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.",e );
			} catch (IllegalAccessException e) {
				CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.",e );
			} catch (IllegalArgumentException e) {
				CCAPI.e(TAG, "Exception while invoking ClipboardDataText.GetText.",e );
			} catch (InvocationTargetException e) {
				CCAPI.e(TAG, "Exception while invoking ClipboardDataText.GetText.",e );
			} 
		}else
		{
			CCAPI.v(TAG, "policy item is wrong");
		}

		return ret;

	}

	private boolean ori_setData_new(Context ctx, Object clipData) {
		return (Boolean)Sandbox.invokeOriginalMethod(clipboardExManagerClass, "setData",
				new Class[] { Context.class, clipboardDataClass }, this, new Object[] { ctx, clipData});
	}

	/**
	 * Replaces getData(Context, int). Returns the real content unless it is null or equals a fresh
	 * empty ClipboardDataText. In that case it returns the object held in Utility's Samsung store,
	 * provided that object is a ClipboardData. If the empty instance cannot be created, emptyData
	 * stays null and the fallback is always tried.
	 */
	public Object wrap_getData_new(Context ctx, int dataType) {
		CCAPI.v(TAG, "wrap_getData( Context, int ) : "  + Policy.getCopySharing());
		Object clipContent = null;
		Object emptyData = null;
		try {
			emptyData = clipboardDataTextClass.newInstance();
		} catch (InstantiationException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.",e );
		} catch (IllegalAccessException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.",e );
		}
		clipContent = ori_getData_new(ctx, dataType);
		if ( clipContent == null || emptyData == null || emptyData.equals( clipContent) )
		{
			try
			{
				Object clipObj = Utility.pasteObjectFromSecureClipboard(Utility.CLIPBOARD_TYPE_SAMSUNG);
				// A stored object that is null or not a ClipboardData is ignored, so the caller
				// gets the original value, possibly null.
				if (clipboardDataClass.isInstance( clipObj) )
				{
					clipContent = clipObj;
				}
			}catch (Exception e)
			{
				CCAPI.e(TAG, "Failed to restore clip board content");
			}
		}
		return clipContent;
	}

	/**
	 * Reaches the unhooked getData(Context, int) through Sandbox, with arguments in the same order
	 * as the hooked signature.
	 */
	private final Object ori_getData_new(Context ctx, int dataType) {
		return Sandbox.invokeOriginalMethod(clipboardExManagerClass, "getData",
				new Class[] { Context.class, int.class }, this, new Object[] {ctx, dataType});
	}

	/**
	 * Same policy handling as wrap_setData_new, for the setData overload that takes no Context.
	 */
	public boolean wrap_setData_old(Object clipData) {
		boolean ret = false;
		CCAPI.v(TAG, "wrap_setData( ClipboardData ) : " + Policy.getCopySharing());
		String copyPolicy = Policy.getCopySharing();
		if("block".equals(copyPolicy))
		{
			Auth.showDialog();
		}
		else if("allow".equals(copyPolicy))
		{	
			ret = ori_setData_old(clipData);
		}
		else if("workspace".equals(copyPolicy))
		{
			try {
				Object emptyData = clipboardDataTextClass.newInstance();
				ori_setData_old(emptyData);
				Utility.copyObjectToSecureClipboard(clipData, Utility.CLIPBOARD_TYPE_SAMSUNG);

				if ( clipboardDataTextClass.isInstance(clipData) )
				{
					CharSequence clip = (CharSequence)clipboardDataText_GetText.invoke(clipData);
					if ( Build.VERSION.SDK_INT > 10 )
						BrivefenClipboardManagerv11.saveToSysClipBoard(clip);
					else
						BrivefenClipboardManagerv1.saveToSysClipBoard(clip);
					ret = true;
				}
			} catch (InstantiationException e) {
				CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.",e );
			} catch (IllegalAccessException e) {
				CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.",e );
			} catch (IllegalArgumentException e) {
				CCAPI.e(TAG, "Exception while invoking ClipboardDataText.GetText.",e );
			} catch (InvocationTargetException e) {
				CCAPI.e(TAG, "Exception while invoking ClipboardDataText.GetText.",e );
			} 
		}else {
			CCAPI.v(TAG, "policy item is wrong");
		}
		return ret;
	}

	private boolean ori_setData_old(Object clipData) {
		return (Boolean)Sandbox.invokeOriginalMethod(clipboardExManagerClass, "setData",
				new Class[] { clipboardDataClass }, this, new Object[] { clipData});
	}

	/**
	 * Same fallback rule as wrap_getData_new, for the getData overload that takes no Context.
	 */
	public Object wrap_getData_old(int dataType) {
		CCAPI.v(TAG, "wrap_getData( Context, int ) : "  + Policy.getCopySharing());
		Object clipContent = null;
		Object emptyData = null;
		try {
			emptyData = clipboardDataTextClass.newInstance();
		} catch (InstantiationException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.",e );
		} catch (IllegalAccessException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.",e );
		}
		clipContent = ori_getData_old(dataType);
		if ( clipContent == null || emptyData == null || emptyData.equals( clipContent) )
		{
			try
			{
				Object clipObj = Utility.pasteObjectFromSecureClipboard(Utility.CLIPBOARD_TYPE_SAMSUNG);
				if (clipboardDataClass.isInstance( clipObj) )
				{
					clipContent = clipObj;
				}
			}catch (Exception e)
			{
				CCAPI.e(TAG, "Failed to restore clip board content");
			}
		}
		return clipContent;
	}

	private final Object ori_getData_old(int dataType) {
		return Sandbox.invokeOriginalMethod(clipboardExManagerClass, "getData",
				new Class[] { int.class }, this, new Object[] {dataType});
	}

	/**
	 * Runs initialize lazily on the first call; the unboxing relies on initialize having assigned
	 * canWrap.
	 */
	public static boolean isWrapAvailable() {
		if(canWrap == null)
			initialize();

		return canWrap;
	}

	/**
	 * Does nothing when the classes are absent. Each hotswap receives the device method, the
	 * wrapper that runs in its place and the ori_ method; the ori_ parameter lists must match the
	 * wrappers, with Object standing for ClipboardData. A missing wrapper method is rethrown as
	 * JStyletException.
	 */
	public static void injection( JStylet injector ) throws JStyletException {
		if(isWrapAvailable()) {
			try {
				if(newVersion) {
					injector.hotswap(
							clipboardExManager_getData, 
							BrivefenClipboardExManager.class.getDeclaredMethod("wrap_getData_new", Context.class,  int .class), 
							BrivefenClipboardExManager.class.getDeclaredMethod("ori_getData_new", Context.class, int .class)); 
					injector.hotswap(
							clipboardExManager_setData, 
							BrivefenClipboardExManager.class.getDeclaredMethod("wrap_setData_new", Context.class,  Object .class), 
							BrivefenClipboardExManager.class.getDeclaredMethod("ori_setData_new", Context.class, Object .class)); 
				}
				else {
					// Replace the getData
					injector.hotswap(
							clipboardExManager_getData, 
							BrivefenClipboardExManager.class.getDeclaredMethod("wrap_getData_old", int .class), 
							BrivefenClipboardExManager.class.getDeclaredMethod("ori_getData_old", int .class)); 

					// Replace the setData
					injector.hotswap(
							clipboardExManager_setData, 
							BrivefenClipboardExManager.class.getDeclaredMethod("wrap_setData_old", Object.class),
							BrivefenClipboardExManager.class.getDeclaredMethod("ori_setData_old", Object.class));
				}
				CCAPI.d(TAG, "Class ClipboardExManager has been wrapped.");
			}
			catch(NoSuchMethodException e) {
				CCAPI.e(TAG, "Internal error: Expected method could not be found.", e);
				throw new JStyletException("Internal error: Expected method in class BrivefenClipboardExManager could not be found.", e);
			}
		}
	}

	/**
	 * Wraps the text in a new ClipboardDataText and stores it through Utility under the Samsung
	 * type; reflective failures are logged, not thrown.
	 */
	public static void saveToExClipBoard(CharSequence clip) {
		try {
			Object clipData = clipboardDataTextClass.newInstance();
			clipboardDataText_SetText.invoke(clipData, clip);
			Utility.copyObjectToSecureClipboard(clipData, Utility.CLIPBOARD_TYPE_SAMSUNG);
		} catch (InstantiationException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.",e );
		} catch (IllegalAccessException e) {
			CCAPI.e(TAG, "Exception while creating an object of type ClipboardDataText.",e );
		} catch (IllegalArgumentException e) {
			CCAPI.e(TAG, "Exception while invoking ClipboardDataText.SetText.",e );
		} catch (InvocationTargetException e) {
			CCAPI.e(TAG, "Exception while invoking ClipboardDataText.SetText.",e );
		} 
	}


	// Clears the Samsung clipboardEx service by writing empty text through reflection.
	public static void clearSamsungClipBoardV23() {
		try {
			CCAPI.v(TAG, "clearSamsungClipBoardV23 start !!!");
			// 1. get IBinder
			Class<?> clazz = Class.forName( "android.os.ServiceManager");
			// ServiceManager is a hidden class, so getService is reached reflectively; the name
			// "clipboardEx" selects the service binder.
			Method getService = clazz.getMethod("getService", new Class[] { String.class });
			IBinder ib = (IBinder) getService.invoke(null, "clipboardEx");
			// 2. create an android.sec.clipboard.IClipboardService object
			clazz = Class.forName("android.sec.clipboard.IClipboardService$Stub");
			Method asInterface = clazz.getMethod("asInterface", new Class[] { IBinder.class });
			// asInterface turns the raw binder into a callable proxy of the service interface.
			Object mService = asInterface.invoke(null, new Object[] {ib});
			// 3. call into android.sec.clipboard.ClipboardDataText.SetText
			CharSequence clip = "";
			// Needs initialize to have set clipboardDataTextClass and clipboardDataText_SetText;
			// otherwise the NullPointerException ends in the catch below.
			Object cd = clipboardDataTextClass.newInstance();
			clipboardDataText_SetText.invoke(cd, clip);
			Method aMethod = mService.getClass().getMethod("SetClipboardData", new Class[] { Integer.TYPE, clipboardDataClass });
			aMethod.invoke(mService, new Object[] { Integer.valueOf(2), cd });
		} catch (Exception e) {
			// Every failure, including a missing service or method, is only logged, so callers
			// cannot tell whether clearing happened.
			CCAPI.e(TAG, "clearSamsungClipBoardV23 error is: ",e );
		}
	}
}
