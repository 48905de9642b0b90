/*
 * Fetches product and keyword lists from a shop server over HTTP GET and turns each JSON reply
 * into a list of string-keyed maps for list rows. Every loader follows one path. It appends a
 * relative path and query to SERVER_URL, executes it with a fresh DefaultHttpClient, parses the
 * body only on status 200, converts each entry, then shuts the client down. Any other status
 * yields an empty list, while network and JSON errors propagate to the caller. The product loaders
 * shape rows by ShowType, and the two paged loaders also store the server's total in RecordCount.
 */
package com.taltatro.core;

import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances keep only the base URL and the last record count, so one object can serve repeated
 * loader calls.
 */
public class LoadItemData {

	/**
	 * Read once per instance from the shop.server system property, falling back to the built-in
	 * default. Each loader appends a path such as MAPP/MHome with no separator, so the value must
	 * end with a slash.
	 */
	private String SERVER_URL = System.getProperty("shop.server", "http://mobile-shop.example/");
	/**
	 * Holds the total reported by the last 200 reply to either LoadItemDataForURL overload. It is
	 * 0 until then, the home and keyword loaders never set it, and it keeps its old value when a
	 * request returns another status.
	 */
	public int RecordCount = 0;

	/**
	 * Builds home rows from three arrays read in order, ItemNineList, ItemOddsList, then
	 * ItemRemdList, into one list. In the paired mode the side marker and current map carry across
	 * all three loops, so pairing continues over array boundaries. For example, with 3, 2 and 0
	 * entries, the third Nine item is the left half and the first Odds item the right half of row
	 * two, and the second Odds item alone forms row three.
	 */
	public ArrayList<HashMap<String, Object>> LoadHomeDataForURL(int ShowType)
			throws ClientProtocolException, IOException, JSONException {
		String uri = SERVER_URL + "MAPP/MHome";
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String,Object>>();
		// GET访问
		HttpGet httpRequest = new HttpGet(uri);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse;
		String strResult;
		// 请求HttpClient，取得HttpResponse
		httpResponse = httpClient.execute(httpRequest);
		// 请求成功
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			// 取得返回数据
			strResult = EntityUtils.toString(httpResponse.getEntity(),
					"UTF-8");
			// A body that is not a JSON object throws JSONException here. That exception, or a
			// missing array or field further on, aborts the whole call and discards any rows
			// already built.
			JSONObject jsonObject = new JSONObject(strResult);
			
			JSONArray jsonObjects = jsonObject.getJSONArray("ItemNineList"); // Json解析(节点)
			int itemCount = jsonObjects.length();
			// Side marker for SHOW_MAX_ITEM_LIST: the next item fills the keys ending in this
			// suffix, and the marker then flips.
			String lr = "_left";
			// This initial map is only a placeholder. Each known mode replaces it before writing.
			// For a ShowType matching none of the three constants nothing is written or added, so
			// the list comes back empty.
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < itemCount; i++) {
				JSONObject object = jsonObjects.getJSONObject(i);
				// In the paired mode a new map starts only on the left side, so a right-side item
				// writes into the map its left neighbour created. The single-item modes get a
				// fresh map for every entry.
				if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_left")) {
					map = new HashMap<String, Object>();
				}else if((ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) ||(ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST)){
					map = new HashMap<String, Object>();
				}
				// NORMAL and NOIMAGE write identical keys and values here, item_img included.
				if (ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST) {
					map.put("item_img", object.getString("ItemImgURL"));// 图片地址
					map.put("item_title", object.getString("ItemTitle"));// 图片标题
					// Prices are passed through as the server's strings behind a label prefix,
					// with no numeric formatting.
					map.put("item_rebate",
							"秒杀价：￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original", "原价：￥" + object.getString("CostPrice"));
					map.put("item_tobuy", "去看看"); // 超链接文本
					map.put("item_url", object.getString("MobileClickURL")); // 商品链接
				} else if (ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) {
					map.put("item_img", object.getString("ItemImgURL"));// 图片地址
					map.put("item_title", object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate",
							"秒杀价：￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original", "原价：￥" + object.getString("CostPrice"));
					map.put("item_tobuy", "去看看"); // 超链接文本
					map.put("item_url", object.getString("MobileClickURL")); // 商品链接
				} else if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST) {
					// Logs the side key being filled, for items of this first array only.
					Log.v("Test", "item_title" + lr);
					// Keys carry the side suffix, for example item_title_left and then
					// item_title_right, so one map holds two products. Prices carry only the
					// currency sign in this mode.
					map.put("item_img" + lr,
							object.getString("ItemImgURL"));// 图片地址
					map.put("item_title" + lr,
							object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate" + lr,
							"￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original" + lr,
							"￥" + object.getString("CostPrice"));
					map.put("item_tobuy" + lr, "去看看"); // 超链接文本
					map.put("item_url" + lr,
							object.getString("MobileClickURL")); // 商品链接
					// Flipping after the writes leaves lr naming the side for the next item. It is
					// back at _left exactly when a row is full.
					if (lr.equals("_left")) {
						lr = "_right";
					} else {
						lr = "_left";
					}
				}
				// Because the check runs after the flip, a paired row is added once, when its
				// right half is written. With 5 items, rows are added after items 2 and 4, and
				// item 5 waits for the tail check.
				if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_left")) {
					listItems.add(map);
				}else if((ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) ||(ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST)){						
					listItems.add(map);
				}

			}
			// jsonObjects, itemCount, lr and map are reused without a reset, so an unpaired left
			// item from ItemNineList is completed by the first entry here.
			jsonObjects = jsonObject.getJSONArray("ItemOddsList"); // Json解析(节点)
			itemCount = jsonObjects.length();
			for (int i = 0; i < itemCount; i++) {
				JSONObject object = jsonObjects.getJSONObject(i);
				if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_left")) {
					map = new HashMap<String, Object>();
				}else if((ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) ||(ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST)){
					map = new HashMap<String, Object>();
				}
				if (ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST) {
					map.put("item_img", object.getString("ItemImgURL"));// 图片地址
					map.put("item_title", object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate",
							"秒杀价：￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original", "原价：￥" + object.getString("CostPrice"));
					map.put("item_tobuy", "去看看"); // 超链接文本
					map.put("item_url", object.getString("MobileClickURL")); // 商品链接
				} else if (ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) {
					map.put("item_img", object.getString("ItemImgURL"));// 图片地址
					map.put("item_title", object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate",
							"秒杀价：￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original", "原价：￥" + object.getString("CostPrice"));
					map.put("item_tobuy", "去看看"); // 超链接文本
					map.put("item_url", object.getString("MobileClickURL")); // 商品链接
				} else if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST) {
					map.put("item_img" + lr,
							object.getString("ItemImgURL"));// 图片地址
					map.put("item_title" + lr,
							object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate" + lr,
							"￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original" + lr,
							"￥" + object.getString("CostPrice"));
					map.put("item_tobuy" + lr, "去看看"); // 超链接文本
					map.put("item_url" + lr,
							object.getString("MobileClickURL")); // 商品链接
					if (lr.equals("_left")) {
						lr = "_right";
					} else {
						lr = "_left";
					}
				}
				if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_left")) {
					listItems.add(map);
				}else if((ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) ||(ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST)){						
					listItems.add(map);
				}

			}
			// Third array, same conversion. The side state left after this loop decides the tail
			// check below.
			jsonObjects = jsonObject.getJSONArray("ItemRemdList"); // Json解析(节点)
			itemCount = jsonObjects.length();
			for (int i = 0; i < itemCount; i++) {
				JSONObject object = jsonObjects.getJSONObject(i);
				if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_left")) {
					map = new HashMap<String, Object>();
				}else if((ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) ||(ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST)){
					map = new HashMap<String, Object>();
				}
				if (ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST) {
					map.put("item_img", object.getString("ItemImgURL"));// 图片地址
					map.put("item_title", object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate",
							"秒杀价：￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original", "原价：￥" + object.getString("CostPrice"));
					map.put("item_tobuy", "去看看"); // 超链接文本
					map.put("item_url", object.getString("MobileClickURL")); // 商品链接
				} else if (ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) {
					map.put("item_img", object.getString("ItemImgURL"));// 图片地址
					map.put("item_title", object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate",
							"秒杀价：￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original", "原价：￥" + object.getString("CostPrice"));
					map.put("item_tobuy", "去看看"); // 超链接文本
					map.put("item_url", object.getString("MobileClickURL")); // 商品链接
				} else if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST) {
					map.put("item_img" + lr,
							object.getString("ItemImgURL"));// 图片地址
					map.put("item_title" + lr,
							object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate" + lr,
							"￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original" + lr,
							"￥" + object.getString("CostPrice"));
					map.put("item_tobuy" + lr, "去看看"); // 超链接文本
					map.put("item_url" + lr,
							object.getString("MobileClickURL")); // 商品链接
					if (lr.equals("_left")) {
						lr = "_right";
					} else {
						lr = "_left";
					}
				}
				if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_left")) {
					listItems.add(map);
				}else if((ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) ||(ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST)){						
					listItems.add(map);
				}

			}
			// 最后一行只有左侧时也加入列表
			if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_right")) {
				// Adds the last row, holding only _left keys, when the item total across all three
				// arrays is odd. Without this step the final item would be dropped.
				listItems.add(map);
			}
		}
		// Reached after both 200 and non-200 replies, closing this call's client connections
		// before the list is returned.
		httpClient.getConnectionManager().shutdown();
		return listItems;
	}

	/**
	 * Loads one page of a category. T, Size and Page are appended as decimal integers, so T=3,
	 * Size=20, Page=2 gives MAPP/MType?T=3&Size=20&Page=2. Rows come from ProductItemList,
	 * converted exactly as in the home loader but with fresh side state for this single array.
	 */
	public ArrayList<HashMap<String, Object>> LoadItemDataForURL(int T,
			int Size, int Page, int ShowType) throws ClientProtocolException,
			IOException, JSONException {
		String uri = SERVER_URL + "MAPP/MType?T=" + String.valueOf(T)
				+ "&Size=" + String.valueOf(Size) + "&Page="
				+ String.valueOf(Page);
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		// GET访问
		HttpGet httpRequest = new HttpGet(uri);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse;
		String strResult;
		// 请求HttpClient，取得HttpResponse
		httpResponse = httpClient.execute(httpRequest);
		// 请求成功
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			// 取得返回数据
			strResult = EntityUtils.toString(httpResponse.getEntity(),
					"UTF-8");
			JSONObject jsonObject = new JSONObject(strResult);
			// Read before the array, so RecordCount is already updated if ProductItemList turns
			// out missing and the call throws.
			RecordCount = jsonObject.getInt("RecordCount"); // 获取记录总数

			JSONArray jsonObjects = jsonObject
					.getJSONArray("ProductItemList"); // Json解析(节点)
			int itemCount = jsonObjects.length();
			String lr = "_left";
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < itemCount; i++) {
				JSONObject object = jsonObjects.getJSONObject(i);
				if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_left")) {
					map = new HashMap<String, Object>();
				}else if((ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) ||(ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST)){
					map = new HashMap<String, Object>();
				}
				if (ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST) {
					map.put("item_img", object.getString("ItemImgURL"));// 图片地址
					map.put("item_title", object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate",
							"秒杀价：￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original", "原价：￥" + object.getString("CostPrice"));
					map.put("item_tobuy", "去看看"); // 超链接文本
					map.put("item_url", object.getString("MobileClickURL")); // 商品链接
				} else if (ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) {
					map.put("item_img", object.getString("ItemImgURL"));// 图片地址
					map.put("item_title", object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate",
							"秒杀价：￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original", "原价：￥" + object.getString("CostPrice"));
					map.put("item_tobuy", "去看看"); // 超链接文本
					map.put("item_url", object.getString("MobileClickURL")); // 商品链接
				} else if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST) {
					map.put("item_img" + lr,
							object.getString("ItemImgURL"));// 图片地址
					map.put("item_title" + lr,
							object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate" + lr,
							"￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original" + lr,
							"￥" + object.getString("CostPrice"));
					map.put("item_tobuy" + lr, "去看看"); // 超链接文本
					map.put("item_url" + lr,
							object.getString("MobileClickURL")); // 商品链接
					if (lr.equals("_left")) {
						lr = "_right";
					} else {
						lr = "_left";
					}
				}
				// Same pairing rule. When the page holds an even number of items, the tail flush
				// below never fires.
				if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_left")) {
					listItems.add(map);
				}else if((ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) ||(ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST)){						
					listItems.add(map);
				}
			}
			// 最后一行只有左侧时也加入列表
			if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_right")) {
				// Handles an odd count: 7 items give 3 full rows plus this half row, 4 rows in
				// all.
				listItems.add(map);
			}
		}
		httpClient.getConnectionManager().shutdown();
		return listItems;
	}

	/**
	 * Keyword-search variant of the paged loader, with the same paging, RecordCount update and row
	 * building, sent to MKey.
	 */
	public ArrayList<HashMap<String, Object>> LoadItemDataForURL(String Key,
			int Size, int Page, int ShowType) throws ClientProtocolException,
			IOException, JSONException {
		// Key is URL-encoded as UTF-8 so spaces, ampersands and Chinese text survive the query
		// string; for example a b&c becomes a+b%26c. Size and Page are appended as plain integers.
		String uri = SERVER_URL + "MAPP/MKey?Key=" + URLEncoder.encode(Key, "UTF-8") + "&Size="
				+ String.valueOf(Size) + "&Page=" + String.valueOf(Page);
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		// GET访问
		HttpGet httpRequest = new HttpGet(uri);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse;
		String strResult;
		// 请求HttpClient，取得HttpResponse
		httpResponse = httpClient.execute(httpRequest);
		// 请求成功
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			// 取得返回数据
			strResult = EntityUtils.toString(httpResponse.getEntity(),
					"UTF-8");
			JSONObject jsonObject = new JSONObject(strResult);
			RecordCount = jsonObject.getInt("RecordCount"); // 获取记录总数
			JSONArray jsonObjects = jsonObject
					.getJSONArray("ProductItemList"); // Json解析(节点)
			int itemCount = jsonObjects.length();

			String lr = "_left";
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < itemCount; i++) {
				JSONObject object = jsonObjects.getJSONObject(i);
				if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_left")) {
					map = new HashMap<String, Object>();
				}else if((ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) ||(ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST)){
					map = new HashMap<String, Object>();
				}
				if (ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST) {
					map.put("item_img", object.getString("ItemImgURL"));// 图片地址
					map.put("item_title", object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate",
							"秒杀价：￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original", "原价：￥" + object.getString("CostPrice"));
					map.put("item_tobuy", "去看看"); // 超链接文本
					map.put("item_url", object.getString("MobileClickURL")); // 商品链接
				} else if (ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) {
					map.put("item_img", object.getString("ItemImgURL"));// 图片地址
					map.put("item_title", object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate",
							"秒杀价：￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original", "原价：￥" + object.getString("CostPrice"));
					map.put("item_tobuy", "去看看"); // 超链接文本
					map.put("item_url", object.getString("MobileClickURL")); // 商品链接
				} else if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST) {
					map.put("item_img" + lr,
							object.getString("ItemImgURL"));// 图片地址
					map.put("item_title" + lr,
							object.getString("ItemTitle"));// 图片标题
					map.put("item_rebate" + lr,
							"￥" + object.getString("SeckillPrice")); // 秒杀价
					map.put("item_original" + lr,
							"￥" + object.getString("CostPrice"));
					map.put("item_tobuy" + lr, "去看看"); // 超链接文本
					map.put("item_url" + lr,
							object.getString("MobileClickURL")); // 商品链接
					if (lr.equals("_left")) {
						lr = "_right";
					} else {
						lr = "_left";
					}
				}
				if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_left")) {
					listItems.add(map);
				}else if((ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) ||(ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST)){						
					listItems.add(map);
				}
			}
			// 最后一行只有左侧时也加入列表
			if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST && lr.equals("_right")) {
				listItems.add(map);
			}
		}
		httpClient.getConnectionManager().shutdown();
		return listItems;
	}

	/**
	 * Fetches the keyword list from MKeyList. Each entry becomes a map with KeyName and ClickNum,
	 * both read through getString, in server order and with no ShowType handling.
	 */
	public ArrayList<HashMap<String, Object>> LoadKeyFotURL()
			throws ClientProtocolException, IOException, JSONException {
		// The Math.random() value differs on each call, so repeated requests do not reuse the same
		// URL.
		String uri = SERVER_URL + "MAPP/MKeyList?T="
				+ String.valueOf(Math.random());
		ArrayList<HashMap<String, Object>> listKeys = new ArrayList<HashMap<String, Object>>();
		// GET访问
		HttpGet httpRequest = new HttpGet(uri);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse;
		String strResult;
		// 请求HttpClient，取得HttpResponse
		httpResponse = httpClient.execute(httpRequest);
		// 请求成功
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			// 取得返回数据
			strResult = EntityUtils.toString(httpResponse.getEntity(),
					"UTF-8");
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray jsonObjects = jsonObject.getJSONArray("KeyList"); // Json解析(节点)
			int itemCount = jsonObjects.length();
			for (int i = 0; i < itemCount; i++) {
				JSONObject object = jsonObjects.getJSONObject(i);
				// Each entry gets a fresh map, unlike the paired product mode, so no two rows
				// share a map.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("KeyName", object.getString("KeyName")); // 文本
				map.put("ClickNum", object.getString("ClickNum")); // 点击量
				listKeys.add(map);
			}
		}
		httpClient.getConnectionManager().shutdown();
		return listKeys;
	}
}
