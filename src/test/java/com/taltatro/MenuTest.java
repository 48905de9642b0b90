/*
 * Robolectric tests of the menu that the menu key toggles over MainActivity. A tab tap closes the
 * menu and switches lists. Settings stores the browse mode that later lists render in, and back
 * from about returns through the screens beneath. Share starts a chooser, and exit asks before
 * ending the process. The tests reach the hosted screens through child(), which looks them up in
 * SKAPP.PActivityManager.
 */
package com.taltatro;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatro.Activity.AboutActivity;
import com.taltatro.Activity.ListActivity;
import com.taltatro.Activity.SettingActivity;
import com.taltatro.core.ItemShowType;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends ShopTestCase {

	/**
	 * Sends a down event and then an up event to the given window's decor view, as a real key
	 * press does.
	 */
	private static void pressMenu(View window) {
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	/**
	 * The menu counts as shown while menu_layout is in the main view tree.
	 */
	private boolean menuShown() {
		return main.findViewById(R.id.menu_layout) != null;
	}

	/**
	 * Launches first, so each test that uses this starts from a fresh home list.
	 */
	private void openMenuAndTap(int item) throws InterruptedException {
		launch();
		showsList(NINE_1, 9);
		pressMenu(main.getWindow().getDecorView());
		tap(item);
	}

	/**
	 * Returns the drawable resource that the icon's background was created from, which tells check
	 * from uncheck.
	 */
	private int checkedIcon(int id) {
		return shadowOf(child(SettingActivity.class).findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void theMenuKeyTogglesTheMenuAndATabTapClosesItAndSwitches() throws Exception {
		launch();
		showsList(NINE_1, 9);
		pressMenu(main.getWindow().getDecorView());
		assertTrue(menuShown());
		pressMenu(main.getWindow().getDecorView());
		assertFalse(menuShown());

		// The menu key must also work from the hosted list's own window, not only from the main
		// one.
		pressMenu(child(ListActivity.class).getWindow().getDecorView());
		assertTrue(menuShown());
		tap(R.id.txt_Odds);
		assertFalse(menuShown());
		showsList(ODDS_1, 30);
	}

	@Test
	public void settingsSavesTheBrowseModeThatTheListsRenderIn() throws Exception {
		openMenuAndTap(R.id.menu_set);
		assertEquals(R.drawable.check, checkedIcon(R.id.img_set_normal));
		assertEquals(R.drawable.uncheck, checkedIcon(R.id.img_set_max));

		child(SettingActivity.class).findViewById(R.id.set_list_max).performClick();
		assertEquals(R.drawable.check, checkedIcon(R.id.img_set_max));
		assertEquals(R.drawable.uncheck, checkedIcon(R.id.img_set_normal));
		// Choosing the big list stores mode 1 under SETTING_KEY in the shared preferences.
		assertEquals(1, main.getSharedPreferences(ItemShowType.PERFERNCES_NAME, 0).getInt(ItemShowType.SETTING_KEY, 0));

		// Mode 1: nine home items give four pairs and a last item alone, each half the screen.
		main.onBackPressed();
		ListView list = showsList(NINE_1, 5);
		// Row 4 holds the ninth item alone: its left half is half the screen width and the right
		// half is invisible.
		View row = list.getAdapter().getView(4, null, list);
		assertEquals(main.getResources().getDisplayMetrics().widthPixels / 2,
				row.findViewById(R.id.layout_left_item).getLayoutParams().width);
		assertEquals("热卖空气炸锅 包邮 3号", ((TextView) row.findViewById(R.id.txt_left_title)).getText().toString());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.layout_right_item).getVisibility());

		pressMenu(main.getWindow().getDecorView());
		tap(R.id.menu_set);
		child(SettingActivity.class).findViewById(R.id.set_list_no).performClick();
		// The no-image choice is stored as 3, and the next list loaded hides each row's image
		// view.
		assertEquals(3, main.getSharedPreferences(ItemShowType.PERFERNCES_NAME, 0).getInt(ItemShowType.SETTING_KEY, 0));
		tap(R.id.txt_Nine);
		list = showsList(NINE_1, 20);
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.item_img).getVisibility());
	}

	private View body() {
		// The first child of bodyRelativie is the decor view of the hosted screen shown at the
		// moment.
		return main.<RelativeLayout>findViewById(R.id.bodyRelativie).getChildAt(0);
	}

	@Test
	public void aboutShowsTheAboutTextAndBackReturnsToTheScreensBeneath() throws Exception {
		// Settings is opened before about, so back has two steps to walk: from about to settings,
		// then from settings to the list.
		openMenuAndTap(R.id.menu_set);
		pressMenu(main.getWindow().getDecorView());
		tap(R.id.menu_about);
		TextView about = (TextView) child(AboutActivity.class).findViewById(R.id.txt_about_app);
		assertEquals(main.getString(R.string.about_app), about.getText().toString());
		assertTrue(about.isShown());

		main.onBackPressed();
		assertSame(child(SettingActivity.class).getWindow().getDecorView(), body());
		main.onBackPressed();
		assertSame(child(ListActivity.class).getWindow().getDecorView(), body());
	}

	@Test
	public void shareStartsAChooserForTheShareText() throws Exception {
		openMenuAndTap(R.id.menu_share);
		// The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(main.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void exitAsksAndOnlyConfirmEndsTheProcess() throws Exception {
		openMenuAndTap(R.id.menu_exit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", shadowOf(dialog).getMessage().toString());
		// The negative button only dismisses the dialog, and the process must still be alive
		// afterwards.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// Back on the home list raises the exit dialog again, and its positive button ends the
		// process.
		main.onBackPressed();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
