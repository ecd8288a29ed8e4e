/*
 * Makes activity and service launches pass policy checks before they run, over a ContextWrapper
 * whose base is the application context. startActivity tests the intent in a fixed order.
 * Depending on the result, it launches the intent as is, launches a rewritten copy, launches a
 * warning intent instead, or shows a chooser list. startIntentSender checks a set of blocked
 * senders, and startService waits until Auth reports ready. Each override is annotated as the wrap
 * of its ori_ counterpart and calls that method to do the launch.
 */
package com.brivefen.wrap.hotswap.android;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;

import com.brivefen.wrap.Auth;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.ServiceHelper;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.assertion.KeyManager;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

@JStyletWrapper(wrappedClass="android.content.ContextWrapper")
public class BrivefenContextWrapperv1 extends ContextWrapper {

	private static final String TAG = "BrivefenContextWrapper";

	public BrivefenContextWrapperv1() {

		// Every ContextWrapper call that is not overridden here is delegated to the application
		// context returned by Auth.
		super( Auth.getApplicationContext() );
	}
	

	//
	// doc sharing
	//
	@Override
	@JStyletWrapMethod(originalMethod="ori_startActivity", wrappedMethod="startActivity")
	public void startActivity( Intent intent )
	{
		CCAPI.v( TAG, "startActivity( intent )" );
		// An intent whose brivefen_doc_share extra passes PKCS#7 verification against the
		// KeyManager certificate, yielding the expected value, skips every later check.
		if(intent.getStringExtra("brivefen_doc_share") != null && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value")){
			ori_startActivity(intent);
			return;
		}
		
		if( !Utility.isSendToMySelf( intent )  && Utility.isOpenURLFilter(intent) ){
			OpenUrlHelper.showOpenUrlList(this, intent, "startActivity", new Object[]{intent}, null);
			return;
		}
		
		// Blocking is tested before the send-to-self passthrough, so a blocked intent is swapped
		// for the warning even when it targets this app.
		if( Utility.isIntentNeedBlocked( intent ) )
		{
			ori_startActivity( DocShareHelper.getIntentForWarning(this));
			return;
		}
		
		if( Utility.isSendToMySelf( intent )  || !Policy.SharingDocAllowed() || Utility.otherExclusionFromDocShare(intent)){
			ori_startActivity( intent );
			return;
		}
		
		// Only intents that reach this point are rewritten. The policy value then decides: allow
		// launches, workspace admits only explicit workspace targets and shows a list for implicit
		// ones, and any other value launches nothing.
		intent = Utility.handleIntent( intent, true );
		if( "allow".equals( Policy.getDocSharing() ) )
		{
			ori_startActivity( intent );
		}else if( "workspace".equals( Policy.getDocSharing() ) ){
			if( intent.getComponent() != null  )
			{
				if( DocShareHelper.isWorkspaceApp(intent.getComponent()))
				{
					ori_startActivity( intent );
				}else{
					ori_startActivity( DocShareHelper.getIntentForWarning(this) );
				}
			}else{
				DocShareHelper.showDocShareList( this, intent, "startActivity", new Object[]{intent}, null );
			}
		}else{
			CCAPI.e(TAG, "policy item is wrong" );
		}		
	}
	
	@Override
	@JStyletWrapMethod(originalMethod="ori_startIntentSender", wrappedMethod="startIntentSender")
	public void startIntentSender( IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags )
			throws IntentSender.SendIntentException
	{
		CCAPI.v( TAG, "startIntentSender( ... )" );
		// Senders are keyed by the decimal string of hashCode, so 12345 becomes "12345". The
		// warning goes through this class's own startActivity, not ori_startActivity, so it runs
		// the same checks.
		if(BrivefenPendingIntent.isIntentBlocked(String.valueOf(intent.hashCode()))){
			startActivity( DocShareHelper.getIntentForWarning(this) );
		}else{
			ori_startIntentSender( intent, fillInIntent, flagsMask, flagsValues, extraFlags );
		}
	}
	
	@Override
	@JStyletWrapMethod(originalMethod="ori_startService", wrappedMethod="startService")
	public ComponentName startService( Intent service )
	{
		if( Auth.isReadyToGo() )
		{
			ComponentName cn = ori_startService( service );	
			CCAPI.i( TAG, String.format( "start service: %s", cn ) );
			return cn;
		}

		// Before Auth is ready, no service is started here; the caller gets whatever
		// ServiceHelper.defer returns.
		return ServiceHelper.defer( service );
	}

	// below are definition for invoking legacy methods
	private void ori_startActivity( Intent intent )
	{
		throw new UnsupportedOperationException();
	}
	
	private void ori_startIntentSender( IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags )
		throws IntentSender.SendIntentException
	{
		throw new UnsupportedOperationException();
	}

	private ComponentName ori_startService( Intent service )
	{
		throw new UnsupportedOperationException();
	}

}
