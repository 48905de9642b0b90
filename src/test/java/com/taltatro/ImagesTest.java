/*
 * Robolectric tests of row images. Images are fetched from the shop server and saved on external
 * storage under DownImages by the MD5 of their URL. A new list reads them back from that file.
 * Downloads wait while the list is scrolled. SyncImageLoader.loadImageFromUrl subsamples large
 * images, returns null for a non-image and throws on a cut download. A local HttpServer serves the
 * large, non-image and cut responses for that last case.
 */
package com.taltatro;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.taltatro.core.MD5;
import com.taltatro.core.SyncImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ImagesTest extends ShopTestCase {

	/**
	 * Counts the requests the shop recorded for a product's image path, so a test can tell whether
	 * an image was downloaded again.
	 */
	private int requested(int product) {
		return requests("/img/" + product + ".png").size();
	}

	/** True once the row's image shows the stub's 40 px picture in place of default_pic. */
	private static boolean showsItemImage(ListView list, int position) {
		// getChildAt indexes only the rows on screen, so the position is offset by the first
		// visible one: for example, position 15 with row 12 first visible is child 3.
		ImageView image = (ImageView) list.getChildAt(position - list.getFirstVisiblePosition())
				.findViewById(R.id.item_img);
		Drawable shown = image.getBackground();
		return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 40;
	}

	@Test
	public void rowImagesLoadAndAreKeptOnTheSdCardUnderTheMd5OfTheirUrl() throws Exception {
		// Checks getMD5 against a known value before it is used to build the saved file name.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getMD5("abc"));
		// Marks external storage as mounted so that downloaded images can be written to it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		ListView home = showsList(NINE_1, 9);
		File saved = new File(Environment.getExternalStorageDirectory(),
				"DownImages/" + MD5.getMD5(shop.url + "img/0.png"));
		waitFor(() -> showsItemImage(home, 0) && saved.exists());
		// The short sleep lets any late download request arrive before the count is taken, so the
		// later equality compares settled numbers.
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

		// The touch-scroll state is reported before the selection moves, so rows that come into
		// view during the scroll must not request their images.
		scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.setSelection(15);
		ShadowLooper.idleMainLooper();
		// The sleep gives a worker thread time to request row 15's image if a load had started, so
		// zero requests means none was started.
		Thread.sleep(300);
		assertEquals(0, requested(15));
		assertFalse(showsItemImage(list, 15));

		// Reporting idle lets the loader fetch the visible rows; exactly one request for product
		// 15 shows that it was fetched once.
		scrollState(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> showsItemImage(list, 15));
		assertEquals(1, requested(15));
	}

	/**
	 * A server whose /big is a 440 px PNG, /text is not an image and /cut breaks off halfway
	 * through the PNG.
	 */
	private static HttpServer imageServer() throws IOException {
		// A 440 px square filled with one color still needs subsampling when decoded.
		Bitmap big = Bitmap.createBitmap(440, 440, Bitmap.Config.ARGB_8888);
		big.eraseColor(0xFFFF8800);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		big.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free loopback port, which the test reads back through
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/text") ? "<html></html>".getBytes() : png.toByteArray();
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			// A length of 0 sends the body chunked. For /cut, the handler throws after writing
			// half the bytes, so the exchange ends without a complete body.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, path.equals("/cut") ? body.length / 2 : body.length);
			out.flush();
			if (path.equals("/cut")) {
				throw new IOException("connection lost");
			}
			out.close();
		});
		server.start();
		return server;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savedImagesAreSubsampledAndNeitherBadNorBrokenDownloadsFail() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HttpServer server = imageServer();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			// 440 px wide gives a sample size of 2, both when fetched and when read back.
			for (int load = 0; load < 2; load++) {
				assertEquals(220, ((BitmapDrawable) SyncImageLoader.loadImageFromUrl(url + "big")).getBitmap().getWidth());
			}
			// A body that is not an image must give null rather than an exception.
			assertNull(SyncImageLoader.loadImageFromUrl(url + "text"));
			try {
				// The cut response must surface as an IOException; fail() catches the case where
				// the call returns normally.
				SyncImageLoader.loadImageFromUrl(url + "cut");
				fail();
			} catch (IOException e) {
				// A broken download is not kept as the image.
				assertFalse(new File(Environment.getExternalStorageDirectory(),
						"DownImages/" + MD5.getMD5(url + "cut")).exists());
			}
		} finally {
			server.stop(0);
		}
	}
}
