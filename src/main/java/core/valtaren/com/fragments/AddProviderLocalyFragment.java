/*
 * Reads the selected provider from the host activity when the view is built, picks a layout by the
 * provider's unique ID and prefills the title, display name and any preset server fields. A tap on
 * the add button runs addAccount, which looks the fields up again in the same inflated view,
 * checks the common credentials first and then only the fields of the provider's own branch. The
 * first failed check shows a toast and stops; otherwise every value goes into one
 * AddProviderParams handed to the delegate. The view, the WebDAV field and the provider are shared
 * between these steps, so onCreateView must run before any click.
 */
package core.valtaren.com.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import core.valtaren.com.R;
import core.valtaren.com.fragments.customClasses.GetProviderParamsDelegate;
import core.valtaren.com.network.ValtarenNetworkManager;
import core.valtaren.com.provider.Provider;

/**
 * Collects credentials and provider-specific server details for the selected provider. It passes
 * them to the host activity as AddProviderParams.
 */
public class AddProviderLocalyFragment extends ValtarenBaseFragment {

    /**
     * Root of the inflated layout; addAccount finds every input in it, so it must be the view that
     * onCreateView returned.
     */
    private View myFragmentView;
    /**
     * Assigned only in the WebDAV-family branch of the layout switch, and read by setHints and by
     * the matching branch of addAccount.
     */
    private EditText webdavText;
    /**
     * Filled only from the host activity in onCreateView; every branch in this class keys on its
     * unique provider ID.
     */
    private Provider mProvider;
    /**
     * Receives the finished params; it is null-checked before use, so with no delegate a valid
     * form is simply dropped.
     */
    private GetProviderParamsDelegate mProviderParamsDelegate;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both GetProviderParamsDelegate and GetDataFromActivity,
        // or these casts throw.
        this.mProviderParamsDelegate = (GetProviderParamsDelegate) activity;
        // mGetDataFromActivity is not declared in this class, so it comes from the superclass;
        // onCreateView reads the provider through it.
        this.mGetDataFromActivity = (GetDataFromActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The provider is fetched again on every onCreateView, so a recreated view uses whatever
        // the activity returns at that moment.
        if (this.mGetDataFromActivity != null) {
            this.mProvider = this.mGetDataFromActivity.getProvider();
        }

        if (this.mProvider != null) {
            // The layout depends on the provider ID. Every layout must contain the title, display
            // name, username, password, confirm password and add button, because those are read
            // for all providers.
            switch (this.mProvider.getUniqueProviderId()) {
                case 105:
                case 106:
                    // 105 and 106 share this layout, which must hold the POP and SMTP URL and port
                    // fields that addAccount reads for both IDs.
                    myFragmentView = inflater.inflate(R.layout.add_account_pop3_screen, container, false);
                    break;
                case 142:
                    myFragmentView = inflater.inflate(R.layout.add_account_sharefile_screen, container, false);
                    break;
                case 150:
                    myFragmentView = inflater.inflate(R.layout.add_account_sharepoint_screen, container, false);

                    // Looked up only to preset it; addAccount reads the same ID again at click
                    // time.
                    EditText shpUrl = (EditText) myFragmentView.findViewById(R.id.add_account_SharepointUrl);
                    // A non-empty service URL is copied into the field and the field is hidden.
                    // addAccount then reads it and its empty check passes without user input.
                    if (!"".equals(this.mProvider.getServiceURL())) {
                        shpUrl.setVisibility(View.GONE);
                        shpUrl.setText(this.mProvider.getServiceURL());
                    }
                    break;
                case 149:
                case 164:
                case 156:
                case 157:

                    myFragmentView = inflater.inflate(R.layout.add_account_webdav_screen, container, false);
                    webdavText = (EditText) myFragmentView.findViewById(R.id.add_account_WebdavUrl);
                    // setHints needs webdavText assigned first.
                    setHints();
                    break;
                case 146:
                    myFragmentView = inflater.inflate(R.layout.add_account_ftp_screen, container, false);
                    EditText ftpUrl = (EditText) myFragmentView.findViewById(R.id.add_account_FtpUrl);
                    // Same rule as SharePoint: a preset service URL fills the FTP field and hides
                    // it, so the later empty check passes.
                    if (!"".equals(this.mProvider.getServiceURL())) {
                        ftpUrl.setVisibility(View.GONE);
                        ftpUrl.setText(this.mProvider.getServiceURL());
                    }
                    break;
                case 140:
                    // This layout must provide add_account_private_key, the one extra field
                    // addAccount reads for 140.
                    myFragmentView = inflater.inflate(R.layout.add_account_idrive_screen, container, false);
                    break;
                default:
                    // Any other ID gets only the common fields, and addAccount then leaves every
                    // provider-specific param null.
                    myFragmentView = inflater.inflate(R.layout.add_account_screen, container, false);
                    break;
            }
        }


        TextView title = (TextView) myFragmentView.findViewById(R.id.add_account_title);
        // The display name is the format argument of the header string.
        title.setText(getString(R.string.add_account_header, this.mProvider.getDisplayName()));

        EditText displayName = (EditText) myFragmentView.findViewById(R.id.txtDisplayName);
        // The prefilled display name can be edited; whatever the field holds at click time becomes
        // the first param.
        displayName.setText(this.mProvider.getDisplayName());

        // 106 shares the POP3 layout; its URL and port fields are prefilled from the IMAP default
        // string resources.
        if (this.mProvider.getUniqueProviderId() == 106) {
            EditText pop3Text = (EditText) myFragmentView.findViewById(R.id.add_account_POPUrl);
            // The int overload of setText loads the string resource, so the field shows the
            // resource text, not its ID.
            pop3Text.setText(R.string.add_account_IMAPUrl);

            EditText pop3portText = (EditText) myFragmentView.findViewById(R.id.add_account_POP_port);
            pop3portText.setText(R.string.add_account_IMAP_defaultport);
        }

        Button addAccountBtn = (Button) myFragmentView.findViewById(R.id.btnAddAccount);
        // The click is the only path to addAccount; all validation happens there.
        addAccountBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addAccount();
            }
        });


        return myFragmentView;
    }


    private void addAccount() {
        // Values are read at click time, not cached, so edits made after onCreateView are used.
        // These four are not trimmed.
        EditText displayNameText = (EditText) myFragmentView.findViewById(R.id.txtDisplayName);
        String editDisplayName = displayNameText.getText().toString();

        EditText userNameText = (EditText) myFragmentView.findViewById(R.id.txtUserName);
        String editUserName = userNameText.getText().toString();

        EditText passwordText = (EditText) myFragmentView.findViewById(R.id.txtPassword);
        String editPassword = passwordText.getText().toString();

        EditText confPasswordText = (EditText) myFragmentView.findViewById(R.id.txtConfirmPassword);
        String editConfirmPassword = confPasswordText.getText().toString();
        // All four fields are required. The check is on raw length, so whitespace-only input
        // passes.
        if (editDisplayName.length() == 0 || editUserName.length() == 0 || editPassword.length() == 0 || editConfirmPassword.length() == 0) {
            Toast.makeText(getActivity(), R.string.all_fields_are_requied, Toast.LENGTH_SHORT).show();
        } else {
            // Passwords must match exactly, case included.
            if (!editPassword.equals(editConfirmPassword)) {
                Toast.makeText(getActivity(), R.string.add_account_match, Toast.LENGTH_SHORT).show();
            } else {

                // Fields that do not belong to the current provider stay null in the params.
                String privateKey = null;
                String domain = null;
                String WebdavUrl = null;
                String FtpUrl = null;
                String SharepointUrl = null;
                String pop_imapUrl = null;
                String smtpUrl = null;
                String pop_imapPort = null;
                String smtpPort = null;

                // These branches must use the same IDs as the layout switch in onCreateView.
                // Otherwise findViewById returns null for the fields read here. The first missing
                // field stops the flow with its own message.
                int providerId = this.mProvider.getUniqueProviderId();
                // The private key is taken as typed: not trimmed and not checked for emptiness, so
                // an empty string can be sent.
                if (providerId == 140) {
                    EditText privateKeyText = (EditText) myFragmentView.findViewById(R.id.add_account_private_key);
                    privateKey = privateKeyText.getText().toString();
                } else if (providerId == 142) {
                    EditText domainText = (EditText) myFragmentView.findViewById(R.id.add_account_domain);
                    // The domain is trimmed before the check and sent trimmed, so "  corp "
                    // becomes "corp" and "   " fails as missing.
                    domain = domainText.getText().toString().trim();
                    if (domain.length() == 0) {
                        Toast.makeText(getActivity(), R.string.add_account_domain_missing, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if ((providerId == 149) || (providerId == 164) || (providerId == 156) || (providerId == 157)) {
                    // webdavText is assigned only for IDs 149, 164, 156 and 157.
                    WebdavUrl = this.webdavText.getText().toString().trim();
                    // Because of the trim, a URL of only spaces counts as missing here; a preset
                    // URL from setHints always passes.
                    if (WebdavUrl.length() == 0) {
                        Toast.makeText(getActivity(), R.string.add_account_WebdavUrl_missing, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (providerId == 150) {
                    EditText SharepointText = (EditText) myFragmentView.findViewById(R.id.add_account_SharepointUrl);
                    SharepointUrl = SharepointText.getText().toString().trim();
                    if (SharepointUrl.length() == 0) {
                        Toast.makeText(getActivity(), R.string.add_account_SharepointUrl_missing, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (providerId == 146) {
                    EditText FtpText = (EditText) myFragmentView.findViewById(R.id.add_account_FtpUrl);
                    FtpUrl = FtpText.getText().toString().trim();
                    if (FtpUrl.length() == 0) {
                        Toast.makeText(getActivity(), R.string.add_account_FtpUrl_missing, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if ((providerId == 105) || (providerId == 106)) {

                    EditText pop3Text = (EditText) myFragmentView.findViewById(R.id.add_account_POPUrl);
                    // For 106 this field usually still holds the IMAP default prefilled in
                    // onCreateView, so the check fails only if the user cleared it.
                    pop_imapUrl = pop3Text.getText().toString().trim();
                    if (pop_imapUrl.length() == 0) {
                        // 106 and 105 read the same fields but report different messages.
                        if (providerId == 106) {
                            Toast.makeText(getActivity(), R.string.add_account_IMAPUrl_missing, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Toast.makeText(getActivity(), R.string.add_account_POPUrl_missing, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    EditText pop3portText = (EditText) myFragmentView.findViewById(R.id.add_account_POP_port);
                    // Only emptiness is checked; the port goes on as text, so "995" and " 995 "
                    // both arrive as "995".
                    pop_imapPort = pop3portText.getText().toString().trim();
                    if (pop_imapPort.length() == 0) {
                        if (providerId == 106) {
                            Toast.makeText(getActivity(), R.string.add_account_IMAP_PORT_missing, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            Toast.makeText(getActivity(), R.string.add_account_POP3_PORT_missing, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }


                    // Unlike the POP fields, the SMTP checks show the same message for 105 and
                    // 106.
                    EditText smtpText = (EditText) myFragmentView.findViewById(R.id.add_account_SMTPUrl);
                    smtpUrl = smtpText.getText().toString().trim();
                    if (smtpUrl.length() == 0) {
                        Toast.makeText(getActivity(), R.string.add_account_SMTPUrl_missing, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    EditText smtp_portText = (EditText) myFragmentView.findViewById(R.id.add_account_SMTP_port);
                    smtpPort = smtp_portText.getText().toString().trim();
                    if (smtpPort.length() == 0) {
                        Toast.makeText(getActivity(), R.string.add_account_SMTP_PORT_missing, Toast.LENGTH_SHORT).show();
                        return;
                    }

                }

                // The confirmation password is sent along with the password, and the provider name
                // goes last.
                ValtarenNetworkManager.AddProviderParams params = ValtarenNetworkManager.getInstanceSharedManager().new AddProviderParams(editDisplayName, editUserName, editPassword, editConfirmPassword, String.valueOf(this.mProvider.getId()), String.valueOf(this.mProvider.getAuthType()), privateKey, domain, WebdavUrl, SharepointUrl, FtpUrl, pop_imapUrl, smtpUrl, pop_imapPort, smtpPort, this.mProvider.getName());
                // The params reach the host only through the delegate; nothing is sent from this
                // fragment itself.
                if (this.mProviderParamsDelegate != null) {
                    this.mProviderParamsDelegate.onParamsGet(params);
                }
            }
        }
    }


    /**
     * Called only from the WebDAV-family branch, after webdavText is assigned; it either sets a
     * hint or presets and hides the URL.
     */
    private void setHints() {
        // With no preset service URL, the user must type it and the hint is chosen by provider ID.
        // Otherwise the URL is filled in and the field hidden.
        if ("".equals(this.mProvider.getServiceURL())) {
            // 149 and 164 share the WebDAV hint, while 156 and 157 each get their own hint.
            switch (this.mProvider.getUniqueProviderId()) {
                case 149:
                case 164:
                    this.webdavText.setHint(R.string.add_account_WebdavUrl_hint);
                    break;
                case 156:
                    this.webdavText.setHint(R.string.add_account_SAMBA);
                    break;
                case 157:
                    this.webdavText.setHint(R.string.add_account_NFS);
                default:
                    break;
            }
        } else {
            // The preset URL becomes the field's text, so addAccount's trimmed check passes
            // without any user input.
            this.webdavText.setText(this.mProvider.getServiceURL());
            this.webdavText.setVisibility(View.GONE);
        }
    }
}
