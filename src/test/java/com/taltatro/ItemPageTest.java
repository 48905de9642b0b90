/*
 * Robolectric tests of the item page, SKWebViewActivity. A list row, or one half of a row in
 * big-image mode, starts the page with the item URL in the URL extra. Its back, forward, refresh
 * and close buttons and the back key follow the WebView history, which the tests push by hand.
 * Without a network, both the page and the main screen show an alert whose negative button ends
 * the process. Network state is set through the shadow ConnectivityManager.
 */
package com.taltatro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.taltatro.Activity.ListActivity;
import com.taltatro.Activity.SKWebViewActivity;
import com.taltatro.core.ItemShowType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ItemPageTest extends ShopTestCase {

	/**
	 * Shadow of the application's ConnectivityManager, through which the tests set the active
	 * network and each network type's state.
	 */
	private ShadowConnectivityManager network() {
		return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/**
	 * Builds a NetworkInfo of the given type in the DISCONNECTED state, used to report both mobile
	 * and wifi as lost.
	 */
	private static NetworkInfo disconnected(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				NetworkInfo.State.DISCONNECTED);
	}

	/** The item page intent that the app started. */
	private Intent startedItemPage() {
		// Takes the application's next started intent, so it must be called once for each activity
		// started, and checks that the intent targets SKWebViewActivity.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SKWebViewActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * First asserts that no dialog exists, then runs the cause and expects the no-network dialog.
	 * Clicking its negative button and idling the looper must end this process.
	 */
	private static void assertNoDialogThenOneThatEndsTheProcess(Runnable cause) {
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		cause.run();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络不可用，请检查网络！", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void aRowOpensItsItemPageWhoseButtonsFollowTheHistory() throws Exception {
		launch();
		ListView list = showsList(NINE_1, 9);
		// The row at position 1 must open item/1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = startedItemPage();
		assertEquals(shop.url + "item/1", intent.getStringExtra("URL"));

		SKWebViewActivity page = Robolectric.buildActivity(SKWebViewActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.web_item_detail);
		ShadowWebView shadowWeb = shadowOf(web);
		assertEquals(shop.url + "item/1", shadowWeb.getLastLoadedUrl());
		// The host's WebView loads nothing and keeps no history: each page load is put in it.
		shadowWeb.pushEntryToHistory(shop.url + "item/1");
		// The success callbacks and onPageFinished are what hide progress_ly and update the
		// history buttons.
		shadowWeb.performSuccessfulPageLoadClientCallbacks();
		shadowWeb.getWebViewClient().onPageFinished(web, shop.url + "item/1");
		assertEquals(android.view.View.GONE, page.findViewById(R.id.progress_ly).getVisibility());
		// At the first history entry, the back button is shown selected and is not clickable,
		// since there is nothing to go back to.
		assertTrue(page.findViewById(R.id.preWeb).isSelected());
		assertFalse(page.findViewById(R.id.preWeb).isClickable());

		// Returning true means the page's client handled the link itself by loading it into the
		// same WebView.
		assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, shop.url + "item/2"));
		assertEquals(shop.url + "item/2", shadowWeb.getLastLoadedUrl());
		shadowWeb.pushEntryToHistory(shop.url + "item/2");
		// Idling the looper lets the button state follow the new history entry, so back is no
		// longer selected.
		ShadowLooper.idleMainLooper();
		assertEquals(shop.url + "item/2", web.getUrl());
		assertFalse(page.findViewById(R.id.preWeb).isSelected());

		// Back and forward move between the two pushed entries; at item/1, back is selected again
		// and forward is not.
		page.findViewById(R.id.preWeb).performClick();
		assertEquals(shop.url + "item/1", web.getUrl());
		assertTrue(page.findViewById(R.id.preWeb).isSelected());
		assertFalse(page.findViewById(R.id.nextWeb).isSelected());
		page.findViewById(R.id.nextWeb).performClick();
		assertEquals(shop.url + "item/2", web.getUrl());

		page.findViewById(R.id.freshWeb).performClick();
		assertEquals(1, shadowWeb.getReloadInvocations());

		// The back key is consumed while history remains: it returns to item/1 and the page stays
		// open, and only the close button finishes it.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(shop.url + "item/1", web.getUrl());
		assertFalse(page.isFinishing());
		page.findViewById(R.id.closeWeb).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void aHalfOfABigImageRowOpensItsOwnItem() throws Exception {
		// Browse mode SHOW_MAX_ITEM_LIST is stored before launch, so the nine home items render as
		// five paired rows.
		RuntimeEnvironment.getApplication().getSharedPreferences(ItemShowType.PERFERNCES_NAME, 0)
				.edit().putInt(ItemShowType.SETTING_KEY, ItemShowType.SHOW_MAX_ITEM_LIST).commit();
		launch();
		ListView list = showsList(NINE_1, 5);
		// The right half of the first row holds the second item, which opens item/1.
		list.getChildAt(0).findViewById(R.id.layout_right_item).performClick();
		assertEquals(shop.url + "item/1", startedItemPage().getStringExtra("URL"));
	}

	@Test
	public void withoutANetworkTheItemPageOnlyAlerts() {
		// A null active network makes ConnectionDetector report no connection.
		network().setActiveNetworkInfo(null);
		assertNoDialogThenOneThatEndsTheProcess(() -> {
			SKWebViewActivity page = Robolectric.buildActivity(SKWebViewActivity.class,
					new Intent().putExtra("URL", shop.url + "item/1")).setup().get();
			// Nothing is loaded while offline; the dialog check covers setup and the back key
			// together.
			assertNull(shadowOf((WebView) page.findViewById(R.id.web_item_detail)).getLastLoadedUrl());
			page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		});
	}

	@Test
	public void losingMobileAndWifiAlertsAndItsButtonEndsTheProcess() throws Exception {
		launch();
		showsList(NINE_1, 9);
		// The first broadcast is sent while the networks are still connected, and it must raise no
		// dialog.
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		main.sendBroadcast(change);
		ShadowLooper.idleMainLooper();
		// Both mobile and wifi are marked disconnected before the second broadcast, which must
		// then raise the alert.
		network().setNetworkInfo(ConnectivityManager.TYPE_MOBILE, disconnected(ConnectivityManager.TYPE_MOBILE));
		network().setNetworkInfo(ConnectivityManager.TYPE_WIFI, disconnected(ConnectivityManager.TYPE_WIFI));
		assertNoDialogThenOneThatEndsTheProcess(() -> {
			main.sendBroadcast(change);
			ShadowLooper.idleMainLooper();
		});
	}
}
