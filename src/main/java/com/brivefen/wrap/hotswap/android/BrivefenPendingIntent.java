/*
 * Wraps PendingIntent.getActivity so that each intent first goes through the document-sharing
 * policy checks, and then the real method is reached through Sandbox.invokeOriginalMethod. When
 * the checks mark the intent as blocked, the hash code of the returned PendingIntent's
 * IntentSender is stored as a string in a static list holding at most 20 entries. isIntentBlocked
 * answers later lookups for that same string.
 */
package com.brivefen.wrap.hotswap.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.brivefen.wrap.sandbox.Sandbox;
import com.lanretro.eme.jstylet.annotation.JStyletWrapMethod;
import com.lanretro.eme.jstylet.annotation.JStyletWrapper;

import java.util.List;

@JStyletWrapper(wrappedClass = "android.app.PendingIntent")
public class BrivefenPendingIntent {
	private static CycleList blockedSenders = new CycleList();
	private final static String TAG = "BrivefenPendingIntent";
	
	public static boolean isIntentBlocked(String hashCode) {
		if(hashCode == null)
			return false;
		return blockedSenders.exist(hashCode);
	}
	/**
	 * Returns true when the intent must be blocked. In the sharing branch it may also change the
	 * intent returned by Utility.handleIntent: the workspace setting sets its MIME type to the
	 * first mapped type, keeping any data Uri, and any setting other than workspace or allow
	 * blocks.
	 */
	private static boolean wrapIntent(Intent intent){
		
		boolean isBlocked = false;
		if(Utility.isIntentNeedBlocked(intent))
		{
			isBlocked = true;
		}
	
		// Self-sends, disallowed sharing and excluded intents skip the rewrite, and only the
		// isIntentNeedBlocked result counts for them.
		if(Utility.isSendToMySelf(intent) || (!Policy.SharingDocAllowed()) || Utility.otherExclusionFromDocShare(intent)){
			return isBlocked;
		} else{		
			Intent newIntent = Utility.handleIntent(intent, true);
		
			if("workspace".equals(Policy.getDocSharing())) {
				List<String> mapType = DocShareHelper.getSymcDocType(newIntent);
				if(mapType != null && !mapType.isEmpty()){
					Uri uri = newIntent.getData();
					if(uri == null)
						newIntent.setType(mapType.get(0));
					else
						newIntent.setDataAndType(uri, mapType.get(0));
				}
			} else if("allow".equals(Policy.getDocSharing())) {
				
			} else { // policy item is wrong, block the intent
				CCAPI.e(TAG, "policy item is wrong");
				isBlocked = true;	
			}	
		
			return isBlocked;
		}
	}

	/**
	 * The key comes from the IntentSender, so it can only be recorded after the real PendingIntent
	 * exists; a null result records nothing.
	 */
	@JStyletWrapMethod(originalMethod = "ori_getActivity", wrappedMethod = "getActivity")
	public static PendingIntent wrap_getActivity(Context context, int requestCode, Intent intent, int flags) {
		CCAPI.i(TAG, String.format("getActivity(context, intent, requestCode = %d )", requestCode));
		
		boolean isBlocked = wrapIntent(intent);
		
		PendingIntent pi = ori_getActivity(context, requestCode, intent, flags);
		
		if(isBlocked && pi != null)
			blockedSenders.add(String.valueOf(pi.getIntentSender().hashCode()));
		return pi;
	}

	/**
	 * getActivity is static, so the receiver passed to invokeOriginalMethod is null; the Class
	 * array must match the real signature for the lookup to succeed.
	 */
	private static PendingIntent ori_getActivity(Context context, int requestCode, Intent intent, int flags) {
		return (PendingIntent) Sandbox.invokeOriginalMethod(PendingIntent.class,
				"getActivity",
				new Class[]{Context.class, int.class, Intent.class, int.class},
				null,
				new Object[]{context, requestCode, intent, flags});
	}
	
	private static class Node{
		public String value;
		public Node next;
		
		public Node(String Value, Node Next){
			this.value = Value;
			this.next = Next;
		}
	}
	
	//only keeps 20 intents at a time
	private static class CycleList{
		public final int size = 20;
		public int point = 0;
		public Node head = null;
		
		/**
		 * Overwrites in a circle. point counts the entries written since the last wrap, and once
		 * the chain is full, a write at index point replaces the node already there. Example:
		 * after 20 adds point is 20, so the 21st add replaces head and resets point to 1, and the
		 * 22nd add replaces index 1.
		 */
		public void add(String value){
			if(head == null){
				head = new Node(value, null);
				point++;
			} else if(point < size){
				Node curNode = head;
				for(int i = 0 ; i < point - 1 ; i++){
					curNode = curNode.next;
				}
				if(curNode.next == null){
					Node newNode = new Node(value, null);
					curNode.next = newNode;
				} else{
					Node rest = curNode.next.next;
					curNode.next = new Node(value, rest);
				}
				point++;
			} else if(point == size){
				Node rest = head.next;
				head = new Node(value, rest);
				point = 1;
			}
			return;
		}//Add
		
		
		/**
		 * Scans at most size nodes from head and stops early at the end of a shorter chain.
		 */
		public boolean exist(String value){
			Node curNode = head;
			if(curNode == null)
				return false;
			for(int i = 0 ; i < size ; i++){
				String nodeValue = curNode.value;
				if(nodeValue.equals(value))
					return true;
				curNode = curNode.next;
				if(null == curNode)
					return false;
			}
			
			return false;
		}
		
	}
}
