/*
 * Shows a logo, title and subtitle whose resource ids may be set before or after the view exists.
 * A setter updates the view if it is present; otherwise onCreateView applies the stored id. The
 * ids survive recreation through the saved bundle, and zero means the layout's own content is
 * kept.
 */
package core.valtaren.com.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import core.valtaren.com.R;

public class WelcomeFragment extends BaseFragment {
	private ImageView mLogoImageView;
	private TextView mTitleTextView;
	private TextView mSubtitleTextView;
	/**
	 * 0 marks an id as unset; onCreateView skips a zero id and keeps whatever the layout defines.
	 */
	private int mTitleTextId = 0;
	private int mSubtitleTextId = 0;
	private int mLogoImageId = 0;
	
	private static final String TITLE_TEXT_ID = "TITLE_TEXT_ID";
	private static final String SUBTITLE_TEXT_ID = "SUBTITLE_TEXT_ID";
	private static final String LOGO_IMAGE_ID = "LOGO_IMAGE_ID";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.welcome_fragment, container, false);
		
		mLogoImageView = (ImageView) v.findViewById(R.id.welcomeImageView);
		mTitleTextView = (TextView) v.findViewById(R.id.welcomeTitleTextView);
		mSubtitleTextView = (TextView) v.findViewById(R.id.welcomeSubtitleTextView);

		// Saved ids replace any fields set before recreation; a missing key reads as 0.
		if(savedInstanceState != null) {
			mTitleTextId = savedInstanceState.getInt(TITLE_TEXT_ID);
			mSubtitleTextId = savedInstanceState.getInt(SUBTITLE_TEXT_ID);
			mLogoImageId = savedInstanceState.getInt(LOGO_IMAGE_ID);
		}
		
		if(mTitleTextId != 0) {
			mTitleTextView.setText(mTitleTextId);
		}
		
		if(mSubtitleTextId != 0) {
			mSubtitleTextView.setText(mSubtitleTextId);
		}
		
		if(mLogoImageId != 0) {
			mLogoImageView.setImageResource(mLogoImageId);
		}		
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(TITLE_TEXT_ID, mTitleTextId);
		outState.putInt(SUBTITLE_TEXT_ID, mSubtitleTextId);
		outState.putInt(LOGO_IMAGE_ID, mLogoImageId);
		super.onSaveInstanceState(outState);
	}	
		
	/**
	 * Before onCreateView the view field is null, so only the id is stored for later.
	 */
	public void setTitleText(int titleTextId) {
		mTitleTextId = titleTextId;
		if(mTitleTextView != null) {
			mTitleTextView.setText(mTitleTextId);
		}
	}
	
	public void setSubtitleText(int subtitleTextId) {
		mSubtitleTextId = subtitleTextId;
		if(mSubtitleTextView != null) {
			mSubtitleTextView.setText(mSubtitleTextId);
		}		
	}	
	
	public void setLogoImage(int logoImageId) {
		mLogoImageId = logoImageId;
		if(mLogoImageView != null) {
			mLogoImageView.setImageResource(mLogoImageId);			
		}		
	}	
}
