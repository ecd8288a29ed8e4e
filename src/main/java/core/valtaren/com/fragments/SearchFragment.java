/*
 * Shows search or recent-content results from the network manager in a swipeable, multi-select
 * list, with a bottom bar for bulk select, copy, delete, favorite and share, and per-row buttons
 * for delete, copy, favorite and share. A search runs from the stored query fields when the view
 * is created or update() is called. The response replaces the list adapter's data and is filtered
 * by the provider picked in the filter spinner, and the spinner's provider entries are then
 * rebuilt from the rows. Filtering takes provider ids passed as numeric strings, where 0 keeps
 * every row, and sorting reorders the currently shown rows with a comparator chosen by the sort
 * spinner. Row checkboxes and the list's checked positions are kept in step through
 * onCheckedChanged, which also refreshes the select/unselect icon.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import core.valtaren.com.R;
import core.valtaren.com.fragments.customClasses.OnItemSelectedChangeListener;
import core.valtaren.com.fragments.customClasses.SortSpinner;
import core.valtaren.com.fragments.customClasses.SwipeDocumentsListListner;
import core.valtaren.com.models.Content;
import core.valtaren.com.models.Document;
import core.valtaren.com.models.SearchDocument;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.provider.Provider;
import core.valtaren.com.utils.CopyPasteManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The fragment is the checkbox listener for every row, so ticking a row's box updates the list's
 * own checked positions, which the bottom-bar actions read.
 */
public class SearchFragment extends ValtarenBaseFragment implements CompoundButton.OnCheckedChangeListener {

    private SwipeListView mSwipeListView;
    private DocumentsSwipeListAdapter documentsSwipeListAdapter;
    /**
     * This is the adapter's initial backing list. Search responses reach the adapter through
     * setObjects, which swaps in the response list instead of filling this one.
     */
    private ArrayList<SearchDocument> myResults = new ArrayList<SearchDocument>();

    private SwipeDocumentsListListner mSwipeDocumentsListListner;
    /**
     * These are the query parameters that searchData reads on view creation and in update(). The
     * setters below only store them, so a change shows after the next of those calls.
     */
    private String mSearchString = "";
    private int mSearchType = Content.TYPE_ALL;

    /**
     * When true, the recent-content request is used with rowsNumber as its count and mSearchString
     * is ignored; when false, the text search is used and rowsNumber is ignored.
     */
    private boolean isRecent = false;

