/*
 * Replaces the legacy android.text.ClipboardManager setText, getText and hasText so text copy and
 * paste obey the copy-sharing policy. Each JStyletWrapMethod annotation pairs a wrap_ method with
 * the platform method it replaces and an ori_ method. Under "workspace", setText empties the real
 * clipboard and stores the text in Utility's system store, and also in the Samsung store when that
 * class is available. getText and hasText read that store back when the real clipboard is empty.
 */
package com.brivefen.wrap;

import android.os.Build;
import android.text.TextUtils;

import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

import java.io.Serializable;

@JStyletWrapper(wrappedClass = "android.text.ClipboardManager")
public class BrivefenClipboardManagerv1 {
	private static final String TAG = "BrivefenClipboardManager";
	
	/**
	 * Under "block" only a dialog is shown and nothing is copied; an unknown policy value is
	 * logged and the copy is dropped.
	 */
	@JStyletWrapMethod(
			originalMethod = "ori_setText", 
			wrappedMethod = "setText"
	)
	
	public void wrap_setText(CharSequence text) {
		CCAPI.v(TAG, "wrap_setText( clip )" + Policy.getCopySharing());
		
		String copyPolicy = Policy.getCopySharing();
		if("block".equals(copyPolicy))
		{
			Auth.showDialog();
		}
		else if("allow".equals(copyPolicy))
		{	
			ori_setText(text);
		}else if("workspace".equals(copyPolicy))
		{
			// Empties the real clipboard so the copied text remains only in the Utility store.
			ori_setText("");
			
			// indexOf matches substrings case-sensitively, so a release such as "2.3.6" on a
			// manufacturer string containing "samsung" also triggers clearing.
			if ( Build.MANUFACTURER.indexOf("samsung", 0) >= 0 &&  Build.VERSION.RELEASE.indexOf("2.3", 0) >= 0 )
				BrivefenClipboardExManager.clearSamsungClipBoardV23();
			
			CharSequence clipContent = text;
			// The store takes only Serializable objects, so any other CharSequence is copied into
			// a String, which drops any spans.
			if ( !(clipContent instanceof Serializable) )
	    		clipContent = new String(text.toString());
			Utility.copyObjectToSecureClipboard(clipContent, Utility.CLIPBOARD_TYPE_SYSTEM);
			if ( BrivefenClipboardExManager.isWrapAvailable() )
				BrivefenClipboardExManager.saveToExClipBoard(text);
		}else
		{
			CCAPI.v(TAG, "policy item is wrong");
		}
    }
	private final void ori_setText(CharSequence text)
	{
		throw new UnsupportedOperationException();
    }
	
	/**
	 * Falls back to Utility's system store only when the real text is null or empty; a stored
	 * object that is not a CharSequence is ignored.
	 */
	@JStyletWrapMethod(
			originalMethod = "ori_getText", 
			wrappedMethod = "getText"
	)
	public CharSequence wrap_getText() {
		CCAPI.v(TAG, "wrap_getText( ) : "  + Policy.getCopySharing());
		CharSequence clipContent = ori_getText();
		if ( android.text.TextUtils.isEmpty(clipContent) )
		{
			try
			{
				Object clipObj = Utility.pasteObjectFromSecureClipboard(Utility.CLIPBOARD_TYPE_SYSTEM);
				if (clipObj instanceof java.lang.CharSequence)
				{
					clipContent = (CharSequence)clipObj;
				}
			}catch (Exception e)
			{
				CCAPI.e(TAG, "Failed to restore clip board content");
			}
		}
        return clipContent;
        
    }

    private final CharSequence ori_getText() {
    	throw new UnsupportedOperationException();
    }
    
    
	/**
	 * True when the real clipboard reports text or when the stored object is a CharSequence of
	 * length at least 1.
	 */
	@JStyletWrapMethod(
			originalMethod = "ori_hasText", 
			wrappedMethod = "hasText"
	)  
	public boolean wrap_hasText(){
		boolean ret = ori_hasText();
		if (!ret)
		{
			Object clipObject = Utility.pasteObjectFromSecureClipboard(Utility.CLIPBOARD_TYPE_SYSTEM);
			if ( clipObject instanceof CharSequence )
			{
				CharSequence clipCS = (CharSequence)clipObject;
				if (clipCS != null) {
					ret = clipCS.length() > 0;
				}
			}
		}
		return ret;
	}
	
	private boolean ori_hasText(){
		throw new UnsupportedOperationException();
	}
	
    /**
     * Called by BrivefenClipboardExManager before API 11 to mirror Samsung clipboard text into the
     * system store, converting non-Serializable text to String first.
     */
    public static void saveToSysClipBoard(CharSequence clip) {
		CharSequence clipContent = clip;
		if ( !(clipContent instanceof Serializable) )
			clipContent = new String(clip.toString());
    	Utility.copyObjectToSecureClipboard(clipContent, Utility.CLIPBOARD_TYPE_SYSTEM);
    }
}
