/*
 * Keeps one process-wide buffer of copied items behind a lazily created shared instance;
 * setCopiedDocuments replaces its contents, and readers get its size or a separate list.
 */
package core.valtaren.com.utils;

import android.content.Context;

import java.util.ArrayList;

public class CopyPasteManager<T extends Context> {

    private static CopyPasteManager mCopyPasteManager;

    private ArrayList<T> documentsBuffer = new ArrayList<>();

    private CopyPasteManager() {
    }

    public static CopyPasteManager getInstanceSharedManager() {
        if (mCopyPasteManager == null) {
            mCopyPasteManager = new CopyPasteManager();
        }
        return mCopyPasteManager;
    }

    public ArrayList<T> getCopiedDocuments() {
        // The clone is a new list over the same elements, so changes to the returned list leave
        // the buffer alone.
        return (ArrayList<T>) documentsBuffer.clone();
    }

    public int getCopiedDocumentsCount() {
        return documentsBuffer.size();
    }

    public boolean isEmpty() {
        return documentsBuffer.size() == 0;
    }

    public void setCopiedDocuments(ArrayList<T> documents) {
        documentsBuffer.clear();

        // A null argument leaves the buffer empty.
        if (documents != null) {
            documentsBuffer.addAll(documents);
        }
    }

    public void deleteCopiedDocuments() {
        documentsBuffer.clear();
    }

}
