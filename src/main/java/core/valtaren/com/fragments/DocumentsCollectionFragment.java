package core.valtaren.com.fragments;

import android.util.SparseBooleanArray;
import android.widget.Filter;

import core.valtaren.com.models.Document;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class DocumentsCollectionFragment<T> extends BaseFragment {

    /**
     * Fill documents collection
     * @param objects Documents for visualizing in collection.
     */
    public abstract void setObjects(List<T> objects);

    /**
     * Realize any filtering operation
     * @param filter Filter param
     * @param filterListener Listener for filter result
     */
    public abstract void filterDocuments(String filter, Filter.FilterListener filterListener);

    /**
     * Return Checked Item Count
     * @return Checked Item Count
     */
    public abstract int getCheckedItemCount();

    /**
     * Set object check state.
     * @param position Object position.
     * @param value Object check state.
     */
    public abstract void setItemChecked(int position, boolean value);

    /**
     * Retuirn Checked Item Positions
     * @return Checked Item Positions
     */
    public abstract SparseBooleanArray getCheckedItemPositions();

    /**
     * Realize any sort operation
     * @param comparator Comparator to compare documents
     * @param direction Sort direction
     */
    public abstract void sortData(Comparator<T> comparator, boolean direction);

    /**
     * Return selected items
     * @return Selected Items
     */
    public abstract ArrayList<T> getSelectedItems();

    /**
     * Return Item Count
     * @return Item Count
     */
    public abstract int getItemsCount();

    /**
     * Change selection state for all items.
     * @param isSelected Selection state for all items
     */
    public abstract void selectAllItems(boolean isSelected);

    public abstract Document getItem(int position);

    public interface IsLocalDelegate{

        public boolean isLocal();
    }
}
