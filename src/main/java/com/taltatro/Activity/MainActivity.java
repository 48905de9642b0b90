/*
 * Hosts a tab-style shell that swaps the decor views of child activities in and out of one body
 * layout, with four bottom tabs, a title search area and a custom overlay menu. Shared state sits
 * in static SKAPP fields (progress bar, local activity manager, body layout, activity list), which
 * onCreate assigns before any other method here reads them. Navigation pushes ActivityModel
 * entries onto SKAPP.PActivityList, and onBackPressed pops the last one and rebuilds the screen
 * from the entry beneath it. Tab highlighting goes through handler codes 4 to 7. CurrentItemType
 * records the tab shown (1 to 4), or 0 for any other screen.
 */
package com.taltatro.Activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatro.R;
import com.taltatro.core.ActivityModel;
import com.taltatro.core.SKAPP;
import com.taltatro.core.SKProgressbar;

public class MainActivity extends ActivityGroup implements
		View.OnClickListener {

	/**
	 * Bottom tab containers; handler codes 4 to 7 give exactly one of them bottom_bgcolor_d and
	 * reset the other three.
	 */
	private RelativeLayout lay_Home;
	private RelativeLayout lay_Nine;
	private RelativeLayout lay_Odds;
	private RelativeLayout lay_Remd;
	/**
	 * The same body layout as SKAPP.PLayoutBody, looked up again in onCreate; the overlay menu is
	 * added to and removed from it.
	 */
	private ViewGroup viewGroup;
	/**
	 * Inflated once with no parent, so showMenu can add and remove this same instance repeatedly.
	 */
	private View viewMenu; 
	// 是否显示菜单栏并用菜单栏当前状态标志
	private boolean IsShowMenu = false;
	// 设置当前状态
	private int CurrentItemType;

	/**
	 * Runs on every connectivity broadcast; when neither mobile nor Wi-Fi is connected it shows a
	 * dialog whose button ends the whole process.
	 */
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager connectMgr = (ConnectivityManager) MainActivity.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// 设备可能没有移动网络或WiFi模块，此时对应的NetworkInfo为null
			if ((mobNetInfo == null || !mobNetInfo.isConnected())
					&& (wifiNetInfo == null || !wifiNetInfo.isConnected())) {

				AlertDialog.Builder dialogWin = new AlertDialog.Builder(
						MainActivity.this);
				dialogWin.setTitle("网络不可用，请检查网络！");
				dialogWin.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
								Process.killProcess(Process.myPid());
							}
						}).create().show();
			}

		}

	};

	/**
	 * Bound to the looper of the thread that builds the activity, so sendEmptyMessage calls run
	 * these UI changes on that thread. Codes 1 and 2 toggle the shared progress bar, 3 clears the
	 * body, and 4 to 7 highlight Home, Nine, Odds and Remd respectively.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 1:

				SKAPP.PProgressbar.Show();
				break;

			case 2:

				SKAPP.PProgressbar.Hide();
				break;

			case 3:

				SKAPP.PLayoutBody.removeAllViews();
				break;

			case 4:

				lay_Home.setBackgroundResource(R.color.bottom_bgcolor_d);
				lay_Nine.setBackgroundResource(R.color.bottom_bgcolor);
				lay_Odds.setBackgroundResource(R.color.bottom_bgcolor);
				lay_Remd.setBackgroundResource(R.color.bottom_bgcolor);
				break;

			case 5:

				lay_Home.setBackgroundResource(R.color.bottom_bgcolor);
				lay_Nine.setBackgroundResource(R.color.bottom_bgcolor_d);
				lay_Odds.setBackgroundResource(R.color.bottom_bgcolor);
				lay_Remd.setBackgroundResource(R.color.bottom_bgcolor);
				break;

			case 6:

				lay_Home.setBackgroundResource(R.color.bottom_bgcolor);
				lay_Nine.setBackgroundResource(R.color.bottom_bgcolor);
				lay_Odds.setBackgroundResource(R.color.bottom_bgcolor_d);
				lay_Remd.setBackgroundResource(R.color.bottom_bgcolor);
				break;

			case 7:

				lay_Home.setBackgroundResource(R.color.bottom_bgcolor);
				lay_Nine.setBackgroundResource(R.color.bottom_bgcolor);
				lay_Odds.setBackgroundResource(R.color.bottom_bgcolor);
				lay_Remd.setBackgroundResource(R.color.bottom_bgcolor_d);
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// These SKAPP statics must be set before LoadCateoryForData at the end of onCreate, which
		// reads PActivityManager and PLayoutBody.
		SKAPP.PProgressbar = (SKProgressbar) findViewById(R.id.base_progress);

		SKAPP.PActivityManager = getLocalActivityManager();

		// Seeds the navigation list with the root entry, so a list size of 1 in onBackPressed
		// means the user is at the home screen.
		SKAPP.PActivityList.add(new ActivityModel("HomeList"));

		IntentFilter connectionFilter = new IntentFilter();
		connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectionReceiver, connectionFilter);

		SKAPP.PLayoutBody = (RelativeLayout) findViewById(R.id.bodyRelativie);

		RelativeLayout searchLayout = (RelativeLayout) findViewById(R.id.title_search_ly);
		searchLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Resets the tab marker so a later tap on any tab, Home included, reloads the list
				// instead of being ignored.
				CurrentItemType = 0;

				SKAPP.PLayoutBody.removeAllViews();
				SKAPP.PActivityList.add(new ActivityModel(SearchActivity.class
						.getName()));
				SKAPP.PLayoutBody.addView(SKAPP.PActivityManager
						.startActivity(SearchActivity.class.getName(),
								new Intent(getBaseContext(),
										SearchActivity.class)
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView());

			}
		});

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		SKAPP.ScreenWith = metric.widthPixels;
		
		viewGroup = (ViewGroup)findViewById(R.id.bodyRelativie);
		viewMenu = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.ly_menu, null);
		viewMenu.findViewById(R.id.menu_set).setOnClickListener(this);
		viewMenu.findViewById(R.id.menu_share).setOnClickListener(this);
		viewMenu.findViewById(R.id.menu_about).setOnClickListener(this);
		viewMenu.findViewById(R.id.menu_exit).setOnClickListener(this);

		lay_Home = (RelativeLayout) findViewById(R.id.btn_Home);
		lay_Nine = (RelativeLayout) findViewById(R.id.btn_Nine);
		lay_Odds = (RelativeLayout) findViewById(R.id.btn_Odds);
		lay_Remd = (RelativeLayout) findViewById(R.id.btn_Remd);
		// Matches the LoadCateoryForData("1") call below, so Home starts highlighted.
		lay_Home.setBackgroundResource(R.color.bottom_bgcolor_d);

		TextView btn_Home = (TextView) findViewById(R.id.txt_Home);
		TextView btn_Nine = (TextView) findViewById(R.id.txt_Nine);
		TextView btn_Odds = (TextView) findViewById(R.id.txt_Odds);
		TextView btn_Remd = (TextView) findViewById(R.id.txt_Remd);

		btn_Home.setClickable(true);
		btn_Home.setOnClickListener(this);
		btn_Nine.setClickable(true);
		btn_Nine.setOnClickListener(this);
		btn_Odds.setClickable(true);
		btn_Odds.setOnClickListener(this);
		btn_Remd.setClickable(true);
		btn_Remd.setOnClickListener(this);

		LoadCateoryForData("1");

	}

	/**
	 * Reuses a single ListActivity, keyed by its class name, for all four tabs. The first call
	 * starts it with a "Type" extra. Later calls re-attach its existing window and call
	 * InitViewData. Example: type "3" sets CurrentItemType to 3 and calls InitViewData(3).
	 * Integer.valueOf throws on non-numeric text; the callers here pass only "1" to "4".
	 */
	private void LoadCateoryForData(String type) {

		CurrentItemType = Integer.valueOf(type);
		ListActivity listActivity = (ListActivity) SKAPP.PActivityManager
				.getActivity(ListActivity.class.getName());

		if (listActivity == null) {

			SKAPP.PLayoutBody
					.addView(SKAPP.PActivityManager
							.startActivity(
									ListActivity.class.getName(),
									SKAPP.PIntent.setClass(getBaseContext(),
											ListActivity.class).putExtra(
											"Type", type)).getDecorView());

		} else {

			SKAPP.PLayoutBody.removeAllViews();
			SKAPP.PLayoutBody.addView(listActivity.getWindow().getDecorView());

			listActivity.InitViewData(Integer.valueOf(type));

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A placeholder item is needed so the menu key reaches onMenuOpened at all.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		showMenu();
		// Returning false stops the system menu from showing, leaving only the custom overlay.
		return false;
	}

	/**
	 * Toggles the overlay: the first press adds viewMenu to the body, and the next press removes
	 * it.
	 */
	private void showMenu() {
		if (!IsShowMenu) {
			IsShowMenu = true;
			viewGroup.addView(viewMenu);
			viewMenu.setFocusableInTouchMode(true);
			viewMenu.setFocusable(true);
		} else {
			viewGroup.removeView(viewMenu);
			IsShowMenu = false;
		}
	}

	@Override
	public void onClick(View view) {
		// While the overlay is open, any click closes it. A menu item is handled and returns
		// early. Any other view falls through to the tab switch below with CurrentItemType already
		// 0, so that tab always reloads.
		if (IsShowMenu) {
			boolean isClickSubMenu = false;
			CurrentItemType = 0;
			switch (view.getId()) {
			case R.id.menu_set:
				isClickSubMenu = true;
				SKAPP.PLayoutBody.removeAllViews();
				SKAPP.PActivityList.add(new ActivityModel(
						SettingActivity.class.getName()));
				SKAPP.PLayoutBody.addView(SKAPP.PActivityManager
						.startActivity(SettingActivity.class.getName(),
								SKAPP.PIntent.setClass(getBaseContext(),
										SettingActivity.class))
						.getDecorView());
				break;
			case R.id.menu_share:
				// 通过Intent.ACTION_SEND启动别的应用来分享信息
				isClickSubMenu = true;
				Intent itSend = new Intent(Intent.ACTION_SEND);
				itSend.setType("text/plain");
				itSend.putExtra(Intent.EXTRA_SUBJECT, "分享");
				String shareContent = getResources().getString(
						R.string.share_content);
				itSend.putExtra(Intent.EXTRA_TEXT, shareContent);

				itSend.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				// Wraps the send intent in a chooser so the user picks the sharing app each time.
				Intent itShow = Intent.createChooser(itSend, "分享");
				startActivity(itShow);
				break;
			case R.id.menu_about:
				isClickSubMenu = true;
				SKAPP.PLayoutBody.removeAllViews();
				SKAPP.PActivityList.add(new ActivityModel(
						AboutActivity.class.getName()));
				SKAPP.PLayoutBody.addView(SKAPP.PActivityManager
						.startActivity(AboutActivity.class.getName(),
								SKAPP.PIntent.setClass(getBaseContext(),
										AboutActivity.class)).getDecorView());

				break;
			case R.id.menu_exit:
				isClickSubMenu = true;
				dialog_Exit(MainActivity.this);
				break;
			}

			viewGroup.removeView(viewMenu);
			IsShowMenu = false;
			if (isClickSubMenu)
				return;
		}
		switch (view.getId()) {

		case R.id.txt_Home: {

			// Tapping the tab already shown does nothing.
			if (CurrentItemType == 1) {
				return;
			}
			handler.sendEmptyMessage(4);
			LoadCateoryForData("1");
			break;
		}
		case R.id.txt_Nine: {

			if (CurrentItemType == 2) {
				return;
			}
			handler.sendEmptyMessage(5);
			// The Nine, Odds and Remd tabs push a history entry, while Home does not, because the
			// seeded "HomeList" root already stands for it.
			SKAPP.PActivityList.add(new ActivityModel("NineList", "2"));
			LoadCateoryForData("2");
			break;
		}
		case R.id.txt_Odds: {

			if (CurrentItemType == 3) {
				return;
			}
			handler.sendEmptyMessage(6);
			SKAPP.PActivityList.add(new ActivityModel("OddList", "3"));
			LoadCateoryForData("3");
			break;
		}
		case R.id.txt_Remd: {

			if (CurrentItemType == 4) {
				return;
			}
			handler.sendEmptyMessage(7);
			SKAPP.PActivityList.add(new ActivityModel("RemdList", "4"));
			LoadCateoryForData("4");
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {

		// Restores the second-to-last entry and removes the last, leaving that earlier entry on
		// the list. Example: [HomeList, NineList, SettingActivity] gives size 3. The previous
		// entry is NineList, the SettingActivity entry is removed, Nine is highlighted, and type 2
		// is loaded.
		int activityCount = SKAPP.PActivityList.size();

		if (activityCount == 1) {

			dialog_Exit(MainActivity.this);

		} else {

			SKAPP.PLayoutBody.removeAllViews();

			ActivityModel previousModel = SKAPP.PActivityList.get(activityCount - 2);

			String currentName = previousModel.ActivityName.trim();

			SKAPP.PActivityList.remove(activityCount - 1);

			if (currentName.equals("HomeList")) {

				handler.sendEmptyMessage(4);
				LoadCateoryForData("1");

			} else if (currentName.equals("NineList")) {

				handler.sendEmptyMessage(5);
				LoadCateoryForData("2");

			} else if (currentName.equals("OddList")) {

				handler.sendEmptyMessage(6);
				LoadCateoryForData("3");

			} else if (currentName.equals("RemdList")) {

				handler.sendEmptyMessage(7);
				LoadCateoryForData("4");

			} else {

				CurrentItemType = 0;

				// A search entry with ExtData restarts the search activity with that value as its
				// "Key" extra; without ExtData it restarts plainly and calls LoadKeyList.
				if (currentName.equals(SearchActivity.class.getName())) {

					Activity tmpActivity = SKAPP.PActivityManager
							.getActivity(currentName);

					SKAPP.PLayoutBody.removeAllViews();

					if (previousModel.ExtData == null) {

						SKAPP.PLayoutBody
								.addView(SKAPP.PActivityManager
										.startActivity(
												SearchActivity.class.getName(),
												SKAPP.PIntent
														.setClass(
																getBaseContext(),
																SearchActivity.class))
										.getDecorView());

						((SearchActivity) tmpActivity).LoadKeyList();

					} else {

						SKAPP.PLayoutBody
								.addView(SKAPP.PActivityManager
										.startActivity(
												SearchActivity.class.getName(),
												SKAPP.PIntent
														.setClass(
																getBaseContext(),
																SearchActivity.class)
														.setFlags(
																Intent.FLAG_ACTIVITY_NO_HISTORY)
														.putExtra(
																"Key",
																previousModel.ExtData))
										.getDecorView());

					}

				} else {

					// Other screens, such as settings or about, are restored only if the activity
					// manager still holds them, by reusing their existing window.
					Activity tmpActivity = SKAPP.PActivityManager
							.getActivity(currentName);
					if (tmpActivity != null) {

						SKAPP.PLayoutBody.removeAllViews();
						SKAPP.PLayoutBody
								.addView(tmpActivity.getWindow().getDecorView());
					}

				}

			}

		}

	}

	/**
	 * Static and context-driven, so other screens can show the same exit confirmation. Confirming
	 * kills the process, and cancelling only dismisses the dialog.
	 */
	public static void dialog_Exit(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				Process.killProcess(Process.myPid());

			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}
		});

		builder.create().show();

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Pairs with registerReceiver in onCreate.
		if (connectionReceiver != null) {
			unregisterReceiver(connectionReceiver);
		}

	}

}
