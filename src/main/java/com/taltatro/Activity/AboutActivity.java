/*
 * Shows the app's about text: onCreate inflates ly_about, reads the about_app string through the
 * base context's resources and puts it in the txt_about_app text view. Creating and opening the
 * options menu are handed to the parent activity.
 */
package com.taltatro.Activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.taltatro.R;

public class AboutActivity extends Activity{
	private TextView aboutTextView;
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_about);
        Context ctx=this.getBaseContext();
        String about_text=ctx.getResources().getString(R.string.about_app);
        aboutTextView=(TextView)this.findViewById(R.id.txt_about_app);
        aboutTextView.setText(about_text);
        
    }
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Needs an enclosing parent activity; the parent's result decides whether a menu appears.
		return this.getParent().onCreateOptionsMenu(menu);
	}
	public boolean onMenuOpened(int featureId, Menu menu) {
		return this.getParent().onMenuOpened(featureId, menu);
	}
	
}
