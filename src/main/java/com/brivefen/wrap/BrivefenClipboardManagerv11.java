/*
 * Replaces setPrimaryClip, getPrimaryClip and hasText of android.content.ClipboardManager (API 11
 * and later) so clips follow the copy-sharing policy. Each wrap_ method stands in for the platform
 * method named in its annotation and reaches the real one through the matching ori_ method, which
 * calls Sandbox.invokeOriginalMethod. Under "workspace" the real clipboard receives an empty
 * plain-text clip, and the full ClipData is parcelled into Utility's system store. The read side
 * unparcels it from there when the real clipboard has no usable text.
 */
package com.brivefen.wrap;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;

import com.brivefen.wrap.sandbox.Sandbox;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

@JStyletWrapper(wrappedClass = "android.content.ClipboardManager")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BrivefenClipboardManagerv11 {
	private static final String TAG = "BrivefenClipboardManager";
	
	/**
	 * Under "block" only a dialog is shown; under "allow" the clip passes straight through; an
	 * unknown policy value is logged and the clip is dropped.
	 */
	@JStyletWrapMethod(
			originalMethod = "ori_setPrimaryClip", 
			wrappedMethod = "setPrimaryClip"
	)
	public void wrap_setPrimaryClip(ClipData clip) {
		CCAPI.v(TAG, "wrap_setPrimaryClip( clip ) : "  + Policy.getCopySharing());
		String copyPolicy = Policy.getCopySharing();
		if("block".equals(copyPolicy))
		{
			Auth.showDialog();
		}else if("allow".equals(copyPolicy))
		{	
			ori_setPrimaryClip(clip);
		}		
		else if("workspace".equals(copyPolicy))
		{	
			// Overwrites the previous clip with empty text labelled "sym", so the real clipboard
			// keeps no copy.
			ori_setPrimaryClip(ClipData.newPlainText("sym", ""));
			
			Utility.copyParcelableToSecureClipboard(clip, Utility.CLIPBOARD_TYPE_SYSTEM);
			// Only a clip whose first MIME type is text/plain and which has at least one item is
			// mirrored to the Samsung store; a clip whose first type is text/html, for example, is
			// not.
			if ( BrivefenClipboardExManager.isWrapAvailable() && 
				 clip.getDescription().getMimeTypeCount() > 0 &&
				 ClipDescription.MIMETYPE_TEXT_PLAIN.equals( clip.getDescription().getMimeType(0) ) &&
				 clip.getItemCount() > 0)
			{
				// Only the first item's text is mirrored, and getText may return null for items
				// that hold only a URI or Intent.
				ClipData.Item clipItem = clip.getItemAt(0);
				BrivefenClipboardExManager.saveToExClipBoard(clipItem.getText());
			}
			
		}else
		{
			CCAPI.v(TAG, "policy item is wrong");
		}
    }
	private synchronized void ori_setPrimaryClip(ClipData clip)
	{
		Sandbox.invokeOriginalMethod(ClipboardManager.class, "setPrimaryClip", 
				new Class[] { ClipData.class }, this, new Object[] { clip });	
    }
	
	/**
	 * Uses the stored parcel when the real clip is null, has no items, or its first item coerces
	 * to empty text; coerceToText needs a Context, which is taken from Auth.
	 */
	@JStyletWrapMethod(
			originalMethod = "ori_getPrimaryClip", 
			wrappedMethod = "getPrimaryClip"
	)
	public ClipData wrap_getPrimaryClip() {
		CCAPI.v(TAG, "wrap_getPrimaryClip( ) : "  + Policy.getCopySharing());
		ClipData clipContent = ori_getPrimaryClip();
		if ( clipContent == null || clipContent.getItemCount() == 0 ||
			 android.text.TextUtils.isEmpty(clipContent.getItemAt(0).coerceToText( Auth.getApplicationContext() ) ) )
		{
			try
			{
				Parcel s = Utility.pasteParcelableFromSecureClipboard(Utility.CLIPBOARD_TYPE_SYSTEM);
				if ( s != null )
				{
					clipContent = ClipData.CREATOR.createFromParcel(s);
				}
			}catch (Exception e)
			{
				CCAPI.e(TAG, "Failed to restore clip board content");
			}
		}
        return clipContent;
    }

    private synchronized ClipData ori_getPrimaryClip() {
    	return (ClipData)Sandbox.invokeOriginalMethod(ClipboardManager.class, "getPrimaryClip", 
				null, this, null);  
    }
    
    @JStyletWrapMethod(
			originalMethod = "ori_hasText", 
			wrappedMethod = "hasText"
	)    
	public boolean wrap_hasText(){
		boolean ret = ori_hasText();
		if (!ret)
		{
			try{
				Parcel s = Utility.pasteParcelableFromSecureClipboard(Utility.CLIPBOARD_TYPE_SYSTEM);
				if ( s != null )
				{
					ClipData clipContent = ClipData.CREATOR.createFromParcel(s);
					if ( clipContent != null && clipContent.getItemCount() > 0) {
						// Uses getText rather than coerceToText, so a stored clip whose first item
						// holds only a URI or Intent counts as having no text.
						CharSequence clip = clipContent.getItemAt(0).getText();
						if (clip != null)
						{
							ret = clip.length() > 0;
						}
					}
				}
			}catch (Exception e)
			{
				CCAPI.e(TAG, "Failed to restore clip board content");
			}
		}
		return ret;
	}
	
	/**
	 * Unboxes the Boolean returned by the unhooked hasText; no argument types or values are
	 * passed.
	 */
	private boolean ori_hasText(){
		return (Boolean)Sandbox.invokeOriginalMethod(ClipboardManager.class, "hasText", 
				null, this, null);
	}
	
	/**
	 * Builds a plain-text clip with a null label; BrivefenClipboardExManager calls this on API 11
	 * and later to mirror Samsung clipboard text.
	 */
	public static void saveToSysClipBoard(CharSequence clip) {
		ClipData cl = ClipData.newPlainText(null, clip);
		Utility.copyParcelableToSecureClipboard(cl, Utility.CLIPBOARD_TYPE_SYSTEM);
    }
}
