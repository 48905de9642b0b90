/*
 * Checks that launching MainActivity hosts the home list in SKAPP.PLayoutBody. The first request
 * is /MAPP/MHome and the list has nine rows, with the first nine, odds and remd items at rows 0, 3
 * and 6. A row shows the rebate price with an orange span starting at index 4, a struck-through
 * original price and a buy label.
 */
package com.taltatro;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatro.core.SKAPP;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends ShopTestCase {

	@Test
	public void opensWithHomeListOfNineOddsAndRemd() throws Exception {
		launch();
		ListView list = showsList(NINE_1, 9);
		assertEquals(SKAPP.PLayoutBody, main.findViewById(R.id.bodyRelativie));
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("/MAPP/MHome", shop.requests.get(0));

		String[] titles = { NINE_1, ODDS_1, REMD_1 };
		for (int i = 0; i < 3; i++) {
			// Rows 0, 3 and 6 each begin a group of three, since home gives three items per
			// category.
			View row = list.getAdapter().getView(i * 3, null, list);
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.item_title)).getText().toString());
		}
		View row = list.getAdapter().getView(0, null, list);
		Spanned rebate = (Spanned) ((TextView) row.findViewById(R.id.item_rebate)).getText();
		assertEquals("秒杀价：￥9.9", rebate.toString());
		ForegroundColorSpan orange = rebate.getSpans(0, rebate.length(), ForegroundColorSpan.class)[0];
		// The orange span starts at index 4, after the four-character label, so only the price is
		// colored.
		assertEquals(4, rebate.getSpanStart(orange));
		assertEquals(main.getResources().getColor(R.color.orange), orange.getForegroundColor());
		Spanned original = (Spanned) ((TextView) row.findViewById(R.id.item_original)).getText();
		assertTrue(original.toString().startsWith("原价：￥"));
		assertEquals(1, original.getSpans(0, original.length(), StrikethroughSpan.class).length);
		assertEquals("去看看", ((TextView) row.findViewById(R.id.item_tobuy)).getText().toString());
	}
}
