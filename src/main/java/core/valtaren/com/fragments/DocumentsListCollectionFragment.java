/*
 * Shows a list of Document objects in a swipeable list. Each row has a check box and
 * swipe-revealed delete, copy, favourite and share buttons, and the list can be filtered by name
 * and sorted. The fragment keeps the listeners, the documents and the last filter in fields, so
 * callers may set them before onCreateView builds the adapter; onCreateView then hands them over
 * and replays the filter. The inner adapter keeps two lists of ListItemForDoc: allItems holds the
 * check flags, and filteredlist is what is drawn. Filtering and sorting rebuild filteredlist,
 * copying each flag from allItems by document equality. Button taps reach
 * SwipeDocumentsListListner as a one-element list, and taps on a row's front view go to the item
 * click listener.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import core.valtaren.com.R;
import core.valtaren.com.fragments.customClasses.ListItemForDoc;
import core.valtaren.com.fragments.customClasses.SwipeDocumentsListListner;
import core.valtaren.com.models.Document;
import core.valtaren.com.provider.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DocumentsListCollectionFragment extends
        DocumentsCollectionFragment<Document> {

    private DocumentsSwipeListAdapter documentsSwipeListAdapter;
    private SwipeListView mSwipeListView;

    /**
     * Read only when the share button is tapped; while it is null, a share tap does nothing.
     */
    private IsLocalDelegate mIsLocalDelegate;

    public void setIsLocalDelegate(IsLocalDelegate isLocalDelegate) {
        mIsLocalDelegate = isLocalDelegate;
    }

    // buffer data
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    private SwipeDocumentsListListner mSwipeDocumentsListListner;
    /**
     * The adapter is built on this same list instance, and setObjects clears and refills it in
     * place, so the adapter's own backing list stays this object.
     */
    private ArrayList<Document> myDocuments = new ArrayList<Document>();
    /**
     * Kept with lastFilterListener so onCreateView can reapply the filter after the view is
     * recreated; a null filter is not replayed.
     */
    private String lastFilter;
    private Filter.FilterListener lastFilterListener;

    private AdapterView.OnItemClickListener documentClickListner;

    /**
     * Works before or after onCreateView: the field keeps the listener for an adapter built later,
     * and an existing adapter gets it at once.
     */
    public void setOnCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (documentsSwipeListAdapter != null) {
            documentsSwipeListAdapter
                    .setOnCheckedChangeListener(onCheckedChangeListener);
        }

        this.mOnCheckedChangeListener = onCheckedChangeListener;
    }

    public void setSwipeDocumentsListListner(
            SwipeDocumentsListListner swipeDocumentsListListner) {
        if (documentsSwipeListAdapter != null) {
            documentsSwipeListAdapter
                    .setSwipeDocumentsListListner(swipeDocumentsListListner);
        }

        this.mSwipeDocumentsListListner = swipeDocumentsListListner;
    }

    /**
     * Not passed to the adapter; the swipe listener in onCreateView reads this field at tap time,
     * so it can be replaced at any moment.
     */
    public void setDocumentClickListner(AdapterView.OnItemClickListener documentClickListner) {

        this.documentClickListner = documentClickListner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.documents_list_fragment, container, false);

        mSwipeListView = (SwipeListView) v.findViewById(R.id.documentsSwipeList);
        mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                // Called as a row starts to open, so a row already swiped open closes when another
                // one opens.
                mSwipeListView.closeOpenedItems();
            }

            @Override
            public void onClickFrontView(int position) {
                if (documentClickListner != null) {
                    // The view argument is null, and the id equals the position because getItemId
                    // returns the position; tapping the fourth shown row reports position 3 and id
                    // 3.
                    documentClickListner.onItemClick(mSwipeListView, null,
                            position, documentsSwipeListAdapter
                                    .getItemId(position));
                }

            }
        });
        // Multiple choice lets getCheckedItemPositions report list checks, but these are separate
        // from the adapter's allItems flags, which drive the check boxes.
        mSwipeListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        documentsSwipeListAdapter = new DocumentsSwipeListAdapter(
                getActivity(), R.layout.document_list_item_swipe,
                myDocuments);
        // A new adapter is created on every onCreateView, so listeners stored earlier must be
        // reapplied here.
        if (mOnCheckedChangeListener != null) {
            documentsSwipeListAdapter
                    .setOnCheckedChangeListener(mOnCheckedChangeListener);
        }
        if (mSwipeDocumentsListListner != null) {
            documentsSwipeListAdapter
                    .setSwipeDocumentsListListner(mSwipeDocumentsListListner);
        }
        mSwipeListView.setAdapter(documentsSwipeListAdapter);
        // Replays the last filter against the fresh adapter so a recreated view shows the same
        // subset.
        if (lastFilter != null) {
            filterDocuments(lastFilter, lastFilterListener);

        }
        return v;

    }

    @Override
    public void filterDocuments(String filter,
                                Filter.FilterListener filterListener) {
        // Before the view exists, the filter is only stored. Filtering runs through
        // android.widget.Filter, so results land in publishResults and the listener is called
        // after that.
        if (documentsSwipeListAdapter != null) {
            documentsSwipeListAdapter.getFilter().filter(filter, filterListener);
        }
        lastFilter = filter;
        lastFilterListener = filterListener;
    }

    @Override
    public int getItemsCount() {

        // Counts filteredlist, so this is the number of shown documents, not the total.
        return documentsSwipeListAdapter.getCount();
    }

    /**
     * position is in shown (filtered and sorted) order; this changes only the adapter flags, not
     * the ListView's checked state, and does not redraw the rows.
     */
    @Override
    public void setItemChecked(int position, boolean isChecked) {

        ((DocumentsSwipeListAdapter) mSwipeListView.getAdapter())
                .setCheckedItem(position, isChecked);

    }

    @Override
    public SparseBooleanArray getCheckedItemPositions() {
        // These are the ListView's own checked positions, separate from the allItems flags that
        // getCheckedItemCount and getSelectedItems read.
        return mSwipeListView.getCheckedItemPositions();

    }

    @Override
    public Document getItem(int position) {
        return documentsSwipeListAdapter.getItem(position);
    }

    /**
     * With direction true the comparator order is used as is; false reverses it.
     */
    @Override
    public void sortData(Comparator<Document> sortBy, boolean direction) {

        if (documentsSwipeListAdapter != null) {

            documentsSwipeListAdapter.sortData(sortBy, direction);

        }

    }

    @Override
    public void setObjects(List<Document> objects) {
        // The caller's list is copied into myDocuments, so later changes to the caller's list do
        // not reach the fragment.
        myDocuments.clear();
        myDocuments.addAll(objects);
        if (documentsSwipeListAdapter != null) {

            // Rebuilds both adapter lists with every flag false, which also drops any active
            // filter and sort; lastFilter is not reapplied here.
            documentsSwipeListAdapter.setObjects(myDocuments);
            mSwipeListView.closeOpenedItems();
            // Clears the ListView check for every adapter position and un-presses the children of
            // rows that are on screen; getChildAt gives null past the visible rows, which the null
            // check skips.
            for (int i = 0; i < mSwipeListView.getAdapter().getCount(); i++) {
                mSwipeListView.setItemChecked(i, false);
                View v = mSwipeListView.getChildAt(i);
                if (v != null) {
                    for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                        View nextChild = ((ViewGroup) v).getChildAt(j);
                        nextChild.setPressed(false);
                    }
                }
            }

        }

    }

    /**
     * Counts flags in allItems, so checked documents hidden by a filter still count: with 5
     * documents, 2 checked and one of those filtered out, the result is still 2.
     */
    @Override
    public int getCheckedItemCount() {

        int count = 0;
        if (documentsSwipeListAdapter != null) {
            ArrayList<ListItemForDoc> list = documentsSwipeListAdapter.getAllItems();
            if (list != null) {
                final int size = list.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {

                        if (list.get(i).isChecked()) {
                            count++;
                        }

                    }
                }
            }

        }
        return count;
    }

    @Override
    public ArrayList<Document> getSelectedItems() {

        // Empty when no adapter exists; order follows allItems, not the sort order.
        ArrayList<Document> documents = new ArrayList<Document>();
        if (documentsSwipeListAdapter != null) {
            ArrayList<ListItemForDoc> items = documentsSwipeListAdapter.getAllItems();
            for (int i = 0; i < items.size(); i++) {
                ListItemForDoc currentListItemForDoc = items.get(i);
                if (currentListItemForDoc.isChecked()) {
                    documents.add(currentListItemForDoc.getDocument());
                }
            }
            return documents;
        }

        return documents;

    }

    @Override
    public void selectAllItems(boolean isSelected) {
        if (documentsSwipeListAdapter != null) {
            // Applies to every document, including those the current filter hides.
            documentsSwipeListAdapter.selectAll(isSelected);

        }

    }

    /**
     * allItems holds every document with its check flag in input order, and it is where check
     * state lives. filteredlist is what the list shows, after filtering and sorting, and getCount,
     * getItem and getView all read it.
     */
    public class DocumentsSwipeListAdapter extends ArrayAdapter<Document> {

        /**
         * Layout id inflated for each new row in getView.
         */
        private int resource;
        private Context context;
        private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
        private SwipeDocumentsListListner swipeDocumentsListListner;
        private ArrayList<ListItemForDoc> filteredlist = new ArrayList<ListItemForDoc>();
        private ArrayList<ListItemForDoc> allItems = new ArrayList<ListItemForDoc>();

        public DocumentsSwipeListAdapter(Context context, int resource,
                                         List<Document> objects) {
            // ArrayAdapter gets the same list, and getItem and getItemId below still call into it.
            super(context, resource, objects);
            for (Document doc : objects) {
                allItems.add(new ListItemForDoc(doc, false));

            }

            // A shallow clone: it is a separate list holding the same ListItemForDoc objects. Flag
            // changes made through either list are seen in both until a filter or sort rebuilds
            // filteredlist with new objects.
            filteredlist = (ArrayList<ListItemForDoc>) allItems.clone();
            this.context = context;
            this.resource = resource;
        }

        public void setObjects(List<Document> objects) {

            // Every entry is rebuilt unchecked, and the shown list goes back to input order with
            // no filter.
            allItems.clear();
            filteredlist.clear();
            for (Document doc : objects) {
                allItems.add(new ListItemForDoc(doc, false));

            }
            filteredlist = (ArrayList<ListItemForDoc>) allItems.clone();
            notifyDataSetChanged();

        }

        public void selectAll(boolean isSelected) {

            // Only allItems is changed. Rebuilt entries in filteredlist keep their old flags, but
            // getView reads flags from allItems, so the redraw still shows the new state.
            for (ListItemForDoc doc : allItems) {
                doc.setChecked(isSelected);

            }
            notifyDataSetChanged();

        }

        public ArrayList<ListItemForDoc> getAllItems() {
            return allItems;
        }

        public ArrayList<ListItemForDoc> getFilteredlist() {
            return filteredlist;
        }

        /**
         * Only the currently shown subset is sorted; allItems keeps its order. Rebuilt items
         * copy their check flag from allItems.
         */
        public void sortData(Comparator<Document> sortBy, boolean direction) {

            ArrayList<Document> docs = getDocs(filteredlist);

            if (docs != null) {

                // For example, a name comparator with direction false orders Z to A.
                Collections.sort(docs, (!direction) ? Collections
                        .reverseOrder(sortBy) : sortBy);
                // The sorted entries are new objects, so from here on filteredlist and allItems no
                // longer share item objects.
                filteredlist.clear();
                for (int i = 0; i < docs.size(); i++) {
                    filteredlist.add(new ListItemForDoc(docs.get(i),
                            isCheckCurrentElement(docs.get(i),
                                    allItems)));

                }
                notifyDataSetChanged();
            }
        }

        public void setOnCheckedChangeListener(
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            this.onCheckedChangeListener = onCheckedChangeListener;
        }

        public void setSwipeDocumentsListListner(
                SwipeDocumentsListListner swipeDocumentsListListner) {
            this.swipeDocumentsListListner = swipeDocumentsListListner;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created on each call, so each filterDocuments request uses its own
            // instance.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults oReturn = new FilterResults();
                    ArrayList<ListItemForDoc> results = new ArrayList<ListItemForDoc>();

                    // A null constraint shows the whole list. Otherwise the name and the constraint
                    // are lowercased in the default locale, so "Rep" and "rep" match "Report.pdf"
                    // and an empty string matches every document.
                    if (constraint != null) {
                        List<Document> objects = new ArrayList<Document>();
                        // Matching starts from allItems, not filteredlist, so a new filter
                        // replaces the previous one rather than narrowing it.
                        for (ListItemForDoc doc : allItems) {
                            objects.add(doc.getDocument());
                        }

                        if (objects.size() > 0) {
                            for (Document document : objects) {
                                if (document
                                        .getName()
                                        .toLowerCase(Locale.getDefault())
                                        .contains(constraint.toString().toLowerCase(Locale.getDefault()))) {

                                    // Each match is a new item whose flag is copied from allItems.
                                    results.add(new ListItemForDoc(document,
                                            isCheckCurrentElement(
                                                    document, allItems)));
                                }

                            }

                        }
                        oReturn.values = results;
                    } else {

                        // The clone shares item objects with allItems and keeps input order, so
                        // any earlier sort is lost.
                        oReturn.values = allItems.clone();
                    }
                    return oReturn;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {

                    filteredlist.clear();

                    // filteredlist now refers to the results list; the old list was cleared first.
                    filteredlist = (ArrayList<ListItemForDoc>) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public int getCount() {

            // Equals the size of filteredlist; getDocs builds a new list on every call, so this
            // costs one pass over the shown items.
            return getDocs(filteredlist) != null ? getDocs(filteredlist).size() : 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View row = convertView;
            // convertView is a recycled row; every child below gets fresh text, tags and
            // listeners, so no values from its previous document remain.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                row = inflater.inflate(resource, parent, false);
            }
            final Document document = filteredlist.get(position).getDocument();

            TextView docName = (TextView) row
                    .findViewById(R.id.documentItemName);
            TextView documenSize = (TextView) row
                    .findViewById(R.id.documentItemSize);
            TextView docDate = (TextView) row
                    .findViewById(R.id.documentItemDate);
            ImageView docImage = (ImageView) row
                    .findViewById(R.id.documentItemImage);
            CheckBox checkBox = (CheckBox) row
                    .findViewById(R.id.documentChecked);
            // Tags hold the position as a string, and click handlers parse it back to look the
            // document up in filteredlist at tap time.
            checkBox.setTag(String.valueOf(position));
            // Check state comes from allItems by document equality, not from the row's
            // position, so it survives filtering and sorting.
            checkBox.setChecked(isCheckCurrentElement(document, allItems));
            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The clicked box is passed on; its tag gives the filteredlist position a
                    // listener can hand to setItemChecked.
                    onCheckedChangeListener.onCheckedChanged((CompoundButton) v, ((CheckBox) v)
                            .isChecked());

                }
            });
            docImage.setImageResource(document.getIconId());

            docName.setText(document.getName());
            docDate.setText(document.getDateString());
            documenSize.setText(document.getStringSize());

            ImageView documentDelete = (ImageView) row
                    .findViewById(R.id.documentDelete);
            documentDelete.setTag(String.valueOf(position));
            documentDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String position = (String) v.getTag();
                    final int pos = Integer.parseInt(position);

                    ArrayList<Document> doc = new ArrayList<Document>();
                    // getItem resolves the position in filteredlist, and the one document is
                    // wrapped in a list because the listener takes a list.
                    doc.add(getItem(pos));
                    if (swipeDocumentsListListner != null) {
                        swipeDocumentsListListner.deleteDocuments(doc);
                    }
                }
            });
            ImageView documentCopy = (ImageView) row
                    .findViewById(R.id.documentCopy);
            documentCopy.setTag(String.valueOf(position));
            documentCopy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String position = (String) v.getTag();
                    final int pos = Integer.parseInt(position);

                    ArrayList<Document> doc = new ArrayList<Document>();
                    doc.add(getItem(pos));
                    if (swipeDocumentsListListner != null) {
                        swipeDocumentsListListner.copyDocuments(doc);
                    }

                }
            });
            ImageView documentFavorite = (ImageView) row
                    .findViewById(R.id.documentFavorite);
            documentFavorite.setTag(String.valueOf(position));
            documentFavorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String position = (String) v.getTag();
                    final int pos = Integer.parseInt(position);

                    ArrayList<Document> doc = new ArrayList<Document>();
                    doc.add(getItem(pos));
                    if (swipeDocumentsListListner != null) {
                        swipeDocumentsListListner.addToFavorites(doc);
                    }

                }
            });
            ImageView documentShare = (ImageView) row
                    .findViewById(R.id.documentShare);
            documentShare.setTag(String.valueOf(position));
            documentShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String position = (String) v.getTag();
                    final int pos = Integer.parseInt(position);

                    ArrayList<Document> doc = new ArrayList<Document>();
                    doc.add(getItem(pos));
                    // Both the listener and the delegate are required, because sharing also passes
                    // whether the documents are local.
                    if (swipeDocumentsListListner != null
                            && mIsLocalDelegate != null) {
                        swipeDocumentsListListner.shareDocuments(doc,
                                mIsLocalDelegate.isLocal());
                    }

                }
            });

            // documents in the favourites (166) show the provider and account they come from
            if (document.getUniqueProviderId() == 166) {
                // Both branches set the container's visibility, because a recycled row may still
                // show it from its previous document.
                row.findViewById(R.id.containerForIconProvider).setVisibility(View.VISIBLE);
                TextView providerName = (TextView) row
                        .findViewById(R.id.providerName);
                providerName.setText(document.getAccount());
                ImageView providerIco = (ImageView) row
                        .findViewById(R.id.providerImage);
                providerIco.setBackgroundDrawable(getResources().getDrawable(
                        Provider.getColorId(document.getmParentId())));
                providerIco.setImageResource(Provider.getIcoId(document
                        .getmParentId()));

            } else {
                LinearLayout linearLayout = (LinearLayout) row
                        .findViewById(R.id.containerForIconProvider);
                linearLayout.setVisibility(View.GONE);

            }

            return row;
        }

        /**
         * Unwraps each item into its Document, keeping order, in a new list on every call.
         */
        public ArrayList<Document> getDocs(ArrayList<ListItemForDoc> docs) {
            ArrayList<Document> currentdocs = new ArrayList<Document>();
            for (int i = 0; i < docs.size(); i++) {
                currentdocs.add(docs.get(i).getDocument());
            }

            return currentdocs;
        }



        /**
         * docs must be index-aligned with allItems, since the flag is read from allItems
         * at the same index; every caller here passes allItems itself. Returns the flag of the
         * last equal entry, or false when the document is absent.
         */
        public boolean isCheckCurrentElement(Document doc,

                                             ArrayList<ListItemForDoc> docs) {
            boolean isChecked = false;
            for (int i = 0; i < docs.size(); i++) {
                if (Document.isEquel(docs.get(i).getDocument(), doc)) {
                    isChecked = allItems.get(i).isChecked();
                }
            }

            return isChecked;

        }

        /**
         * position indexes filteredlist; every entry in allItems equal to that document gets
         * the flag. Nothing happens while either list is empty.
         */
        public void setCheckedItem(int position, boolean isChecked) {
            // When both lists are non-empty, position must be below the size of filteredlist.
            if (allItems.size() > 0 && filteredlist.size() > 0) {
                ListItemForDoc selected = filteredlist.get(position);
                for (ListItemForDoc listItem : allItems) {
                    if (Document.isEquel(listItem.getDocument(),
                            selected.getDocument())) {
                        listItem.setChecked(isChecked);
                    }

                }
            }

        }

        @Override
        public Document getItem(int position) {
            // The result of the super call is discarded; it looks up the position in the full list
            // given to the constructor, while the returned document comes from filteredlist.
            super.getItem(position);
            return filteredlist.get(position).getDocument();
        }

        @Override
        public long getItemId(int position) {
            // The id is the position in the shown list, so it changes after filtering or sorting;
            // if a filter leaves one document, its id is 0.
            super.getItemId(position);
            return position;
        }

    }



}