    private int rowsNumber = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SwipeDocumentsListListner, or this cast throws
        // ClassCastException and attaching fails.
        mSwipeDocumentsListListner = (SwipeDocumentsListListner) activity;
    }

    @Override
    public void onDetach() {
        // The listener is cleared so that callbacks arriving after detach skip the host; every use
        // of it below checks for null first.
        mSwipeDocumentsListListner = null;
        super.onDetach();
    }

    private LinearLayout mBotomActionBar;

    public ArrayList<SearchDocument> getMyResults() {
        return myResults;
    }


    /**
     * Replaces the listener taken from the activity in onAttach; a later onAttach overwrites this
     * value again.
     */
    public void setSwipeDocumentsListListner(SwipeDocumentsListListner swipeDocumentsListListner) {
        mSwipeDocumentsListListner = swipeDocumentsListListner;
    }

    /**
     * These remember the last filter request, so that a filter asked for before the view and
     * adapter exist can be replayed in onCreateView.
     */
    private Filter.FilterListener lastFilterListener;
    private String lastFilter;

    /**
     * Filtering runs asynchronously through the adapter's Filter. The string must be a provider
     * id: a non-numeric string leaves the parsed id at -1 and yields an empty list.
     */
    public void filterDocuments(String filterString, Filter.FilterListener filterListener) {
        if (documentsSwipeListAdapter != null)
            documentsSwipeListAdapter.getFilter().filter(filterString, filterListener);

        lastFilter = filterString;
        lastFilterListener = filterListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_fragment, container, false);

        mSwipeListView = (SwipeListView) v.findViewById(R.id.resultsList);

        mSwipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onStartOpen(int position, int action, boolean right) {
                // Closing the other rows whenever a swipe starts keeps at most one row open at a
                // time.
                mSwipeListView.closeOpenedItems();
            }

            public void onClickFrontView(int position) {
                if (mSwipeDocumentsListListner != null) {
                    // The item comes from the adapter's getItem, so the position indexes the
                    // filtered and sorted list, not the raw results.
                    mSwipeDocumentsListListner.onDocumentItemClick((Document) mSwipeListView.getAdapter().getItem(position));
                }
            }
        });


        // A new adapter is built on every view creation, so any sort or filter applied to an
        // earlier view is not carried over.
        documentsSwipeListAdapter = new DocumentsSwipeListAdapter(getActivity(), R.layout.document_list_item_for_search, myResults);
        // A filter stored while no adapter existed is applied to the new adapter here. It filters
        // the adapter's current rows and can be overridden when the search response arrives.
        if (lastFilter != null) {
            filterDocuments(lastFilter, lastFilterListener);
        }
        // The adapter must have this listener before rows are drawn; otherwise row checkboxes
        // would not update the list's checked positions.
        documentsSwipeListAdapter.setOnCheckedChangeListener(this);
        mBotomActionBar = (LinearLayout) v.findViewById(R.id.bottomActionBar);

        mSwipeListView.setAdapter(documentsSwipeListAdapter);

        SortSpinner mSortSpinner = (SortSpinner) v.findViewById(R.id.sortSpinner);
        // The sort labels come from the sort_spinner_values array. Their order must match the
        // cases in getSortComparator: 0 is date, 1 is name and 2 is size.
        mSortSpinner.setAdapter(new SortSpinner.SpinnerSortAdapter(getActivity(), R.layout.documents_sort_spinner_item, getResources().getStringArray(R.array.sort_spinner_values)));

        mSortSpinner.SetOnItemSelectedChangeListener(new OnItemSelectedChangeListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            // Sorting works on the rows currently shown after filtering. A later filter rebuilds
            // them from the unsorted source list.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l, boolean isAscending) {
                // The direction toggle of the picked row is the sort direction, as in the documents
                // list: true sorts in the comparator's order, false in reverse.
                documentsSwipeListAdapter.sortData(getSortComparator(i), isAscending);
            }
        });
        mFilterSpinner = (Spinner) v.findViewById(R.id.filterSpinner);

        // currentDocsProviders starts empty, so the spinner shows only the synthetic "All items"
        // entry until setDataToSpinner fills it from the results.
        spinnerFilterAdapter = new SpinnerFilterAdapter(getActivity(), R.layout.documents_filter_spinner, currentDocsProviders);
        mFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter maps position 0 to id 0, which keeps every row, and any other
                // position to that provider's unique id. For providers [A(3), B(5)], position 2
                // gives "5" and keeps only the rows from provider 5.
                documentsSwipeListAdapter.getFilter().filter(String.valueOf(spinnerFilterAdapter.getItemId(i)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The adapter reads this spinner's selection while drawing dropdown rows, so the parent
        // must be set before the dropdown can open.
        spinnerFilterAdapter.setParent(mFilterSpinner);
        mFilterSpinner.setAdapter(spinnerFilterAdapter);
        View unselectionImage = mBotomActionBar.findViewById(R.id.unselectionImage);
        unselectionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles all rows at once. If any row is checked, every row is
                // unchecked; otherwise every row is checked. With 3 rows and 1 checked, all 3 end
                // unchecked.
                boolean anyChecked;
                if (mSwipeListView.getCheckedItemCount() > 0) {
                    anyChecked = true;
                } else {
                    anyChecked = false;
                }
                for (int i = 0; i < mSwipeListView.getCount(); i++) {
                    mSwipeListView.setItemChecked(i, !anyChecked);
                }
                updateActionBar();
            }
        });
        View copyImage = mBotomActionBar.findViewById(R.id.copyImage);
        copyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Document> documents = new ArrayList<Document>();
                // The positions are list positions, so they map to the filtered and sorted rows
                // through the adapter's getItem.
                SparseBooleanArray items = mSwipeListView.getCheckedItemPositions();


                for (int i = 0; i < items.size(); i++) {
                    // The array can keep entries for rows that were checked and then unchecked,
                    // with a value of false, so only true entries are collected.
                    if (items.valueAt(i)) {
                        documents.add((Document) mSwipeListView.getAdapter().getItem(items.keyAt(i)));
                    }

                }
                copyDocuments(documents);
            }
        });
        View deleteImage = mBotomActionBar.findViewById(R.id.deleteImage);
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Document> documents = new ArrayList<Document>();
                SparseBooleanArray items = mSwipeListView.getCheckedItemPositions();

                for (int i = 0; i < items.size(); i++) {
                    if (items.valueAt(i)) {
                        documents.add((Document) mSwipeListView.getAdapter().getItem(items.keyAt(i)));
                    }

                }
                deleteDocuments(documents);

            }
        });

        ImageView favoriteImage = (ImageView) mBotomActionBar.findViewById(R.id.favoriteImage);
        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Document> documents = new ArrayList<Document>();
                SparseBooleanArray items = mSwipeListView.getCheckedItemPositions();

                for (int i = 0; i < items.size(); i++) {
                    if (items.valueAt(i)) {
                        documents.add((Document) mSwipeListView.getAdapter().getItem(items.keyAt(i)));
                    }

                }
                addToFavorites(documents);
            }
        });

        ImageView shareImage = (ImageView) mBotomActionBar.findViewById(R.id.shareImage);
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Document> documents = new ArrayList<Document>();
                SparseBooleanArray items = mSwipeListView.getCheckedItemPositions();

                for (int i = 0; i < items.size(); i++) {
                    if (items.valueAt(i)) {
                        documents.add((Document) mSwipeListView.getAdapter().getItem(items.keyAt(i)));
                    }

                }
                shareDocuments(documents);
            }
        });


        // Sets the select/unselect icon to match the checked state before any results load.
        updateActionBar();
        // The search always starts from onCreateView, so each recreation of the view fetches the
        // results again.
        searchData(mSearchString, mSearchType, isRecent, rowsNumber);
        return v;
    }

    public void copyDocuments(ArrayList<Document> documents) {
        if (documents != null && documents.size() > 0) {
            // The selection is held in the shared CopyPasteManager instance, so a paste elsewhere
            // in the app can read it after this fragment is gone.
            CopyPasteManager.getInstanceSharedManager().setCopiedDocuments(documents);
            Toast.makeText(getActivity(), R.string.Files_copied, Toast.LENGTH_LONG).show();
        } else {
            // An empty or null list shows the same empty-selection message that deleteDocuments
            // uses.
            Toast.makeText(getActivity(), R.string.delete_documents_empty_list_error, Toast.LENGTH_LONG).show();
        }
    }

    public void shareDocuments(ArrayList<Document> documents) {
        if (mSwipeDocumentsListListner != null) {

            // The false flag is passed through to the host's share handler unchanged; the row
            // share button passes the same value.
            mSwipeDocumentsListListner.shareDocuments(documents, false);
        }

    }

    public void addToFavorites(ArrayList<Document> documents) {
        if (mSwipeDocumentsListListner != null) {
            mSwipeDocumentsListListner.addToFavorites(documents);
        } else {
            Toast.makeText(getActivity(), "Not implemented yet", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Position 0 maps to date, 1 to name and 2 to size. Any other position falls back to the date
     * comparator set before the switch.
     */
    public Comparator<SearchDocument> getSortComparator(int position) {
        Comparator<SearchDocument> comparator = SearchDocument.dateComparator;
        switch (position) {
            case 0:
                comparator = SearchDocument.dateComparator;
                break;
            case 1:
                comparator = SearchDocument.nameComparator;
                break;
            case 2:
                comparator = SearchDocument.sizeComparator;
                break;
        }
        return comparator;
    }

    /**
     * Re-runs the last stored query, so the setters above take effect here. It then refreshes the
     * select icon, because checked positions may now point to different rows.
     */
    public void update() {
        searchData(mSearchString, mSearchType, isRecent, rowsNumber);
        updateActionBar();
    }

    public void searchData(String searchString, int contentType, boolean isRecent, int numberOfRows) {
        // The dialog is dismissed only inside the response callbacks, and only while the fragment
        // is still added.
        showProgressDialog(null);

        if (isRecent) {
            ValtarenNetworkManager.getInstanceSharedManager().getRecentContent(contentType, numberOfRows,
                    new ResponseListener<ArrayList<SearchDocument>>(getActivity()) {
                        @Override
                        public void onResponse(NetworkManager.NetworkResult<ArrayList<SearchDocument>> response) {
                            // A response that arrives after the fragment is removed is dropped
                            // entirely, including dismissing the dialog, because views and
                            // getActivity() are no longer usable.
                            if (isAdded()) {
                                if (response.isSucces()) {
                                    // The response list replaces both the source and the filtered
                                    // lists, so the rows show unfiltered until the filter below
                                    // publishes.
                                    documentsSwipeListAdapter.setObjects(response.getResultObj());
                                    // The provider filter in effect before the response, for
                                    // example "5", is re-applied to the new rows.
                                    documentsSwipeListAdapter.getFilter().filter(String.valueOf(mFilterSpinner.getSelectedItemId()));
                                }
                                // This runs on failure too. In that case the provider entries are
                                // rebuilt from whatever rows the adapter is showing.
                                setDataToSpinner();
                                dismissProgressDialog();
                            }
                        }
                    });
        } else {
            ValtarenNetworkManager.getInstanceSharedManager().searchContent(searchString, contentType,
                    new ResponseListener<ArrayList<SearchDocument>>(getActivity()) {
                        @Override
                        public void onResponse(NetworkManager.NetworkResult<ArrayList<SearchDocument>> response) {
                            if (isAdded()) {
                                if (response.isSucces()) {
                                    // This is the same handling as the recent branch: replace the
                                    // rows, then re-apply the selected provider filter.
                                    documentsSwipeListAdapter.setObjects(response.getResultObj());
                                    documentsSwipeListAdapter.getFilter().filter(String.valueOf(mFilterSpinner.getSelectedItemId()));
                                }
                                setDataToSpinner();
                                dismissProgressDialog();
                            }
                        }
                    });
        }
    }

    public void setSearchString(String mSearchString) {
        this.mSearchString = mSearchString;
    }

    public void setSearchType(int mSearchType) {
        this.mSearchType = mSearchType;
    }

    public void setRecent(boolean isRecent) {
        this.isRecent = isRecent;
    }

    public void setRowsNumber(int rowsNumber) {
        this.rowsNumber = rowsNumber;
    }

    public void deleteDocuments(ArrayList<Document> documents) {
        if (documents != null && documents.size() > 0) {
            showProgressDialog(null);
            // Only this network call and the response message handling happen here; the rows in
            // the list are not changed by this method.
            ValtarenNetworkManager.getInstanceSharedManager().deleteDocuments(documents,
                    new ResponseListener(getActivity()) {

                        @Override
                        public void onResponse(NetworkManager.NetworkResult response) {
                            // The result is dropped if the fragment is no longer added, since the
                            // toasts need a live activity.
                            if (isAdded()) {
                                dismissProgressDialog();
                                if (response.isSucces()) {
                                    Toast.makeText(getActivity(), R.string.delete_documents_success, Toast.LENGTH_LONG).show();
                                } else {
                                    dismissProgressDialog();
                                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.delete_documents_empty_list_error, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The icon shows unselect when at least one row is checked, matching the toggle in the
     * unselection button, which unchecks all in that case.
     */
    public void updateActionBar() {
        ImageView unselectionImage = (ImageView) mBotomActionBar.findViewById(R.id.unselectionImage);
        if (mSwipeListView.getCheckedItemCount() > 0) {
            unselectionImage.setImageResource(R.drawable.unselect_action);
        } else {
            unselectionImage.setImageResource(R.drawable.select_action);
        }

    }

    /**
     * This adapter keeps two lists: objects, the full source, and filteredObjects, the rows shown.
     * getCount, getItem and getView read only filteredObjects, so the list passed to the
     * ArrayAdapter base does not drive what is displayed.
     */
    public class DocumentsSwipeListAdapter extends ArrayAdapter<SearchDocument> {

        private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
        private Context context;
        private int resource;
        private List<SearchDocument> objects, filteredObjects;

        /**
         * Both lists point to the same instance after this call, so a sort before the next filter
         * reorders the source list itself.
         */
        public void setObjects(List<SearchDocument> objects) {
            this.objects = objects;
            filteredObjects = this.objects;
            notifyDataSetChanged();
        }

        /**
         * Sorting happens in place on the shown rows. When they are the result of a filter, they
         * are a separate list from objects, and the source order is untouched.
         */
        public void sortData(Comparator<SearchDocument> comparator, boolean sortDirection) {
            if (filteredObjects != null) {
                Collections.sort(filteredObjects, sortDirection ? comparator : Collections.reverseOrder(comparator));
                notifyDataSetChanged();
            }
        }

        public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
            this.onCheckedChangeListener = onCheckedChangeListener;
        }

        /**
         * Both lists start as the same list that was passed in.
         */
        public DocumentsSwipeListAdapter(Context context, int resource, List<SearchDocument> objects) {
            super(context, resource, objects);
            this.filteredObjects = objects;
            this.objects = objects;
            this.context = context;
            this.resource = resource;
        }

        @Override
        public Filter getFilter() {
            // A fresh Filter is created on each call, so filter requests made through different
            // getFilter calls are not merged with each other.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults oReturn = new FilterResults();
                    ArrayList<SearchDocument> results = new ArrayList<SearchDocument>();
                    // -1 stays when the text is not a number, and matches neither branch below, so
                    // the result is an empty list.
                    int i = -1;
                    if (charSequence != null) {
                        try {
                            i = Integer.parseInt(charSequence.toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        if (objects != null && objects.size() > 0) {
                            // A positive id keeps rows whose provider id equals it exactly. Id 0
                            // copies every row, and a negative id yields an empty list.
                            if (i > 0) {
                                for (SearchDocument g : objects) {
                                    if (g.getUniqueProviderId() == i)
                                        results.add(g);
                                }
                            } else if (i == 0) {
                                results.addAll(objects);
                            }
                        }
                        // When the constraint is null, values stays unset, so publishResults
                        // stores null and getCount then reports 0 rows.
                        oReturn.values = results;
                    }
                    return oReturn;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // This runs on the UI thread after performFiltering finishes on a worker
                    // thread, so the swap of filteredObjects and the refresh happen together.
                    filteredObjects = (List<SearchDocument>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
            return filter;
        }

        @Override
        public int getCount() {
            // A null filtered list counts as empty rather than failing.
            return filteredObjects != null ? filteredObjects.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // The adapter must be attached to a SwipeListView, because the row's checkbox state is
            // read from that list's checked positions.
            SwipeListView swipeListView = (SwipeListView) parent;

            if (row == null) {
                // The context given to the constructor must be an Activity for this inflater to be
                // available.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(resource, parent, false);
            }


            SearchDocument document = filteredObjects.get(position);

            TextView docName = (TextView) row.findViewById(R.id.documentItemName);
            TextView documenSize = (TextView) row.findViewById(R.id.documentItemSize);
            TextView docDate = (TextView) row.findViewById(R.id.documentItemDate);
            TextView docFolder = (TextView) row.findViewById(R.id.folderPath);
            ImageView docImage = (ImageView) row.findViewById(R.id.documentItemImage);

            TextView providerName = (TextView) row.findViewById(R.id.providerName);
            providerName.setText(document.getAccount());

            ImageView providerIco = (ImageView) row.findViewById(R.id.providerImage);
            // The provider's color background and icon are looked up by its unique id through
            // Provider's static helpers.
            providerIco.setBackgroundDrawable(getResources().getDrawable(Provider.getColorId(document.getUniqueProviderId())));
            providerIco.setImageResource(Provider.getIcoId(document.getUniqueProviderId()));

            CheckBox checkBox = (CheckBox) row.findViewById(R.id.documentChecked);
            // The position is stored as a string tag so that the shared onCheckedChanged listener
            // knows which list row the box belongs to.
            checkBox.setTag(String.valueOf(position));
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
            // The listener is attached before the state is set. A recycled box whose old state
            // differs then fires with this row's tag and writes back the state it just read, so
            // nothing changes.
            checkBox.setChecked(swipeListView.isItemChecked(position));

            docImage.setImageResource(document.getIconId());
            docName.setText(document.getName());
            docDate.setText(document.getDateString());
            documenSize.setText(document.getStringSize());
            docFolder.setText(document.getFolder());
            ImageView documentDelete = (ImageView) row.findViewById(R.id.documentDelete);
            documentDelete.setTag(String.valueOf(position));
            documentDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String position = (String) view.getTag();
                    // The tag holds the position from the last bind, so the row's current document
                    // in the filtered list is the one deleted.
                    int pos = Integer.parseInt(position);
                    ArrayList<Document> doc = new ArrayList<Document>();
                    doc.add(getItem(pos));
                    deleteDocuments(doc);
                }
            });

            ImageView documentCopy = (ImageView) row.findViewById(R.id.documentCopy);
            documentCopy.setTag(String.valueOf(position));
            documentCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String position = (String) view.getTag();
                    int pos = Integer.parseInt(position);
                    ArrayList<Document> doc = new ArrayList<Document>();
                    doc.add(getItem(pos));
                    copyDocuments(doc);
                }
            });

            ImageView documentFavorite = (ImageView) row.findViewById(R.id.documentFavorite);
            documentFavorite.setTag(String.valueOf(position));
            documentFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String position = (String) view.getTag();
                    int pos = Integer.parseInt(position);
                    ArrayList<Document> doc = new ArrayList<Document>();
                    doc.add(getItem(pos));
                    addToFavorites(doc);
                }
            });

            ImageView documentShare = (ImageView) row.findViewById(R.id.documentShare);
            documentShare.setTag(String.valueOf(position));
            documentShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String position = (String) view.getTag();
                    int pos = Integer.parseInt(position);
                    ArrayList<Document> doc = new ArrayList<Document>();
                    doc.add(getItem(pos));
                    // Unlike shareDocuments, this calls the host directly; without a listener the
                    // tap does nothing.
                    if (mSwipeDocumentsListListner != null) {
                        mSwipeDocumentsListListner.shareDocuments(doc, false);
                    }
                }
            });

            return row;
        }


        @Override
        public SearchDocument getItem(int position) {
            return filteredObjects.get(position);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        String position = (String) compoundButton.getTag();
        int pos = Integer.parseInt(position);
        mSwipeListView.setItemChecked(pos, isChecked);
        updateActionBar();
    }

    private SpinnerFilterAdapter spinnerFilterAdapter;
    private ArrayList<Provider> currentDocsProviders = new ArrayList<Provider>();

    private Spinner mFilterSpinner;


    /**
     * Builds the list of distinct providers, keyed by unique provider id, from the rows the
     * adapter currently reports, keeping the account name of the first row seen for each id. For
     * rows with ids 3, 5, 3, the result is providers 3 and 5.
     */
    private void setDataToSpinner() {
        // The same list instance that the spinner adapter holds is cleared and refilled here, so
        // it is reused rather than replaced.
        currentDocsProviders.clear();
        for (int i = 0; i < documentsSwipeListAdapter.getCount(); i++) {
            Provider provider = new Provider();
            provider.setUniqueProviderId(documentsSwipeListAdapter.getItem(i).getUniqueProviderId());
            provider.setName(documentsSwipeListAdapter.getItem(i).getAccount());
            if (currentDocsProviders.size() != 0) {
                boolean isConsists = false;
                for (Provider prov : currentDocsProviders) {
                    // Each new row is checked against every provider collected so far, which keeps
                    // the first occurrence and drops repeats.
                    if (prov.getUniqueProviderId() == provider.getUniqueProviderId()) {
                        isConsists = true;
                        break;
                    }
                }
                if (!isConsists) {
                    currentDocsProviders.add(provider);
                }

            } else {
                currentDocsProviders.add(provider);
            }
        }
        if (currentDocsProviders == null)
            currentDocsProviders = new ArrayList<Provider>();
        // The spinner's own list is reset and redrawn, with "All items" still added in front by
        // the adapter.
        spinnerFilterAdapter.setObjects(currentDocsProviders);
    }

    /**
     * This spinner adapter puts a synthetic "All items" entry at position 0 and shifts the real
     * providers to positions 1 through n. getCount, getItemId and both view methods all apply this
     * offset of one.
     */
    public static class SpinnerFilterAdapter extends ArrayAdapter<Provider> {

        private Spinner parent;
        private Context context;
        private ArrayList<Provider> objects;

        public void setParent(Spinner parent) {
            this.parent = parent;
        }

        public void setObjects(ArrayList<Provider> objects) {
            this.objects = objects;
            notifyDataSetChanged();
        }

        public SpinnerFilterAdapter(Context context, int resource, ArrayList<Provider> objects) {
            super(context, resource, objects);
            this.objects = objects;
            this.context = context;
        }

        @Override
        public int getCount() {
            // One is added for the "All items" entry, so an empty or null provider list still
            // yields one row.
            return (objects == null ? 0 : objects.size()) + 1;
        }

        @Override
        public long getItemId(int i) {
            // Position 0 maps to id 0, which the list filter treats as keep all; position i maps
            // to the id of provider i-1.
            return i != 0 ? objects.get(i - 1).getUniqueProviderId() : 0;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.documents_filter_spinner_item, parent, false);
            }
            TextView label = (TextView) row.findViewById(R.id.spinnerItemText);

            ImageView providerIco = (ImageView) row.findViewById(R.id.providerImage);
            ToggleButton spinnerItemCheckBox = (ToggleButton) row.findViewById(R.id.spinnerItemCheckBox);
            // Rows other than 0 take the name and the color and icon, looked up by id, from
            // provider position-1.
            if (position != 0) {
                label.setText(objects.get(position - 1).getName());
                providerIco.setBackgroundDrawable(context.getResources().getDrawable(Provider.getColorId(objects.get(position - 1).getUniqueProviderId())));
                providerIco.setImageResource(Provider.getIcoId(objects.get(position - 1).getUniqueProviderId()));
                providerIco.setVisibility(View.VISIBLE);
            } else {
                providerIco.setImageDrawable(context.getResources().getDrawable(R.drawable.all));
                providerIco.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.all_selector));
                label.setText("All items");

            }
            int selected = this.parent.getSelectedItemPosition();
            // While "All items" is selected every toggle shows checked; otherwise only the
            // selected provider's row does.
            spinnerItemCheckBox.setChecked(selected == 0 || selected == position);
            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.documents_filter_spinner, parent, false);

            }
            ImageView imageView = (ImageView) row.findViewById(R.id.providerImage);
            if (position != 0) {
                // The closed spinner uses the provider's own icon and color ids, while the
                // dropdown looks them up by unique id through Provider's static helpers.
                imageView.setImageDrawable(context.getResources().getDrawable(objects.get(position - 1).getIcoId()));
                imageView.setBackgroundDrawable(context.getResources().getDrawable(objects.get(position - 1).getColorId()));

            } else {
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.all));
                imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.all_selector));
            }

            TextView label = (TextView) row.findViewById(R.id.spinnerItemText);
            if (position != 0) {
                label.setText(objects.get(position - 1).getName());
            } else {
                label.setText("All items");
            }

            return row;
        }
    }
}
