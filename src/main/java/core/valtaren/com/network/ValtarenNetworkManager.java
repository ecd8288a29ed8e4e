/*
 * Keeps one HandlerThread with a Handler on its looper. Each public call posts a Runnable that
 * builds the request URL from SERVER_API_URL, sends a UTF-8 JSON body with the current user's
 * cookie manager, and, on success, turns the JSON reply into a result object through a Parser.
 * Login, registration and password recovery go through sendRequestWithoutRelogin. Other requests
 * use sendRequest and the cookie manager of the credentials held by UserMgr, which login sets.
 * Parse failures become JSON_PARSE_ERROR results rather than exceptions.
 */
package core.valtaren.com.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Pair;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.models.Document;
import core.valtaren.com.models.SearchDocument;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.user.Credentials;
import core.valtaren.com.user.UserInfo;
import core.valtaren.com.user.UserMgr;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's client of the document service. Every call runs in turn on this HandlerThread and
 * hands its NetworkResult to the caller's ResponseListener. The service address is the URL the
 * user types on the login or create-account screen, kept in the app preferences.
 */
public class ValtarenNetworkManager extends NetworkManager {

    /**
     * Appended to the external storage root by downloadDocument callers, together with the folder
     * crumb.
     */
    public static final String TEMP_DOCUMENT_FOLDER = "/Valtaren/temp";
    public static final String SAVE_DOCUMENT_FOLDER = "/Valtaren/saved";

    private static final String PREFS_NAME = "ValtarenCore";
    private static final String PREFS_SERVER_URL = "SERVER_URL";
    /**
     * The multipart body from generatePostBodyForUpload is sent under this type. Its parts must be
     * separated by this same boundary for the server to split them.
     */
    private static final String UPLOAD_CONTENT_TYPE = "multipart/form-data; boundary=aBcD0EzYfd4f";

    /**
     * Created lazily under the class lock in getInstanceSharedManager.
     */
    private static ValtarenNetworkManager sInstance;
    /**
     * A cache of the saved preference: null means it has not been read yet. Once read, the value,
     * an empty one included, is kept until setUrl replaces it.
     */
    private static String sServerUrl;

    /**
     * All Runnables posted here run one at a time, in the order they were posted.
     */
    private final Handler mHandler;

    private ValtarenNetworkManager() {
        super("ValtarenNetworkManager");
        // The thread must be started before getLooper, which waits until the looper of the running
        // thread exists.
        start();
        mHandler = new Handler(getLooper());
        Context context = ValtarenCoreApplication.getAppContext();
        // The ALLOW_SSL preference is read only here, so a later change does not affect the
        // instance that already exists.
        if (context != null && context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(ValtarenCoreApplication.ALLOW_SSL, false)) {
            allowSSL();
        }
    }

    /**
     * Synchronized so that two threads cannot each create and start a thread.
     */
    public static synchronized ValtarenNetworkManager getInstanceSharedManager() {
        if (sInstance == null) {
            sInstance = new ValtarenNetworkManager();
        }
        return sInstance;
    }

    //<editor-fold desc="Server address">

