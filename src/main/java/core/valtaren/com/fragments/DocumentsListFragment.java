/*
 * Lists the contents of a folder or account, read from the SD card or fetched through
 * ValtarenNetworkManager, inside a child list or grid fragment placed in R.id.documentsCollection.
 * Loading flows from updateDocumentsList to setSDCard or setAndCheckFolder, which fill the shared
 * myDocuments list, hand it to the current child, sort it by the spinner, and refresh the bottom
 * bar. The bottom bar holds one of two inflated layouts, chosen by whether any item is checked.
 * Copy and paste go through the CopyPasteManager singleton, and paste branches on where the
 * documents come from and where they go. The host activity must implement three listener
 * interfaces, and isLocal is kept across recreation.
 */
package core.valtaren.com.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import core.valtaren.com.R;
import core.valtaren.com.fragments.customClasses.ConfirmDialog;
import core.valtaren.com.fragments.customClasses.OnItemSelectedChangeListener;
import core.valtaren.com.fragments.customClasses.SortSpinner;
import core.valtaren.com.fragments.customClasses.SwipeDocumentsListListner;
import core.valtaren.com.localfiles.SDFileService;
import core.valtaren.com.models.Document;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.utils.CopyPasteManager;
import core.valtaren.com.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the check-change listener for both child fragments and as the swipe and is-local
 * delegate for the list child only, so row actions come back here and act on the current child and
 * the current account.
 */
