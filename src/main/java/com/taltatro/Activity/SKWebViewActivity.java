/*
 * Shows the page named by the intent's "URL" extra in a WebView, with a progress bar and back,
 * forward, refresh and close buttons. When ConnectionDetector reports no internet, the activity
 * only shows a dialog that ends the process, and the toolbar buttons are left unbound. When a page
 * finishes loading, the progress bar hides and setToolBar syncs the arrows with the WebView
 * history. The back key steps through web history before leaving.
 */
package com.taltatro.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.taltatro.R;
import com.taltatro.core.ConnectionDetector;
import com.taltatro.core.SKProgressbar;

public class SKWebViewActivity extends Activity implements View.OnClickListener {
	private SKProgressbar progressBar;
	private WebView webView;

	private ImageView btnClose;
	private ImageView btnPrevious;
	private ImageView btnNext;
	private ImageView btnRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.ly_webview);

		progressBar = (SKProgressbar) findViewById(R.id.web_progress);

		// Shown at once and hidden only in onPageFinished.
		progressBar.Show();

		// Found in both branches, so the key handler has it even without a network.
		webView = (WebView) findViewById(R.id.web_item_detail);

		ConnectionDetector netConnection = new ConnectionDetector(
				getApplicationContext());

		if (!netConnection.isConnectingToInternet()) {

			AlertDialog.Builder dialogWin = new AlertDialog.Builder(
					SKWebViewActivity.this);
			dialogWin.setTitle("网络不可用，请检查网络！");
			dialogWin.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							Process.killProcess(Process.myPid());
						}
					}).create().show();

		} else {

			String itemURL = getIntent().getStringExtra("URL");

			webView.getSettings().setJavaScriptEnabled(true);
			webView.requestFocus();

			webView.setWebViewClient(new WebViewClient() {

				// Loads every link inside this WebView instead of handing it to another app, so
				// history stays available to the toolbar.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}

				@Override
				public void onPageFinished(WebView view, final String url) {

					progressBar.Hide();
					setToolBar();
				}
			});

			webView.loadUrl(itemURL);

			btnPrevious = (ImageView) findViewById(R.id.preWeb);
			btnPrevious.setOnClickListener(this);

			btnNext = (ImageView) findViewById(R.id.nextWeb);
			btnNext.setOnClickListener(this);
			btnRefresh = (ImageView) findViewById(R.id.freshWeb);
			btnRefresh.setOnClickListener(this);
			btnClose = (ImageView) findViewById(R.id.closeWeb);
			btnClose.setOnClickListener(this);
		}

	}

	/**
	 * Selected marks a disabled arrow: with no back history, btnPrevious is selected and not
	 * clickable.
	 */
	private void setToolBar() {
		boolean canBack = webView.canGoBack();
		boolean canForward = webView.canGoForward();

		btnPrevious.setSelected(!canBack);
		btnPrevious.setClickable(canBack);

		btnNext.setSelected(!canForward);
		btnNext.setClickable(canForward);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.closeWeb:
			super.finish();
			break;
		case R.id.preWeb:
			if (webView.canGoBack()) {
				webView.goBack();
				setToolBar();
			}
			break;

		case R.id.nextWeb:
			if (webView.canGoForward()) {
				webView.goForward();
				setToolBar();
			}
			break;

		case R.id.freshWeb:
			// Reload falls through into default, which only breaks; the progress bar is not shown
			// again.
			webView.reload();
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key while web history remains; otherwise the default handling finishes
		// the activity.
		if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