    /**
     * The service URL with its context path, e.g. "https://host:8443/primadesk". Empty until the
     * user has entered one.
     */
    public static synchronized String SERVER_API_URL() {
        if (sServerUrl == null) {
            Context context = ValtarenCoreApplication.getAppContext();
            sServerUrl = context == null ? "" : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_SERVER_URL, "");
        }
        return sServerUrl;
    }

    public static synchronized void setUrl(String url) {
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // The cache is updated at once, so later calls see the new address even before apply
        // finishes writing it to disk.
        sServerUrl = url;
        Context context = ValtarenCoreApplication.getAppContext();
        if (context != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_SERVER_URL, url).apply();
        }
    }

    /**
     * Scheme and authority of the service, e.g. "https://host:8443".
     */
    public static String SERVER_BASE_URL() {
        Uri uri = Uri.parse(SERVER_API_URL());
        // An empty or relative address has no scheme or authority, and gives "".
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            return "";
        }
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    /**
     * Host and port of the service, as Uri.getAuthority gives them.
     */
    public static String SERVER_URL() {
        String authority = Uri.parse(SERVER_API_URL()).getAuthority();
        return authority == null ? "" : authority;
    }

    /**
     * Context path of the service, e.g. "/primadesk".
     */
    public static String SERVER_FOLDERNAME() {
        String path = Uri.parse(SERVER_API_URL()).getPath();
        return path == null ? "" : path;
    }

    public static String WEB_LOGIN_URL() {
        return SERVER_API_URL() + "/";
    }

    public static String DOCUMENT_PLAYONLINE_URL() {
        // Callers append the URL-encoded server path of the document.
        return SERVER_API_URL() + "/download.action?path=";
    }
    //</editor-fold>

    /**
     * The fields of the add-account forms, sent as they are.
     */
    public class AddProviderParams {
        /**
         * An inner, non-static class, so instances are built through a manager: manager.new
         * AddProviderParams(...).
         */
        public final String displayName, userName, password, confirmPassword, providerId, authType, privateKey, domain,
                webdavUrl, sharepointUrl, ftpUrl, popImapUrl, smtpUrl, popImapPort, smtpPort, providerName;

        public AddProviderParams(String displayName, String userName, String password, String confirmPassword, String providerId, String authType,
                                 String privateKey, String domain, String webdavUrl, String sharepointUrl, String ftpUrl, String popImapUrl,
                                 String smtpUrl, String popImapPort, String smtpPort, String providerName) {
            this.displayName = displayName;
            this.userName = userName;
            this.password = password;
            this.confirmPassword = confirmPassword;
            this.providerId = providerId;
            this.authType = authType;
            this.privateKey = privateKey;
            this.domain = domain;
            this.webdavUrl = webdavUrl;
            this.sharepointUrl = sharepointUrl;
            this.ftpUrl = ftpUrl;
            this.popImapUrl = popImapUrl;
            this.smtpUrl = smtpUrl;
            this.popImapPort = popImapPort;
            this.smtpPort = smtpPort;
            this.providerName = providerName;
        }

        JSONObject toJson() throws JSONException {
            // JSONObject.put with a null value removes the key, so null fields are left out of the
            // body.
            return new JSONObject().put("displayName", displayName).put("userName", userName).put("password", password)
                    .put("confirmPassword", confirmPassword).put("providerId", providerId).put("authType", authType)
                    .put("privateKey", privateKey).put("domain", domain).put("webdavUrl", webdavUrl)
                    .put("sharepointUrl", sharepointUrl).put("ftpUrl", ftpUrl).put("popImapUrl", popImapUrl)
                    .put("smtpUrl", smtpUrl).put("popImapPort", popImapPort).put("smtpPort", smtpPort)
                    .put("providerName", providerName);
        }
    }

    //<editor-fold desc="User">
    /**
     * Every caller passes false for facebook: the sign-in is by e-mail and password.
     */
    public void loginWithEmailPassword(final String email, final String password, final boolean facebook, final ResponseListener listener) {
        // The facebook flag is not read. The listener gets the login result, with the UserInfo as
        // result object on success.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.deliverResult(login(Credentials.makeUserCredentials(email, password)));
            }
        });
    }

    /**
     * Creates the account and signs the new user in.
     */
    public void registerUser(final UserInfo userInfo, final ResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkResult result;
                try {
                    // The password goes in the body next to the profile fields, which userJson
                    // does not include.
                    JSONObject body = userJson(userInfo).put("password", userInfo.getPassword());
                    result = sendRequestWithoutRelogin(SERVER_API_URL() + "/register.action", POST_REQUEST, jsonHeaders(), bytes(body), false, null, null);
                } catch (JSONException e) {
                    result = jsonError(e);
                }
                // The listener gets the register result only if registration fails; otherwise it
                // gets the result of the login that follows, with the same e-mail and password.
                if (result.isSucces()) {
                    result = login(Credentials.makeUserCredentials(userInfo.getEmail(), userInfo.getPassword()));
                }
                listener.deliverResult(result);
            }
        });
    }

    public void passwordRecoveryWithURL(final String email, final String serverUrl, final ResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkResult result;
                try {
                    result = sendRequestWithoutRelogin(serverUrl.replaceAll("/+$", "") + "/recover.action", POST_REQUEST, jsonHeaders(),
                            bytes(new JSONObject().put("email", email)), false, null, null);
                } catch (JSONException e) {
                    result = jsonError(e);
                }
                listener.deliverResult(result);
            }
        });
    }

    public void getUserInfo(ResponseListener listener) {
        // A GET with no body, so callUrl sends neither body nor Content-Type header. The reply
        // object becomes the result's UserInfo.
        call(GET_REQUEST, "/user.action", null, new Parser() {
            @Override
            public Object parse(JSONObject json) {
                return new UserInfo(json);
            }
        }, listener);
    }

    /**
     * Saves the user's names, e-mail and hint question. The current password (getPasswordNotChange)
     * authorises the change; a non-empty getPassword becomes the new password.
     */
    public void sendUserInfoToServer(final ResponseListener listener, final UserInfo userInfo) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkResult result;
                try {
                    JSONObject body = userJson(userInfo).put("currentPassword", userInfo.getPasswordNotChange()).put("newPassword", userInfo.getPassword());
                    // An empty new answer means the answer is unchanged. The second put overwrites
                    // the empty value userJson wrote with the old answer.
                    if (userInfo.getHintQuestionAnswer().length() == 0) {
                        body.put("primaryHintQuestionAnswer", userInfo.getHintQuestionAnswerNotChange());
                    }
                    // send runs the request synchronously, here on the handler thread, so its
                    // result is ready for the check below.
                    result = send(POST_REQUEST, "/user.action", body);
                } catch (JSONException e) {
                    result = jsonError(e);
                }
                // After a successful change, the stored credentials are rebuilt with the new
                // e-mail and the new password, or the old password when none was given. The old
                // cookie manager is kept so the session continues. A current user must exist here,
                // since old is dereferenced.
                if (result.isSucces()) {
                    Credentials old = UserMgr.getInstance().getCredentials();
                    String password = userInfo.getPassword().length() > 0 ? userInfo.getPassword() : old.getPassword();
                    Credentials credentials = Credentials.makeUserCredentials(userInfo.getEmail(), password);
                    credentials.setCookieManager(old.getCookieManager());
                    UserMgr.getInstance().setCredentials(credentials);
                    credentials.store(ValtarenCoreApplication.getAppContext());
                }
                listener.deliverResult(result);
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Providers and accounts">
    /**
     * Every caller passes false for refresh; the server always answers with the current list.
     */
    public void getUserDocumentAccounts(boolean refresh, ResponseListener listener) {
        // The result object is an ArrayList of DocumentAccount. A reply without "accounts" becomes
        // a JSON_PARSE_ERROR result.
        call(GET_REQUEST, "/accounts.action", null, new Parser() {
            @Override
            public Object parse(JSONObject json) throws JSONException {
                return accounts(json.getJSONArray("accounts"));
            }
        }, listener);
    }

    public void getAllContentPlanProviders(ResponseListener listener) {
        // Same shape as the accounts reply, read from the "providers" key.
        call(GET_REQUEST, "/providers.action", null, new Parser() {
            @Override
            public Object parse(JSONObject json) throws JSONException {
                return accounts(json.getJSONArray("providers"));
            }
        }, listener);
    }

    public void deleteProviderById(final int id, final ResponseListener listener) {
        try {
            // No parser, so the listener learns only success or failure and the response code.
            call(POST_REQUEST, "/deleteAccount.action", new JSONObject().put("id", id), null, listener);
        } catch (JSONException e) {
            listener.deliverResult(jsonError(e));
        }
    }

    /**
     * The reply names the new account in "providerId"; for an OAuth provider the result object is
     * the URL of its sign-in page (a path on this server, or a full URL).
     */
    public void addProvider(final AddProviderParams params, final ResponseListener listener) {
        try {
            call(POST_REQUEST, "/addAccount.action", params.toJson(), new Parser() {
                @Override
                public Object parse(JSONObject json) {
                    // optString gives "" when the reply has no "url", as for a provider without an
                    // OAuth sign-in.
                    return json.optString("url");
                }
            }, listener);
        } catch (JSONException e) {
            listener.deliverResult(jsonError(e));
        }
    }

    /**
     * Asks the server for the full sign-in URL behind one of its own paths.
     */
    public void getOAuthRedirectUrl(final String url, final ResponseListener listener) {
        // The url is used as is, without the SERVER_API_URL prefix that call adds, so the caller
        // passes a full address. A reply without "url" becomes a JSON_PARSE_ERROR result.
        callUrl(GET_REQUEST, url, null, new Parser() {
            @Override
            public Object parse(JSONObject json) throws JSONException {
                return json.getString("url");
            }
        }, listener);
    }

    /**
     * Hands the provider's redirect (with its code) to the server, which finishes the account.
     */
    public void getOAuthCallback(final String url, final ResponseListener listener) {
        // No parser: success alone tells the caller that the account is finished.
        callUrl(GET_REQUEST, url, null, null, listener);
    }
    //</editor-fold>

    //<editor-fold desc="Documents">
    public void getDocumentsInDocumentAccount(DocumentAccount account, ResponseListener listener) {
        // The path is form-encoded, so "/a b" is sent as "%2Fa+b".
        call(GET_REQUEST, "/documents.action?path=" + encode(account.getFullPath()), null, documentsParser, listener);
    }

    public void getDocumentsInFolder(Document folder, ResponseListener listener) {
        call(GET_REQUEST, "/documents.action?path=" + encode(folder.getFullPath()), null, documentsParser, listener);
    }

    public void getRecentContent(int contentType, int rows, ResponseListener listener) {
        // Both values are numbers, so no encoding is needed.
        call(GET_REQUEST, "/recent.action?type=" + contentType + "&rows=" + rows, null, searchParser, listener);
    }

    public void searchContent(String query, int contentType, ResponseListener listener) {
        call(GET_REQUEST, "/search.action?type=" + contentType + "&query=" + encode(query), null, searchParser, listener);
    }

    public void createFolder(String name, Document parent, ResponseListener listener) {
        // Both public overloads reduce to the parent's full path.
        createFolder(name, parent.getFullPath(), listener);
    }

    public void createFolder(String name, DocumentAccount parent, ResponseListener listener) {
        createFolder(name, parent.getFullPath(), listener);
    }

    private void createFolder(String name, String parentPath, ResponseListener listener) {
        try {
            call(POST_REQUEST, "/createFolder.action", new JSONObject().put("path", parentPath).put("name", name), null, listener);
        } catch (JSONException e) {
            listener.deliverResult(jsonError(e));
        }
    }

    public void deleteDocuments(ArrayList<? extends Document> documents, ResponseListener listener) {
        try {
            // The body carries the full paths as a JSON array; an empty list sends [].
            call(POST_REQUEST, "/delete.action", new JSONObject().put("paths", paths(documents)), null, listener);
        } catch (JSONException e) {
            listener.deliverResult(jsonError(e));
        }
    }

    public void copyDocumentsToFolder(ArrayList<Document> documents, Document folder, ResponseListener listener) {
        copyDocuments(documents, folder.getFullPath(), listener);
    }

    public void copyDocumentsToDocumentAccount(ArrayList<Document> documents, DocumentAccount account, ResponseListener listener) {
        copyDocuments(documents, account.getFullPath(), listener);
    }

    private void copyDocuments(ArrayList<Document> documents, String target, ResponseListener listener) {
        try {
            call(POST_REQUEST, "/copy.action", new JSONObject().put("paths", paths(documents)).put("target", target), null, listener);
        } catch (JSONException e) {
            listener.deliverResult(jsonError(e));
        }
    }

    /**
     * folder is the crumb the user sees, kept with the favourite.
     */
    public void addDocumentsTofavorites(ArrayList<? extends Document> documents, String folder, ResponseListener listener) {
        try {
            call(POST_REQUEST, "/favorites.action", new JSONObject().put("paths", paths(documents)).put("folder", folder), null, listener);
        } catch (JSONException e) {
            listener.deliverResult(jsonError(e));
        }
    }

    /**
     * Saves the document under the SD card folder (TEMP_DOCUMENT_FOLDER or SAVE_DOCUMENT_FOLDER
     * plus the crumb); the result object is the File.
     */
    public void downloadDocument(final Document document, final String folder, final ResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + folder);
                dir.mkdirs();
                listener.deliverResult(download(document, new File(dir, document.getName())));
            }
        });
    }

    /**
     * Saves each document into the local folder path; the result is the first failure, if any.
     */
    public void downloadDocumentsToSDcard(final ArrayList<Document> documents, final String path, final ResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The result starts as a success, so an empty list reports success.
                NetworkResult result = new NetworkResult();
                result.setSucces(true);
                for (Document document : documents) {
                    NetworkResult one = download(document, new File(path, document.getName()));
                    // Stops at the first failure: later documents are not fetched, and those
                    // already saved stay on disk. Unlike downloadDocument, this does not create
                    // path.
                    if (!one.isSucces()) {
                        result = one;
                        break;
                    }
                }
                listener.deliverResult(result);
            }
        });
    }

    /**
     * Sends the edited local file back in place of the document.
     */
    public void uploadDocument(File file, Document document, ResponseListener listener) {
        // Sent under the document's own name and full path, so the server copy is replaced.
        upload(file, document.getName(), document.getFullPath(), listener);
    }

    /**
     * Uploads a local document to destPath: a folder path ending in "/", or the path of a file
     * to replace.
     */
    public void uploadDocument(Document document, String destPath, ResponseListener listener) {
        // The document's full path is read here as a local file path, and the local file name
        // becomes the uploaded name.
        File file = new File(document.getFullPath());
        upload(file, file.getName(), destPath, listener);
    }

    private void upload(final File file, final String name, final String destPath, final ResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                NetworkResult result;
                try {
                    ArrayList<Pair<String, String>> headers = new ArrayList<>();
                    headers.add(new Pair<>("Content-Type", UPLOAD_CONTENT_TYPE));
                    // The whole file is read into the request body in memory.
                    byte[] body = NetworkUtils.generatePostBodyForUpload(name, destPath, file);
                    result = sendRequest(SERVER_API_URL() + "/upload.action", POST_REQUEST, headers, body, false, null, cookieManager());
                } catch (Throwable e) {
                    result = new NetworkResult();
                    result.setResponseCode(NetworkResult.LOCAL_FILE_ERROR);
                    result.setErrorMessage(e.getLocalizedMessage());
                }
                listener.deliverResult(result);
            }
        });
    }

    /**
     * The document's address on the server, for a launcher that fetches it with the session
     * cookie.
     */
    public String getFullUserFullPathToFile(Document document) {
        // E.g. "/Box/a.pdf" gives SERVER_API_URL() + "/download.action?path=%2FBox%2Fa.pdf".
        return DOCUMENT_PLAYONLINE_URL() + encode(document.getFullPath());
    }
    //</editor-fold>

    //<editor-fold desc="Sharing">
    /**
     * The reply names the new share in "shareId". expiry is a number of days or "forever".
     */
    public void shareDocuments(ArrayList<Document> documents, String recipient, String expiry, String password, boolean notify, String comments, ResponseListener listener) {
        try {
            JSONObject body = new JSONObject().put("paths", paths(documents)).put("recipient", recipient).put("expiry", expiry)
                    .put("password", password).put("notify", notify).put("comments", comments);
            call(POST_REQUEST, "/share.action", body, null, listener);
        } catch (JSONException e) {
            listener.deliverResult(jsonError(e));
        }
    }

    /**
     * Mails the recipient the link of the share.
     */
    public void sendEmailToSender(ResponseListener listener, String recipient, String userEmail, String docNames, String shareId, String comments, String firstName, String password) {
        // Mails from the user's address and always sends notify as false.
        shareMail(listener, "recipient", recipient, userEmail, docNames, shareId, comments, firstName, false, password);
    }

    /**
     * Mails the user a copy of what was shared, and with whom.
     */
    public void sendEmailToMe(ResponseListener listener, String userEmail, String recipient, String docNames, String shareId, String comments, String firstName, boolean notify, String password) {
        // The addresses are swapped compared with sendEmailToSender: the mail goes to the user and
        // names the recipient as "from".
        shareMail(listener, "sender", userEmail, recipient, docNames, shareId, comments, firstName, notify, password);
    }

    private void shareMail(ResponseListener listener, String kind, String to, String from, String docNames, String shareId, String comments, String firstName, boolean notify, String password) {
        try {
            JSONObject body = new JSONObject().put("kind", kind).put("to", to).put("from", from).put("docNames", docNames).put("shareId", shareId)
                    .put("comments", comments).put("firstName", firstName).put("notify", notify).put("password", password);
            call(POST_REQUEST, "/shareMail.action", body, null, listener);
        } catch (JSONException e) {
            listener.deliverResult(jsonError(e));
        }
    }
    //</editor-fold>

    //<editor-fold desc="Session">
    @Override
    protected CookieManager updateCookieManager(CookieManager cookieManager) {
        // Ignores the manager it is given and returns the current user's, so a retry uses the
        // cookies stored by the latest login.
        return cookieManager();
    }

    /**
     * Signs in again with the stored credentials after the session ran out.
     */
    @Override
    protected boolean reLogin() {
        Credentials credentials = UserMgr.getInstance().getCredentials();
        // Returns false without any request when there are no credentials, or when non-Facebook
        // credentials have an empty user name.
        if (credentials == null || (!credentials.isFacebook() && credentials.getUserName().length() == 0)) {
            return false;
        }
        return login(credentials).isSucces();
    }

    /**
     * Sends the credentials headers; on success the credentials (with the session cookie) and the
     * user info from the reply become the current user's.
     */
    private NetworkResult login(Credentials credentials) {
        // The credentials travel in headers and the body is "{}". The session cookie is collected
        // by the cookie manager of these credentials.
        NetworkResult result = sendRequestWithoutRelogin(SERVER_API_URL() + "/login.action", POST_REQUEST, credentials.generateCredentialsHeaders(),
                bytes(new JSONObject()), false, null, credentials.getCookieManager());
        if (result.isSucces()) {
            try {
                // The reply must be the user JSON. If it cannot be parsed, the result becomes a
                // JSON_PARSE_ERROR and nothing is stored, even though the server accepted the
                // login.
                UserInfo userInfo = new UserInfo(new JSONObject(result.getResponseString()));
                result.setResultObj(userInfo);
                // Credentials are set before the user info and are then written to storage, so
                // later requests and restarts use them.
                UserMgr.getInstance().setCredentials(credentials);
                UserMgr.getInstance().setUserInfo(userInfo);
                credentials.store(ValtarenCoreApplication.getAppContext());
            } catch (JSONException e) {
                result = jsonError(e);
            }
        }
        return result;
    }

    private CookieManager cookieManager() {
        // Read when each request is sent, not when it is posted, so a login queued earlier takes
        // effect for later requests. It requires a current user.
        return UserMgr.getInstance().getCredentials().getCookieManager();
    }
    //</editor-fold>

    //<editor-fold desc="Requests and replies">
    private interface Parser {
        /**
         * The reply is parsed as a JSON object before this runs. A JSONException thrown here
         * becomes a JSON_PARSE_ERROR result.
         */
        Object parse(JSONObject json) throws JSONException;
    }

    private final Parser documentsParser = new Parser() {
        @Override
        public Object parse(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("documents");
            ArrayList<Document> documents = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                documents.add(new Document(array.getJSONObject(i)));
            }
            return documents;
        }
    };

    /**
     * Reads the same "documents" key as documentsParser, but builds SearchDocument items.
     */
    private final Parser searchParser = new Parser() {
        @Override
        public Object parse(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("documents");
            ArrayList<SearchDocument> documents = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                documents.add(new SearchDocument(array.getJSONObject(i)));
            }
            return documents;
        }
    };

    private static ArrayList<DocumentAccount> accounts(JSONArray array) throws JSONException {
        ArrayList<DocumentAccount> accounts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            accounts.add(new DocumentAccount(array.getJSONObject(i)));
        }
        return accounts;
    }

    private void call(String method, String path, JSONObject body, Parser parser, ResponseListener listener) {
        // path must start with "/", since SERVER_API_URL has no trailing slash.
        callUrl(method, SERVER_API_URL() + path, body, parser, listener);
    }

    private void callUrl(final String method, final String url, final JSONObject body, final Parser parser, final ResponseListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null body sends no Content-Type header and no body, as for the GET calls.
                NetworkResult result = sendRequest(url, method, body == null ? null : jsonHeaders(), body == null ? null : bytes(body), false, null, cookieManager());
                // The parser runs only on success; failed results reach the listener with their
                // own code and message.
                if (result.isSucces() && parser != null) {
                    try {
                        result.setResultObj(parser.parse(new JSONObject(result.getResponseString())));
                    } catch (JSONException e) {
                        result = jsonError(e);
                    }
                }
                listener.deliverResult(result);
            }
        });
    }

    private NetworkResult send(String method, String path, JSONObject body) {
        // body must not be null, because bytes serialises it directly.
        return sendRequest(SERVER_API_URL() + path, method, jsonHeaders(), bytes(body), false, null, cookieManager());
    }

    private NetworkResult download(Document document, File file) {
        // Fetches through the same download URL that getFullUserFullPathToFile gives a launcher.
        return downloadFile(getFullUserFullPathToFile(document), false, file, cookieManager());
    }

    private NetworkResult jsonError(JSONException e) {
        NetworkResult result = new NetworkResult();
        result.setResponseCode(NetworkResult.JSON_PARSE_ERROR);
        result.setErrorMessage(e.getLocalizedMessage());
        return result;
    }

    private static JSONObject userJson(UserInfo userInfo) throws JSONException {
        // The password is left out; each caller adds its own password keys.
        return new JSONObject().put("firstName", userInfo.getFirstName()).put("lastName", userInfo.getLastName())
                .put("email", userInfo.getEmail()).put("primaryHintQuestion", userInfo.getHintQuestion())
                .put("primaryHintQuestionAnswer", userInfo.getHintQuestionAnswer());
    }

    private static JSONArray paths(ArrayList<? extends Document> documents) {
        JSONArray paths = new JSONArray();
        for (Document document : documents) {
            paths.put(document.getFullPath());
        }
        return paths;
    }

    private static ArrayList<Pair<String, String>> jsonHeaders() {
        // A new list on every call, so a caller may add headers to it.
        ArrayList<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair<>("Content-Type", "application/json; charset=UTF-8"));
        return headers;
    }

    private static byte[] bytes(JSONObject json) {
        try {
            return json.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this exception is only
            // rethrown as unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            // Form encoding: spaces become "+", and "/" becomes "%2F".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    //</editor-fold>
}
