/*
 * Binds DocumentAccount items to rows inflated from the layout resource given at construction.
 * setObjects swaps the whole list in with a single change notice. getView reuses the recycled row
 * when there is one and fills in the name, icon and background colour.
 */
package core.valtaren.com.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import core.valtaren.com.R;
import core.valtaren.com.provider.DocumentAccount;

import java.util.ArrayList;

/**
 * Rows of the providers a user can add: icon on the provider colour, and the display name.
 */
public class ProvidersListAdapter extends ArrayAdapter<DocumentAccount> {

    /**
     * Inflated for every new row, so the layout must contain the providerName and providerImage
     * views.
     */
    private final int mResource;

    public ProvidersListAdapter(Context context, int resource, ArrayList<DocumentAccount> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    public void setObjects(ArrayList<DocumentAccount> objects) {
        // Turns off auto-notify so that clear and addAll do not each redraw the list.
        // notifyDataSetChanged below sends the one notice and, in ArrayAdapter, turns auto-notify
        // back on.
        setNotifyOnChange(false);
        clear();
        // A null list leaves the adapter empty.
        if (objects != null) {
            addAll(objects);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        DocumentAccount provider = getItem(position);
        ((TextView) row.findViewById(R.id.providerName)).setText(provider.getDisplayName());
        ImageView icon = (ImageView) row.findViewById(R.id.providerImage);
        // Both values are resource ids: the image is drawn over the provider's colour as
        // background.
        icon.setImageResource(provider.getIcoId());
        icon.setBackgroundResource(provider.getColorId());
        return row;
    }
}
