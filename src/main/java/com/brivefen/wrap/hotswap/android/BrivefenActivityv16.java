/*
 * Wraps the framework Activity launch methods so that each outgoing intent is checked against the
 * managed-app policy before the real launch runs. Each public override logs the call and then
 * walks a fixed chain of tests. The chain covers a signed doc-share token that skips every check,
 * a block check that shows a warning activity instead, URL filtering, and the doc-sharing mode,
 * which is either allow or workspace; most overloads also pass straight through when no policy is
 * loaded. Most allowed paths end in a private ori_ method that reaches the unwrapped Activity
 * implementation through Sandbox, while startActivities launches its intents one by one through
 * startActivity. Policy state is read from the static Policy and Utility helpers on every call, so
 * a policy change takes effect on the next launch.
 */
package com.brivefen.wrap.hotswap.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.NativeUtility;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.assertion.KeyManager;
import com.brivefen.wrap.sandbox.Sandbox;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

import java.lang.reflect.Method;

/**
 * The per-method annotations below pair each public override with the private ori_ method that
 * calls the framework's own implementation.
 */
@JStyletWrapper(wrappedClass = "android.app.Activity")
public class BrivefenActivityv16 extends Activity
{
	/**
	 * Log tag passed to every CCAPI call in this class.
	 */
	private static final String TAG = "BrivefenActivity";
	
    @Override
	@JStyletWrapMethod(originalMethod = "ori_startActivities", wrappedMethod = "startActivities")
    public void startActivities(Intent[] intents) 
	{
    	// The null check only shapes the log message: a null array is logged with a size of 0.
    	CCAPI.i(TAG, String.format("startActivities( intents.size =  %d )", intents != null ? intents.length : 0));

    	// The whole array is checked first; when the helper judges it blocked, none of its intents
    	// are launched and a single warning activity is started in their place.
    	if (Utility.isIntentNeedBlocked(intents)) {
    		startActivity(DocShareHelper.getIntentForWarning(this));
    	}
    	else if (!Policy.SharingDocAllowed() && !Policy.isOpenURLFilter())
		{// nothing to do
			// With doc sharing off and no URL filter, the array goes unchanged to the original
			// startActivities, so it is still launched as one batch call.
			ori_startActivities(intents);
		}
		else
		{
    		// From here each intent is checked and launched separately, so the array is no longer
    		// started as a single batch and one intent can be shown while another is replaced by a
    		// warning.
    		for (int i = 0; i < intents.length; ++i)
			{
				//don't handle send to myself
				if (Utility.isSendToMySelf(intents[i])) {
					// Intents aimed at this app skip all filtering, and continue keeps them from
					// also reaching the checks below.
					startActivity(intents[i]);
					continue;
				}

				Intent	newIntent = intents[i];
    			
				// A URL-filtered intent is not launched on this path; the list helper receives the
				// name of the intercepted method and the argument array instead.
				if (Utility.isOpenURLFilter(newIntent)) {
					OpenUrlHelper.showOpenUrlList(this, newIntent , "startActivity", new Object[]{newIntent}, null);
				}
				else if (Policy.SharingDocAllowed() && ! Utility.otherExclusionFromDocShare(newIntent))
    			{
					// handleIntent may return a different Intent object, so every later test and
					// launch uses newIntent rather than intents[i].
					newIntent = Utility.handleIntent(newIntent, true);
        			// Policy.getDocSharing is read once for each comparison; any value other than
        			// allow or workspace drops this intent after logging an error, and the loop
        			// moves on to the next intent.
        			if ("allow".equals(Policy.getDocSharing())) 
        			{
        				startActivity(newIntent);
        			}
        			else if ("workspace".equals(Policy.getDocSharing())) 
        			{
        				// In workspace mode an explicit component is checked directly: a workspace
        				// app is launched and any other target is replaced by the warning. Without
        				// a component the target is unresolved, so the user is shown a doc-share
        				// list instead.
        				if (newIntent.getComponent() != null)
        				{
        					if (DocShareHelper.isWorkspaceApp(newIntent.getComponent()))
        						startActivity(newIntent);
        					else
        						startActivity(DocShareHelper.getIntentForWarning(this));
        				}
        				else
        					DocShareHelper.showDocShareList(this, newIntent , "startActivity", new Object[]{newIntent}, null);
        			}
        			else 
        			{
			        	CCAPI.e(TAG, "policy item is wrong");
					}
    			}
				else
					startActivity(newIntent);
			}
		}
    }
       
