/*
 * Runs a product search screen. A search starts when a "Key" extra arrives, the search icon is
 * tapped or a hot keyword is tapped; otherwise the screen loads hot keywords and scatters them as
 * coloured tags in two columns. Background threads fetch data through LoadItemData and send
 * numbered messages to a main-thread Handler (1 show progress, 2 hide, 3 draw keywords, 4 draw
 * results), so the order of the sends decides what appears. Stopping a scroll at the last row
 * loads the next page and appends it. The global SKAPP.PQueryPageIndex tracks the page, and menu
 * and back are handed to the hosting parent activity.
 */
package com.taltatro.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatro.R;
import com.taltatro.adapter.ItemListAdapter;
import com.taltatro.core.ActivityModel;
import com.taltatro.core.ItemShowType;
import com.taltatro.core.LoadItemData;
import com.taltatro.core.SKAPP;
import com.taltatro.core.SKProgressbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SearchActivity extends Activity {

	private int ScreenWith; // 屏幕宽度
	private EditText txt_Search_Key; // 搜索关输入键key
	private RelativeLayout result_body;// 查询结果展示区域
	private ListView result_listView; // 条目集合列表
	private SKProgressbar ProgressBar;// 进度条
	private ArrayList<HashMap<String, Object>> listItems; // 条目集合
	private ArrayList<HashMap<String, Object>> listKeys = new ArrayList<HashMap<String, Object>>(); // 热搜关键字
	private ItemListAdapter listItemAdapter; // 条目列表适配器
	private LoadItemData loadData; // 读取数据类
	private int LastItemIndex = 0; // 列表最后一项条目位置
	private int PageSize; // 每页条数
	private String search_Key; // 搜索Key
	private int RecordCount; // 记录数
	private boolean IsShowMenu = false; // 是否显示菜单
	// Key背景颜色
	private String[] KeyColor = new String[] { "#008000", "#006400",
			"#0000FF", "#0000CD", "#00008B", "#000080", "#008080", "#008B8B",
			"#00BFFF", "#00CED1", "#FFA500", "#FFA07A", "#FF8C00", "#FF7F50",
			"#FF69B4", "#FF6347", "#FF4500", "#FF1493", "#FF00FF", "#FF00FF",
			"#FF0000", "#FA8072", "#F4A460", "#F08080", "#EE82EE", "#E9967A",
			"#DC143C", "#DB7093", "#DAA520", "#DA70D6", "#D2691E", "#CD853F",
			"#CD5C5C", "#C71585", "#BC8F8F", "#BA55D3", "#B8860B", "#B22222",
			"#A52A2A", "#A0522D", "#9932CC", "#9400D3", "#9370DB", "#8B4513",
			"#8B008B", "#8B0000", "#8A2BE2", "#808080", "#808080", "#808000",
			"#800080", "#800000", "#7FFF00", "#7CFC00", "#7B68EE", "#778899",
			"#778899", "#708090", "#708090", "#6B8E23", "#6A5ACD", "#696969",
			"#696969", "#66CDAA", "#6495ED", "#5F9EA0", "#556B2F", "#4B0082",
			"#48D1CC", "#483D8B", "#4682B4", "#4169E1", "#40E0D0", "#3CB371",
			"#32CD32", "#2F4F4F", "#2F4F4F", "#2E8B57", "#228B22", "#20B2AA",
			"#1E90FF", "#191970", "#00FF7F", "#00FF00", "#00FA9A" };

	// 展现类型 1:大图 2:标准 3:无图
	private int ShowType = ItemShowType.SHOW_NORMAL_ITEM_LIST;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ly_search);
		// 搜索Key输入框
		txt_Search_Key = (EditText) findViewById(R.id.ly_search_edit);
		// 开始搜索按钮事件
		ImageView btn_search_img = (ImageView) findViewById(R.id.btn_search_img);
		btn_search_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Each new search sets 30 rows per page and resets the global page index to 0;
				// QueryItemData raises it to 1 before fetching, so the first request asks for page
				// 1.
				PageSize = 30;
				SKAPP.PQueryPageIndex = 0;
				QueryItemData();
			}
		});

		ProgressBar = (SKProgressbar) findViewById(R.id.search_progress);
		result_body = (RelativeLayout) findViewById(R.id.result_body);
		result_listView = (ListView) result_body
				.findViewById(R.id.search_result_list);
		ScreenWith = SKAPP.ScreenWith;
		loadData = new LoadItemData();
		// 有传入Key时直接搜索，否则加载热搜列表
		String getKey = getIntent().getStringExtra("Key");
		// A key passed in by the caller skips the hot-keyword tags and searches right away.
		if (getKey != null) {
			txt_Search_Key.setText(getKey);
			PageSize = 30;
			SKAPP.PQueryPageIndex = 0;
			QueryItemData();
		} else {
			LoadKeyList();
		}

	}
    //Menu 交由父Activity处理
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu and back handling go to getParent(), so this screen expects to be embedded in a
		// hosting activity.
		return getParent().onCreateOptionsMenu(menu);
	}

	public boolean onMenuOpened(int featureId, Menu menu) {
		return getParent().onMenuOpened(featureId, menu);
	}
	public void onBackPressed(){
		getParent().onBackPressed();
	}
	
	
	// 加载Key列表
	public void LoadKeyList() {
		new Thread() {
			@Override
			public void run() {

				// Messages are handled in sending order on the main thread, so the tags are drawn
				// (3) before the progress bar hides (2).
				handler.sendEmptyMessage(1);
				// 加载实体类对象
				GetKeys();
				handler.sendEmptyMessage(3);
				handler.sendEmptyMessage(2);
			}
		}.start();
	}

	// 线程中取值Key
	private void GetKeys() {
		// On failure listKeys keeps its previous value, empty at first.
		try {
			listKeys = loadData.LoadKeyFotURL();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 1:显示进度条 2:隐藏进度条 3:更新Key列表 4:更新查询结果
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The Handler is created while the activity is built on the main thread, so every case
			// here may touch views safely even when sent from a worker thread.
			switch (msg.what) {
			case 1:
				ProgressBar.Show();
				break;
			case 2:
				ProgressBar.Hide();
				break;
			case 3:
				// 绑定Key列表
				UpdateKeysUI();
				break;
			case 4:
				UpdateQueryItemDataUI();
				break;
			default:
			}
			super.handleMessage(msg);
		}
	};

	// 搜索关键字列表事件处理
	private void UpdateKeysUI() {
		// 去除以前数据 加载最新数据
		result_body.removeAllViews();
		// 清空以前的选中key
		txt_Search_Key.setText("");
		int keyCnt = listKeys.size();
		if (keyCnt > 0) {
			RelativeLayout listLayout;
			int lineIdx = 0;
			Random random;
			// Keys are laid out two per row, so a row index rises on every even index after 0.
			// With 6 keys the rows are 0,0,1,1,2,2 and lineCnt is 2; rows 0 and 1 put the left tag
			// 20 px lower than the right (tops 50/30 and 130/110), and the last row flips that
			// (190/210).
			int lineCnt = keyCnt / 2 - 1;
			int colorCnt = KeyColor.length;
			listLayout = new RelativeLayout(SearchActivity.this);
			random = new Random(System.currentTimeMillis());
			int leftKeyBase = 30;
			// The left column runs from 30 to half the screen width and the right column from
			// there to the full width.
			int rightKeyBase = ScreenWith / 2;
			for (int i = 0; i < keyCnt; i++) {
				if (i % 2 == 0 && i > 0) {
					lineIdx++;
				}
				TextView txtTmp = new TextView(this);
				txtTmp.setText(String.valueOf(listKeys.get(i).get("KeyName")));
				txtTmp.setPadding(10, 5, 10, 5);
				int tmpWidth = (int) txtTmp.getPaint().measureText((String) txtTmp
						.getText()) + 20;
				// 随机取背景色项
				int curBGColor = random.nextInt(colorCnt);
				RelativeLayout.LayoutParams imgLP = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				if (i % 2 == 0) {
					if (lineIdx < lineCnt) {
						imgLP.topMargin = lineIdx * 80 + 50;
					} else {
						imgLP.topMargin = lineIdx * 80 + 30;
					}
					// 随机计算最左边坐标
					int tmpLeft = leftKeyBase + random.nextInt(rightKeyBase)
							- tmpWidth;
					if (tmpLeft >= rightKeyBase - tmpWidth - 20) {
						tmpLeft = rightKeyBase - tmpWidth - 20;
					}
					if (tmpLeft < leftKeyBase) {
						tmpLeft = leftKeyBase + 20;
					}
					imgLP.leftMargin = tmpLeft;
				} else {
					if (lineIdx < lineCnt) {
						imgLP.topMargin = lineIdx * 80 + 30;
					} else {
						imgLP.topMargin = lineIdx * 80 + 50;
					}
					// 随机计算最左边坐标
					int tmpLeft = rightKeyBase + random.nextInt(rightKeyBase)
							- tmpWidth;
					if (tmpLeft >= ScreenWith - tmpWidth - 20) {
						tmpLeft = ScreenWith - tmpWidth - 20;
					}
					if (tmpLeft < rightKeyBase) {
						tmpLeft = rightKeyBase + 20;
					}
					imgLP.leftMargin = tmpLeft;
				}
				txtTmp.setLayoutParams(imgLP);
				txtTmp.setTextColor(Color.parseColor("#FFFFFF"));
				txtTmp.setBackgroundColor(Color.parseColor(KeyColor[curBGColor]));
				// 每个Key绑定点击事件
				txtTmp.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PageSize = 30;
						SKAPP.PQueryPageIndex = 0;
						Log.v("Click", ((TextView) v).getText().toString());
						txt_Search_Key.setText(((TextView) v).getText());
						QueryItemData();
					}
				});
				listLayout.addView(txtTmp);
			}
			result_body.addView(listLayout);
		}
	}

	// 根据查询结果更新条目列表
	private void UpdateQueryItemDataUI() {
		// Picks the row layout from the saved display mode; the large-image layout also drops the
		// list dividers.
		if (ShowType == ItemShowType.SHOW_NORMAL_ITEM_LIST) {
			listItemAdapter = new ItemListAdapter(SearchActivity.this,
					listItems, R.layout.list_item);
		} else if (ShowType == ItemShowType.SHOW_MAX_ITEM_LIST) {
			listItemAdapter = new ItemListAdapter(SearchActivity.this,
					listItems, R.layout.list_item_max);
			result_listView.setDivider(null);
		} else if (ShowType == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) {
			listItemAdapter = new ItemListAdapter(SearchActivity.this,
					listItems, R.layout.list_item);
		}
		listItemAdapter.setListView(result_listView);
		listItemAdapter.setItemShowType(ShowType);
		listItemAdapter.setScreenWidth(ScreenWith);
		// 监听条目布局点击事件
		listItemAdapter.setLayoutClickListener(layoutClickListener);

		// With no records, a centred "no result" text is added to result_body next to the (empty)
		// list.
		if (RecordCount == 0) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			TextView emptyView = new TextView(SearchActivity.this);
			emptyView.setLayoutParams(lp);
			// 设置显示文本参数
			emptyView.setText(R.string.no_result);
			emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
			result_body.addView(emptyView);
		}
		// 绑定商品列表
		listItemAdapter.setItemList(listItems);
		result_listView.setAdapter(listItemAdapter);

		// 监听条目点击事件
		result_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// 展现类型不为大图时，可执行单击列表执行查看事件
				if (ShowType != ItemShowType.SHOW_MAX_ITEM_LIST) {
					// 查看商品详情
					HashMap<String, Object> map = listItemAdapter.getItemList().get(position);
					Intent intent = new Intent(SearchActivity.this, SKWebViewActivity.class);
					intent.putExtra("URL", String.valueOf(map.get("item_url")));
					startActivity(intent);
				}
			}
		});
		// 绑定列表滚动事件
		result_listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// When scrolling stops, images load only for the visible rows; end is clamped
					// to the last adapter index.
					int start = result_listView.getFirstVisiblePosition();
					int end = result_listView.getLastVisiblePosition();
					if (end >= listItemAdapter.getCount()) {
						end = listItemAdapter.getCount() - 1;
					}
					listItemAdapter.syncImageLoader.setLoadLimit(start, end);
					listItemAdapter.syncImageLoader.unlock();
					// 停止滚动并且最后一项为可见项，加载更多数据
					if (LastItemIndex == listItemAdapter.getCount()&& LastItemIndex < RecordCount) {
						// The adapter and page index are captured here so the result can be
						// checked against the state current when it arrives.
						final ItemListAdapter adapter = listItemAdapter;
						final int pageIndex = SKAPP.PQueryPageIndex;
						// 使用新线程加载下一页，防止界面卡顿
						new Thread() {
							@Override
							public void run() {
								try {
									// page holds only the new page, and the adapter keeps the
									// accumulated list. The page index moves on once the page is
									// in, so a failed page is fetched again on the next stop and
									// a page that an earlier stop already added is dropped.
									final ArrayList<HashMap<String, Object>> page = loadData.LoadItemDataForURL(search_Key,PageSize,pageIndex + 1,ShowType);
									// The total is read from loadData right after the call on this
									// same thread, before it is handed to the main thread.
									final int count = loadData.RecordCount;
									// The adapter, the page index and RecordCount are changed only
									// on the main thread through the Handler.
									handler.post(new Runnable() {
										public void run() {
											// A new search builds a new adapter, so a page fetched
											// for an older search fails the first test and is
											// discarded.
											if (adapter == listItemAdapter && pageIndex == SKAPP.PQueryPageIndex) {
												SKAPP.PQueryPageIndex++;
												RecordCount = count;
												adapter.appendItemList(page);
												adapter.notifyDataSetChanged();
											}
										}
									});
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					// Image loading is paused while the list flings or is dragged, and resumes on
					// idle with the visible range.
					listItemAdapter.syncImageLoader.lock();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					listItemAdapter.syncImageLoader.lock();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Records the position just past the last visible row for the idle check above.
				LastItemIndex = firstVisibleItem + visibleItemCount;
			}
		});
	}

	// 线程中执行查询操作
	private void GetQueryItemData() {
		// On failure listItems stays the empty list made by QueryItemData, and RecordCount is 0
		// rather than the last search's.
		RecordCount = 0;
		try {
			// The page index was already raised by QueryItemData, so this fetches page 1 of a new
			// search.
			listItems = loadData.LoadItemDataForURL(search_Key, PageSize,SKAPP.PQueryPageIndex, ShowType);
			RecordCount = loadData.RecordCount;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 点击查询按钮执行查询事件
	private void QueryItemData() {
		// 获取EditeText输入的值
		search_Key = txt_Search_Key.getText().toString();
		// Empty input shows a prompt and fetches nothing.
		if (search_Key.length() == 0) {
			Toast.makeText(SearchActivity.this, "请输入您要搜索的商品关键字！",
					Toast.LENGTH_SHORT).show();
		} else {
			// 显示进度条
			handler.sendEmptyMessage(1);
			// Each search is added to the global activity list with its key as extra data.
			ActivityModel model = new ActivityModel();
			model.ActivityName = SearchActivity.class.getName();
			model.ExtData = txt_Search_Key.getText().toString();
			SKAPP.PActivityList.add(model);
			// 加载设置获取展现类型
			ShowType = LoadSetting();
			SKAPP.PQueryPageIndex = SKAPP.PQueryPageIndex + 1;
			listItems = new ArrayList<HashMap<String, Object>>();
			// Clears the keyword tags or any old "no result" text and puts the list view back in
			// the result area.
			result_body.removeAllViews();
			result_body.addView(result_listView);
			// 获取数据
			new Thread() {
				@Override
				public void run() {
					handler.sendEmptyMessage(1);
					// 加载实体类对象
					GetQueryItemData();
					// Results are drawn (4) before the progress bar hides (2).
					handler.sendEmptyMessage(4);
					handler.sendEmptyMessage(2);
				}
			}.start();
		}
	}

	/**
	 * Uses the same preferences file and key that SettingActivity writes, defaulting to the
	 * standard list.
	 */
	private int LoadSetting() {
		SharedPreferences sp = getSharedPreferences(ItemShowType.PERFERNCES_NAME,
				MODE_PRIVATE);
		return sp.getInt(ItemShowType.SETTING_KEY, ItemShowType.SHOW_NORMAL_ITEM_LIST);
	}

	// item条目点击事件处理
	ItemListAdapter.OnLayoutClickListener layoutClickListener = new ItemListAdapter.OnLayoutClickListener() {
		public void onLayoutClick(String itemURL) {
            // When the flag is set, the shared layout body is cleared and the flag reset before
            // the item page opens.
            if(IsShowMenu){
				SKAPP.PLayoutBody.removeAllViews();
				IsShowMenu = false;
            }
			Intent intent = new Intent(SearchActivity.this,SKWebViewActivity.class);
			intent.putExtra("URL", itemURL);
			startActivity(intent);
		}
	};

}
