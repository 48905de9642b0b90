/*
 * Robolectric tests of the bottom category tabs of MainActivity. Tapping a tab loads that category
 * from the shop server and marks its button, while tapping the current tab does nothing. A
 * category pages on scrolling until its record count, but home does not. Back walks the visited
 * tabs before asking to exit. Each test starts with launch and waits for the nine-row home list
 * through ShopTestCase's helpers.
 */
package com.taltatro;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.taltatro.core.SKAPP;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CategoryTest extends ShopTestCase {

	/**
	 * Checks the background color of all four tab buttons: only the marked tab uses
	 * bottom_bgcolor_d and the rest use bottom_bgcolor. The cast fails if a background is not a
	 * ColorDrawable.
	 */
	private void assertTabMarked(int marked) {
		for (int tab : new int[] { R.id.btn_Home, R.id.btn_Nine, R.id.btn_Odds, R.id.btn_Remd }) {
			int color = ((ColorDrawable) main.findViewById(tab).getBackground()).getColor();
			assertEquals(main.getResources().getColor(tab == marked ? R.color.bottom_bgcolor_d
					: R.color.bottom_bgcolor), color);
		}
	}

	@Test
	public void tabsLoadTheirCategoryAndTheCurrentTabDoesNothing() throws Exception {
		launch();
		showsList(NINE_1, 9);
		assertTabMarked(R.id.btn_Home);

		tap(R.id.txt_Nine);
		showsList(NINE_1, 20);
		assertEquals("/MAPP/MType?T=1&Size=20&Page=1", lastCall());
		assertTabMarked(R.id.btn_Nine);

		// Both counts are taken before tapping the current tab again, so unchanged counts
		// afterwards show that the tap fetched nothing and added no history entry.
		int calls = calls().size();
		int entries = SKAPP.PActivityList.size();
		tap(R.id.txt_Nine);
		// The sleep gives a worker thread time to reach the shop before the looper is idled, so a
		// load started in the background would show in the counts.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(entries, SKAPP.PActivityList.size());
		assertEquals(calls, calls().size());

		tap(R.id.txt_Odds);
		showsList(ODDS_1, 30);
		assertEquals("/MAPP/MType?T=2&Size=30&Page=1", lastCall());
		assertTabMarked(R.id.btn_Odds);

		tap(R.id.txt_Remd);
		showsList(REMD_1, 30);
		assertEquals("/MAPP/MType?T=3&Size=30&Page=1", lastCall());
		assertTabMarked(R.id.btn_Remd);

		tap(R.id.txt_Home);
		showsList(NINE_1, 9);
		assertEquals("/MAPP/MHome", lastCall());
		assertTabMarked(R.id.btn_Home);
	}

	@Test
	public void aCategoryPagesUntilRecordCountAndHomeDoesNot() throws Exception {
		launch();
		ListView list = showsList(NINE_1, 9);
		// Scrolling home to its end must not fetch another page, so the last call stays
		// /MAPP/MHome.
		scrollToEndAndStop(list);
		assertEquals("/MAPP/MHome", lastCall());

		tap(R.id.txt_Nine);
		ListView nine = showsList(NINE_1, 20);
		// The next page is fetched off the UI thread: while it comes, the progress bar shows.
		whileTheShopIsSlow(() -> {
			scrollToEndAndStop(nine);
			assertEquals(20, nine.getAdapter().getCount());
			assertEquals(View.VISIBLE, main.findViewById(R.id.progress_ly).getVisibility());
		});
		// Page 2 brings 3 more rows to the 20 already shown, 20 + 3 = 23, which reaches the
		// category's record count.
		list = showsList(NINE_1, 23);
		assertEquals("/MAPP/MType?T=1&Size=20&Page=2", lastCall());

		// Once the record count is reached, another scroll to the end must make no further call,
		// and the row count stays at 23.
		int calls = calls().size();
		scrollToEndAndStop(list);
		assertEquals(calls, calls().size());
		assertEquals(23, list.getAdapter().getCount());
	}

	@Test
	public void backWalksTheTabsThenAsksToExit() throws Exception {
		launch();
		showsList(NINE_1, 9);
		tap(R.id.txt_Nine);
		showsList(NINE_1, 20);
		tap(R.id.txt_Odds);
		showsList(ODDS_1, 30);

		// Back returns to the tab shown before, Nine with its 20 rows and marked button, and not
		// straight to home.
		main.onBackPressed();
		showsList(NINE_1, 20);
		assertTabMarked(R.id.btn_Nine);

		main.onBackPressed();
		showsList(NINE_1, 9);
		assertTabMarked(R.id.btn_Home);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With only home left, back shows the exit dialog instead of switching lists; the earlier
		// assertNull shows that no dialog appeared before this point.
		main.onBackPressed();
		assertEquals("确定要退出吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