   private void ori_startActivities(Intent[] intents) 
   {
		// Looks up the framework startActivities by name and exact parameter types and calls it on
		// this activity through Sandbox's original-method path.
		Sandbox.invokeOriginalMethod(Activity.class, "startActivities", new Class<?>[]{Intent[].class},  
				this, new Object[]{intents});
   }
   

   @Override
	@JStyletWrapMethod(originalMethod = "ori_startActivities", wrappedMethod = "startActivities")
    public void startActivities(Intent[] intents, Bundle options) 
   {
	   	// Same chain as the single-argument overload, with options passed to every launch of a
	   	// requested intent; the warning activity is always started without options.
	   	CCAPI.i(TAG, String.format("startActivities( intents.size =  %d, options)", intents != null ? intents.length : 0));
	   	
	   	if (Utility.isIntentNeedBlocked(intents)) {
    		startActivity(DocShareHelper.getIntentForWarning(this));
    	}
		else if (!Policy.SharingDocAllowed() && !Policy.isOpenURLFilter())
		{// nothing to do
			// Options reach the original batch call unchanged.
			ori_startActivities(intents,options );
		}
		else
		{
    		for (int i = 0; i < intents.length; ++i)
			{
				if (Utility.isSendToMySelf(intents[i])) {
					startActivity(intents[i],options);
					continue;
				}
				Intent	newIntent = intents[i];
				if (Utility.isOpenURLFilter(newIntent)) {
					// The options bundle is added to the argument array so that the list helper
					// holds the full original call.
					OpenUrlHelper.showOpenUrlList(this, newIntent, "startActivity", new Object[]{newIntent, options}, null);
				}
				else if (Policy.SharingDocAllowed() && ! Utility.otherExclusionFromDocShare(newIntent))
    			{
    				// The intent returned by handleIntent, not intents[i], is the one that the
    				// allow and workspace modes launch.
    				newIntent = Utility.handleIntent(newIntent, true);

        			if ("allow".equals(Policy.getDocSharing())) 
        			{
        				startActivity(newIntent,options);
        			}
        			else if ("workspace".equals(Policy.getDocSharing())) 
        			{
        				if (newIntent.getComponent() != null)
        				{
        					if (DocShareHelper.isWorkspaceApp(newIntent.getComponent()))
        						startActivity(newIntent,options);
        					else
        						startActivity(DocShareHelper.getIntentForWarning(this));
        				}
        				else
        					DocShareHelper.showDocShareList(this, newIntent , "startActivity", new Object[]{newIntent, options}, null);
        			}
        			else 
        			{
			        	// This intent is skipped with no warning shown, and any later intents in
			        	// the array are still processed.
			        	CCAPI.e(TAG, "policy item is wrong");
					}
    			}
				else
					startActivity(newIntent,options);
			}
		}
   }
   
   private void ori_startActivities(Intent[] intents, Bundle options) 
   {
		// Bundle.class in the type array selects the two-argument framework overload rather than
		// the one-argument version.
		Sandbox.invokeOriginalMethod(Activity.class, "startActivities", new Class<?>[]{Intent[].class, Bundle.class},  
				this, new Object[]{intents, options});
   }


   ///// startActivityForResult 
   
