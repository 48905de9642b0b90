/*
 * LinearLayout that inflates ly_progress into itself and toggles two child views. It starts in the
 * Show state. Show displays the progress view and hides the refresh view, and Hide hides both, so
 * neither method makes the refresh view visible.
 */
package com.taltatro.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.taltatro.R;

public class SKProgressbar extends LinearLayout {
	private View progress_ly;
	private View refresh_ly;

	public SKProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.ly_progress, this);
		progress_ly = findViewById(R.id.progress_ly);
		refresh_ly = findViewById(R.id.refresh_ly);

		Show();
	}

	public final void Show() {
		progress_ly.setVisibility(View.VISIBLE);
		refresh_ly.setVisibility(View.GONE);
	}

	public final void Hide() {
		progress_ly.setVisibility(View.GONE);
		refresh_ly.setVisibility(View.GONE);
	}
}
