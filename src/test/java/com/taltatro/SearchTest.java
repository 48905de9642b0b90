/*
 * Robolectric tests of SearchActivity hosted in MainActivity. It shows ten hot keyword tags and
 * searches a tag or typed keyword through /MAPP/MKey, thirty results per page, paging on scroll
 * until the record count. An empty keyword only shows a toast, and no match shows no_result. Back
 * goes from the results to reloaded tags, then to the list. The search field holds the activity
 * found after opening, and the helpers wait on its result_body and progress views.
 */
package com.taltatro;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatro.Activity.ListActivity;
import com.taltatro.Activity.SearchActivity;
import com.taltatro.core.SKAPP;

import java.net.URLDecoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class SearchTest extends ShopTestCase {
	/**
	 * Set each time a search screen is opened or started again; the helpers read their views from
	 * it.
	 */
	private SearchActivity search;

	/** Opens search from the title bar and waits for its hot keywords. */
	private RelativeLayout openSearch() throws InterruptedException {
		launch();
		showsList(NINE_1, 9);
		tap(R.id.title_search_ly);
		search = child(SearchActivity.class);
		return showsTags();
	}

	/**
	 * Waits until result_body holds a single RelativeLayout with ten tag views and progress is
	 * hidden, then returns that layout.
	 */
	private RelativeLayout showsTags() throws InterruptedException {
		RelativeLayout body = (RelativeLayout) search.findViewById(R.id.result_body);
		waitFor(() -> body.getChildCount() == 1 && body.getChildAt(0) instanceof RelativeLayout
				&& ((RelativeLayout) body.getChildAt(0)).getChildCount() == 10 && progressHidden());
		return (RelativeLayout) body.getChildAt(0);
	}

	private boolean progressHidden() {
		// The progress bar sits inside search_progress, so progress_ly is looked up there rather
		// than in the main layout.
		return search.findViewById(R.id.search_progress).findViewById(R.id.progress_ly)
				.getVisibility() == View.GONE;
	}

	private ListView showsResults(String firstTitle, int count) throws InterruptedException {
		return showsRows((ListView) search.findViewById(R.id.search_result_list),
				search.findViewById(R.id.search_progress), firstTitle, count);
	}

	private String lastCallDecoded() throws Exception {
		// Decodes the last call so that a non-ASCII keyword can be compared as it was typed.
		return URLDecoder.decode(lastCall(), "UTF-8");
	}

	/**
	 * Puts the keyword into the edit box and presses the search button, as a user would.
	 */
	private void type(String key) {
		((TextView) search.findViewById(R.id.ly_search_edit)).setText(key);
		search.findViewById(R.id.btn_search_img).performClick();
	}

	@Test
	public void aTagOrATypedKeywordListsItsResults() throws Exception {
		RelativeLayout tags = openSearch();
		// The search screen's decor view has replaced the list as the first child of
		// bodyRelativie.
		assertSame(search.getWindow().getDecorView(), main.<RelativeLayout>findViewById(R.id.bodyRelativie).getChildAt(0));
		TextView top = (TextView) tags.getChildAt(0);
		assertEquals("包邮", top.getText().toString());
		assertNotSame(null, top.getBackground());

		// Tapping the first tag searches its keyword, page 1 with 30 results.
		top.performClick();
		showsResults(NINE_1, 30);
		assertEquals("/MAPP/MKey?Key=包邮&Size=30&Page=1", lastCallDecoded());

		type("保温杯");
		showsResults("新款保温杯 包邮 3号", 3);
		assertEquals("/MAPP/MKey?Key=保温杯&Size=30&Page=1", lastCallDecoded());

		// A keyword with a space is sent whole and gives three results, with NINE_1 first.
		type("包邮 1号");
		showsResults(NINE_1, 3);
		assertEquals("/MAPP/MKey?Key=包邮 1号&Size=30&Page=1", lastCallDecoded());
	}

	@Test
	public void hotKeywordsThatFailToLoadLeaveAnEmptySearch() throws Exception {
		launch();
		showsList(NINE_1, 9);
		// The shop is stopped before search opens, so the keyword load fails; progress must still
		// hide and result_body must stay empty.
		shop.stop();
		tap(R.id.title_search_ly);
		search = child(SearchActivity.class);
		RelativeLayout body = (RelativeLayout) search.findViewById(R.id.result_body);
		waitFor(() -> progressHidden());
		assertEquals(0, body.getChildCount());
	}

	@Test
	public void anEmptyKeywordOnlyToastsAndNoMatchShowsNoResult() throws Exception {
		openSearch();
		int calls = calls().size();
		type("");
		assertEquals("请输入您要搜索的商品关键字！", ShadowToast.getTextOfLatestToast());
		// The sleep lets any stray request reach the shop, so an unchanged count means that an
		// empty keyword sends nothing.
		Thread.sleep(200);
		assertEquals(calls, calls().size());

		type("没有的东西");
		RelativeLayout body = (RelativeLayout) search.findViewById(R.id.result_body);
		// No match leaves two children in result_body: the empty list at index 0 and the no_result
		// text at index 1.
		waitFor(() -> body.getChildCount() == 2 && progressHidden());
		assertEquals(search.getString(R.string.no_result), ((TextView) body.getChildAt(1)).getText().toString());
		assertEquals(0, ((ListView) body.getChildAt(0)).getAdapter().getCount());
	}

	@Test
	public void resultsPageUntilRecordCount() throws Exception {
		openSearch();
		type("包邮");
		ListView list = showsResults(NINE_1, 30);
		// The next page is fetched off the UI thread.
		whileTheShopIsSlow(() -> {
			scrollToEndAndStop(list);
			assertEquals(30, list.getAdapter().getCount());
		});
		// Page 2 brings the results from 30 to 47, the record count, after which scrolling to the
		// end makes no further call.
		showsResults(NINE_1, 47);
		assertEquals("/MAPP/MKey?Key=包邮&Size=30&Page=2", lastCallDecoded());

		int calls = calls().size();
		scrollToEndAndStop(list);
		assertEquals(calls, calls().size());
	}

	@Test
	public void backLeavesTheResultsForTheReloadedKeywordsThenTheScreenBefore() throws Exception {
		openSearch();
		type("包邮");
		showsResults(NINE_1, 30);

		main.onBackPressed();
		RelativeLayout tags = showsTags();
		// Only the 14-character path prefix is compared, so any query that MKeyList carries does
		// not matter.
		assertEquals("/MAPP/MKeyList", lastCall().substring(0, 14));
		// The keyword box is cleared when the tags come back.
		assertEquals("", ((TextView) search.findViewById(R.id.ly_search_edit)).getText().toString());
		assertEquals("包邮", ((TextView) tags.getChildAt(0)).getText().toString());

		main.onBackPressed();
		// Leaving search reloads home, so the test waits for the /MAPP/MHome call before checking
		// the list.
		waitFor(() -> lastCall().equals("/MAPP/MHome"));
		showsList(NINE_1, 9);
		assertSame(child(ListActivity.class).getWindow().getDecorView(),
				main.<RelativeLayout>findViewById(R.id.bodyRelativie).getChildAt(0));
	}

	@Test
	public void aSearchScreenStartedAgainOnBackSearchesItsKeywordFromTheFirstPage() throws Exception {
		openSearch();
		type("包邮");
		showsResults(NINE_1, 30);
		type("保温杯");
		showsResults("新款保温杯 包邮 3号", 3);
		// Destroying the search activity makes back start it again; the new one must search 包邮,
		// the keyword of the first results, from page 1 rather than the later 保温杯.
		SKAPP.PActivityManager.destroyActivity(SearchActivity.class.getName(), true);
		main.onBackPressed();
		search = child(SearchActivity.class);
		showsResults(NINE_1, 30);
		assertEquals("/MAPP/MKey?Key=包邮&Size=30&Page=1", lastCallDecoded());
	}
}
