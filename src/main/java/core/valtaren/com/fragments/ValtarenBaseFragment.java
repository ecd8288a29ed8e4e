package core.valtaren.com.fragments;

import core.valtaren.com.fragments.customClasses.GetProviderParamsDelegate;

/**
 * Base fragment for Valtaren screens. Subclasses override the listener setters they need.
 */
public abstract class ValtarenBaseFragment extends BaseFragment {

    protected GetDataFromActivity mGetDataFromActivity;
    public void setGetDataFromActivity(GetDataFromActivity getDataFromActivity) { }

    public void setOAuthSuccesListener(AddProviderOAuthFragment.OAuthSuccesListener oAuthSuccesListener) { }

    public void setGetProviderParamsDelegate(GetProviderParamsDelegate getProviderParamsDelegate){ }
}
