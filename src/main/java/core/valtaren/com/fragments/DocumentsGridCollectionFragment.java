/*
 * Shows documents in a two-column GridView through an inner ArrayAdapter that keeps two lists of
 * ListItemForDoc wrappers: allItems, the full set whose wrappers carry check state, and
 * filteredlist, the rows currently displayed after filtering or sorting. Grid positions refer to
 * filteredlist, while check state is found by matching documents with Document.isEquel against
 * allItems. The fragment stores the checked-change listener, the click listener and the last
 * filter, so calls made before onCreateView still take effect once the adapter exists. myDocuments
 * is the list handed to the adapter and is refilled in place by setObjects.
 */
package core.valtaren.com.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.valtaren.com.R;
import core.valtaren.com.fragments.customClasses.ListItemForDoc;
import core.valtaren.com.models.Document;
import core.valtaren.com.provider.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DocumentsGridCollectionFragment extends DocumentsCollectionFragment<Document> {

    /**
     * Set by the host; receives the grid and the filtered position of the tapped cell.
     */
    private AdapterView.OnItemClickListener documentClickListner;

    private DocumentsGridAdapter documentsGridAdapter;

    private GridView mGridView;

    /**
     * Passed to the ArrayAdapter constructor, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<Document> myDocuments = new ArrayList<Document>();
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * Replayed in onCreateView together with lastFilterListener, so a filter requested before the
     * view existed, or before it was rebuilt, is applied to the new adapter.
     */
    private String lastFilter;
    private Filter.FilterListener lastFilterListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.documents_grid_fragment, container, false);
        mGridView = (GridView) v.findViewById(R.id.documentsGrid);
        mGridView.setNumColumns(2);

        // A new adapter is built each time the view is created, with every document unchecked.
        documentsGridAdapter = new DocumentsGridAdapter(getActivity(),
        R.layout.document_grid_item,
        this.myDocuments);

        // Applies a listener that was set while no adapter existed.
        if(mOnCheckedChangeListener != null){
            documentsGridAdapter.setOnCheckedChangeListener(mOnCheckedChangeListener);
        }

        mGridView.setAdapter(documentsGridAdapter);


        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(DocumentsGridCollectionFragment.this.documentClickListner != null){
                    // Forwarded with a null view and an id equal to the position (getItemId
                    // returns the position), so the host looks the document up with
                    // getItem(position) in filtered order.
                    DocumentsGridCollectionFragment.this.documentClickListner.onItemClick(mGridView, null, position, documentsGridAdapter.getItemId(position));
                }
            }
        });

        if(lastFilter!=null){
            this.filterDocuments(lastFilter, lastFilterListener);
        }
        return v;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if(documentsGridAdapter!=null){
            documentsGridAdapter.setOnCheckedChangeListener(onCheckedChangeListener);
        }
        this.mOnCheckedChangeListener = onCheckedChangeListener;
    }


    public void setDocumentClickListner(AdapterView.OnItemClickListener documentClickListner) {
        this.documentClickListner = documentClickListner;
    }

    @Override
    public void filterDocuments(String filter, Filter.FilterListener filterListener) {
        // Without an adapter the request is only remembered; with one, Android's Filter runs it
        // asynchronously and then calls filterListener.
        if(documentsGridAdapter!=null){
            documentsGridAdapter.getFilter().filter(filter, filterListener);
        }

        lastFilter = filter;
        lastFilterListener = filterListener;
    }

    @Override
    public int getItemsCount() {
        // Valid only after onCreateView, where documentsGridAdapter is assigned.
        return this.documentsGridAdapter.getCount();
    }

    @Override
    public int getCheckedItemCount() {
        // Counts checked wrappers in allItems, so items hidden by the current filter still count:
        // three checked with one filtered out still gives 3.
        int returnValue = 0;
        // mGridView and the adapter are both assigned in onCreateView, so this check also stands
        // for the adapter existing.
        if(this.mGridView!=null){
            ArrayList<ListItemForDoc> list = this.documentsGridAdapter.getAllItems();
            if(list!=null){
                int size = list.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        ListItemForDoc item = list.get(i);
                        if(item.isChecked()){
                            returnValue++;
                        }
                    }
                }
            }
        }
        return returnValue;
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        // position is a filtered position; the adapter updates every allItems wrapper matching
        // that document.
        this.documentsGridAdapter.setCheckedItem(position, value);
    }

    @Override
    public SparseBooleanArray getCheckedItemPositions() {
        // Reads the GridView's own checked positions, which are kept apart from the checkbox state
        // stored in the wrappers.
        return this.mGridView.getCheckedItemPositions();
    }

    @Override
    public Document getItem(int position) {
        return documentsGridAdapter.getItem(position);
    }

    @Override
    public void sortData(Comparator<Document> comparator, boolean direction) {
        if(documentsGridAdapter!=null){
            documentsGridAdapter.sortData(comparator, direction);
        }
    }

    @Override
    public void setObjects(List<Document> objects) {
        this.myDocuments.clear();
        this.myDocuments.addAll(objects);
        if(this.documentsGridAdapter!=null){
            // Rebuilds the adapter's lists with unchecked wrappers and drops any filtered or
            // sorted order.
            this.documentsGridAdapter.setObjects(this.myDocuments);

            // Also clears the GridView's own checked positions so both kinds of selection start
            // empty.
            for (int i = 0; i < this.mGridView.getAdapter().getCount(); i++) {
                this.mGridView.setItemChecked(i, false);
            }
        }
    }

    @Override
    public ArrayList<Document> getSelectedItems() {
        // Collected from allItems in its order, including checked items the filter currently
        // hides.
        ArrayList<Document> documents = new ArrayList<Document>();

        if(this.documentsGridAdapter!=null){
            ArrayList<ListItemForDoc> items = this.documentsGridAdapter.getAllItems();

            for(int i = 0; i<items.size(); i++){
                ListItemForDoc currentListItemForDoc = items.get(i);
                if(currentListItemForDoc.isChecked()){
                    documents.add(currentListItemForDoc.getDocument());
                }
            }

        }

        return documents;
    }

    @Override
    public void selectAllItems(boolean isSelected) {
        if(documentsGridAdapter!=null){
            documentsGridAdapter.selectAll(isSelected);
        }
    }

    /**
     * ArrayAdapter, which realize rendering of document grid item.
     */
    public class DocumentsGridAdapter extends ArrayAdapter<Document> {
        private Context context;
        private int resource;
        /**
         * Rows on screen; positions in getView, getItem and setCheckedItem index this list.
         */
        private ArrayList<ListItemForDoc> filteredlist = new ArrayList<ListItemForDoc>();
        /**
         * Full document set; the check state that getView shows is read from these wrappers.
         */
        private ArrayList<ListItemForDoc> allItems = new ArrayList<ListItemForDoc>();
        private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

        public DocumentsGridAdapter(Context context, int resource, List<Document> objects) {

            super(context, resource, objects);

            for (Document doc : objects) {
                allItems.add(new ListItemForDoc(doc, false));

            }

            // A second list holding the same wrapper objects, so filtering the copy does not
            // remove items from allItems.
            filteredlist = (ArrayList<ListItemForDoc>) allItems.clone();
            this.context = context;
            this.resource = resource;

        }

        public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener){

            this.onCheckedChangeListener = onCheckedChangeListener;
        }


        public ArrayList<ListItemForDoc> getAllItems(){
            return this.allItems;
        }

        public ArrayList<ListItemForDoc> getFilteredlist() {
            return filteredlist;
        }

        /**
         * The previous filter is not re-applied, so every new document is shown.
         */
        public void setObjects(List<Document> objects) {
            this.allItems.clear();
            this.filteredlist.clear();
            for (Document doc : objects) {
                this.allItems.add(new ListItemForDoc(doc, false));
            }

            filteredlist = (ArrayList<ListItemForDoc>) allItems.clone();

            this.notifyDataSetChanged();
        }

        public ArrayList<Document> getDocs(ArrayList<ListItemForDoc> docs) {
            ArrayList<Document> currentdocs = new ArrayList<Document>();
            for (int i = 0; i < docs.size(); i++) {
                currentdocs.add(docs.get(i).getDocument());
            }
            return currentdocs;
        }

        /**
         * Scans docs for documents equal to doc and returns the check state of the last match,
         * read from allItems at the same index; callers pass allItems as docs. Returns false when
         * nothing matches.
         */
        public boolean isCheckCurrentElement(Document doc, ArrayList<ListItemForDoc> docs) {
            boolean isChecked = false;

            for (int i = 0; i < docs.size(); i++) {
                if(Document.isEquel(docs.get(i).getDocument(), doc)) {
                    isChecked = (allItems.get(i).isChecked());
                }
            }
            return isChecked;
        }

        /**
         * Sorts only the displayed documents: direction true keeps the comparator's order, false
         * reverses it. The rows are rebuilt as new wrappers whose check state is copied from
         * allItems, so filteredlist then no longer shares wrappers with allItems.
         */
        public void sortData(Comparator<Document> comparator, boolean direction) {
            ArrayList<Document> docs = getDocs(this.filteredlist);
            if (docs != null) {

                if (direction) {
                    Collections.sort(docs, comparator);
                }
                else {
                    Collections.sort(docs, Collections.reverseOrder(comparator));
                }

                filteredlist.clear();

                for (int i = 0; i < docs.size(); i++) {
                    filteredlist.add(new ListItemForDoc(docs.get(i), isCheckCurrentElement(docs.get(i), allItems)));
                }

                notifyDataSetChanged();
            }
        }

        /**
         * Returns the document at the given position of the filtered list.
         */
        public Document getItem(int position){
            super.getItem(position);
            return filteredlist.get(position).getDocument();
        }

        public long getItemId(int position){
            super.getItemId(position);
            // The id is the filtered position, which the fragment's click forwarding relies on.
            return position;
        }

        /**
         * Sets the check state of every item matching the document at the given filtered position.
         * @param pos Position in the filtered list.
         * @param isChecked New check state.
         */
        public void setCheckedItem(int pos, boolean isChecked) {

            // Guards the empty case; otherwise pos must lie inside filteredlist.
            if ((allItems.size() > 0 && filteredlist.size() > 0)) {
                ListItemForDoc selected = filteredlist.get(pos);

                // Every wrapper equal to the chosen document changes, so duplicate entries stay in
                // step.
                for (ListItemForDoc l : this.allItems) {
                    if (Document.isEquel(l.getDocument(),selected.getDocument())) {
                        l.setChecked(isChecked);
                    }
                }
            }
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults oReturn = new FilterResults();
                    ArrayList<ListItemForDoc> results = new ArrayList<ListItemForDoc>();
                    // A null constraint restores a copy of the full list. Otherwise the match is a
                    // case-insensitive substring test on the name in the default locale: "Rep"
                    // matches "annual report.pdf", and an empty string matches every name.
                    if (constraint != null) {

                        List<Document> objects = new ArrayList<Document>();

                        for (ListItemForDoc doc : DocumentsGridAdapter.this.allItems) {
                            objects.add(doc.getDocument());
                        }
                        if (objects != null && objects.size() > 0) {
                            for (Document g : objects) {
                                // Matching rows get new wrappers with their check state copied
                                // from allItems.
                                if (g.getName().toLowerCase(
                                        Locale.getDefault()).contains(
                                                constraint.toString().toLowerCase(Locale.getDefault())))
                                    results.add(new ListItemForDoc(g,
                                            isCheckCurrentElement(g, allItems)));
                            }

                        }
                        oReturn.values = results;
                    }
                    else{
                        oReturn.values = DocumentsGridAdapter.this.allItems.clone();
                    }

                    return oReturn;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // Android's Filter calls this on the UI thread; the list is swapped for the
                    // result before the grid is told to redraw.
                    DocumentsGridAdapter.this.filteredlist.clear();
                    DocumentsGridAdapter.this.filteredlist = (ArrayList<ListItemForDoc>) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public int getCount() {
            return (getDocs(filteredlist) != null) ? getDocs(filteredlist).size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                // Requires context to be an Activity; onCreateView supplies getActivity().
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(resource, parent, false);
            }


            Document document = filteredlist.get(position).getDocument();

            TextView docName = (TextView) row.findViewById(R.id.documentItemName);
            TextView docDate = (TextView) row.findViewById(R.id.documentItemDate);
            ImageView docImage = (ImageView) row.findViewById(R.id.documentItemImage);
            CheckBox checkBox = (CheckBox) row.findViewById(R.id.documentChecked);
            // The tag holds the filtered position as text, so the one shared checked-change
            // listener can tell which cell changed.
            checkBox.setTag(String.valueOf(position));

            // The listener is attached before setChecked, so when a reused cell's checkbox changes
            // state during binding, the listener is called for it too.
            checkBox.setOnCheckedChangeListener(this.onCheckedChangeListener);

            // Check state comes from allItems, so it survives filtering and sorting.
            checkBox.setChecked(isCheckCurrentElement(document, allItems));

            docImage.setImageResource(document.getIconId());
            docName.setText(document.getName());
            docDate.setText(document.getDateString());


            // The provider badge, with the account name and the colour and icon chosen from the
            // parent id, is shown only when the unique provider id equals 166.
            if(document.getUniqueProviderId() == 166){
                row.findViewById(R.id.containerForIconProvider).setVisibility(View.VISIBLE);
                TextView providerName = (TextView) row.findViewById(R.id.providerName);
                providerName.setText(document.getAccount());
                ImageView providerIco = (ImageView) row.findViewById(R.id.providerImage);
                providerIco.setBackgroundDrawable(getResources().getDrawable(Provider.getColorId(document.getmParentId())));
                providerIco.setImageResource(Provider.getIcoId(document.getmParentId()));
            }
            else{
                // Hidden in every other case, so a reused cell does not keep a badge from an
                // earlier document.
                LinearLayout containerForIconProvider = (LinearLayout) row.findViewById(R.id.containerForIconProvider);
                containerForIconProvider.setVisibility(View.GONE);
            }

            return row;
        }

        public void selectAll(boolean isSelected) {
            // Updates the allItems wrappers, including those hidden by the filter; getView reads
            // check state from allItems, so the redraw shows the change.
            for(ListItemForDoc doc : DocumentsGridAdapter.this.allItems){
                doc.setChecked(isSelected);
            }

            this.notifyDataSetChanged();
        }
    }
}
