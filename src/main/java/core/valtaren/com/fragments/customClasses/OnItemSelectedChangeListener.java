package core.valtaren.com.fragments.customClasses;

import android.view.View;
import android.widget.AdapterView;

/**
 * Receives sort selections from SortSpinner. isAscending is the sort-direction toggle state of the
 * selected row.
 */
public interface OnItemSelectedChangeListener {
	/**
	 * <p>Callback method to be invoked when item in sort spinner have been selected.</p>
	 *
	 * <p>Implementers can call getItemAtPosition(position) if they need to access the
	 * data associated with the selected item.</p>
	 *
	 * @param parent The AdapterView where the selection happened
	 * @param view The view within the AdapterView that was clicked
	 * @param position The position of the view in the adapter
	 * @param id The row id of the item that is selected
	 */	void onItemSelected(AdapterView<?> parent, View view, int position, long id, boolean isAscending);

	/**
	 * Callback method to be invoked when the selection disappears from this
	 * view. The selection can disappear for instance when touch is activated
	 * or when the adapter becomes empty.
	 *
	 * @param parent The AdapterView that now contains no selected item.
	 */
	void onNothingSelected(AdapterView<?> parent);
}
