/*
 * Shows an activity telling the user that a copy was blocked, with one button that closes it.
 * onCreate builds the view tree in code: a ScrollView holding a vertical LinearLayout with the
 * message text and the exit button. Both texts come from Utility.getString. The activity is its
 * own click listener, and onClick hides the soft keyboard, then finishes when the exit button was
 * pressed. selfTest just logs the same two strings.
 */
package com.brivefen.wrap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CopyWarning extends Activity implements View.OnClickListener
{
  private static final String LOG_TAG = "CopyWarning";
  /**
   * The exit button gets this ID so onClick can tell it apart; no other view here is given an ID.
   */
  private static final int ID_BUTTON = 1;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // labelRes is 0 when the application has no label resource, so the title is replaced only for
    // a non-zero value.
    int titleRes = getApplicationInfo().labelRes;
    if (titleRes != 0)
      setTitle(titleRes);

    // ScrollView root layout
    ScrollView scrollView = new ScrollView(this);
    scrollView.setLayoutParams(new ViewGroup.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
        ScrollView.LayoutParams.WRAP_CONTENT));
    // This makes the inner layout stretch to the full height when the content is shorter than the
    // screen, so its MATCH_PARENT height takes effect.
    scrollView.setFillViewport(true);
    
    // Root layout for displaying message and buttons
    LinearLayout layoutVertical = new LinearLayout(this);
    layoutVertical.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));
    layoutVertical.setOrientation(LinearLayout.VERTICAL);
    scrollView.addView(layoutVertical);

    // Text view that displays the message
    TextView textView = new TextView(this);
    textView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    textView.setText(Utility.getString("copy_blocked"));
    layoutVertical.addView(textView);
    
    // Convert width in dp to pixels
    Resources resources = getResources();
    // Converts 100 dp to pixels for the current density; at density 2.0 this gives 200 px, and the
    // int cast below truncates any fraction.
    float buttonWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f,
        resources.getDisplayMetrics());
   
    // Exit button
    Button buttonExit = new Button(this);
    buttonExit.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    buttonExit.setMinimumWidth((int)buttonWidth);
    buttonExit.setGravity(Gravity.CENTER);
    buttonExit.setText(Utility.getString("exit"));
    buttonExit.setId(ID_BUTTON);
    layoutVertical.addView(buttonExit);
    buttonExit.setOnClickListener(this);

    // The scroll view is the content root, so a long message can scroll instead of pushing the
    // button off screen.
    setContentView(scrollView);
  }
  
  public void onClick(View view)
  {
    InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden before the switch, for any clicked view.
    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

    switch(view.getId())
    {
      // Clicks from any other view ID fall through and do nothing.
      case ID_BUTTON:
        finish();
        break;
    }
  }
  
  /**
   * Logs both strings the activity would show, at error level, without creating the activity.
   */
  public static void selfTest()
  {
    Log.e(LOG_TAG, Utility.getString("copy_blocked"));
    Log.e(LOG_TAG, Utility.getString("exit"));
  }
}
