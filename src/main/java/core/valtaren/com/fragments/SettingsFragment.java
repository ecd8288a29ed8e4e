/*
 * Shows and edits the signed-in user's profile and lists the user's linked document accounts. A
 * header view holds the profile fields, a secret-question picker, an autologin checkbox, and save
 * and add-new controls; it sits above a ListView whose adapter shows accounts fetched from the
 * server. Profile data comes from the UserMgr cache, or from a network call that fills the cache
 * when it is empty. Saving runs validateData, which fills editedUserInfo, and then updateUserData,
 * which sends it and, on success, saves the AUTOLOGIN flag and refreshes the fields. The hosting
 * activity must implement OnClickAddNew, because onAttach casts it; the activity is told when
 * add-new is tapped and when a delete succeeds.
 */
package core.valtaren.com.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.R;
import core.valtaren.com.fragments.customClasses.ConfirmDialog;
import core.valtaren.com.network.NetworkManager;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.network.ResponseListener;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.user.UserInfo;
import core.valtaren.com.user.UserMgr;

import java.util.ArrayList;

public class SettingsFragment extends BaseFragment {
    private ListView mListView;
    private UserDocumentsAdapter mUserDocumentsAdapter;
    /**
     * Holds the last successful account list from the server; the adapter keeps its own filtered
     * copy.
     */
    private ArrayList<DocumentAccount> myDocumentsAccounts;
    private UserInfo userInfo;
    /**
     * One instance is reused across save attempts, so values set by an earlier attempt stay unless
     * a later validation overwrites them.
     */
    private UserInfo editedUserInfo = new UserInfo();
    private EditText mFirstname,
            mLastName,
            mEmail,
            mPassword,
            mConfirmPass,
            mSecretAnswer,
            mNewPassword;
    private TextView mAddNew;
    private TextView mSecretQuestion;
    private Button mSaveButton;
    /**
     * Set from the activity in onAttach and cleared in onDetach, so every use checks for null.
     */
    private OnClickAddNew mOnClickAddNew;
    private CheckBox autologin;


    /**
     * Replaces the listener taken from the activity; a later onAttach replaces it again.
     */
    public void setOnClickAddNew(OnClickAddNew onClickAddNew) {
        this.mOnClickAddNew = onClickAddNew;
    }

    /**
     * Callbacks to the host: one when add-new is tapped, one after the server confirms a provider
     * deletion.
     */
    public interface OnClickAddNew {
        void onClickAddnewListner();

