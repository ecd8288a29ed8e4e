/*
 * A two-button confirmation dialog whose title, message and button labels are set on the instance
 * before it is shown. onCreateDialog builds an AlertDialog from those fields, restores the texts
 * from the saved bundle on recreation, and routes button taps to the optional listener. onStart
 * enlarges both buttons once they exist. The listener is not saved, so after recreation a tap only
 * dismisses the dialog until the listener is set again.
 */
package core.valtaren.com.fragments.customClasses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

public class ConfirmDialog extends DialogFragment {

    private DialogInterface.OnClickListener mRightButtonListener;
    private DialogInterface.OnClickListener mLeftButtonListener;
    private String mRightButtonText = null;
    private String mLeftButtonText = null;
    private String mMessage;
    private String mTitle;
    /**
     * Passed to the AlertDialog builder; the override below hands it to DialogFragment too, which
     * applies its own flag to the dialog when shown.
     */
    private boolean mCancelable = true;
    /**
     * Public, so it can be assigned directly as well as through the setter; both button handlers
     * check it for null.
     */
    public ConfirmationDialogListner mConfirmationDialogListner;
    private static final int BUTTON_TEXT_SIZE = 16;
    /**
     * Bundle keys for the four texts, written in onSaveInstanceState and read in onCreateDialog.
     */
    private static final String TITLE = "TITLE";
    private static final String MESSAGE = "MESSAGE";
    private static final String RIGHT_BUTTON_TEXT = "RIGHT_BUTTON_TEXT";
    private static final String LEFT_BUTTON_TEXT = "LEFT_BUTTON_TEXT";
    
    /**
     * Non-static inner class, so creating one needs an enclosing ConfirmDialog instance.
     */
    public class DialogParams {
        public String title;
        public String message;
        public String positiveButtonText;
        public String negativeButtonText;
        public boolean cancelable = true;
    }

    public static interface ConfirmationDialogListner {
        void onCancelButtonClickListner();
        void onOkButtonClickListner();
    }    
    
    public void setmConfirmationDialogListner(ConfirmationDialogListner mConfirmationDialogListner) {
        this.mConfirmationDialogListner = mConfirmationDialogListner;
    }    
    
    public void setTitle(String title) {
    	mTitle = title;
    }
    
    public void setMessage(String message) {
    	mMessage = message;
    }
    
    /**
     * The right label goes to the positive button, which reports onOkButtonClickListner.
     */
    public void setRightButton(String title) {
    	mRightButtonText = title;
    }
    
    /**
     * The left label goes to the negative button, which reports onCancelButtonClickListner.
     */
    public void setLeftButton(String title) {
    	mLeftButtonText = title;
    }    
    
	@Override
	public void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
		super.setCancelable(cancelable);
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the saved texts replace the unset fields.
        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString(TITLE);
            mMessage = savedInstanceState.getString(MESSAGE);
            mRightButtonText = savedInstanceState.getString(RIGHT_BUTTON_TEXT);
            mLeftButtonText = savedInstanceState.getString(LEFT_BUTTON_TEXT);
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);   
        builder.setMessage(mMessage);
        // Null texts are passed through as they are; AlertDialog hides a button whose label is
        // empty or null.
        builder.setPositiveButton(mRightButtonText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   if(mConfirmationDialogListner != null) {
                		   mConfirmationDialogListner.onOkButtonClickListner();
                	   }
                   }
               });
        builder.setNegativeButton(mLeftButtonText, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   if(mConfirmationDialogListner != null) {
                		   mConfirmationDialogListner.onCancelButtonClickListner();
                	   }
                   }
               });
        builder.setCancelable(mCancelable);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(TITLE, mTitle);
        outState.putString(MESSAGE, mMessage);
        outState.putString(RIGHT_BUTTON_TEXT, mRightButtonText);
        outState.putString(LEFT_BUTTON_TEXT, mLeftButtonText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point

        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        
        
        // setTextSize with one argument uses scaled pixels, so 16 follows the user's font scale.
        positiveButton.setTextSize(BUTTON_TEXT_SIZE);
        negativeButton.setTextSize(BUTTON_TEXT_SIZE);
    }    
}