   /**
    *     public void startActivityForResult (Intent intent, int requestCode)
    */
   @Override
	@JStyletWrapMethod(originalMethod = "ori_startActivityForResult", wrappedMethod = "startActivityForResult")
   public void startActivityForResult(Intent intent, int requestCode) 
   {
	   	CCAPI.i(TAG, String.format("startActivityForResult( intent, requestCode = %d )", requestCode));
	   	
	   	// When no policy object exists and ACRTypeChecker.isACRJoin reports false, the call goes
	   	// straight to the original method with no checks at all; the return keeps the chain below
	   	// from running as well.
	   	if (Policy.getPolicy() == null && ! ACRTypeChecker.isACRJoin())
	   	{
		   	ori_startActivityForResult(intent, requestCode);
		   	return;
	   	}

        // newIntent starts as the caller's intent and is replaced only inside the doc-share
        // branch.
        Intent newIntent = intent;
        
        // Intents carrying a verified doc-share token are passed through unhandled.
        if ((intent.getStringExtra("brivefen_doc_share") != null ) && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value"))
   		{
   		   // The token test is evaluated only when the extra is present, and it comes before the
   		   // block check, so a verified intent is launched even if isIntentNeedBlocked would
   		   // reject it.
   		   ori_startActivityForResult(intent, requestCode); 
   		} //don't handle send to myself
       else if ((!Utility.isSendToMySelf(newIntent)) && Utility.isOpenURLFilter(newIntent))
       {
			    // Intents aimed at this app are exempt from the URL filter; the request code
			    // travels in the argument array so that the list helper has it.
			    OpenUrlHelper.showOpenUrlList(this, newIntent, "startActivityForResult", new Object[]{newIntent, requestCode}, null);
       } else if (Utility.isIntentNeedBlocked(newIntent)) {
    	   // Here the URL filter is tested before the block check, whereas startActivityIfNeeded
    	   // blocks first; in this method a URL-filtered intent never reaches isIntentNeedBlocked.
    	   startActivity(DocShareHelper.getIntentForWarning(this));
       }
	   else if ( (! Utility.isSendToMySelf(newIntent)) && (Policy.SharingDocAllowed() && ! Utility.otherExclusionFromDocShare(newIntent)) )
	   {
		   	// The rewritten intent from handleIntent is what the allow and workspace modes launch,
		   	// while the final else below launches the caller's untouched intent.
		   	newIntent = Utility.handleIntent(newIntent, true);
			if ("allow".equals(Policy.getDocSharing() ) ) 
			{
				ori_startActivityForResult(newIntent, requestCode);
				return;
			} 
			else if ("workspace".equals(Policy.getDocSharing()) )
			{
				if (newIntent.getComponent() != null) {
					if (DocShareHelper.isWorkspaceApp(newIntent.getComponent())) {
						ori_startActivityForResult(newIntent, requestCode);
					} else {
						// The warning is started with plain startActivity, so it carries no
						// request code and the caller gets no result for requestCode from this
						// branch.
						startActivity(DocShareHelper.getIntentForWarning(this));
					}
				}
				else
					DocShareHelper.showDocShareList(this, newIntent, "startActivityForResult", new Object[]{newIntent, requestCode}, null);
			}
			else
			{
				// An unknown sharing mode logs an error and launches nothing.
				CCAPI.e(TAG,"policy item is wrong");
			}
	   } else
		   ori_startActivityForResult(intent, requestCode);
   }
   
   /**
    * Reaches the framework startActivityForResult by reflection, and only on ART; on any other
    * runtime it throws UnsupportedOperationException to the wrapper that called it.
    */
   private void ori_startActivityForResult(Intent intent, int requestCode) 
   {
		if (NativeUtility.IS_ART_RUNTIME)
		{
			try {
				// getDeclaredMethod on Activity.class finds the framework declaration, but
				// Method.invoke still dispatches virtually to this override, which is why the
				// method is marked for original execution before invoke.
				Method originalMethod = Activity.class.getDeclaredMethod("startActivityForResult", Intent.class,  int.class);
				Sandbox.markMethodForOriginalExecution(originalMethod);
				originalMethod.invoke(this, intent, requestCode);
				CCAPI.i(TAG, "ori_startActivityForResult 1"); 
			} catch (Exception e) {
				// Any reflection failure, including an exception thrown by the framework method
				// and wrapped by invoke, is printed and swallowed, so the caller sees a normal
				// return.
				e.printStackTrace();
			}
		}
		else
			throw new UnsupportedOperationException();
   }
   

   /**
    * 	public void startActivityForResult(Intent intent, int requestCode, Bundle options)
    */
   @Override
	@JStyletWrapMethod(originalMethod = "ori_startActivityForResult", wrappedMethod = "startActivityForResult")
   public void startActivityForResult(Intent intent, int requestCode, Bundle options) 
   {
	   // Mirrors the two-argument overload step for step, with options passed to every ori_
	   // launch.
	   CCAPI.i(TAG, String.format("startActivityForResult( intent, requestCode = %d )", requestCode));

	   if (Policy.getPolicy() == null && ! ACRTypeChecker.isACRJoin())
	   {
		   ori_startActivityForResult(intent, requestCode, options);
		   return;
	   }
    	
       Intent newIntent = intent;
       
       // Intents carrying a verified doc-share token are passed through unhandled.
       if ((intent.getStringExtra("brivefen_doc_share") != null ) && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value"))
		{
		   ori_startActivityForResult(intent, requestCode, options); 
		}  
        else if ((!Utility.isSendToMySelf(newIntent)) &&  Utility.isOpenURLFilter(newIntent))
       {
			    // This argument array holds only the intent and the request code, while the
			    // doc-share list call below also includes options.
			    OpenUrlHelper.showOpenUrlList(this, newIntent, "startActivityForResult", new Object[]{newIntent, requestCode}, null);
       } else if (Utility.isIntentNeedBlocked(newIntent)) {
    	   startActivity(DocShareHelper.getIntentForWarning(this));
       }
	   else if (  (!Utility.isSendToMySelf(newIntent)) && (Policy.SharingDocAllowed() && ! Utility.otherExclusionFromDocShare(newIntent)) )
	   {
		   	// In the allow and workspace launches below, options accompany the rewritten intent.
		   	newIntent = Utility.handleIntent(newIntent, true);
			if ("allow".equals(Policy.getDocSharing() ) ) 
			{
				ori_startActivityForResult(newIntent, requestCode, options);
				return;
			} 
			else if ("workspace".equals(Policy.getDocSharing()) )
			{
				if (newIntent.getComponent() != null)
				{
					if (DocShareHelper.isWorkspaceApp(newIntent.getComponent())) {
						ori_startActivityForResult(newIntent, requestCode, options);
					} else {
						startActivity(DocShareHelper.getIntentForWarning(this));
					}
				}
				else
					DocShareHelper.showDocShareList(this, newIntent, "startActivityForResult", new Object[]{newIntent, requestCode, options}, null);
			}
			else
			{
				// Nothing is launched for an unrecognised sharing mode, and no error is returned
				// to the caller.
				CCAPI.e(TAG,"policy item is wrong");
			}
	   }
	   else
		   ori_startActivityForResult(intent, requestCode, options);
	}

   
   /**
    * Has the same ART-only reflective path as the two-argument helper; Bundle.class in the lookup
    * selects the three-argument framework overload.
    */
   private void ori_startActivityForResult(Intent intent, int requestCode, Bundle options) 
   {
	    if (NativeUtility.IS_ART_RUNTIME)
		{
			try {
				Method originalMethod = Activity.class.getDeclaredMethod("startActivityForResult", Intent.class, int.class, Bundle.class);
				Sandbox.markMethodForOriginalExecution(originalMethod);
				originalMethod.invoke(this, intent, requestCode, options);
				CCAPI.i(TAG, "ori_startActivityForResult 2"); 
			} catch (Exception e) {
				// Failures are printed and swallowed here too, so callers cannot tell a failed
				// launch from a successful one.
				e.printStackTrace();
			}
		}
		else
			throw new UnsupportedOperationException();
   }
  
   ///// startActivityFromFragment
   
   /**
    * 	public void startActivityFromFragment (Fragment fragment, Intent intent, int requestCode)
    */
   @Override
   @JStyletWrapMethod(originalMethod = "ori_startActivityFromFragment", wrappedMethod = "startActivityFromFragment")
   public void startActivityFromFragment (Fragment fragment, Intent intent, int requestCode) 
   {
	   CCAPI.i(TAG, String.format("startActivityFromFragment( fragment, intent, requestCode = %d )", requestCode));
	   // Same order of checks as startActivityForResult, with the fragment kept so that original
	   // launches and the list helpers both receive it.
	   if (Policy.getPolicy() == null && ! ACRTypeChecker.isACRJoin())
	   {
		   ori_startActivityFromFragment(fragment, intent, requestCode);
		   return;
	   }

	   Intent newIntent = intent;
      
       // Intents carrying a verified doc-share token are passed through unhandled.
       if ((intent.getStringExtra("brivefen_doc_share") != null ) && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value"))
   		{
   		   ori_startActivityFromFragment(fragment, intent, requestCode);
   		}   
       else if ( (!Utility.isSendToMySelf(newIntent)) &&  Utility.isOpenURLFilter(newIntent) )
       {
				// The fragment goes in the helpers' last argument slot, where the Activity-level
				// overloads pass null.
				OpenUrlHelper.showOpenUrlList(this, newIntent, "startActivityFromFragment", new Object[]{newIntent, requestCode} , fragment);
       } else if (Utility.isIntentNeedBlocked(newIntent)) {
        	   // The warning is started from the activity itself, not through the fragment.
        	   startActivity(DocShareHelper.getIntentForWarning(this));
       } else if ((!Utility.isSendToMySelf(newIntent)) && (Policy.SharingDocAllowed() && ! Utility.otherExclusionFromDocShare(newIntent)))
   	   {
   		   	// handleIntent rewrites the intent before the allow and workspace modes use it, while
   		   	// the caller's fragment and request code are kept as given.
   		   	newIntent = Utility.handleIntent(newIntent, true);
   			if ("allow".equals(Policy.getDocSharing() ) ) 
   			{
   				ori_startActivityFromFragment(fragment, newIntent, requestCode);
   				return;
   			} 
   			else if ("workspace".equals(Policy.getDocSharing()))
   			{
   				if (newIntent.getComponent() != null)
   				{
   					if (DocShareHelper.isWorkspaceApp(newIntent.getComponent()))
   						ori_startActivityFromFragment(fragment, newIntent, requestCode);
   					else 
   						startActivity(DocShareHelper.getIntentForWarning(this));
   				}
   				else
   					DocShareHelper.showDocShareList(this, newIntent, "startActivityFromFragment", new Object[]{newIntent, requestCode}, fragment);
   			}
   			else
   			{
   				CCAPI.e(TAG,"policy item is wrong");
   			}
   		}
       else 
   		   ori_startActivityFromFragment(fragment, intent, requestCode);
   }
   
   private void ori_startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) 
   {
		// int.class in the type array matters because the lookup matches the exact signature;
		// requestCode is boxed only in the argument array.
		Sandbox.invokeOriginalMethod(Activity.class, "startActivityFromFragment", new Class<?>[]{Fragment.class, Intent.class, int.class},  
				this, new Object[]{fragment, intent, requestCode});
   }
   
   /**
    *    public void startActivityFromFragment (Fragment fragment, Intent intent, int requestCode, Bundle options)
	*/
  @Override
	@JStyletWrapMethod(originalMethod = "ori_startActivityFromFragment", wrappedMethod = "startActivityFromFragment")
  public void startActivityFromFragment (Fragment fragment, Intent intent, int requestCode, Bundle options) 
  {
	  CCAPI.i(TAG, String.format("startActivityFromFragment( fragment, intent, requestCode = %d )", requestCode));

	   // Overload with options; the passthrough, token and chain rules match the three-argument
	   // version.
	   if (Policy.getPolicy() == null && ! ACRTypeChecker.isACRJoin())
	   {
		   ori_startActivityFromFragment(fragment, intent, requestCode, options);
		   return;
	   }

       Intent newIntent = intent;
      
       // Intents carrying a verified doc-share token are passed through unhandled.
       if ((intent.getStringExtra("brivefen_doc_share") != null ) && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value"))
   		{
   		   ori_startActivityFromFragment(fragment, intent, requestCode, options);
   		} 
       else if ((!Utility.isSendToMySelf(newIntent)) &&  Utility.isOpenURLFilter(newIntent))
       {
				// Here the URL list receives options together with the intent and request code.
				OpenUrlHelper.showOpenUrlList(this, newIntent, "startActivityFromFragment", new Object[]{newIntent, requestCode, options} , fragment);
       } else if (Utility.isIntentNeedBlocked(newIntent)) {
    	   startActivity(DocShareHelper.getIntentForWarning(this));
       }
       else if ((!Utility.isSendToMySelf(newIntent)) && (Policy.SharingDocAllowed() && ! Utility.otherExclusionFromDocShare(newIntent)) )
	   {
		   	newIntent = Utility.handleIntent(newIntent, true);
			if ("allow".equals(Policy.getDocSharing() ) ) 
			{
				ori_startActivityFromFragment(fragment, newIntent, requestCode, options);
				return;
			} 
			else if ("workspace".equals(Policy.getDocSharing()))
			{
				if (newIntent.getComponent() != null)
				{
					if (DocShareHelper.isWorkspaceApp(newIntent.getComponent()))
						ori_startActivityFromFragment(fragment, newIntent, requestCode, options);
					else 
						startActivity(DocShareHelper.getIntentForWarning(this));
				}
				else
					DocShareHelper.showDocShareList(this, newIntent, "startActivityFromFragment", new Object[]{newIntent, requestCode, options}, fragment);
			}
			else
			{
				CCAPI.e(TAG,"policy item is wrong");
			}
		}
       else 
   		   ori_startActivityFromFragment(fragment, intent, requestCode, options);
  }
   
   private void ori_startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) 
   {
		// Bundle.class is appended so that the lookup finds the four-parameter framework method.
		Sandbox.invokeOriginalMethod(Activity.class, "startActivityFromFragment", new Class<?>[]{Fragment.class, Intent.class, int.class, Bundle.class},  
					this, new Object[]{fragment, intent, requestCode, options});
   }

   
    ///// startActivityIfNeeded
  
    /**
     *   public boolean startActivityIfNeeded(Intent intent, int requestCode)
     */
	 @Override
	 @JStyletWrapMethod(originalMethod = "ori_startActivityIfNeeded", wrappedMethod = "startActivityIfNeeded")
    public boolean startActivityIfNeeded(Intent intent, int requestCode) 
    {
    	 CCAPI.i(TAG, String.format("startActivityIfNeeded( intent, requestCode = %d )", requestCode));

    	// bResult starts true, and only the URL list, doc-share list and unknown-mode branches set
    	// it to false. A blocked intent or a workspace warning therefore still returns true while
    	// the warning activity is started in its place.
    	boolean	bResult = true;
    	
    	Intent newIntent = intent;
    	
    	// Intents carrying a verified doc-share token are passed through unhandled.
    	   if ((intent.getStringExtra("brivefen_doc_share") != null ) && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value"))
    		{
    		   // On the verified-token path the method returns whatever the original framework
    		   // call reports.
    		   bResult = ori_startActivityIfNeeded(intent, requestCode);
    		} 
    	   else if (Utility.isIntentNeedBlocked(newIntent)) {
   				// This method has no early passthrough for a missing policy, and its block check
   				// runs before the URL filter, so every call goes through this chain.
   				startActivity(DocShareHelper.getIntentForWarning(this));
		   }
    	   else if (!Utility.isSendToMySelf(newIntent) && Utility.isOpenURLFilter(newIntent) )
           {
    					OpenUrlHelper.showOpenUrlList(this, newIntent, "startActivityIfNeeded",  new Object[]{newIntent, requestCode},null);
    					// false tells the caller that this method itself started nothing, since
    					// only the URL list was shown.
    					bResult = false;
		   } else if (!Utility.isSendToMySelf(newIntent) && (Policy.SharingDocAllowed() && !Utility.otherExclusionFromDocShare(newIntent)))
    	   {
    		   	// The rewritten intent is what the allow and workspace launches below receive.
    		   	newIntent = Utility.handleIntent(newIntent, true);
    			if ("allow".equals(Policy.getDocSharing()) ) 
    			{
    				bResult = ori_startActivityIfNeeded(newIntent, requestCode);
    			} 
    			else if ("workspace".equals(Policy.getDocSharing()))
    			{
    				if (newIntent.getComponent() != null)
    				{
    					if (DocShareHelper.isWorkspaceApp(newIntent.getComponent()))
    						bResult = ori_startActivityIfNeeded(newIntent, requestCode);
    					else
    						startActivity(DocShareHelper.getIntentForWarning(this));
    				}
    				else
    				{
    					// An unresolved workspace target returns false because only the doc-share
    					// list is shown.
    					DocShareHelper.showDocShareList(this, newIntent, "startActivityIfNeeded", new Object[]{newIntent, requestCode}, null);
    					bResult = false;
    				}
    			}
    			else
    			{
    				// An unrecognised sharing mode reports false and launches nothing.
    				bResult = false;
    				CCAPI.e(TAG,"policy item is wrong");
    			}
    		}
    	   else 
    		   bResult = ori_startActivityIfNeeded(intent, requestCode);
    	
		return bResult; 
    }
    
    private boolean ori_startActivityIfNeeded(Intent intent, int requestCode) 
    {
    	// invokeOriginalMethod returns an Object; the cast unboxes the framework's boolean result.
    	return (Boolean) Sandbox.invokeOriginalMethod(Activity.class, "startActivityIfNeeded", new Class<?>[]{Intent.class, int.class},  
				this, new Object[]{intent, requestCode});
    }
    
    /**
     *   public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options)
     */
    @Override
	 @JStyletWrapMethod(originalMethod = "ori_startActivityIfNeeded", wrappedMethod = "startActivityIfNeeded")
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) 
    {
    	 CCAPI.i(TAG, String.format("startActivityIfNeeded( intent, requestCode = %d )", requestCode));

    	 // Same result rules as the two-argument overload: true stays in place on the blocked and
    	 // warning paths.
    	 boolean	bResult = true;

    	  Intent newIntent = intent;
    	 
    	// Intents carrying a verified doc-share token are passed through unhandled.
        if ((intent.getStringExtra("brivefen_doc_share") != null ) && NativeUtility.pkcs7Verify(intent.getStringExtra("brivefen_doc_share"), KeyManager.getCert()).equals("brivefen_doc_share_value"))
 		{
 		   bResult = ori_startActivityIfNeeded(intent, requestCode, options);
 		} 
    	else if (Utility.isIntentNeedBlocked(newIntent)) {
   				startActivity(DocShareHelper.getIntentForWarning(this));
		}
    	else if (!Utility.isSendToMySelf(newIntent) && Utility.isOpenURLFilter(newIntent))
        {
    					// Options travel in the argument array so the list helper keeps the full
    					// call.
    					OpenUrlHelper.showOpenUrlList(this, newIntent, "startActivityIfNeeded",  new Object[]{newIntent, requestCode, options},null);
    					bResult = false;
		}
        else if (!Utility.isSendToMySelf(newIntent) && (Policy.SharingDocAllowed() && !Utility.otherExclusionFromDocShare(newIntent)))
   	    {
    		   	newIntent = Utility.handleIntent(newIntent, true);
    			if ("allow".equals(Policy.getDocSharing()) ) 
    			{
    				bResult = ori_startActivityIfNeeded(newIntent, requestCode, options);
    			} 
    			else if ("workspace".equals(Policy.getDocSharing()))
    			{
    				if (newIntent.getComponent() != null)
    				{
    					if (DocShareHelper.isWorkspaceApp(newIntent.getComponent()))
    						bResult = ori_startActivityIfNeeded(newIntent, requestCode, options);
    					else
    						startActivity(DocShareHelper.getIntentForWarning(this));
    				}
    				else
    				{
    					DocShareHelper.showDocShareList(this, newIntent, "startActivityIfNeeded", new Object[]{newIntent, requestCode, options}, null);
    					// false marks that no activity was started by this call, only the
    					// doc-share list.
    					bResult = false;
    				}
    			}
    			else
    			{
    				bResult = false;
    				CCAPI.e(TAG,"policy item is wrong");
    			}
    	   }
    	   else 
    		   bResult = ori_startActivityIfNeeded(intent, requestCode, options);
    	 return bResult; 
    }
    
    private boolean ori_startActivityIfNeeded(Intent intent, int requestCode, Bundle options) 
    {
    	// Bundle.class in the type array selects the three-argument framework overload, and the
    	// cast unboxes its boolean result.
    	return (Boolean) Sandbox.invokeOriginalMethod(Activity.class, "startActivityIfNeeded", new Class<?>[]{Intent.class, int.class, Bundle.class},  
				this, new Object[]{intent, requestCode, options});
    }
    
    ///// startIntentSenderForResult
    
    /**
	 * public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException
	 */
	@Override
	@JStyletWrapMethod(originalMethod = "ori_startIntentSenderForResult", wrappedMethod = "startIntentSenderForResult")
	public void startIntentSenderForResult(IntentSender intent,
			int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags) throws IntentSender.SendIntentException 
	{
		CCAPI.i(TAG, "startIntentSenderForResult( ... )");
		// Only one check applies here: the sender's hashCode is turned into a decimal string and
		// looked up through isIntentBlocked. A hashCode of 12345 becomes the key "12345", so a
		// match needs an entry recorded in that same form; fillInIntent and the flags are not
		// inspected.
		if (BrivefenPendingIntent.isIntentBlocked(String.valueOf(intent.hashCode())))
		{
			// A blocked sender is never sent; only the warning activity is started, without the
			// request code.
			startActivity(DocShareHelper.getIntentForWarning(this));
		}
		else
			ori_startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
	}
	
	private void ori_startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException 
	{
		// Passes all six arguments in the framework's declared order, with int.class entries so
		// that the exact-signature lookup matches.
		Sandbox.invokeOriginalMethod(Activity.class, "startIntentSenderForResult", new Class<?>[]{IntentSender.class, int.class, Intent.class, int.class, int.class, int.class},  
				this, new Object[]{intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags});
	}
	
	/**
	 * public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException
	 */
	@Override
	@JStyletWrapMethod(originalMethod = "ori_startIntentSenderForResult", wrappedMethod = "startIntentSenderForResult")
	public void startIntentSenderForResult(IntentSender intent,
			int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags, Bundle options) 
			throws IntentSender.SendIntentException 
	{
		CCAPI.i(TAG, "startIntentSenderForResult( ... )");
		// Same hashCode-keyed block check as the six-argument overload; options play no part in
		// the decision.
		if (BrivefenPendingIntent.isIntentBlocked(String.valueOf(intent.hashCode())))
		{
			// The warning replaces the whole send, and options are not applied to it.
			startActivity(DocShareHelper.getIntentForWarning(this));
		}
		else
			ori_startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
	}
	
	private void ori_startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) 
			throws IntentSender.SendIntentException 
	{
		// Bundle.class appended to the type array selects the seven-parameter framework overload.
		Sandbox.invokeOriginalMethod(Activity.class, "startIntentSenderForResult", new Class<?>[]{IntentSender.class, int.class, Intent.class, int.class, int.class, int.class, Bundle.class},  
				this, new Object[]{intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options});
	}
	
}
