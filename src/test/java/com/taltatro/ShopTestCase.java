package com.taltatro;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.taltatro.Activity.ListActivity;
import com.taltatro.Activity.MainActivity;
import com.taltatro.core.SKAPP;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import shop.ShopServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts the stub shop server, points LoadItemData at it and runs MainActivity as the launcher
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {
	protected ShopServer shop;
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	@Before
	public void startShop() throws Exception {
		shop = new ShopServer();
		System.setProperty("shop.server", shop.url);
	}

	@After
	public void stopShop() {
		shop.stop();
	}

	protected MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		return main;
	}

	/** Runs the main looper until the condition holds, while worker threads load. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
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

	/** The hosted list once it is bound and the progress bar hidden. */
	protected ListView loadedList() throws InterruptedException {
		final ListView list = (ListView) child(ListActivity.class).findViewById(R.id.list_item);
		waitFor(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE
				&& main.findViewById(R.id.progress_ly).getVisibility() == View.GONE);
		return list;
	}
}
