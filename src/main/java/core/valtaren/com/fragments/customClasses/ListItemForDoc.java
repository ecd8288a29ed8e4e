/*
 * Pairs a document with a mutable checked flag, so a list row can track selection separately from
 * the document.
 */
package core.valtaren.com.fragments.customClasses;

import core.valtaren.com.models.Document;

public class ListItemForDoc {
	private Document mDocument;
	private boolean isChecked;
	
	/**
	 * A null Boolean throws NullPointerException when it is unboxed into the field.
	 */
	public ListItemForDoc(Document document, Boolean isChecked){
		this.mDocument = document;
		this.isChecked = isChecked;
	}

	public Document getDocument() {
		return mDocument;
	}
	
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	public boolean isChecked() {
		return isChecked;
	}
	
	public void setDocument(Document mDocument) {
		this.mDocument = mDocument;
	}
	
	
}
