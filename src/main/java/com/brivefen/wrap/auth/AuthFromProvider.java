/*
 * Reports whether the user is authenticated, accepting the "saran" ACR type outright and otherwise
 * asking a background provider call.
 */
package com.brivefen.wrap.auth;

import android.content.Context;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Auth;
import com.brivefen.wrap.Utility;

public class AuthFromProvider {
	public static boolean isContentProviderAuth(Context context) {
		boolean isAuth  = false;
		if ("saran".equals(ACRTypeChecker.getAcrType())) {
			isAuth = true;
		} else {
			Auth.setApplicationContext(context);
			// The Authenticator class lock lets one thread at a time make this call.
			synchronized (Authenticator.class) {
				isAuth = Utility.backgroundCall(context, Utility.BACKGROUND_PROVIDER);
			}
		}
		return isAuth;
	}
	
}
