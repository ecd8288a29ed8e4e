package core.valtaren.com.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import core.valtaren.com.activities.BaseActivity;
import core.valtaren.com.models.Document;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.provider.Provider;

import java.util.ArrayList;

public class BaseFragment extends Fragment {

   public BaseActivity getBaseActivity(){
       FragmentActivity activity = super.getActivity();
       if(activity instanceof BaseActivity){
           activity = (BaseActivity)activity;
       }
       else{
           activity = null;
       }
       return (BaseActivity)activity;
   }

   public void showProgressDialog(String message){
       BaseActivity baseActivity = this.getBaseActivity();
       if(baseActivity!=null){
           baseActivity.showProgressDialog(message);
       }
   }

   public void dismissProgressDialog(){
       BaseActivity baseActivity = this.getBaseActivity();
       if(baseActivity!=null){
           baseActivity.dismissProgressDialog();
       }
   }

   public void setProgressDialogCancelble(boolean isCancelble){
       BaseActivity baseActivity = this.getBaseActivity();
       if(baseActivity!=null){
           baseActivity.setProgressDialogCancelble(isCancelble);
       }
   }



    /**
     * Interface that should contain all handlers, which provides compilation of data from
     * activity.
     */
    public interface GetDataFromActivity{

        /**
         * Provide current url
         * @return Current url
         */
        public String getUrl();

        /**
         * Return current provider
         * @return Current provider
         */
        public Provider getProvider();

        /**
         * Return current document account for acquiring/uploading data.
         * @return Document account.
         */
        public DocumentAccount getDocumentAccount();

        /**
         * Return current selected folder.
         * @return Folder.
         */
        public Document getFolder();

        /**
         * Return current document list.
         * @return List of documents
         */
        public ArrayList<Document> getDocs();
    }
}
