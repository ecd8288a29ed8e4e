/*
 * Collects share options for a list of documents, sends them through the shared network manager,
 * and then sends two follow-up emails once the share returns an id. The host activity supplies the
 * documents and receives a success callback; both links are set up in onAttach. onCreateView
 * builds the form, fills recipient suggestions from the device contacts and reads the documents
 * once. The share button checks the recipient and calls shareDocuments. Each response callback
 * starts the next request, so the three calls run strictly in sequence, and later steps read the
 * field texts again at that moment.
 */
package core.valtaren.com.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import core.valtaren.com.R;
import core.valtaren.com.models.Document;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.user.UserMgr;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Implement the logic for sharing documents
 *
 */
public class ShareFragment extends BaseFragment {

	/**
	 * Callback to the host, fired only after the last email of the chain succeeds.
	 */
	public static interface OnSharedSuccess {
	    void onSharedListner();
	}	

	private ArrayList<Document> documentsToShare;
	/**
	 * Index of the chosen item in share_expiry_options. It stays 0 until the user picks, and
	 * shareDocuments maps 0 to "forever".
	 */
	private int selectedDuration = 0;
	private AutoCompleteTextView recipientName;
	private EditText commentsText;
	private CheckBox notifyCheckbox;
	private EditText passwordText;
	private TextView durationText;
    private GetDataFromActivity mGetDataFromActivity;
    private OnSharedSuccess mOnSharedSuccess; 	
	
	public void setGetDataFromActivity(GetDataFromActivity mGetDataFromActivity) {
		this.mGetDataFromActivity = mGetDataFromActivity;
	}
	
	public void setOnSharedSuccess(OnSharedSuccess mOnSharedSuccess) {
		this.mOnSharedSuccess = mOnSharedSuccess;
	}		
	
	/**
	 * The casts require the host activity to implement both interfaces, or attaching throws
	 * ClassCastException; the setters above can replace either afterwards.
	 */
	@Override
	public void onAttach(Activity activity) {
		mGetDataFromActivity = (GetDataFromActivity) activity;
		mOnSharedSuccess = (OnSharedSuccess) activity;		
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		// Cleared so callbacks arriving after detach don't reach the old activity; sendMessageToMe
		// checks for null.
		mGetDataFromActivity = null;
		mOnSharedSuccess = null;		
		super.onDetach();
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.share_fragment, container, false);
		
		recipientName = (AutoCompleteTextView) v.findViewById(R.id.recipientName);
		// The contact emails are queried once per view creation, on the calling thread.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, getUserContactEmails());
		recipientName.setAdapter(adapter);
		
		durationText = (TextView) v.findViewById(R.id.duration);
		commentsText = (EditText) v.findViewById(R.id.comments);

