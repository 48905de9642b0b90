package com.taltatro;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.taltatro.Activity.ListActivity;
import com.taltatro.Activity.MainActivity;
import com.taltatro.adapter.ItemListAdapter;
import com.taltatro.core.SKAPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import shop.ShopServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts the stub shop server, points LoadItemData at it and runs MainActivity as the launcher
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {
	protected ShopServer shop;
	protected MainActivity main;

	protected static final String NINE_1 = "热卖手机壳 包邮 1号";
	protected static final String ODDS_1 = "精选蓝牙耳机 包邮 1号";
	protected static final String REMD_1 = "爆款智能手表 包邮 1号";

	@Before
	public void startShop() throws Exception {
		shop = new ShopServer();
		System.setProperty("shop.server", shop.url);
	}

	@After
	public void stopShop() {
		shop.stop();
	}

	protected void launch() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the main looper and its clock until the condition holds, while worker threads load. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static <T extends Activity> T child(Class<T> type) {
		return type.cast(SKAPP.PActivityManager.getActivity(type.getName()));
	}

	/** The hosted list once it shows count rows, the first titled firstTitle, and no progress. */
	protected ListView showsList(String firstTitle, int count) throws InterruptedException {
		ListView list = (ListView) child(ListActivity.class).findViewById(R.id.list_item);
		return showsRows(list, main.findViewById(R.id.base_progress), firstTitle, count);
	}

	protected static ListView showsRows(ListView list, View progress, String firstTitle, int count)
			throws InterruptedException {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
				&& firstTitle.equals(title(list, 0)) && list.getVisibility() == View.VISIBLE
				&& progress.findViewById(R.id.progress_ly).getVisibility() == View.GONE);
		return list;
	}

	/** The title of a row, or of its left item in browse mode 1. */
	protected static String title(ListView list, int position) {
		HashMap<String, Object> row = ((ItemListAdapter) list.getAdapter()).getItemList().get(position);
		return String.valueOf(row.containsKey("item_title") ? row.get("item_title") : row.get("item_title_left"));
	}

	/** The requests that reached the shop whose path and query start with prefix, in order. */
	protected List<String> requests(String prefix) {
		List<String> found = new ArrayList<String>();
		synchronized (shop.requests) {
			for (String request : shop.requests) {
				if (request.startsWith(prefix)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	/** LoadItemData's calls that reached the shop, in order. */
	protected List<String> calls() {
		return requests("/MAPP/");
	}

	protected String lastCall() {
		List<String> calls = calls();
		return calls.get(calls.size() - 1);
	}

	protected void tap(int id) {
		main.findViewById(id).performClick();
	}

	/** Scrolls the list to its last row, as a person would, and lets it come to rest there. */
	protected static void scrollToEndAndStop(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		ShadowLooper.idleMainLooper();
		scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Runs action while the shop holds back every answer, for two seconds at most: an action that
	 * waits for the shop on the UI thread comes back only after them.
	 */
	protected void whileTheShopIsSlow(Runnable action) throws InterruptedException {
		CountDownLatch holding = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			// The server records each request in this list before it answers.
			synchronized (shop.requests) {
				holding.countDown();
				try {
					done.await(2, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		holder.start();
		holding.await();
		action.run();
		done.countDown();
		holder.join();
	}

	/** Tells the list's scroll listener of a new scroll state, as a touch, fling or stop would. */
	protected static void scrollState(ListView list, int state) {
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, state);
		ShadowLooper.idleMainLooper();
	}
}
