/*
 * Builds the home screen: a grid of the user's document accounts is placed as a header above an
 * expandable list with two fixed sections, recent documents and favorite documents. Each resume
 * shows a progress dialog and starts the network requests. The accounts response refills the
 * shared myDocumentsAccounts list, pushes it into the grid adapter and then requests favorites,
 * because favorites are looked up through the account with the favorite provider id. Recent and
 * favorite responses each replace their matching section list in the list adapter. The host
 * activity receives grid taps and section taps through two listeners that are captured in onAttach
 * and cleared in onDetach.
 */
package core.valtaren.com.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import core.valtaren.com.R;
import core.valtaren.com.models.Content;
import core.valtaren.com.models.Document;
import core.valtaren.com.models.SearchDocument;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.provider.DocumentAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class HomeFragment extends ValtarenBaseFragment {

    /**
     * Bundle keys under which onSaveInstanceState stores the account list and the recent list.
     */
    private static final String MY_DOCUMENTS_ACCOUNTS = "myDocumentsAccounts";
    private static final String MY_RECENT_DOCUMENTS = "myRecentDocuments";
    /**
     * Shared with the grid adapter's superclass storage and refilled in place by the accounts
     * response, so it is created in onCreateView before any request can arrive.
     */
    private ArrayList<DocumentAccount> myDocumentsAccounts;
    private ArrayList<SearchDocument> recentDocuments = new ArrayList<>();
    private ArrayList<Document> favoriteDocuments = new ArrayList<>();
    public  HeaderGridViewAdapter headerGridViewAdapter;
    private DocumentListWidthHeadersAdapter documentListWidthHeadersAdapter;
    private TextView hederSeeAllButton;

    /**
     * Implemented by the host activity. The section is the group index in the document list: 0 for
     * recent and 1 for favorites, given the insertion order in onCreateView.
     */
    public interface OnSectionClick {
        void sectionClicked(int section);
    }

    private OnSectionClick onSectionClickListenerActivity;
    private AdapterView.OnItemClickListener providerClickListner;
    private Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the host activity implements
        // AdapterView.OnItemClickListener and OnSectionClick.
        providerClickListner = (AdapterView.OnItemClickListener) activity;
        onSectionClickListenerActivity = (OnSectionClick) activity;
        this.activity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads accounts, recent documents and favorite documents each time the fragment
        // resumes, so returning to the screen refreshes it.
        updateUserFilesAndAccounts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_fragment, container, false);
        ExpandableListView mListView = (ExpandableListView) v.findViewById(R.id.homeListView);

        // The header is inflated with no parent because addHeaderView attaches it to the list.
        View header = inflater.inflate(R.layout.home_page_header,null);

        hederSeeAllButton = (TextView)header.findViewById(R.id.hederSeeAllButton);
        hederSeeAllButton.setSelected(false);
        hederSeeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A numElements above zero means the grid is capped. The tap then uncaps it with
                // -1, after which getCount returns the full list size, and the button offers to
                // roll up; otherwise the cap of six is restored.
                if (headerGridViewAdapter.getNumElements() > 0) {
                    headerGridViewAdapter.setNumElements(-1);
                    hederSeeAllButton.setText(R.string.home_heder_roll_up_all_button);
                }else{
                    headerGridViewAdapter.setNumElements(6);
                    hederSeeAllButton.setText(R.string.home_heder_see_all_button);
                }
            }
        });

        GridView headerGridView = (GridView) header.findViewById(R.id.headerGridView);
        mListView.addHeaderView(header);
        myDocumentsAccounts = new ArrayList<DocumentAccount>();
        headerGridView.setNumColumns(3);
        headerGridViewAdapter = new HeaderGridViewAdapter(activity, R.layout.provider_grid_item, myDocumentsAccounts);
        // The grid starts capped at six tiles, which is two rows of three.
        headerGridViewAdapter.setNumElements(6);
        headerGridView.setAdapter(headerGridViewAdapter);
        headerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Forwards the grid tap unchanged, so position indexes the adapter's account list.
                // The listener is null after onDetach, and then the tap is dropped.
                if (providerClickListner!=null){
                    providerClickListner.onItemClick(parent,view,position,id);
                }
            }
        });

        // LinkedHashMap keeps insertion order, and the adapter reads its section order from the
        // keys, so recent becomes group 0 and favorites group 1.
        LinkedHashMap<String, List<Document>> docsCollection = new LinkedHashMap<String, List<Document>>();
        docsCollection.put(getResources().getString(R.string.home_recent_documents), new ArrayList<Document>());
        docsCollection.put(getResources().getString(R.string.home_favorite_documents), new ArrayList<Document>());
        documentListWidthHeadersAdapter = new DocumentListWidthHeadersAdapter(
                activity, docsCollection);

        documentListWidthHeadersAdapter.setOnSectionClickListener(onSectionClickListenerActivity);
        mListView.setAdapter(documentListWidthHeadersAdapter);
        // A tap on any document row reports only its section index, not the document. Returning
        // true means the list does no further handling.
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (onSectionClickListenerActivity!=null) {
                    onSectionClickListenerActivity.sectionClicked(groupPosition);
                }
                return true;
            }
        });
        // Consuming group clicks stops sections from collapsing, and getGroupView also expands
        // every group it draws.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        // Resets both adapters to empty lists so no stale tiles or rows appear before the network
        // responses arrive.
        headerGridViewAdapter.setObjects(new ArrayList<DocumentAccount>());
        documentListWidthHeadersAdapter.setRecentDocuments(new ArrayList<Document>());
        documentListWidthHeadersAdapter.setFavoriteDocuments(new ArrayList<Document>());
        return v;

    }


    /**
     * Adapter for the account grid. getCount and getView read its own objects field rather than
     * the ArrayAdapter storage, so setObjects is how new data reaches the grid.
     */
    public class HeaderGridViewAdapter extends ArrayAdapter<DocumentAccount> {

        private List<DocumentAccount> objects;
        private Context context;
        private int resource;
        /**
         * The maximum number of tiles shown; any value of zero or below means there is no cap.
         */
        private int numElements = -1;

        public void setObjects(List<DocumentAccount> objects) {
            this.objects = objects;
            notifyDataSetChanged();
        }

        /**
         * Scans the current accounts linearly. If several accounts match, the last one wins; the
         * result is null when the list is null or holds no match.
         */
        public DocumentAccount getFavoriteAccount(){
            DocumentAccount documentAccount = null;
            if (objects != null){
                for (DocumentAccount da : objects){
                    if (da.getUniqueProviderId() == 166){ // Favorite Document Provider ID
                        documentAccount = da;
                    }
                }
            }
            return  documentAccount;
        }

        public HeaderGridViewAdapter(Context context, int resource, List<DocumentAccount> objects) {
            super(context, resource, objects);
            this.context = context;
            this.objects = objects;
            this.resource = resource;
        }

        public void setNumElements(int num) {
            numElements = num;
            notifyDataSetChanged();
        }

        public int getNumElements() {
            return numElements;
        }

        @Override
        public int getCount() {
            // Example: with 10 accounts and numElements 6 the count is 6; with numElements -1, or
            // with only 4 accounts, the count is the list size.
            int count = 0;
            if (objects != null) {
                if ((numElements > 0) && (objects.size() > numElements)) {
                    count = numElements;
                } else {
                    count = objects.size();
                }

            }
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(resource, parent, false);
            }

            float verticalSpacing = getResources().getDimension(R.dimen.header_gridview_vertical_spacing);  //our desired vertical spacing
            float sideMargin = getResources().getDimension(R.dimen.home_table_side_margin);      //our desired side margins
            int numColumns= ((GridView)parent).getNumColumns();
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);


            // Splits the screen width into equal tiles, using the spacing value as the gap between
            // columns. Example: a 1080 px display, side margin 16, spacing 8 and 3 columns gives
            // (1080 - 32 - 16) / 3 = 344 px per tile.
            int widthOfElement = (int) ((point.x - 2*sideMargin - (numColumns-1)*verticalSpacing)/numColumns);

            // Width and height are set to the same value, so every tile is square.
            row.setLayoutParams(new AbsListView.LayoutParams(widthOfElement,widthOfElement));

            // The position stays inside objects because getCount never exceeds its size.
            DocumentAccount account = objects.get(position);
            TextView textViewTitle = (TextView) row.findViewById(R.id.providerName);
            ImageView imageViewIco = (ImageView) row.findViewById(R.id.providerImage);
            textViewTitle.setText(account.getDisplayName());

            imageViewIco.setImageResource(account.getIcoId());
            View backView =  row.findViewById(R.id.providerItem);
            // Each account supplies its own background, icon and text colour resource ids.
            backView.setBackgroundDrawable(getResources().getDrawable(account.getColorId()));
            textViewTitle.setTextColor(getResources().getColor(account.getTextColorId()));

            return row;

        }
    }


    /**
     * Adapter for the document sections. T is the element type of the section lists, and each
     * child row is cast to Document when it is drawn.
     */
    public class DocumentListWidthHeadersAdapter<T> extends BaseExpandableListAdapter {
        /**
         * Caps each section at three rows, however many documents its list holds.
         */
        private int MAX_DOC_NUMBER = 3;           // documents per section.

        private HashMap<String, List<T>> documentCollections;
        private String[] sections;
        private Context context;
        private OnSectionClick onSectionClickListenerList;

        public void setOnSectionClickListener(OnSectionClick onSectionClickListener) {
            this.onSectionClickListenerList = onSectionClickListener;
        }

        @SuppressWarnings("unchecked")
        public DocumentListWidthHeadersAdapter(Context context, HashMap<String, List<Document>> objects) {
            super();
            this.context = context;
            // HashMap.clone is shallow, so the adapter gets its own map but shares the section
            // lists. Later setter calls replace entries only in this copy.
            this.documentCollections = (HashMap<String, List<T>>) objects.clone();
            Set<String> keys = objects.keySet();
            // Section titles are fixed here from the key order. The setters only swap lists under
            // these same keys, so getGroupCount stays at the number of keys passed in.
            this.sections = keys.toArray(new String[keys.size()]);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return documentCollections.get(sections[groupPosition]).get(childPosition);
        }

        @SuppressWarnings("unchecked")
        public void setRecentDocuments(ArrayList<T> docs) {
            // Replaces the recent section's list under its title key and redraws. The map holds
            // the passed list itself, so later changes to docs show up on the next redraw.
            documentCollections.put(getResources().getString(R.string.home_recent_documents), docs);
            notifyDataSetChanged();
        }
        @SuppressWarnings("unchecked")
        public void setFavoriteDocuments(ArrayList<T> docs) {
            documentCollections.put(getResources().getString(R.string.home_favorite_documents), docs);
            notifyDataSetChanged();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every child and group id is 0, which matches hasStableIds returning false.
            return 0;
        }

        @Override
        public int getGroupCount() {
            return sections.length;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A missing list counts as empty. Example: 5 favorites are shown as 3 rows, and 2
            // favorites as 2 rows.
            List<T> documents = documentCollections.get(sections[groupPosition]);
            int realSize = 0;
            if (documents != null) {
                realSize = documents.size();
            }
            if (realSize > MAX_DOC_NUMBER) {
                realSize = MAX_DOC_NUMBER;
            }
            return realSize;

        }

        @Override
        public Object getGroup(int groupPosition) {
            return sections[groupPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.document_list_section, parent, false);
            }

            TextView headerLabel = (TextView) row.findViewById(R.id.sectionLabel);
            TextView seeAll = (TextView) row.findViewById(R.id.textView2);
            // The group index is stored in the tag as a string and parsed back on click, so the
            // activity learns which section's see-all link was tapped.
            seeAll.setTag(String.valueOf(groupPosition));
            seeAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String position = (String)v.getTag();
                    int pos = Integer.parseInt(position);

                    if (onSectionClickListenerList!=null) {
                        onSectionClickListenerList.sectionClicked(pos);
                    }
                }
            });

            headerLabel.setText(sections[groupPosition]);


            // Expanding the group while drawing it keeps every section open. Together with the
            // consuming group click listener, this means the user cannot collapse a section.
            ExpandableListView mExpandableListView = (ExpandableListView) parent;
            mExpandableListView.expandGroup(groupPosition);

            return row;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.document_list_item, parent, false);
            }

            // childPosition is below getChildrenCount, so it is at most index 2 of the section
            // list.
            final T document = documentCollections.get(sections[groupPosition]).get(childPosition);
            TextView docName = (TextView) row.findViewById(R.id.documentItemName);
            TextView docDate = (TextView) row.findViewById(R.id.documentItemDate);
            ImageView docImage = (ImageView) row.findViewById(R.id.documentItemImage);

            Document doc = (Document)document;

            docImage.setImageResource(doc.getIconId());
            docName.setText(doc.getName());
            docDate.setText(doc.getDateString());

            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * The callback dismisses the progress dialog even when the request fails. Only while attached
     * and on success does it refill the shared list in place and chain the favorites request,
     * which needs the favorite account from that list.
     */
    public void getUserDocuments(Activity activity) {

        ValtarenNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false, new ResponseListener<ArrayList<DocumentAccount>>(activity) {
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<DocumentAccount>> response) {
                dismissProgressDialog();
                if (isAdded() && response.isSucces()) {
                    myDocumentsAccounts.clear();
                    myDocumentsAccounts.addAll(response.getResultObj());
                    headerGridViewAdapter.setObjects(myDocumentsAccounts);

                    getFavoriteDocs(activity);
                }
            }
        });

    }


    public void getRecentDocs(Activity activity) {
        // Asks for up to 3 recent documents, matching the three rows a section shows. The response
        // replaces recentDocuments and the adapter's recent section.
        ValtarenNetworkManager.getInstanceSharedManager().getRecentContent(Content.TYPE_DOCUMENT, 3, new ResponseListener<ArrayList<SearchDocument>>(activity){
            @Override
            public void onResponse(NetworkManager.NetworkResult<ArrayList<SearchDocument>> response) {
                if (isAdded() && response.isSucces()) {
                    recentDocuments = response.getResultObj();
                    documentListWidthHeadersAdapter.setRecentDocuments(recentDocuments);
                }
            }

        });
    }

    public void getFavoriteDocs(Activity activity) {

        // Does nothing unless the grid adapter already holds an account with the favorite provider
        // id. If it does, the response list replaces the favorite section.
        DocumentAccount docAc = headerGridViewAdapter.getFavoriteAccount();

        if ( docAc != null ) {
            ValtarenNetworkManager.getInstanceSharedManager().getDocumentsInDocumentAccount(docAc, new ResponseListener<ArrayList<Document>>(activity){
                @Override
                public void onResponse(NetworkManager.NetworkResult<ArrayList<Document>> response) {
                    if (isAdded() && response.isSucces()) {
                        favoriteDocuments = response.getResultObj();
                        documentListWidthHeadersAdapter.setFavoriteDocuments(favoriteDocuments);
                    }
                }

            });
        }


    }


    private void updateUserFilesAndAccounts() {
        // Runs only while attached. The direct getFavoriteDocs call uses whatever accounts the
        // grid already holds, which after onCreateView is an empty list, so on the first load
        // favorites arrive through the accounts callback instead.
        if (activity != null) {
            showProgressDialog(null);
            getUserDocuments(activity);
            getRecentDocs(activity);
            getFavoriteDocs(activity);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes any open progress dialog and drops the activity references. The click handlers
        // check these references for null, and updateUserFilesAndAccounts skips its requests while
        // activity is null.
        dismissProgressDialog();
        providerClickListner = null;
        onSectionClickListenerActivity = null;
        activity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // A list is stored only when it is non-empty, so an empty or unloaded list leaves its key
        // absent from the bundle.
        if (myDocumentsAccounts !=null && myDocumentsAccounts.size() > 0) {
            outState.putParcelableArrayList(MY_DOCUMENTS_ACCOUNTS, myDocumentsAccounts);
        }
        if (recentDocuments !=null && recentDocuments.size() > 0) {
            outState.putParcelableArrayList(MY_RECENT_DOCUMENTS, recentDocuments);
        }
        super.onSaveInstanceState(outState);
    }
}
