/*
 * Shows a title-less screen built entirely in code. It holds a large message read with the
 * "sharing_blocked" key and an exit button that finishes the activity.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WarningActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		generateUI();
	}
	
	/**
	 * requestWindowFeature must run before setContentView, which is why generateUI removes the
	 * title first.
	 */
	private void generateUI() {
		//Remove Title
        requestWindowFeature(Window.FEATURE_NO_TITLE);      

		// One wrap-content params object is shared by the layout, the text and the button.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams (
	    		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(lp);
		layout.setGravity(Gravity.CENTER);
		
		TextView tv = new TextView(this);
		tv.setText(Utility.getString("sharing_blocked"));
		tv.setTextAppearance(this, android.R.style.TextAppearance_Large);
		tv.setLayoutParams(lp);
		// setPadding takes pixels, so the 20-unit margin varies with screen density.
		tv.setPadding(20, 20, 20, 20);
		
		Button btn = new Button(this);
		btn.setText(Utility.getString("exit"));
		btn.setLayoutParams(lp);
		btn.setGravity(Gravity.CENTER);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		layout.addView(tv);
		layout.addView(btn);
		
		setContentView(layout);
	}
}
