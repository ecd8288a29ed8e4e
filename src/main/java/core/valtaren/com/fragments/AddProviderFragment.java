/*
 * Shows a list of content-plan providers and passes the one the user taps to the hosting activity.
 * onAttach takes the activity as an OnAddProviderCLick listener. onCreateView builds the list with
 * a header, a footer and an empty adapter, then shows a progress dialog and asks the shared
 * network manager for all providers. The asynchronous response fills the adapter on success. A tap
 * on a provider row calls startAddActivity with that row's DocumentAccount.
 */
package core.valtaren.com.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import core.valtaren.com.R;
import core.valtaren.com.adapters.ProvidersListAdapter;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.provider.DocumentAccount;

import java.util.ArrayList;

public class AddProviderFragment extends ValtarenBaseFragment {
    private ProvidersListAdapter providersListAdapter;
    private OnAddProviderCLick providerClickListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // OnAddProviderCLick.
        this.providerClickListener = (OnAddProviderCLick) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.addprovider_fragment, container, false);

        ListView providerListView = (ListView) v.findViewById(R.id.providerListView);

        View header = inflater.inflate(R.layout.addprovider_page_header, null);
        View footer = inflater.inflate(R.layout.addprovider_page_footer, null);

        // Passing false makes the header unselectable. It also shifts every adapter item down one
        // list position, which the click handler undoes.
        providerListView.addHeaderView(header, null, false);
        providerListView.addFooterView(footer);

        // The list starts empty, and setObjects later replaces its contents with the fetched
        // providers.
        providersListAdapter = new ProvidersListAdapter(getActivity(), R.layout.provider_list_item, new ArrayList<DocumentAccount>());
        providerListView.setAdapter(providersListAdapter);

        providerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 is the header view, and the one after the last provider the footer
                if (providerClickListener != null && position > 0 && position <= providersListAdapter.getCount()) {
                    // With 3 providers, list positions 1 to 3 map to items 0 to 2, and position 4,
                    // the footer, is ignored.
                    providerClickListener.startAddActivity(providersListAdapter.getItem(position - 1));
                }
            }
        });

        // The dialog stays up until the response arrives, and the response only dismisses it if
        // the fragment is still attached.
        showProgressDialog(null);
        ValtarenNetworkManager.getInstanceSharedManager().getAllContentPlanProviders(new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                // The response can arrive after the fragment is detached. The dialog is dismissed,
                // and an error shown, only while it is still attached.
                if (isAdded()) {
                    dismissProgressDialog();
                }
                if (response.isSucces()) {
                    // This runs even when the fragment is detached. The cast expects the result
                    // object to be an ArrayList of DocumentAccount.
                    providersListAdapter.setObjects((ArrayList<DocumentAccount>) response.getResultObj());
                } else if (isAdded()) {
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return v;
    }

    /**
     * The hosting activity implements this. It receives the provider the user tapped.
     */
    public interface OnAddProviderCLick {
        public void startAddActivity(DocumentAccount account);
    }
}
