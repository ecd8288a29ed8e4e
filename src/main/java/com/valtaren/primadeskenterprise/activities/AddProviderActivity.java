/*
 * Walks the user through adding a document provider account, using one fragment container.
 * onCreate chooses a fragment from the START_FRAGMENT extra and the selected provider's
 * capabilities. The fragments call back through getProvider, getUrl, onParamsGet and onSucces.
 * onParamsGet leads to addProvider's network request; on success a local provider finishes with
 * RESULT_OK, while an OAuth provider stores the returned URL and shows the OAuth fragment. The
 * lifecycle overrides forward to ACRTypeChecker or Initializer when running as a wrapped app.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.brivefen.wrap.ACRTypeChecker;
import com.brivefen.wrap.Initializer;
import com.valtaren.primadeskenterprise.R;

import core.valtaren.com.activities.DocumentBaseActivity;
import core.valtaren.com.fragments.AddProviderGetNameFragment;
import core.valtaren.com.fragments.AddProviderLocalyFragment;
import core.valtaren.com.fragments.AddProviderOAuthFragment;
import core.valtaren.com.fragments.BaseFragment;
import core.valtaren.com.fragments.ValtarenBaseFragment;
import core.valtaren.com.fragments.customClasses.GetProviderParamsDelegate;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.provider.Provider;

import org.json.JSONException;
import org.json.JSONObject;

public class AddProviderActivity extends DocumentBaseActivity implements
	AddProviderOAuthFragment.OAuthSuccesListener, GetProviderParamsDelegate {
	
	public static final int ADD_PROVIDER_TASK = 100;
    /**
     * The extra holds START_ADDPROVIDER (0) or START_OAUTH (1); a missing extra is read as 0.
     */
    public static final String START_FRAGMENT="start_fragment";
	public static final int START_ADDPROVIDER = 0;
	public static final int START_OAUTH = 1;
	public static final String SELECTED_PROVIDER="SELECTED_PROVIDER";
	public static final String URL = "url";
	public static final String PROVIDER_ID = "PROVIDER_ID";
	
	/**
	 * Static, so the value is shared across instances and recreations; getUrl hands it to the
	 * OAuth fragment.
	 */
	public static String url="";
	
	/**
	 * The constant names double as fragment tags through toString, so onCreate can map a restored
	 * fragment's tag back with valueOf.
	 */
	private enum FRAGMENTS{
		AddProviderLocalFragment,
		AddProviderGetNameFragment,
		AddProviderOAuthFragment
	}
	
	/**
	 * Stays -1 until a successful reply carries providerId.
	 */
	private int newAccountID = -1;
	/**
	 * Chooses addProvider's success path: finish directly, or continue to OAuth.
	 */
	private boolean isLocal = false;
	private DocumentAccount mProvider;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// An ACR launch only runs super.onCreate; no layout or fragment is set up.
		if(ACRTypeChecker.isACRLaunch(this))
		{
			super.onCreate(savedInstanceState);
			return;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_provider);
		
		Intent intent = getIntent();
		
		if (intent!=null)
		{
			boolean fromBack = false; 
			// Any value other than 0, such as START_OAUTH (1), goes to the branch that opens OAuth
			// directly.
			if (intent.getIntExtra(START_FRAGMENT, START_ADDPROVIDER)==START_ADDPROVIDER)
			{
				fromBack = true;
			}
			
			if (!fromBack)
			{
				// A non-empty URL from the extra shows the OAuth fragment at once; an empty one
				// leaves the container empty.
				url = intent.getStringExtra(URL);
				mProvider=intent.getParcelableExtra(SELECTED_PROVIDER);
				if (!url.equals(""))
				{
					setCurrentFragment(FRAGMENTS.AddProviderOAuthFragment);
				}
			}else
			{
				// Result code 0 equals Activity.RESULT_CANCELED; it stays unless addProvider or
				// onSucces later replaces it.
				setResult(START_ADDPROVIDER);
				mProvider=intent.getParcelableExtra(SELECTED_PROVIDER);
				
				BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
				// An untagged or absent fragment means a fresh start. A tagged one was restored
				// after recreation and is reselected instead of being rebuilt.
				if (currentFragment==null || currentFragment.getTag()==null)
				{
					// Local registration is preferred, then OAuth. Otherwise the web login page
					// opens in a browser and the container stays empty.
					if (mProvider.canRegisterProviderLocally()){
						isLocal=true;
						setCurrentFragment(FRAGMENTS.AddProviderLocalFragment);
					}else{
						if (mProvider.canRegisterProviderWithOAuth())
						{
							isLocal=false;
							setCurrentFragment(FRAGMENTS.AddProviderGetNameFragment);
						}else{
                            isLocal=false;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ValtarenNetworkManager.WEB_LOGIN_URL()));
                            this.startActivity(browserIntent);
						}
					}
				}else{
					setCurrentFragment(FRAGMENTS.valueOf(currentFragment.getTag()));
				}
			}
		}
	}

	public void addProvider(ValtarenNetworkManager.AddProviderParams params)
	{
		// The progress dialog is dismissed in the callback for both success and failure.
		showProgressDialog(null);
		ValtarenNetworkManager.getInstanceSharedManager().addProvider(params,new ResponseListener(this){
			@Override
			public void onResponse(NetworkManager.NetworkResult response)
			{
				dismissProgressDialog();
				if (response.isSucces())
				{
					try{
						JSONObject json = new JSONObject(response.getResponseString());
						// A missing providerId gives -1; a parse failure keeps the previous value
						// and the flow still continues.
						newAccountID=json.optInt("providerId",-1);
					}catch(JSONException ex)
					{
						ex.printStackTrace();
					}
					if (isLocal)
					{
						onSucces();
					}
					else
					{
						// The caller gets PROVIDER_ID with result code 0 even if the OAuth step is
						// never completed.
						Intent intent = new Intent();
						intent.putExtra(PROVIDER_ID,newAccountID);
						setResult(START_ADDPROVIDER, intent);
						
						url=(String) response.getResultObj();
						setCurrentFragment(FRAGMENTS.AddProviderOAuthFragment);
					}
				}
				else
				{
					// On failure the user sees the server's error and stays on the current
					// fragment.
					Toast.makeText(AddProviderActivity.this, response.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	
	@Override
	public void onSucces()
	{
		// RESULT_OK replaces any result set earlier, including the PROVIDER_ID intent.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onParamsGet(ValtarenNetworkManager.AddProviderParams params)
	{
		addProvider(params);
	}
	
	/**
	 * When a fragment with this tag already exists, nothing is changed and no listener is
	 * attached. Otherwise a new fragment replaces the container contents under the enum-name tag.
	 */
	private void setCurrentFragment(FRAGMENTS typeOfFragment){
		ValtarenBaseFragment fragment;
		FragmentManager fm = getSupportFragmentManager();
		String tag = typeOfFragment.toString();
		fragment = (ValtarenBaseFragment) fm.findFragmentByTag(tag);
		if (fragment==null)
		{
			switch(typeOfFragment){
				case AddProviderLocalFragment:
					fragment = new AddProviderLocalyFragment();
					break;
				case AddProviderGetNameFragment:
					fragment = new AddProviderGetNameFragment();
					break;
				case AddProviderOAuthFragment:
					fragment = new AddProviderOAuthFragment();
					break;
				default:
					break;
			}
			
			FragmentTransaction transaction = fm.beginTransaction();
			// Only a newly created OAuth fragment gets this activity as its success listener.
			if (tag.equals(FRAGMENTS.AddProviderOAuthFragment.toString()))
			{
				((AddProviderOAuthFragment)fragment).setOAuthSuccesListener(this);
			}
			transaction.replace(R.id.container, fragment,tag);
			transaction.commit();
		}
	}

	@Override
	public Provider getProvider()
	{
		return mProvider;
	}
	
	@Override
	public String getUrl()
	{
		return url;
	}
	
	///////////////////////////////////////////////////////////////////////////
	//// ACR Project Code Updates/Additions    
	
	@Override
	public void onDestroy()
	{
		if(ACRTypeChecker.ACRDestroyLaunch(this))
		{
			super.onDestroy();
			return;
		}
		
		super.onDestroy();
	}
	
	@Override
    public void onNewIntent(Intent intent)
	{
		// The new intent is handed to ACRTypeChecker.onNewIntent2 only when running as a wrapped
		// app; otherwise this override does nothing with it.
		if(ACRTypeChecker.runAsWrappedApp())
		{
		    ACRTypeChecker.onNewIntent2(this, intent);
		}
	}
	
	@Override
	public void onResume()
	{
		// The wrapped-app hooks for resume, start and stop run before the matching super call.
		if(ACRTypeChecker.runAsWrappedApp())
		{
        	Initializer.onResume(this);
		}
		
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		if(ACRTypeChecker.runAsWrappedApp())
		{
	        Initializer.onStart();
		}
		
	    super.onStart();
	}
	
	@Override
	public void onStop()
	{
		if(ACRTypeChecker.runAsWrappedApp())
		{
	        Initializer.onStop();
		}
		
		super.onStop();
	}
}