		durationText.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getResources().getString(R.string.select_duration));
				builder.setItems(R.array.share_expiry_options, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   	// which is the tapped item's position, so the label shown and the
			        	   	// value later sent come from the same index.
			        	   	selectedDuration = which;
			        		String[] duration_array = getResources().getStringArray(R.array.share_expiry_options);
			        		durationText.setText(duration_array[selectedDuration]);
			           }
			    });
			    builder.show();
			}
		});
		
		notifyCheckbox = (CheckBox) v.findViewById(R.id.notifyCheckbox);
		passwordText = (EditText) v.findViewById(R.id.password);
		
		Button shareButton = (Button) v.findViewById(R.id.shareButton);

		// Documents are fetched once here; later changes in the activity are not seen by this
		// fragment.
		if(mGetDataFromActivity != null) {
			documentsToShare = mGetDataFromActivity.getDocs();
		} else {
			documentsToShare = new ArrayList<Document>();
		}
		
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBaseActivity().hideKeyboard();
				// An empty recipient stops here with a toast; any other text, even spaces, goes on
				// to the share.
				if("".equals(recipientName.getText().toString())) {
					getBaseActivity().hideKeyboard();					
					Toast toast = new Toast(getActivity());
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					Toast.makeText(getActivity(), R.string.enter_recipient_message, Toast.LENGTH_LONG).show();
					return;
				}

				shareDocuments();				
			}
		});
		
		return v;
	}

	void shareDocuments() {
		String expirationDays;
		// Maps the picked index to a day count sent as text. For example, the third item (which 2)
		// sends "7", and index 0 or any value outside 1–4 sends "forever".
		switch(selectedDuration) {
		case 1:
			expirationDays = "1";
			break;
		case 2:
			expirationDays = "7";
			break;
		case 3:
			expirationDays = "30";
			break;
		case 4:
			expirationDays = "365";
			break;
		default:
			expirationDays = "forever";
		}		
		
		// The chain runs share, then the email to the recipient, then the email to the user. The
		// progress dialog started here is dismissed in the last step, or in the step that fails.
		showProgressDialog(null);
		ValtarenNetworkManager.getInstanceSharedManager().shareDocuments(documentsToShare, 
				                        recipientName.getText().toString(), 
				                        expirationDays, 
				                        passwordText.getText().toString(), 
				                        notifyCheckbox.isChecked(), 
				                        commentsText.getText().toString(), 
				                        new ResponseListener(getActivity()) {
			@Override
			public void onResponse(NetworkManager.NetworkResult response){
				// The reply can arrive after the fragment was removed; returning early avoids
				// using a null activity.
				if(!isAdded())
		    		return;

	            if(response.isSucces()) {
					String keyToShare = "";
					try {
						JSONObject obj = new JSONObject(response.getResponseString());
						// If the body isn't JSON or lacks shareId, the exception is printed and
						// keyToShare keeps its initial value, yet the chain still goes on.
						keyToShare = obj.getString("shareId");
					}catch(JSONException e) {
						e.printStackTrace();
					}
					
					String nameOfDocs = "";
					// Joins the names with ", " and then trims the last two characters; for
					// example, "a" and "b" give "a, b, " and then "a, b".
					for(Document doc : documentsToShare) {
						nameOfDocs += doc.getName() + ", ";
					}
					nameOfDocs = nameOfDocs.substring(0, nameOfDocs.length() - 2);

					sendMessageToSender(nameOfDocs, keyToShare);

	            } else {
					// A failed share ends the chain here, so the progress dialog must be dismissed
					// on this path.
					dismissProgressDialog();
					Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
	            }				
			}			
		});

	}
	
	/**
	 * Reads the email data column of every contact row passing the selection into an array for the
	 * autocomplete adapter; duplicates are kept.
	 */
	public String[] getUserContactEmails() {
		ArrayList<String> list= new ArrayList<String>();
		ContentResolver cr = getActivity().getContentResolver();
		String filter = "data1 NOT LIKE ''";
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.DATA}, 
		        filter, null, null);
		if (cur.moveToFirst()) {
		    do {
		        list.add(cur.getString(0));
		    } while (cur.moveToNext());
		}    
		// The cursor is released before the array is built, since only the copied strings are
		// needed.
		cur.close();

		String[] emails = new String[list.size()];
		emails = list.toArray(emails);
		return emails;
	}

	/**
	 * Second step: passes the recipient first, then the user's own email and first name from
	 * UserMgr; only success moves on to sendMessageToMe.
	 */
	private void sendMessageToSender(final String nameOfDocs, final String keyToShare) {
		ValtarenNetworkManager.getInstanceSharedManager().sendEmailToSender(new ResponseListener(getActivity()) {
			@Override
			public void onResponse(NetworkManager.NetworkResult response){
				if(!isAdded())
		    		return;

				if(response.isSucces()) {
					sendMessageToMe(nameOfDocs, keyToShare);
	            } else {
					dismissProgressDialog();
					Toast.makeText(getActivity(), R.string.share_cancel_message, Toast.LENGTH_SHORT).show();
	            }
			}

		}, recipientName.getText().toString(), 
           UserMgr.getInstance().getUserInfo().getEmail(), nameOfDocs, keyToShare, 
           commentsText.getText().toString(), 
           UserMgr.getInstance().getUserInfo().getFirstName(), 
           passwordText.getText().toString());
	}
	
	/**
	 * Final step: the two addresses swap order from the previous step and the notify flag is
	 * added; both outcomes dismiss the progress dialog.
	 */
	private void sendMessageToMe(final String nameOfDocs, final String keyToShare) {
		ValtarenNetworkManager.getInstanceSharedManager().sendEmailToMe(new ResponseListener(getActivity()) {

			@Override
			public void onResponse(NetworkManager.NetworkResult response){
				if(!isAdded())
		    		return;

				dismissProgressDialog();
	            if(response.isSucces()) {
					Toast.makeText(getActivity(), R.string.share_ok_message, Toast.LENGTH_SHORT).show();
					// Null after detach, or when the setter cleared it.
					if(mOnSharedSuccess != null) {
						mOnSharedSuccess.onSharedListner();
					}
	            } else {
					Toast.makeText(getActivity(), R.string.share_cancel_message, Toast.LENGTH_SHORT).show();
	            }				
			}

		}, UserMgr.getInstance().getUserInfo().getEmail(), recipientName.getText().toString(), nameOfDocs, keyToShare, 
		commentsText.getText().toString(), UserMgr.getInstance().getUserInfo().getFirstName(), 
		notifyCheckbox.isChecked(), passwordText.getText().toString());		
	}

}
