/*
 * Persists lists of documents, accounts and providers as Java-serialized objects, one private file
 * per list in the app's internal files directory. Each public save and load pair delegates to
 * saveObject and loadObject with a fixed file name, so a list loads back only from the file its
 * own save method wrote. Both helpers are synchronized on the shared instance and report failures
 * only by printing the stack trace, so a missing or unreadable file makes a load return null. The
 * existence checks look for the file directly rather than reading it.
 */
package core.valtaren.com.utils;

import android.content.Context;
import android.util.Log;

import core.valtaren.com.ValtarenCoreApplication;
import core.valtaren.com.models.Document;
import core.valtaren.com.provider.DocumentAccount;
import core.valtaren.com.provider.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SerializeDataManager {
    /**
     * These are file names inside the app's internal files directory; renaming one makes data
     * already saved under the old name unreachable.
     */
    private final static String USERS_ACCOUNTS_LIST_FILE_NAME = "user_accounts_list_data";
    private final static String USERS_FAVORITE_DOCUMENTS_LIST_FILE_NAME = "user_FAVORITE_documents_list_data";

    private final static String USERS_RECENT_DOCUMENTS_LIST_FILE_NAME = "user_recent_documents_list_data";

    private final static String DOCUMENT_ACCOUNT_PROVIDERS_LIST_FILE_NAME = "document_account_providers_list_data";
    private final static String ALL_PROVIDERS_LIST_FILE_NAME = "all_providers_list_data";

    private static SerializeDataManager mSerializeManager = null;

    /**
     * The first call creates the single shared instance, and saveObject and loadObject lock on it.
     */
    public static SerializeDataManager getInstanceManager() {
        if (mSerializeManager == null) {
            mSerializeManager = new SerializeDataManager();
        }
        return mSerializeManager;
    }

    public void saveRecentsDocuments(ArrayList<Document> documentAccounts) {
        saveObject(USERS_RECENT_DOCUMENTS_LIST_FILE_NAME, documentAccounts);
    }

    public ArrayList<Document> loadRecentDocuments() {
        // The unchecked cast assumes the file holds the list that saveRecentsDocuments wrote; the
        // result is null when the file is absent or unreadable.
        return (ArrayList<Document>) loadObject(USERS_RECENT_DOCUMENTS_LIST_FILE_NAME);
    }


    public void saveFavoriteDocuments(ArrayList<Document> documentAccounts) {
        saveObject(USERS_FAVORITE_DOCUMENTS_LIST_FILE_NAME, documentAccounts);
    }

    public ArrayList<Document> loadFavoriteDocuments() {
        return (ArrayList<Document>) loadObject(USERS_FAVORITE_DOCUMENTS_LIST_FILE_NAME);
    }


    public void saveUsersAccounts(ArrayList<DocumentAccount> documentAccounts) {
        saveObject(USERS_ACCOUNTS_LIST_FILE_NAME, documentAccounts);
    }

    public ArrayList<DocumentAccount> loadUsersAccountsList() {
        return (ArrayList<DocumentAccount>) loadObject(USERS_ACCOUNTS_LIST_FILE_NAME);
    }

    public void saveDocumentAccountsList(ArrayList<DocumentAccount> docAccList) {
        saveObject(DOCUMENT_ACCOUNT_PROVIDERS_LIST_FILE_NAME, docAccList);
    }

    public ArrayList<DocumentAccount> loadDocumentAccountsList() {
        return (ArrayList<DocumentAccount>) loadObject(DOCUMENT_ACCOUNT_PROVIDERS_LIST_FILE_NAME);
    }

    public boolean isDocumentAccountsListDataExists() {
        // Only checks that the file exists, not that its contents deserialize.
        File file = new File(ValtarenCoreApplication.getAppContext().getFilesDir(), DOCUMENT_ACCOUNT_PROVIDERS_LIST_FILE_NAME);
        return file.exists();
    }

    public void saveProvidersList(ArrayList<Provider> provList) {
        saveObject(ALL_PROVIDERS_LIST_FILE_NAME, provList);
    }

    public ArrayList<Provider> loadProvidersList() {
        return (ArrayList<Provider>) loadObject(ALL_PROVIDERS_LIST_FILE_NAME);
    }

    /**
     * Filters the full providers list down to those of DOCUMENT type, and returns null rather than
     * an empty list when the providers file cannot be loaded, so callers can tell "no data" from
     * "no matches".
     */
    public ArrayList<Provider> loadDocumentProvidersList() {
        ArrayList<Provider> docproviders = new ArrayList<>();
        ArrayList<Provider> providers = (ArrayList<Provider>) loadObject(ALL_PROVIDERS_LIST_FILE_NAME);
        if (providers != null) {
            for (Provider provider : providers) {
                if (provider.getType() == Provider.ProvirerType.DOCUMENT) {
                    docproviders.add(provider);
                }
            }
        } else docproviders = null;
        return docproviders;
    }

    public boolean isProvidersListDataExists() {
        File file = new File(ValtarenCoreApplication.getAppContext().getFilesDir(), ALL_PROVIDERS_LIST_FILE_NAME);
        return file.exists();
    }


    /**
     * Deletes the file if present, calling itself again whenever delete reports failure.
     */
    private void deleteDataFile(String fileName) {
        File file = new File(ValtarenCoreApplication.getAppContext().getFilesDir(), fileName);
        if (file.exists()) {
            if (!file.delete()) {
                deleteDataFile(fileName);
            }
        }
    }

    private synchronized void saveObject(String fileName, Object object) {
        Log.e("", "");

        try {
            FileOutputStream fileOutStream;
            // MODE_PRIVATE replaces any existing file of the same name, so each save overwrites
            // the whole stored list.
            fileOutStream = ValtarenCoreApplication.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream objectOutStream = new ObjectOutputStream(fileOutStream);
            objectOutStream.writeObject(object);
            // Closing the object stream also closes the file stream beneath it.
            objectOutStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized Object loadObject(String fileName) {
        Object object = null;

        // The try-with-resources block closes the file stream even when reading throws.
        try (FileInputStream fileInStream = ValtarenCoreApplication.getAppContext().openFileInput(fileName)) {
            ObjectInputStream objectInStream = new ObjectInputStream(fileInStream);
            object = objectInStream.readObject();
            objectInStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
