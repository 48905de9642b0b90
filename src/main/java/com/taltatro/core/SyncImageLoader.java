/*
 * Loads list-row images on background threads and keeps decoded drawables in an in-memory map of
 * soft references. When external storage is mounted, it also saves a downsampled file copy under
 * DownImages. The public loadImage starts one thread per request. That thread waits while lock()
 * has paused loading, then fetches through the private loadImage, which checks memory first and
 * otherwise calls loadImageFromUrl. Results reach the listener through a Handler on the thread
 * that built the loader. After lock(), only positions inside the setLoadLimit range load until
 * restore().
 */
package com.taltatro.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncImageLoader {

	/** 图片缓冲区 **/
	private Map<String, SoftReference<Drawable>> imageCache;
	/** 图片加载锁 **/
	private Object lock = new Object();
	/** 滑动状态 **/
	private boolean mAllowLoad = true;
	private boolean firstLoad = true;
	/** 开始加载限制 **/
	private int mStartLoadLimit = 0;
	/** 停止加载限制 **/
	private int mStopLoadLimit = 0;

	/**
	 * Bound to the constructing thread's looper, so the loader must be created on a looper thread
	 * such as the UI thread, and callbacks run there.
	 */
	private final Handler handler = new Handler();

	public SyncImageLoader() {
		// Worker threads read and write it at once.
		imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	}

	/**
	 * onImageLoad may receive a null drawable when the download produced nothing decodable.
	 */
	public interface OnImageLoadListener {
		public void onImageLoad(ImageView imageView, Drawable drawable);

		public void onError(ImageView imageView);
	}

	/**
	 * 设置下载线程加载数据范围
	 * 
	 * @param startLoadLimit
	 * @param stopLoadLimit
	 */
	public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
		// An inverted range is ignored and the previous limits stay. Equal bounds allow a single
		// position.
		if (startLoadLimit > stopLoadLimit) {
			return;
		}
		mStartLoadLimit = startLoadLimit;
		mStopLoadLimit = stopLoadLimit;
	}

	/**
	 * 重置下载线程，继续加载数据
	 */
	public void restore() {
		// Sends no notify, so threads already parked in wait stay there until unlock().
		mAllowLoad = true;
		firstLoad = true;
	}

	/**
	 * 锁定下载线程
	 */
	public void lock() {
		// Clearing firstLoad means that after unlock, only items whose position lies in the load
		// range, inclusive, are fetched until restore is called.
		mAllowLoad = false;
		firstLoad = false;
	}

	/**
	 * 唤醒下载线程
	 */
	public void unlock() {
		// Flag and notify share one monitor, so every parked thread wakes. firstLoad stays false,
		// so those threads load only in-range positions.
		synchronized (lock) {
			mAllowLoad = true;
			lock.notifyAll();
		}
	}

	/**
	 * 下载图片
	 * 
	 * @param img
	 * @param position
	 * @param imageUrl
	 * @param listener
	 */
	public void loadImage(final ImageView img, final Integer position,
			final String imageUrl, final OnImageLoadListener listener) {

		new Thread(new Runnable() {

			public void run() {
				// 锁定
				// The flag is checked under the lock, so an unlock cannot slip in before the wait.
				synchronized (lock) {
					// 线程锁定
					if (!mAllowLoad) {
						try {
							// This is a single wait, not a loop. Once woken, the thread rechecks
							// mAllowLoad below and skips its image if loading was paused again.
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 第一次加载并且允许加载
				if (mAllowLoad && firstLoad) {
					loadImage(imageUrl, img, listener);
				}

				// 锁定之后，只加载范围内的图片
				if (mAllowLoad && position <= mStopLoadLimit && position >= mStartLoadLimit) {
					// The range is inclusive: with limits 5 and 12, positions 5 through 12 load
					// and 13 is skipped.
					loadImage(imageUrl, img, listener);
				}
			}
		}).start();
	}

	private void loadImage(String imageUrl, final ImageView img,
			final OnImageLoadListener listener) {
		// A hit whose soft reference was cleared falls through to a fresh fetch, which replaces
		// the entry.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			final Drawable d = softReference.get();
			if (d != null) {
				// 当前线程不能控制其他线程的UI
				handler.post(new Runnable() {
					public void run() {
						// Checked again on the handler thread, so a lock() issued after the fetch
						// suppresses the callback.
						if (mAllowLoad) {
							listener.onImageLoad(img, d);
						}
					}
				});
				return;
			}
		}
		try {
			final Drawable d = loadImageFromUrl(imageUrl);
			if (d != null) {
				// Only non-null drawables are cached, so a failed decode is retried on the next
				// request.
				imageCache.put(imageUrl, new SoftReference<Drawable>(d));
			}
			handler.post(new Runnable() {
				public void run() {
					if (mAllowLoad) {
						listener.onImageLoad(img, d);
					}
				}
			});
		} catch (IOException e) {
			// Errors reach the listener even while loading is locked, unlike successful loads.
			handler.post(new Runnable() {
				public void run() {
					listener.onError(img);
				}
			});
			e.printStackTrace();
		}
	}

	public static Drawable loadImageFromUrl(String url) throws IOException {
		Drawable d;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) { // 首先判断是否存在SD卡，如果没有就直接读取WEB上的图片
			String savePath = Environment.getExternalStorageDirectory()
					+ "/DownImages/";
			File dirFile = new File(savePath); // 新建一个此路径的文件
			if (!dirFile.exists()) { // 如果文件夹不存在那么创建一个
				dirFile.mkdir();
			}
			String saveFileNameString = savePath + MD5.getMD5(url); // 这个就是所获得的图片的完整路径
			File f = new File(saveFileNameString); // 新建一个文件
			if (!f.exists()) { // 如果该文件已存在则不下载，否则下载
				URL picurl = new URL(url); // 创建URL
				InputStream is = (InputStream) picurl.getContent();// 从该url获得图片的InputStream
				DataInputStream in = new DataInputStream(is); // 读取该InputStream
				FileOutputStream out = new FileOutputStream(f); // 创建一个新的FileOutputStream
				byte[] buffer = new byte[1024];
				int byteread = 0; // 读取的字节数
				try {
					while ((byteread = in.read(buffer)) != -1) {
						out.write(buffer, 0, byteread); // 读取的输出到SD卡中
					}
				} finally {
					in.close();
					out.close();
					// 下载中断时删除不完整的文件，下次重新下载
					if (byteread != -1) {
						// Runs only when read or write threw before end of stream. The exception
						// still propagates afterwards, so nothing below runs.
						f.delete();
					}
				}
				// 对图片取样后返回给View
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inJustDecodeBounds = true;
				// 只读取图片尺寸到op中
				BitmapFactory.decodeFile(saveFileNameString, op);
				// Targets a width near 220 pixels. A 660-pixel image gives 3, which the decoder
				// rounds down to 2. Anything narrower than 440 gives 0 or 1, and both mean no
				// sampling.
				op.inSampleSize = op.outWidth / 220;
				op.inJustDecodeBounds = false;
				Bitmap bm = BitmapFactory.decodeFile(saveFileNameString, op);
				// 取样后的图片写回文件，无法解码时保留原文件，得到的Drawable为null
				if (bm != null) {
					// Overwrites the download with the sampled PNG, so later file hits read the
					// smaller image directly.
					out = new FileOutputStream(f);
					bm.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				}
				d = Drawable.createFromPath(saveFileNameString);
			} else {
				// 文件已存在
				InputStream i = new FileInputStream(f);
				d = Drawable.createFromStream(i, "src");
				i.close();
			}
		} else {
			// directly read from network
			URL m = new URL(url);
			// With no mounted storage nothing is saved, so every memory miss downloads the
			// full-size image again.
			InputStream i = (InputStream) m.getContent();
			d = Drawable.createFromStream(i, "src");
			i.close();
		}
		return d;
	}
}
