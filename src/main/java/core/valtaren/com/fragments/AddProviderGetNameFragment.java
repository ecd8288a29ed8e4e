/*
 * Asks the user for an account name for the activity's provider, and also for a tenant when that
 * provider's unique id is 168. It then builds network AddProviderParams and hands them to the
 * activity through GetProviderParamsDelegate. onAttach takes both interfaces from the activity.
 * onCreateView reads the provider, fills in the title and the name field, and wires the Next
 * button. onClick checks the input and builds the parameters.
 */
package core.valtaren.com.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import core.valtaren.com.R;
import core.valtaren.com.fragments.customClasses.GetProviderParamsDelegate;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.provider.Provider;

public class AddProviderGetNameFragment extends ValtarenBaseFragment implements View.OnClickListener {
    private EditText accountName, accountTenant;
    private Provider mProvider;
    private GetProviderParamsDelegate mProviderParamsDelegate;
    private BaseFragment.GetDataFromActivity mGetDataFromActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both casts throw ClassCastException unless the activity implements GetDataFromActivity
        // and GetProviderParamsDelegate.
        this.mGetDataFromActivity = (BaseFragment.GetDataFromActivity) activity;
        this.mProviderParamsDelegate = (GetProviderParamsDelegate) activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.get_provider_name_fragment, container, false);


        if (this.mGetDataFromActivity != null) {
            // This replaces any provider passed earlier through setProvider, even when the
            // activity returns null.
            this.mProvider = this.mGetDataFromActivity.getProvider();

        }

        if (this.mProvider != null) {
            // The add_account_title string is used as a format pattern, with the provider's
            // display name as its argument.
            String titleText = String.format(getResources().getString(R.string.add_account_title), this.mProvider.getDisplayName());
            TextView title = (TextView) v.findViewById(R.id.add_account_title);
            title.setText(titleText);


            // This provider additionally requires a tenant
            if (this.mProvider.getUniqueProviderId() == 168) {
                LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.tenant_layout);
                linearLayout.setVisibility(View.VISIBLE);
                // For every other provider accountTenant stays null, which onClick checks before
                // reading it.
                accountTenant = (EditText) v.findViewById(R.id.add_account_tenant);

            }

            this.accountName = (EditText) v.findViewById(R.id.add_account_name);

            // The provider's name fills the field by default, and the user may edit it.
            this.accountName.setText(this.mProvider.getName());

            Button nextButton = (Button) v.findViewById(R.id.add_account_next);
            // The listener is set only when a provider exists, so onClick can use mProvider and
            // accountName without null checks.
            nextButton.setOnClickListener(this);
        }


        return v;
    }


    public void setProvider(Provider provider) {
        this.mProvider = provider;
    }

    @Override
    public void onClick(View v) {

        String name = this.accountName.getText().toString();

        // Only an empty name is rejected, and the name is not trimmed, so a name of spaces passes.
        // The tenant, in contrast, is trimmed before its check.
        if (name.length() == 0) {
            Toast.makeText(getActivity(), R.string.empty_name_error, Toast.LENGTH_SHORT).show();
        } else {
            // The tenant stays null for every provider except 168 and is passed as null.
            String tenant = null;
            if (this.mProvider.getUniqueProviderId() == 168 && accountTenant != null) {
                tenant = accountTenant.getText().toString();
                if (tenant.trim().length() == 0) {
                    Toast.makeText(getActivity(), R.string.empty_tenant_error, Toast.LENGTH_SHORT).show();
                    // Returning here builds no parameters and leaves the fields as typed.
                    return;
                }
            }

            // AddProviderParams is an inner class, so it is created on the shared manager
            // instance. The name, the provider id and the auth type go in as strings, the tenant
            // is the ninth argument, and the rest are empty strings or null.
            ValtarenNetworkManager.AddProviderParams params = ValtarenNetworkManager.getInstanceSharedManager().new AddProviderParams(name, "", "", "", String.valueOf(this.mProvider.getId()), String.valueOf(this.mProvider.getAuthType()), null, null, tenant, null, null, null, null, null, null, null);
            if (this.mProviderParamsDelegate != null) {
                // The delegate was set by the cast in onAttach, so it is non-null once the
                // fragment is attached.
                this.mProviderParamsDelegate.onParamsGet(params);
            }

        }
    }
}
