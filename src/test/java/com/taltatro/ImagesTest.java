package com.taltatro;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.taltatro.core.MD5;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ImagesTest extends ShopTestCase {

	private int requested(int product) {
		return requests("/img/" + product + ".png").size();
	}

	/** True once the row's image shows the stub's 40 px picture in place of default_pic. */
	private static boolean showsItemImage(ListView list, int position) {
		ImageView image = (ImageView) list.getChildAt(position - list.getFirstVisiblePosition())
				.findViewById(R.id.item_img);
		Drawable shown = image.getBackground();
		return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 40;
	}

	@Test
	public void rowImagesLoadAndAreKeptOnTheSdCardUnderTheMd5OfTheirUrl() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMD5("abc"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		ListView home = showsList(NINE_1, 9);
		File saved = new File(Environment.getExternalStorageDirectory(),
				"DownImages/" + MD5.getMD5(shop.url + "img/0.png"));
		waitFor(() -> showsItemImage(home, 0) && saved.exists());
		Thread.sleep(200);
		int downloads = requested(0);

		// The next list has a new loader with nothing in memory: it reads the saved file.
		tap(R.id.txt_Nine);
		ListView nine = showsList(NINE_1, 20);
		waitFor(() -> showsItemImage(nine, 0));
		assertEquals(downloads, requested(0));
	}

	@Test
	public void scrollingPausesImagesAndStoppingLoadsTheVisibleRows() throws Exception {
		launch();
		showsList(NINE_1, 9);
		tap(R.id.txt_Nine);
		ListView list = showsList(NINE_1, 20);
		waitFor(() -> showsItemImage(list, 0));

		scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.setSelection(15);
		ShadowLooper.idleMainLooper();
		Thread.sleep(300);
		assertEquals(0, requested(15));
		assertFalse(showsItemImage(list, 15));

		scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> showsItemImage(list, 15));
		assertEquals(1, requested(15));
	}
}
