/*
 * Callbacks for actions on lists of documents, plus a single-document click; sharing also reports
 * whether the documents are local.
 */
package core.valtaren.com.fragments.customClasses;

import core.valtaren.com.models.Document;

import java.util.ArrayList;

public interface SwipeDocumentsListListner {
	void shareDocuments(ArrayList<Document> docList, boolean isLocal);
	void deleteDocuments(ArrayList<Document> docList);
	void addToFavorites(ArrayList<Document> docList);
	void copyDocuments(ArrayList<Document> docList);
	void onDocumentItemClick(Document doc);
}
