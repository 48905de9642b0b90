/*
 * Tests LoadItemData directly against the shop server. A server path that answers other than 200
 * must make every loader return an empty list and leave RecordCount unchanged. Home data in show
 * type 1 must pair the items two per row.
 */
package com.taltatro;

import com.taltatro.core.LoadItemData;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoadItemDataTest extends ShopTestCase {

	@Test
	public void anAnswerOtherThan200GivesEmptyListsAndKeepsRecordCount() throws Exception {
		// Pointing the shop.server property at a missing path makes each of LoadItemData's
		// requests get a non-200 answer.
		System.setProperty("shop.server", shop.url + "missing/");
		LoadItemData data = new LoadItemData();
		// A preset RecordCount of 7 shows that failed loads do not reset it.
		data.RecordCount = 7;
		assertTrue(data.LoadHomeDataForURL(2).isEmpty());
		assertTrue(data.LoadItemDataForURL(1, 20, 1, 2).isEmpty());
		assertTrue(data.LoadItemDataForURL("包邮", 30, 1, 2).isEmpty());
		assertTrue(data.LoadKeyFotURL().isEmpty());
		assertEquals(7, data.RecordCount);
	}

	@Test
	public void showType1PairsItemsAcrossTheHomeArraysAndLeavesTheLastAlone() throws Exception {
		ArrayList<HashMap<String, Object>> rows = new LoadItemData().LoadHomeDataForURL(1);
		// Nine 3, odds 3 and remd 3 items: the third nine item shares a row with the first odds.
		assertEquals(5, rows.size());
		assertEquals("升级版袜子 包邮 3号", rows.get(1).get("item_title_left"));
		assertEquals(ODDS_1, rows.get(1).get("item_title_right"));
		assertEquals("￥9.9", rows.get(0).get("item_rebate_left"));
		assertEquals("去看看", rows.get(0).get("item_tobuy_right"));
		assertTrue(rows.get(0).get("item_url_right").toString().startsWith(shop.url + "item/"));
		// Nine items make four full pairs and a fifth row with a left item only.
		HashMap<String, Object> last = rows.get(4);
		assertTrue(last.containsKey("item_title_left"));
		assertFalse(last.containsKey("item_title_right"));
	}
}