public class DocumentsListFragment extends ValtarenBaseFragment implements CompoundButton.OnCheckedChangeListener,
        DocumentsCollectionFragment.IsLocalDelegate, SwipeDocumentsListListner {

    /**
     * Holds exactly one of mActionBarForUnSelected or mActionBarForSelected at a time;
     * updateActionBar removes all views and adds the right one.
     */
    private FrameLayout mBotomActionBar;

    /**
     * Comes from the activity in onAttach and is handed to both child fragments in onCreateView,
     * so replacing it after the view is created does not reach the children already built.
     */
    private AdapterView.OnItemClickListener documentClickListner;
    /**
     * Supplies the account and folder when the view is created, and the target folder for a
     * local-to-local paste; it is null between onDetach and the next onAttach.
     */
    private BaseFragment.GetDataFromActivity mGetDataFromActivity;

    /**
     * Both children are recreated on every onCreateView; the action bar handlers, filter and sort
     * always act on currentDocumentsCollectionFragment, whichever of the two is shown.
     */
    private DocumentsListCollectionFragment documentsListCollectionFragment;
    private DocumentsGridCollectionFragment documentsGridCollectionFragment;
    private DocumentsCollectionFragment currentDocumentsCollectionFragment;

    /**
     * Most actions call curentAccount.getUniqueProviderId() without a null check, so an account
     * must be set before the action bar is used; when curentFolder is also set, the folder wins as
     * the target of loads, folder creation and copies.
     */
    private DocumentAccount curentAccount;
    private Document curentFolder;
    private View mActionBarForUnSelected, mActionBarForSelected;
    private SortSpinner mSortSpinner;
    private EditText filterText;
    /**
     * Last loaded listing, cleared and refilled in place by setAndCheckFolder and reassigned by
     * setSDCard; uploads and checkDocsInFolder also read it to match names against the documents
     * already in the target.
     */
    private ArrayList<Document> myDocuments;
    /**
     * Defaults to the host activity; favorites, sharing and pasting into provider 166 are passed
     * on to it.
     */
    private SwipeDocumentsListListner mSwipeDocumentsListListner;
    /**
     * Receives the re-authorisation URL when the user confirms the dialog after a failed listing;
     * nothing happens on confirm if it was never set.
     */
    private StartActivityListener mStartActivityListner;
    private static final String IS_LOCAL_KEY = "IS_LOCAL_KEY";
    /**
     * Kept in a field rather than a local so the dialog callback reads the value built when the
     * failure arrived.
     */
    private String redirectOAuthUrl="";
    /**
     * True while browsing SD card files; it selects the date comparator, how folders are created
     * and documents deleted, and the direction of a paste. It is saved in onSaveInstanceState.
     */
    private boolean isLocal=false;

    /**
     * Must be set before onCreateView for the grid to be chosen at first display; without a
     * delegate the list is shown.
     */
    public void setViewModeDelegate(ViewModeDelegate viewModeDelegate) {
        mViewModeDelegate = viewModeDelegate;
    }

    private ViewModeDelegate mViewModeDelegate;

    /**
     * The value set here is replaced in onAttach and again cleared in onDetach.
     */
    @Override
    public void setGetDataFromActivity(BaseFragment.GetDataFromActivity getDataFromActivity) {
        mGetDataFromActivity = getDataFromActivity;
    }

    public void setStartActivityListner(StartActivityListener startActivityListner) {
        this.mStartActivityListner = startActivityListner;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException if the activity does not implement that interface,
        // so the host must implement all three.
        mGetDataFromActivity = (BaseFragment.GetDataFromActivity) activity;
        mSwipeDocumentsListListner = (SwipeDocumentsListListner) activity;
        documentClickListner = (AdapterView.OnItemClickListener) activity;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from another screen shows fresh contents and the
        // progress dialog opens each time.
        updateDocumentsList();
    }

    @Override
    public void onDetach() {
        // Clearing these stops the fragment keeping the old activity after it detaches; callbacks
        // that use them afterwards find null.
        mGetDataFromActivity = null;
        mSwipeDocumentsListListner = null;
        documentClickListner = null;
        super.onDetach();
    }

    /**
     * Implemented by whoever opens the renewal URL offered after a failed listing.
     */
    public interface StartActivityListener {
        void shouldStartActivityListener(String url);
    }
    /**
     * Lets the owner choose list or grid when the view is first created.
     */
    public interface ViewModeDelegate {
        boolean isGridView();
    }


    /**
     * Switches between list and grid at run time: the old child's selection is cleared first, then
     * the new child gets the current listing with the current filter and sort re-applied, and
     * finally replaces the old one in the container. Calling it before onCreateView leaves both
     * children null, so nothing happens beyond the field assignment.
     */
    public void setGridView(boolean gridView) {
        if (currentDocumentsCollectionFragment != null) {
            // The checked items live in the outgoing child; without clearing them the bar would
            // stay on the selected layout while the new child shows nothing checked.
            currentDocumentsCollectionFragment.selectAllItems(false);
            updateActionBar();
        }
        if (gridView) {
            currentDocumentsCollectionFragment = documentsGridCollectionFragment;

        } else {
            currentDocumentsCollectionFragment = documentsListCollectionFragment;
        }
        if (currentDocumentsCollectionFragment != null) {
            if (myDocuments != null) {
                currentDocumentsCollectionFragment.setObjects(myDocuments);
                // filterText and mSortSpinner exist only after onCreateView, so before that the
                // listing is set without filtering or sorting.
                if (filterText != null && mSortSpinner != null) {
                    // This dialog is closed only from the filter callback below.
                    showProgressDialog(null);
                    currentDocumentsCollectionFragment.filterDocuments(filterText.getText().toString(), new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            // Sorting waits for onFilterComplete because the filter finishes
                            // asynchronously; sorting earlier would order the unfiltered data. The
                            // direction is read from the spinner's adapter for the selected
                            // position.
                            currentDocumentsCollectionFragment.sortData(getSortComparator(mSortSpinner.getSelectedItemPosition()), ((SortSpinner.SpinnerSortAdapter)mSortSpinner.getAdapter()).getSortDirection(mSortSpinner.getSelectedItemPosition()));
                            dismissProgressDialog();
                        }
                    });
                }
            }
            // Uses the activity's fragment manager with no back stack entry, so Back does not undo
            // the mode switch; commit runs later, not at once.
            getActivity().getSupportFragmentManager().beginTransaction().
                    replace(R.id.documentsCollection, currentDocumentsCollectionFragment).disallowAddToBackStack().commit();
        }

    }

    /**
     * Affects only children created by a later onCreateView, since existing children got the old
     * listener.
     */
    public void setDocumentClickListner(AdapterView.OnItemClickListener documentClickListner) {
        this.documentClickListner = documentClickListner;

    }

    public void setCurentFolder(Document curentFolder) {
        this.curentFolder = curentFolder;
    }

    public void setCurentAccount(DocumentAccount curentAccount) {
        this.curentAccount = curentAccount;
    }


    /**
     * Builds both children, chooses one by the view mode delegate, wires the filter box, the sort
     * spinner and every action bar button, and starts with the unselected bar. The listing itself
     * is loaded later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Saved state overrides any value given through setLocal; the default false means
            // remote browsing.
            isLocal = savedInstanceState.getBoolean(IS_LOCAL_KEY, false);

        }
        View v = inflater.inflate(R.layout.documents_collection_fragment, container, false);

        documentsGridCollectionFragment = new DocumentsGridCollectionFragment();
        documentsGridCollectionFragment.setOnCheckedChangeListener(this);
        documentsGridCollectionFragment.setDocumentClickListner(documentClickListner);

        documentsListCollectionFragment = new DocumentsListCollectionFragment();
        documentsListCollectionFragment.setOnCheckedChangeListener(this);
        documentsListCollectionFragment.setDocumentClickListner(documentClickListner);
        documentsListCollectionFragment.setSwipeDocumentsListListner(this);
        documentsListCollectionFragment.setIsLocalDelegate(this);

        // When the activity interface is present its account and folder replace anything set
        // through setCurentAccount or setCurentFolder, including replacing them with null.
        if (mGetDataFromActivity != null) {
            curentAccount = mGetDataFromActivity.getDocumentAccount();
            curentFolder = mGetDataFromActivity.getFolder();
        }

        boolean isGrid = false;
        if (mViewModeDelegate != null) {
            isGrid = mViewModeDelegate.isGridView();
        }

        if (isGrid) {
            currentDocumentsCollectionFragment = documentsGridCollectionFragment;
        } else {
            currentDocumentsCollectionFragment = documentsListCollectionFragment;
        }
        // The child is placed with the activity's fragment manager, the same one setGridView uses,
        // so both replace the same container.
        getActivity().getSupportFragmentManager().beginTransaction().replace(
                R.id.documentsCollection, currentDocumentsCollectionFragment).disallowAddToBackStack().commit();

        // A fresh empty list on every view creation; setAndCheckFolder and setSDCard depend on it
        // being non-null.
        myDocuments = new ArrayList<Document>();
        mSortSpinner = (SortSpinner) v.findViewById(R.id.sortSpinner);
        filterText = (EditText) v.findViewById(R.id.filterText);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters by the whole current text and then re-sorts the result with
                // the spinner's current comparator and direction, so typing never loses the chosen
                // order.
                currentDocumentsCollectionFragment.filterDocuments(s.toString(), new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        currentDocumentsCollectionFragment.sortData(getSortComparator(mSortSpinner.getSelectedItemPosition()),((SortSpinner.SpinnerSortAdapter)mSortSpinner.getAdapter()).getSortDirection(mSortSpinner.getSelectedItemPosition()));
                    }
                });
            }
        });
        mSortSpinner.setAdapter(new SortSpinner.SpinnerSortAdapter(getActivity(), R.layout.documents_sort_spinner_item, getResources().getStringArray(R.array.sort_spinner_values)));
        // The custom listener adds isChecked to the usual selection callback; it is used as the
        // sort direction.
        mSortSpinner.SetOnItemSelectedChangeListener(new OnItemSelectedChangeListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id, boolean isChecked) {
                // Choosing a position or flipping its direction re-sorts the current child without
                // reloading.
                currentDocumentsCollectionFragment.sortData(getSortComparator(position),isChecked);
            }
        });

        mBotomActionBar = (FrameLayout) v.findViewById(R.id.bottomActionBar);
        // Both bars are inflated once with attachToRoot false, so they can be swapped in and out
        // of mBotomActionBar without being re-inflated.
        mActionBarForUnSelected = inflater.inflate(R.layout.documents_actionbar, mBotomActionBar, false);
        mActionBarForSelected = inflater.inflate(R.layout.documents_actionbar_selected_docs, mBotomActionBar, false);
        View selectionImage = mActionBarForUnSelected.findViewById(R.id.selectionImage);
        selectionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After selecting every item the bar switches to the selected layout, since the
                // checked count is now above zero.
                currentDocumentsCollectionFragment.selectAllItems(true);
                updateActionBar();
            }
        });
        View unselectionImage = mActionBarForSelected.findViewById(R.id.unselectionImage);
        unselectionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDocumentsCollectionFragment.selectAllItems(false);
                updateActionBar();
            }
        });
        View copyImage = mActionBarForSelected.findViewById(R.id.copyImage);
        copyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying takes the current child's selection at click time; an empty selection is
                // reported by copyDocuments.
                copyDocuments(currentDocumentsCollectionFragment.getSelectedItems());
            }
        });
        View createFolderImage = mActionBarForUnSelected.findViewById(R.id.createFolderImage);
        createFolderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFolder();
            }
        });

        View deleteImage = mActionBarForSelected.findViewById(R.id.deleteImage);
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDocuments(currentDocumentsCollectionFragment.getSelectedItems());
            }
        });

        View updateImage = mActionBarForUnSelected.findViewById(R.id.updateImage);
        updateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads and resets the bar; the listing arrives later and refreshes the bar
                // again.
                updateDocumentsList();
                updateActionBar();
            }
        });

        ImageView pasteImage = (ImageView) mActionBarForUnSelected.findViewById(R.id.pasteImage);
        pasteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied documents are read and the shared clipboard cleared before pasting,
                // so each copy can be pasted once; the bar is updated in between so the paste icon
                // turns inactive straight away.
                ArrayList<Document> docs = CopyPasteManager.getInstanceSharedManager().getCopiedDocuments();
                CopyPasteManager.getInstanceSharedManager().deleteCopiedDocuments();
                updateActionBar();
                pasteDocuments(docs);
            }
        });

        ImageView favoriteImage = (ImageView) mActionBarForSelected.findViewById(R.id.favoriteImage);
        favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favorites act on the current selection; local documents only get a message.
                addToFavorites(currentDocumentsCollectionFragment.getSelectedItems());
            }
        });
        ImageView shareImage = (ImageView) mActionBarForSelected.findViewById(R.id.shareImage);
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the fragment's isLocal so the receiver knows whether the files are on the
                // SD card.
                shareDocuments(currentDocumentsCollectionFragment.getSelectedItems(), isLocal);
            }
        });




        // Starts on the unselected bar; updateActionBar swaps it once items are checked.
        mBotomActionBar.addView(mActionBarForUnSelected);
        return v;
    }

    /**
     * Maps a spinner position to a comparator: 0 is date, using SD_DateComparator for local files
     * and fullDateComparator otherwise, 1 is name and 2 is size; any other position falls back to
     * dateComparator. For example position 2 returns sizeComparator whatever isLocal is.
     */
    public Comparator<? extends Document> getSortComparator(int position) {
        Comparator<? extends Document> comparator = Document.dateComparator;
        switch (position) {
            case 0:
                // By Date modified
                if (isLocal) {
                    comparator = Document.SD_DateComparator;
                } else {
                    comparator = Document.fullDateComparator;
                }
                break;
            case 1:
                // By Name
                comparator = Document.nameComparator;
                break;
            case 2:
                // By Size
                comparator = Document.sizeComparator;
                break;
            default:
                break;
        }
        return comparator;
    }

    public void setSwipeDocumentsListListner(SwipeDocumentsListListner swipeDocumentsListListner) {
        mSwipeDocumentsListListner = swipeDocumentsListListner;
    }

    /**
     * Loads the current target: a folder wins over an account, a local folder or an account named
     * "SDCard" is read from disk at once, and anything else is fetched and passed to
     * setAndCheckFolder. The progress dialog shown first is closed by setSDCard or
     * setAndCheckFolder.
     */
    public void updateDocumentsList() {
        showProgressDialog(null);
        if (curentFolder != null) {
            if (isLocal) {
                setSDCard(curentFolder.getFullPath());
            } else {
                ValtarenNetworkManager.getInstanceSharedManager().getDocumentsInFolder(curentFolder, new ResponseListener(getActivity()) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult response) {
                        // The response can come after the fragment was removed, when getActivity()
                        // returns null, so it is dropped unless the fragment is still added.
                        if (isAdded()) {
                            setAndCheckFolder(response);
                        }
                    }
                });
            }
        } else if (curentAccount != null) {
            // An account whose display name is exactly "SDCard" is read from disk even when
            // isLocal is false.
            if (curentAccount.getDisplayName().equals("SDCard")) {
                setSDCard(curentAccount.getFullPath());
            } else {
                ValtarenNetworkManager.getInstanceSharedManager().getDocumentsInDocumentAccount(curentAccount, new ResponseListener<ArrayList<Document>>(getActivity()) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult response) {
                        if (isAdded()) {
                            setAndCheckFolder(response);
                        }
                    }
                });
            }
        }


    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each check box carries its row index as a String tag; "3" checks or unchecks row 3, and
        // a tag that is not a decimal number throws NumberFormatException.
        String position = (String) buttonView.getTag();
        int pos = Integer.parseInt(position);
        currentDocumentsCollectionFragment.setItemChecked(pos, isChecked);
        updateActionBar();
    }

    /**
     * Refuses folder creation for provider 150 when no folder is open and for providers 165, 166
     * and 167 at all; otherwise it asks for a name and creates the folder on the SD card or
     * through the network. curentAccount is read on every path, so it must be non-null.
     */
    public void createFolder() {
        if (curentFolder == null && curentAccount.getUniqueProviderId() == 150) {
            Toast.makeText(getActivity(), R.string.sharepoint_creation_error_folder_message, Toast.LENGTH_SHORT).show();
        } else if (curentAccount.getUniqueProviderId() != 166 && curentAccount.getUniqueProviderId() != 167 && curentAccount.getUniqueProviderId() != 165) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle(R.string.create_folder_dialog_title);
            alert.setMessage(R.string.create_folder_dialog_message);

            // Set an EditText view to get user input
            final EditText input = new EditText(getActivity());
            alert.setView(input);

            alert.setPositiveButton(R.string.create_folder_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    // Only length is checked, so a name made of spaces is accepted while an empty
                    // name shows an error.
                    if (value.length() > 0) {
                        if (isLocal) {
                            if (curentFolder != null) {
                                // Local creation is synchronous; with no folder open, null is
                                // passed as the parent.
                                Utils.createFolderOnSDcard(curentFolder.getFullPath(), value);
                            } else {
                                Utils.createFolderOnSDcard(null, value);
                            }
                        } else {
                            if (curentFolder != null) {
                                // The success path reloads, and setAndCheckFolder then closes this
                                // dialog; the failure path closes it directly.
                                showProgressDialog(null);
                                ValtarenNetworkManager.getInstanceSharedManager().createFolder(value, curentFolder, new ResponseListener(getActivity()) {
                                    @Override
                                    public void onResponse(NetworkManager.NetworkResult response) {
                                        if (isAdded()) {
                                            if (response.isSucces()) {
                                                Toast.makeText(getActivity(), R.string.create_folder_dialog_success, Toast.LENGTH_LONG).show();
                                                updateDocumentsList();
                                            } else {
                                                dismissProgressDialog();
                                                Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                });
                            } else if (curentAccount != null) {
                                showProgressDialog(null);
                                ValtarenNetworkManager.getInstanceSharedManager().createFolder(value, curentAccount, new ResponseListener(getActivity()) {
                                    @Override
                                    public void onResponse(NetworkManager.NetworkResult response) {
                                        if (isAdded()) {
                                            if (response.isSucces()) {
                                                Toast.makeText(getActivity(), R.string.create_folder_dialog_success, Toast.LENGTH_LONG).show();
                                                updateDocumentsList();
                                            } else {
                                                dismissProgressDialog();
                                                Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Reached only when neither a folder nor an account is set.
                                Toast.makeText(getActivity(), R.string.create_folder_dialog_parent_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.create_folder_dialog_name_error, Toast.LENGTH_LONG).show();
                    }
                    // Runs right after the request is started rather than after it answers, so for
                    // a remote folder the listing is loaded once now and again from the success
                    // callback.
                    updateDocumentsList();
                    dialog.dismiss();
                }
            });

            alert.setNegativeButton(R.string.create_folder_dialog_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Canceled.
                    dialog.dismiss();
                }
            });
            alert.show();
        } else {
            Toast.makeText(getActivity(), R.string.create_folder_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Providers 165 and 167 only get a message; others must confirm in a ConfirmDialog shown with
     * the child fragment manager before doDeleteFunction deletes them.
     */
    @Override
    public void deleteDocuments(final ArrayList<Document> documents) {
        if (curentAccount.getUniqueProviderId() != 167 && curentAccount.getUniqueProviderId() != 165) {
            ConfirmDialog confirmDialog = new ConfirmDialog();
            confirmDialog.setMessage(getResources().getString(R.string.do_you_want_to_delete));
            confirmDialog.setRightButton(getResources().getString(R.string.yes));
            confirmDialog.setLeftButton(getResources().getString(R.string.no));
            confirmDialog.setmConfirmationDialogListner(new ConfirmDialog.ConfirmationDialogListner() {
                @Override
                public void onOkButtonClickListner() {
                    doDeleteFunction(documents);
                }

                @Override
                public void onCancelButtonClickListner() {

                }
            });
            confirmDialog.show(getChildFragmentManager(), null);
        } else {
            Toast.makeText(getActivity(), R.string.delete_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the selected bar when at least one item is checked and the unselected bar otherwise,
     * then sets the paste icon from the clipboard state. The paste icon lives in the unselected
     * bar, so it is updated even while hidden. Needs the views from onCreateView.
     */
    public void updateActionBar() {
        if (currentDocumentsCollectionFragment.getCheckedItemCount() > 0) {
            mBotomActionBar.removeAllViews();
            mBotomActionBar.addView(mActionBarForSelected);
        } else {
            mBotomActionBar.removeAllViews();
            mBotomActionBar.addView(mActionBarForUnSelected);
        }
        ImageView pasteImage;
        pasteImage = (ImageView) mActionBarForUnSelected.findViewById(R.id.pasteImage);
        if (CopyPasteManager.getInstanceSharedManager().isEmpty()) {
            // Making the icon unclickable stops the paste handler from running with an empty
            // clipboard.
            pasteImage.setClickable(false);
            pasteImage.setImageResource(R.drawable.paste_inactive_action);
        } else {
            pasteImage.setClickable(true);
            pasteImage.setImageResource(R.drawable.paste_active_action);
        }
    }

    /**
     * An empty list shows the empty-list message; providers 165 and 167 get a copy error;
     * otherwise the documents are put on the shared clipboard. In every non-empty case the
     * selection is cleared and the bar refreshed, which turns the paste icon active.
     */
    @Override
    public void copyDocuments(ArrayList<Document> documents) {
        if (documents.size() > 0) {
            if (curentAccount.getUniqueProviderId() != 167 && curentAccount.getUniqueProviderId() != 165) {
                if (isLocal) {
                    Toast.makeText(getActivity(), R.string.Files_copied, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.Files_copied, Toast.LENGTH_SHORT).show();
                }
                CopyPasteManager.getInstanceSharedManager().setCopiedDocuments(documents);
            } else {
                Toast.makeText(getActivity(), R.string.copy_error, Toast.LENGTH_SHORT).show();
            }
            currentDocumentsCollectionFragment.selectAllItems(false);
            updateActionBar();
        } else {
            Toast.makeText(getActivity(), R.string.delete_documents_empty_list_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Providers 165 and 167 refuse pasting. For provider 166 a paste means adding the documents to
     * favorites through the listener, refused if any document is local or already from provider
     * 166. Every other target goes to paste, which closes the progress dialog itself.
     */
    public void pasteDocuments(ArrayList<Document> documents) {
        showProgressDialog(null);
        if (curentAccount.getUniqueProviderId() != 165 && curentAccount.getUniqueProviderId() != 167) {
            if (curentAccount.getUniqueProviderId() == 166) {
                boolean canPaste = true;
                for (Document document : documents) {
                    // One blocking document rejects the whole batch; nothing is added.
                    if (document.isLocal() || document.getUniqueProviderId() == 166) {
                        canPaste = false;
                        break;
                    }
                }

                if (canPaste) {
                    if (mSwipeDocumentsListListner != null)
                        mSwipeDocumentsListListner.addToFavorites(documents);
                    updateDocumentsList();
                } else {
                    Toast.makeText(getActivity(), R.string.paste_to_shared, Toast.LENGTH_SHORT).show();
                }
                dismissProgressDialog();

            } else {
                paste(documents);
            }
        } else {
            Toast.makeText(getActivity(), R.string.paste_to_shared, Toast.LENGTH_SHORT).show();
            dismissProgressDialog();
        }


    }

    @Override
    public void shareDocuments(ArrayList<Document> documents, boolean IsLocal) {
        if (curentAccount.getUniqueProviderId() != 167 && curentAccount.getUniqueProviderId() != 165) {
            if (mSwipeDocumentsListListner != null) {
                mSwipeDocumentsListListner.shareDocuments(documents, isLocal);
            }
        } else {
            Toast.makeText(getActivity(), R.string.share_error, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void addToFavorites(ArrayList<Document> documents) {
        if (!isLocal) {
            if (curentAccount.getUniqueProviderId() != 166 && mSwipeDocumentsListListner != null) {
                mSwipeDocumentsListListner.addToFavorites(documents);
            }
        } else {
            Toast.makeText(getActivity(), R.string.not_implement_yet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDocumentItemClick(Document item) {

    }

    @Override
    public boolean isLocal() {
        return isLocal;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only isLocal is saved; account, folder and listing are taken from the activity again in
        // onCreateView and reloaded in onResume.
        outState.putBoolean(IS_LOCAL_KEY, isLocal);
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles a listing response: on success the documents replace myDocuments and are shown
     * sorted, with a message for an empty folder; on failure the "renewalUrl" field is read from
     * the JSON body and the user is asked whether to re-authorise. Expects getResultObj() to be
     * non-null on success.
     */
    public void setAndCheckFolder(NetworkManager.NetworkResult<ArrayList<Document>> response) {
        // Closed first so every outcome, including an empty result, leaves no dialog open.
        dismissProgressDialog();
        if (isAdded()) {
            if (response.isSucces()) {
                // Clearing and refilling keeps the same list object that the child fragments
                // already hold.
                myDocuments.clear();
                ArrayList<Document> documents = response.getResultObj();
                if (documents.size() > 0) {
                    myDocuments.addAll(documents);
                    currentDocumentsCollectionFragment.setObjects(myDocuments);
                    currentDocumentsCollectionFragment.sortData(getSortComparator(mSortSpinner.getSelectedItemPosition()), ((SortSpinner.SpinnerSortAdapter)mSortSpinner.getAdapter()).getSortDirection(mSortSpinner.getSelectedItemPosition()));
                } else {
                    // The cleared list is still set so the old contents disappear before the
                    // message.
                    currentDocumentsCollectionFragment.setObjects(myDocuments);
                    Toast.makeText(getActivity(), R.string.error_message_no_files_found, Toast.LENGTH_LONG).show();
                }
                updateActionBar();
            } else {
                try {
                    // optString returns an empty string when the key is absent, giving just
                    // "?mobile=true"; if the body is not JSON the field keeps its previous value
                    // and the dialog is still shown.
                    redirectOAuthUrl = new JSONObject(response.getResponseString()).optString("renewalUrl");
                    redirectOAuthUrl += "?mobile=true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ConfirmDialog confirmDialog = new ConfirmDialog();
                confirmDialog.setMessage(getResources().getString(R.string.http_error_invalid_oauth_token));
                confirmDialog.setRightButton(getResources().getString(R.string.yes));
                confirmDialog.setLeftButton(getResources().getString(R.string.no));
                confirmDialog.setmConfirmationDialogListner(new ConfirmDialog.ConfirmationDialogListner() {
                    @Override
                    public void onOkButtonClickListner() {
                        if (mStartActivityListner != null) {
                            mStartActivityListner.shouldStartActivityListener(redirectOAuthUrl);
                        }
                    }

                    @Override
                    public void onCancelButtonClickListner() {

                    }
                });
                if (getChildFragmentManager() != null) {
                    confirmDialog.show(getChildFragmentManager(), "");
                }
            }
        }
    }

    /**
     * Reads the folder from the SD card synchronously, marks every entry as local so paste treats
     * it as a local source, shows it with the spinner's sort and refreshes the bar.
     */
    public void setSDCard(String folederPath) {
        dismissProgressDialog();
        myDocuments.clear();
        myDocuments.addAll(SDFileService.getInstance().getFolder(folederPath));
        // myDocuments now refers to whatever setFilesToLocal returns, and that list is the one the
        // child receives.
        myDocuments = Document.setFilesToLocal(myDocuments, true);
        currentDocumentsCollectionFragment.setObjects(myDocuments);
        currentDocumentsCollectionFragment.sortData(getSortComparator(mSortSpinner.getSelectedItemPosition()),((SortSpinner.SpinnerSortAdapter)mSortSpinner.getAdapter()).getSortDirection(mSortSpinner.getSelectedItemPosition()));
        updateActionBar();
    }


    /**
     * Takes effect at the next load; a restored saved state replaces it in onCreateView.
     */
    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }


    /**
     * Uploads one document into folder. If a listed document has the same name its path is used so
     * that file is the target, the last match winning; otherwise the path is the folder's, taken
     * from getNdocurl for provider 166 and getFullPath for others, with "/" added when it is a
     * folder. For example a folder at "/Docs/Reports" gives "/Docs/Reports/".
     */
    public void uploadFileIntoFolderToServer(Document currentdoc, Document folder){
        String path = null;
        // A null document skips name matching and uses the folder path.
        if(currentdoc != null){
            for (Document document: myDocuments){
                if(document.getName().equals(currentdoc.getName())){
                    path = document.getFullPath();
                }
            }
        }
        if(path == null){
            if(folder.getUniqueProviderId() == 166){
                path = folder.getNdocurl();
            } else {
                path = folder.getFullPath();
            }
            if(folder.isFolder()){
                path += "/";
            }
        }
        // Success reloads the listing, and the name is shown only when the document is non-null.
        ValtarenNetworkManager.getInstanceSharedManager().uploadDocument(currentdoc, path, new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                if(isAdded()){
                    if(response.isSucces()){
                        updateDocumentsList();
                        if(currentdoc!=null){
                            Toast.makeText(getActivity(), "Document " + currentdoc.getName() + " uploaded to server", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    /**
     * Same name matching as uploadFileIntoFolderToServer against myDocuments, but it falls back to
     * the account root instead of a folder.
     */
    public void uploadFileToServer(Document currentDocument, DocumentAccount currentAccount){
        String path = null;
        if(currentDocument != null){
            for (Document document: myDocuments){
                if(document.getName().equals(currentDocument.getName())){
                    path = document.getFullPath();
                }
            }
        }
        // A matching entry's path is used as it is, to replace that file. Only the account root
        // gets a "/": "/Docs" gives "/Docs/".
        if(path == null){
                path = currentAccount.getFullPath() + "/";
        }
        ValtarenNetworkManager.getInstanceSharedManager().uploadDocument(currentDocument, path, new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                if(isAdded()){
                    if(response.isSucces()){
                        updateDocumentsList();
                        if(currentDocument!=null){
                            Toast.makeText(getActivity(), "Document " + currentDocument.getName() + " uploaded to server", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    /**
     * Sets the upload path of any document whose name is already listed, then copies the batch
     * into the account root. The callback closes the progress dialog before the isAdded check and
     * reloads on success.
     */
    private void copyDocumentsToDocumentAccount(ArrayList<Document> uploadDocuments) {
        checkDocsInFolder(uploadDocuments);
        ValtarenNetworkManager.getInstanceSharedManager().copyDocumentsToDocumentAccount(uploadDocuments, curentAccount, new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                dismissProgressDialog();
                if (isAdded()) {
                    if (response.isSucces()) {
                        Toast.makeText(getActivity(), R.string.copy_documents_success, Toast.LENGTH_SHORT).show();
                        updateDocumentsList();
                    } else {
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Same as copyDocumentsToDocumentAccount, but the batch is copied into curentFolder.
     */
    private void copyDocumentsToFolder(ArrayList<Document> uploadDocuments) {
        checkDocsInFolder(uploadDocuments);
        ValtarenNetworkManager.getInstanceSharedManager().copyDocumentsToFolder(uploadDocuments, curentFolder, new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                dismissProgressDialog();
                if (isAdded()) {
                    if (response.isSucces()) {
                        Toast.makeText(getActivity(), R.string.copy_documents_success, Toast.LENGTH_SHORT).show();
                        updateDocumentsList();
                    } else {
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Deletes after confirmation: null or empty input shows a message, local files are removed
     * synchronously with a plain "Error" message on failure, and remote documents are deleted
     * through the network with a progress dialog. Each success reloads the listing.
     */
    public void doDeleteFunction(ArrayList<Document> documents) {
        if (documents != null && documents.size() > 0) {
            if (isLocal) {
                if (Utils.deleteLocalFile(documents)) {
                    Toast.makeText(getActivity(), R.string.delete_documents_success, Toast.LENGTH_SHORT).show();
                    updateDocumentsList();
                } else {
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                }
            } else {
                showProgressDialog(null);
                ValtarenNetworkManager.getInstanceSharedManager().deleteDocuments(documents, new ResponseListener<ArrayList<Document>>(getActivity()) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult<ArrayList<Document>> response) {
                        dismissProgressDialog();
                        if (isAdded()) {
                            if (response.isSucces()) {
                                Toast.makeText(getActivity(), R.string.delete_documents_success, Toast.LENGTH_SHORT).show();
                                updateDocumentsList();
                            } else {
                                Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        } else {
            Toast.makeText(getActivity(), R.string.delete_documents_empty_list_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses by source and target: local to remote uploads each file, local to local copies on
     * the SD card, remote to local downloads, and remote to remote copies on the server. The
     * source is decided from the first document only, and an empty list does nothing.
     */
    private void paste(ArrayList<Document> documents) {
        if(documents.size() > 0){
            if(documents.get(0).isLocal()){
                if(!isLocal){
                    // Folders can't be uploaded
                    for(Document doc: documents){
                        if(doc.isFolder()){
                            dismissProgressDialog();
                            Toast.makeText(getActivity(), R.string.folder_upload_download_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // One upload per document, each opening the progress dialog again; each
                    // successful upload reloads the listing as well as the reload below.
                    for(Document doc: documents){
                        showProgressDialog(null);
                        if(curentFolder != null){
                            uploadFileIntoFolderToServer(doc, curentFolder);
                        } else if (curentAccount != null){
                            uploadFileToServer(doc, curentAccount);
                        }
                    }
                    updateActionBar();
                    updateDocumentsList();
                } else{
                    dismissProgressDialog();
                    // A local-to-local copy targets the activity's current folder, not
                    // curentFolder, or the account root when no folder is open.
                    // mGetDataFromActivity must be non-null here.
                    if (Utils.CopySDFilesToSD(mGetDataFromActivity.getFolder() != null ? mGetDataFromActivity.getFolder().getFullPath() : curentAccount.getFullPath(), documents)) {
                        Toast.makeText(getActivity(), R.string.copy_documents_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_on_copy_files, Toast.LENGTH_SHORT).show();
                    }
                    updateDocumentsList();
                    updateActionBar();
                }
            } else{
                if(isLocal){
                    // Folders can't be downloaded
                    for(Document doc: documents){
                        if(doc.isFolder()){
                            dismissProgressDialog();
                            Toast.makeText(getActivity(), R.string.folder_upload_download_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    String path;
                    // Downloads land in the open folder, or in the account root when none is open.
                    if(curentFolder == null){
                        path= curentAccount.getFullPath();
                    } else {
                        path = curentFolder.getFullPath();
                    }
                    ValtarenNetworkManager.getInstanceSharedManager().downloadDocumentsToSDcard(documents, path, new ResponseListener(getActivity()) {
                        @Override
                        public void onResponse(NetworkManager.NetworkResult response) {
                            // The dialog is closed for any answer; the listing and bar are
                            // refreshed only on success.
                            dismissProgressDialog();
                            if (isAdded()) {
                                if (response.isSucces()) {
                                    Toast.makeText(getActivity(), R.string.copy_documents_success, Toast.LENGTH_SHORT).show();
                                    updateDocumentsList();
                                    updateActionBar();
                                }
                            }
                        }
                    });
                } else{
                    // Strip the last three characters from paths of provider 166 documents
                    for (Document document : documents) {
                        if (document.getUniqueProviderId() == 166) {
                            // Only paths longer than three characters are trimmed, so "/Docs/abc"
                            // of nine characters becomes "/Docs/". The documents are changed in
                            // place.
                            if (document.getFullPath().length() > 3) {
                                document.setFullPath(document.getFullPath().substring(0, document.getFullPath().length() - 3));
                            }
                        }
                    }
                    // A folder target wins over the account; with neither set nothing is copied.
                    if(curentFolder != null){
                        copyDocumentsToFolder(documents);
                        updateActionBar();
                    } else if (curentAccount != null) {
                        copyDocumentsToDocumentAccount(documents);
                        updateActionBar();
                    }
                }
            }
        }
    }

    /**
     * For each document to upload whose name exactly matches a listed document, sets its upload
     * path to that document's full path, so the copy targets the existing entry. The outer loop
     * runs over the listing, so when several listed documents share a name the last one wins.
     * Documents with no match keep their upload path.
     */
    private void checkDocsInFolder(ArrayList<Document> uploadDocuments) {
        for (Document document : myDocuments) {
            for (Document doc: uploadDocuments) {
                if (document.getName().equals(doc.getName())) {
                    doc.setPathToUpload(document.getFullPath());
                }
            }
        }
    }
}
