/*
 * Replaces Environment.getExternalStorageState with a static wrap that reports external storage as
 * unmounted when policy forbids SD card storage. Otherwise it returns the platform's value,
 * fetched through Sandbox.invokeOriginalMethod.
 */
package com.brivefen.wrap.hotswap.android;

import android.os.Environment;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.sandbox.Sandbox;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

@JStyletWrapper(wrappedClass="android.os.Environment")
public class BrivefenEnvironment{
	private static String LOG_TAG = "BrivefenEnvironment";

	@JStyletWrapMethod(originalMethod="ori_getExternalStorageState" ,wrappedMethod="getExternalStorageState")
	public static String wrap_getExternalStorageState()
	{
		CCAPI.v(LOG_TAG, "call wrap_getExternalStorageState");
		// "unmounted" matches Environment.MEDIA_UNMOUNTED, so callers that compare against the
		// platform constants see storage as unavailable.
		if(!Policy.AllowSDCardStorage())
			return "unmounted";
		return ori_getExternalStorageState();
	}

 
	private static String ori_getExternalStorageState()
	{
		// Null target and args fit a static method that takes no parameters.
		return (String) Sandbox.invokeOriginalMethod( Environment.class, "getExternalStorageState", null, null, null );
	}
}
