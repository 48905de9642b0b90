/*
 * Polls IsLoaded from the main-thread handler: run posts itself again until the flag turns true,
 * then hides ProgressBar and removes its pending posts.
 */
package com.taltatro.Activity;

import android.os.Handler;

import com.taltatro.core.SKProgressbar;

public class BaseActivity extends android.app.ListActivity implements Runnable {
	public SKProgressbar ProgressBar;
	public Handler handler = new Handler(); 
	public boolean IsLoaded=false;
	public void run() {
		if(IsLoaded){
			ProgressBar.Hide();
			handler.removeCallbacks(this); 
		}
		else{
			handler.post(this); 
		}
		
    } 
}