        void onDeleteSuccess();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement OnClickAddNew.
        mOnClickAddNew = (OnClickAddNew) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnClickAddNew = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View settingsView = inflater.inflate(R.layout.settings_fragment, container, false);
        mListView = (ListView) settingsView.findViewById(R.id.settingsListView);
        // The header is inflated without a parent and later added as a list header, so it scrolls
        // with the account rows.
        View header = inflater.inflate(R.layout.settings_header, null, false);
        mFirstname = (EditText) header.findViewById(R.id.data_firstname_settings_list_item);
        mLastName = (EditText) header.findViewById(R.id.data_lastname_settings_list_item);
        mEmail = (EditText) header.findViewById(R.id.data_email_settings_list_item);
        mPassword = (EditText) header.findViewById(R.id.data_password_settings_list_item);
        mNewPassword = (EditText) header.findViewById(R.id.data_new_password_settings_list_item);
        mConfirmPass = (EditText) header.findViewById(R.id.data_confirm_password_settings_list_item);
        autologin = (CheckBox) header.findViewById(R.id.autologin_list_item);
        mSecretQuestion = (TextView) header.findViewById(R.id.data_secret_question_settings_list_item);
        mSecretAnswer = (EditText) header.findViewById(R.id.data_secret_answer_list_item);
        LinearLayout mLinearLayout = (LinearLayout) header.findViewById(R.id.data_linearlayout_secret_question_settings_list_item);
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.select_question));
                // which is the index of the tapped item in R.array.hint_questions, and the same
                // array is read to get its text. Choosing a question that differs from the stored
                // one makes validateData require an answer.
                builder.setItems(R.array.hint_questions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] hintQuestions = getResources().getStringArray(R.array.hint_questions);
                        mSecretQuestion.setText(hintQuestions[which]);

                    }
                });
                builder.show();
            }
        });
        mSaveButton = (Button) header.findViewById(R.id.data_save_button_settings_list_item);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless every check passes; validateData also fills
                // editedUserInfo, which updateUserData then sends.
                if (validateData(getActivity())) {
                    updateUserData();
                }
            }
        });

        mAddNew = (TextView) header.findViewById(R.id.addnew_settings);
        mAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickAddNew != null) {
                    mOnClickAddNew.onClickAddnewListner();

                }
            }
        });
        userInfo = UserMgr.getInstance().getUserInfo();
        // On a cache miss the profile is fetched; the progress dialog is dismissed only when a
        // non-null UserInfo arrives.
        if (userInfo == null) {
            showProgressDialog(null);
            ValtarenNetworkManager.getInstanceSharedManager().getUserInfo(new ResponseListener(getActivity()) {
                @Override
                public void onResponse(NetworkManager.NetworkResult response) {
                    if (isAdded()) {
                        userInfo = (UserInfo) response.getResultObj();
                        if (userInfo != null) {
                            // Caching the profile lets later views skip this request and gives
                            // validateData its stored question.
                            UserMgr.getInstance().setUserInfo(userInfo);
                            mFirstname.setText(userInfo.getFirstName());
                            mLastName.setText(userInfo.getLastName());
                            mEmail.setText(userInfo.getEmail());
                            mSecretQuestion.setText(userInfo.getHintQuestion());
                            dismissProgressDialog();
                        }
                    }
                }
            });
        } else {
            mFirstname.setText(userInfo.getFirstName());
            mLastName.setText(userInfo.getLastName());
            mEmail.setText(userInfo.getEmail());
            mSecretQuestion.setText(userInfo.getHintQuestion());
        }
        final SharedPreferences settings = ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
        // AUTOLOGIN defaults to true when it has never been saved.
        autologin.setChecked(settings.getBoolean("AUTOLOGIN", true));
        // The header is added before setAdapter, because older platform versions reject a header
        // added after an adapter is set.
        mListView.addHeaderView(header);
        myDocumentsAccounts = new ArrayList<DocumentAccount>();
        mUserDocumentsAdapter = new UserDocumentsAdapter(getActivity());
        mListView.setAdapter(mUserDocumentsAdapter);
        // The account request's callback also dismisses any progress dialog shown above.
        getUserProviders();
        return settingsView;
    }

    /**
     * Deletes a provider on the server by its provider id. On success it tells the host and
     * reloads the list; on failure it shows the server's error message.
     */
    public void deleteProviderByID(int id) {
        ValtarenNetworkManager.getInstanceSharedManager().deleteProviderById(id, new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                if (isAdded()) {
                    if (response.isSucces()) {
                        Toast.makeText(getActivity(), R.string.deleted_account, Toast.LENGTH_SHORT).show();
                        if (mOnClickAddNew != null) {
                            mOnClickAddNew.onDeleteSuccess();
                        }
                        getUserProviders();

                    } else {
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Fetches the user's document accounts and, on success, replaces the local list and passes it
     * to the adapter, which filters it. When the fragment is detached but an activity remains, the
     * response's error message is shown as a toast instead.
     */
    public void getUserProviders() {
        ValtarenNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false, new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                if (isAdded()) {
                    dismissProgressDialog();
                    if (response.isSucces()) {
                        myDocumentsAccounts.clear();
                        // The result object is cast to ArrayList<DocumentAccount> without a check,
                        // so any other type would fail here.
                        myDocumentsAccounts.addAll((ArrayList<DocumentAccount>) response.getResultObj());
                        mUserDocumentsAdapter.setmDocumentsAccounts(myDocumentsAccounts);
                    }
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Rows cannot be selected, but each has its own delete icon. The inner class uses the outer
     * fragment's resources, child fragment manager and delete methods.
     */
    public class UserDocumentsAdapter extends BaseAdapter {
        private ArrayList<DocumentAccount> mDocumentsAccounts;
        private Context mContext;

        /**
         * Builds a new filtered list and does not keep the caller's list. Accounts with provider
         * id 1, or with unique provider id 167, 165, 166 or 42, are dropped. For example, three
         * accounts where one has unique provider id 42 give two rows.
         */
        public void setmDocumentsAccounts(ArrayList<DocumentAccount> mDocumentsAccounts) {
            this.mDocumentsAccounts = new ArrayList<DocumentAccount>();
            for (DocumentAccount account : mDocumentsAccounts) {
                if (account.getProviderId() != 1 && account.getUniqueProviderId() != 167 && account.getUniqueProviderId() != 165 && account.getUniqueProviderId() != 166 && account.getUniqueProviderId() != 42) {
                    this.mDocumentsAccounts.add(account);
                }
            }
            notifyDataSetChanged();
        }

        public UserDocumentsAdapter(Context context) {
            mContext = context;

        }

        @Override
        public int getCount() {
            // Before the first setmDocumentsAccounts call the list is null, so the list shows no
            // rows.
            return mDocumentsAccounts == null ? 0 : mDocumentsAccounts.size();
        }

        @Override
        public Object getItem(int position) {
            return mDocumentsAccounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids are not stable when the list reloads.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Row taps are ignored; the delete icon still handles its own clicks.
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // mContext is cast to Activity, so the adapter must be built with an Activity
                // context.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                convertView = inflater.inflate(R.layout.settings_list_item_for_docs, parent, false);
            }
            // Views are looked up on every bind, and a new delete listener capturing this row's
            // account is set each time, so a recycled row never deletes a stale account.
            final DocumentAccount account = mDocumentsAccounts.get(position);
            LinearLayout mBackgroundForDocs = (LinearLayout) convertView.findViewById(R.id.background_for_docs_settings);
            // The background and icon come from resource ids stored on the account.
            mBackgroundForDocs.setBackgroundDrawable(getResources().getDrawable(account.getColorId()));
            ImageView mIconForDocs = (ImageView) convertView.findViewById(R.id.icon_for_docs_settings);
            mIconForDocs.setImageResource(account.getIcoId());
            TextView mNameForDocs = (TextView) convertView.findViewById(R.id.name_for_docs_settings);
            mNameForDocs.setText(account.getDisplayName());
            TextView statusForDocs = (TextView) convertView.findViewById(R.id.status_for_docs_settings);
            ImageView imageViewDelete = (ImageView) convertView.findViewById(R.id.delete_provider);
            imageViewDelete.setVisibility(View.VISIBLE);
            imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Yes deletes the account; no does nothing.
                    ConfirmDialog confirmDialog = new ConfirmDialog();
                    confirmDialog.setMessage(getResources().getString(R.string.do_you_wnat_to_delete_provider));
                    confirmDialog.setRightButton(getResources().getString(R.string.yes));
                    confirmDialog.setLeftButton(getResources().getString(R.string.no));
                    confirmDialog.setmConfirmationDialogListner(new ConfirmDialog.ConfirmationDialogListner() {
                        @Override
                        public void onOkButtonClickListner() {
                            showProgressDialog(null);
                            // deleteProviderByID reloads the list itself after a successful
                            // delete; the reload on the next line dismisses the progress dialog
                            // when its reply arrives.
                            deleteProviderByID(account.getProviderId());
                            getUserProviders();
                        }

                        @Override
                        public void onCancelButtonClickListner() {

                        }
                    });
                    // Using the child fragment manager ties the dialog to this fragment.
                    confirmDialog.show(getChildFragmentManager(), "");


                }
            });
            return convertView;
        }
    }

    /**
     * Runs the checks in order: current password present and equal to the stored credential,
     * secret question and answer, first name, last name, email, and the new-password match. It
     * stops at the first failure with a toast and usually a focus change, and returns true only if
     * every check passes. Stored credentials and cached user info must be non-null.
     */
    private boolean validateData(Context context) {
        boolean isValid = false;
        String userPassword = UserMgr.getInstance().getCredentials().getPassword();
        String userSercetQuestion = UserMgr.getInstance().getUserInfo().getHintQuestion();

        if ("".equals(mPassword.getText().toString())) {
            Toast.makeText(context, R.string.please_enter_your_password, Toast.LENGTH_SHORT).show();
            mPassword.requestFocus();
        } else if (!userPassword.equals(mPassword.getText().toString())) {
            Toast.makeText(context, R.string.wrong_old_password, Toast.LENGTH_SHORT).show();
            mPassword.requestFocus();
        } else {
            // The stored password is sent as the unchanged password on every save.
            editedUserInfo.setPasswordNotChange(UserMgr.getInstance().getCredentials().getPassword());
            // A changed question needs a non-empty answer. With the question unchanged, an empty
            // answer keeps the stored answer and a non-empty one replaces it.
            if (!mSecretQuestion.getText().toString().equals(userSercetQuestion)) {
                if ("".equals(mSecretAnswer.getText().toString())) {
                    Toast.makeText(context, R.string.please_enter_secret_answer, Toast.LENGTH_SHORT).show();
                    return isValid;
                }
                editedUserInfo.setHintQuestion(mSecretQuestion.getText().toString());
                editedUserInfo.setHintQuestionAnswer(mSecretAnswer.getText().toString());
            } else {
                if ("".equals(mSecretAnswer.getText().toString())) {
                    editedUserInfo.setHintQuestionAnswerNotChange(UserMgr.getInstance().getUserInfo().getHintQuestionAnswerNotChange());

                } else {
                    editedUserInfo.setHintQuestionAnswer(mSecretAnswer.getText().toString());
                }
                editedUserInfo.setHintQuestion(mSecretQuestion.getText().toString());
            }
            if ("".equals(mFirstname.getText().toString())) {
                Toast.makeText(context, R.string.registration_dialog_first_name_empty, Toast.LENGTH_SHORT).show();
                mFirstname.requestFocus();
            } else {
                editedUserInfo.setFirstName(mFirstname.getText().toString());
                if ("".equals(mLastName.getText().toString())) {
                    Toast.makeText(context, R.string.registration_dialog_last_name_empty, Toast.LENGTH_SHORT).show();
                    mLastName.requestFocus();
                } else {
                    editedUserInfo.setLastName(mLastName.getText().toString());


                    if ("".equals(mEmail.getText().toString())) {

                        Toast.makeText(context, R.string.add_account_domain_missing, Toast.LENGTH_SHORT).show();
                        mEmail.requestFocus();
                    } else {
                        editedUserInfo.setEmail(mEmail.getText().toString());

                        // Example: new "abc" and confirm "" do not match, so focus moves to the
                        // new-password field and a toast is shown. If both are filled, focus ends
                        // on the confirm field.
                        if (!mNewPassword.getText().toString().equals(mConfirmPass.getText().toString())) {
                            if (!"".equals(mNewPassword.getText().toString())) {
                                mNewPassword.requestFocus();
                            }
                            if (!"".equals(mConfirmPass.getText().toString())) {
                                mConfirmPass.requestFocus();
                            }
                            Toast.makeText(context, R.string.add_account_match, Toast.LENGTH_SHORT).show();
                        } else {
                            // The fields are equal at this point, so two empty fields mean no
                            // password change and two filled fields set the new password.
                            if (mNewPassword.length() > 0 && mConfirmPass.length() > 0) {
                                editedUserInfo.setPassword(mNewPassword.getText().toString());
                            }
                            isValid = true;
                        }
                    }
                }
            }
        }
        return isValid;

    }

    /**
     * Sends editedUserInfo. On success it saves the checkbox state as AUTOLOGIN, refreshes the
     * fields and shows a toast; on failure it shows the server's error message.
     */
    private void updateUserData() {
        ValtarenNetworkManager.getInstanceSharedManager().sendUserInfoToServer(new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                if (isAdded()) {
                    if (response.isSucces()) {
                        final SharedPreferences settings = ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
                        // Autologin is saved only after the server accepts the update, so a failed
                        // save leaves the old preference.
                        settings.edit().putBoolean("AUTOLOGIN", autologin.isChecked()).apply();
                        updateUser();
                        Toast.makeText(getActivity(), R.string.your_data_has_updated, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, editedUserInfo);
    }

    /**
     * Writes the saved values back to the fields and reloads AUTOLOGIN, then fetches the profile
     * again into UserMgr so the next validateData compares against the server's values.
     */
    public void updateUser() {
        mFirstname.setText(editedUserInfo.getFirstName());
        mLastName.setText(editedUserInfo.getLastName());
        mEmail.setText(editedUserInfo.getEmail());
        mSecretQuestion.setText(editedUserInfo.getHintQuestion());
        final SharedPreferences settings = ValtarenCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
        autologin.setChecked(settings.getBoolean("AUTOLOGIN", true));
        ValtarenNetworkManager.getInstanceSharedManager().getUserInfo(new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                if (isAdded()) {
                    // The fetched result is stored in UserMgr as returned, without a null check.
                    UserMgr.getInstance().setUserInfo((UserInfo) response.getResultObj());
                    dismissProgressDialog();
                }
            }
        });


    }

}
