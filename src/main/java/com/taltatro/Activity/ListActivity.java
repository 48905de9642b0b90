/*
 * Shows one list of web items, chosen by the integer Type in the starting Intent, and opens a
 * tapped item's URL in SKWebViewActivity. onCreate starts InitViewData, whose worker thread
 * fetches rows through LoadItemData and then sends messages that the main-thread handler turns
 * into progress changes and an initListView call. initListView builds an ItemListAdapter in the
 * layout picked by the saved show-type setting and installs click and scroll listeners. For paged
 * types, stopping at the last row fetches the next page on another thread and appends it on the
 * main thread. Menu and back handling go to the parent activity.
 */
package com.taltatro.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltatro.R;
import com.taltatro.adapter.ItemListAdapter;
import com.taltatro.core.ItemShowType;
import com.taltatro.core.LoadItemData;
import com.taltatro.core.SKAPP;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ListActivity extends Activity  {
	private LoadItemData loadData;
	/**加载的页数**/
	private  int  PageSize,PageIndex,RecordCount;
	/**获取的数据类型，0:首页数据**/
	private int DataType;
	/**
	 * Value 1 goes to LoadHomeDataForURL, and 2 to 4 go to the paged loader.
	 */
	private int CurrentItemType;
	/**
	 * One past the last visible row, set by onScroll and compared with the adapter count.
	 */
	private  int LastItemIndex=0;
	private ListView listView;
	//ListView适配器
	private ItemListAdapter listItemAdapter; 
	private ArrayList<HashMap<String, Object>> listItems;
	private ViewGroup viewGroup;
	private View viewMenu;
	private boolean IsShowMenu=false;
	/**查看方式**/
	private int ShowType=ItemShowType.SHOW_NORMAL_ITEM_LIST;
	/**
	 * Runs on the main thread so worker threads can change views: 1 hides list and shows progress,
	 * 2 hides progress and shows the list again after a page is appended, 3 clears PLayoutBody,
	 * 4 shows and binds the list.
	 */
	private final Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					listView.setVisibility(View.INVISIBLE);
					SKAPP.PProgressbar.Show();
					break;
				case 2:
					listView.setVisibility(View.VISIBLE);
					SKAPP.PProgressbar.Hide();
					break;
				case 3:
					SKAPP.PLayoutBody.removeAllViews();
					break;
				case 4:
					listView.setVisibility(View.VISIBLE);
					initListView(CurrentItemType);
					listView.setFadingEdgeLength(0);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ly_list); 
		
		listView=(ListView)this.findViewById(R.id.list_item);
		loadData=new LoadItemData();
		
		// The Intent must carry Type as a decimal string such as "3". A missing or non-numeric
		// value makes Integer.valueOf throw NumberFormatException.
		CurrentItemType=Integer.valueOf(getIntent().getStringExtra("Type"));
		//使用新线程初始化数据，防止前界面卡顿
		InitViewData(CurrentItemType);	
	}
	/**
	 * Falls back to SHOW_NORMAL_ITEM_LIST when no setting has been saved yet.
	 */
	private int LoadSetting(){
		SharedPreferences mysharedPre =this.getSharedPreferences(ItemShowType.PERFERNCES_NAME, Activity.MODE_PRIVATE);
     	return mysharedPre.getInt(ItemShowType.SETTING_KEY, ItemShowType.SHOW_NORMAL_ITEM_LIST);
	}
	/**
	 * Picks the page size and DataType for the type and fetches page 1. For example, type 3
	 * requests 30 rows of DataType 2, page 1.
	 */
	private ArrayList<HashMap<String, Object>> LoadDataForWEB(int type){
		ArrayList<HashMap<String, Object>> data;
		try {
			CurrentItemType=type;
			// Read before loading, so the rows are built for the mode initListView renders.
			ShowType=LoadSetting();
			if(CurrentItemType==1){
				DataType=0;
				return loadData.LoadHomeDataForURL(ShowType);
			}
			else{
				if(CurrentItemType==2){
					PageSize=20;
					PageIndex=1;
					DataType=1;
				}
				else if(CurrentItemType==3){
					PageSize=30;
					PageIndex=1;
					DataType=2;
				}
				else if(CurrentItemType==4){
					PageSize=30;
					PageIndex=1;
					DataType=3;
				}
				// Types below 1 fetch nothing and get an empty list.
				if(CurrentItemType>1){
					data=loadData.LoadItemDataForURL(DataType,PageSize,PageIndex,ShowType);
					// Only paged types refresh RecordCount from the loader; the home path leaves
					// it as it was.
					RecordCount=loadData.RecordCount;
				}
				else{
					data=new ArrayList<HashMap<String, Object>>();
				}
				return data;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any of the three failures gives an empty list, so binding and hiding the progress still
		// run.
		data=new ArrayList<HashMap<String, Object>>();
		return data;
	}
	/**
	 * Network work stays off the main thread; the handler applies the results.
	 */
	public void InitViewData(final int type){
		CurrentItemType=type;
		new Thread(){  
            public void run() {  
        		handler.sendEmptyMessage(1); 
				listItems=LoadDataForWEB(CurrentItemType);
				// The handler runs messages in the order they were sent, so the adapter is bound
				// before message 2 hides the progress.
				handler.sendEmptyMessage(4); 
				handler.sendEmptyMessage(2); 
            }
		}.start();
	}
	 /**
	  * Rereads the setting so the layout matches the rows. Normal and no-image modes share
	  * list_item and are told apart through setItemShowType.
	  */
	 public void initListView(int type){
		this.CurrentItemType=type;
		ShowType=LoadSetting();
		if(ShowType==ItemShowType.SHOW_NORMAL_ITEM_LIST){
			listItemAdapter = new ItemListAdapter(this,listItems,R.layout.list_item);
		}
		else if(ShowType==ItemShowType.SHOW_MAX_ITEM_LIST){
			listItemAdapter = new ItemListAdapter(this,listItems,R.layout.list_item_max);
			// Max mode rows are drawn without separators.
			listView.setDivider(null);
		}
		else if(ShowType==ItemShowType.SHOW_NOIMAGE_ITEM_LIST){
			listItemAdapter = new ItemListAdapter(this,listItems,R.layout.list_item);
		}

		listItemAdapter.setListView(listView);
		listItemAdapter.setItemShowType(ShowType);
		listItemAdapter.setScreenWidth(SKAPP.ScreenWith);
		listItemAdapter.setLayoutClickListener(layoutClickListener);
		listItemAdapter.setItemList(new ArrayList<HashMap<String,Object>>());
        listView.setAdapter(listItemAdapter);
        listItemAdapter.setItemList(listItems);
		
        listView.setAdapter(listItemAdapter);  
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// In SHOW_MAX_ITEM_LIST mode row clicks do nothing, and pages open through
			// layoutClickListener instead. Otherwise the row's item_url opens, and a missing key
			// arrives as the text "null" through String.valueOf.
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//查看方式不是1时，点击条目打开网页浏览
				if(ShowType!=ItemShowType.SHOW_MAX_ITEM_LIST){
					if(IsShowMenu){
						viewGroup.removeView(viewMenu);
						IsShowMenu=false;
					}
					HashMap<String, Object> temp=listItemAdapter.getItemList().get(position);
					Intent itemIntent = new Intent(ListActivity.this, SKWebViewActivity.class);
					itemIntent.putExtra("URL",String.valueOf(temp.get("item_url")));
					startActivity(itemIntent);
				}
			}  
        });

		//加载可见区域图像
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {  
            // For example, first row 15 with 5 visible gives 20, which matches a full first page
            // of type 2.
            public void onScroll(AbsListView view, int firstVisibleItem,  
                    int visibleItemCount, int totalItemCount) {  
            	if(DataType!=0){
            		//计算最后可见条目的索引 
                    LastItemIndex = firstVisibleItem + visibleItemCount;  
            	}
            }

            // Image loading is paused while the finger or a fling moves the list, then limited to
            // the visible rows once it stops.
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
            	if(DataType!=0){
	                switch (scrollState) {            
	    		        // 当不滚动时   
	    		        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {  
	    		            // Here the visible range already lies inside the adapter's rows and is
	    		            // used as it is.
	    		            if(listView.getFirstVisiblePosition()>=0&&listView.getLastVisiblePosition()<listItemAdapter.getCount()){  
	    		            	listItemAdapter.syncImageLoader.setLoadLimit(listView.getFirstVisiblePosition(),listView.getLastVisiblePosition());
	    		            	listItemAdapter.syncImageLoader.unlock();    		            	
	    		            }  
	    		            else{
	    		            	int StartIndex=listView.getFirstVisiblePosition();
	    		            	int EndIndex=listView.getLastVisiblePosition();
	    		            	// The end is clamped to the last row; with 20 rows, a last visible
	    		            	// position of 20 becomes 19.
	    		            	if(EndIndex>=listItemAdapter.getCount()){
	    		            		EndIndex=listItemAdapter.getCount()-1;
	    		            	}
	    		            	listItemAdapter.syncImageLoader.setLoadLimit(StartIndex,EndIndex);
	    		            	listItemAdapter.syncImageLoader.unlock(); 
	    		            }
	    		              
	    		            // 滚动到底部且还有数据时加载下一页
	    		            if (LastItemIndex == listItemAdapter.getCount()&&LastItemIndex<RecordCount){  
	    		            	// For example, type 3 with RecordCount 75 loads pages 2 and 3 (60,
	    		            	// then 75 rows) and then stops, since 75 is not below 75.
	    		            	handler.sendEmptyMessage(1); 
	    		            	// Kept so the page can be compared with whichever adapter is bound
	    		            	// once the fetch ends.
	    		            	final ItemListAdapter adapter=listItemAdapter;
	    		                
	    		                // 加载更多数据，使用新线程请求网络，防止界面卡顿
	    		            	new Thread(){
	    		            		public void run() {
	    		            		    try {  
	    		            		    	// Only the newest page; the adapter keeps the full list. The page
	    		            		    	// index moves on once the page is in, so a failed page is fetched
	    		            		    	// again on the next stop.
	    		            		    	final ArrayList<HashMap<String, Object>> page = loadData.LoadItemDataForURL(DataType,PageSize,PageIndex+1,ShowType);
	    		            		    	// Read on this thread right after the fetch, before
	    		            		    	// the loader can run again.
	    		            		    	final int count=loadData.RecordCount;
	    		            		    	handler.post(new Runnable(){
	    		            		    		public void run() {
	    		            		    			// Dropped when another list was bound meanwhile.
	    		            		    			if(adapter==listItemAdapter){
	    		            		    				// PageIndex, RecordCount and the rows all change
	    		            		    				// together on the main thread.
	    		            		    				PageIndex++;//下次获取的页面  
	    		            		    				RecordCount=count;
	    		            		    				adapter.appendItemList(page);	    		                    
	    		            		    				// 刷新  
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
	    		            		    // Runs whether or not the fetch succeeded, so the list
	    		            		    // always reappears about 100 ms later.
	    		            		    handler.sendEmptyMessageDelayed(2,100);
	    		            		}
	    		            	}.start();
	    		            }
	    		            break;  
	    		        }  
	    		        // A fling and a touch scroll both lock the loader until the next idle
	    		        // state unlocks it.
	    		        case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
	    		        	//滚动时暂停加载图片信息
	    		        	listItemAdapter.syncImageLoader.lock();
	    		            break;
	    		        } 
	    		        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:{
	    		        	listItemAdapter.syncImageLoader.lock();
	    		        	break;
	    		        }
	                }
            	}
            }  
        });  
	 }
	/**
	 * The adapter calls this with the URL to open. Any open menu view is removed first.
	 */
	ItemListAdapter.OnLayoutClickListener layoutClickListener=new ItemListAdapter.OnLayoutClickListener() {	
		@Override
		public void onLayoutClick(String data) {
			if(IsShowMenu){
				viewGroup.removeView(viewMenu);
				IsShowMenu=false;
			}
			Intent itemIntent = new Intent(ListActivity.this, SKWebViewActivity.class);
			itemIntent.putExtra("URL",data);
			ListActivity.this.startActivity(itemIntent);
		}
	};

	/**
	 * Menus and the back key are handled by the parent activity, which must be present.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return this.getParent().onCreateOptionsMenu(menu);
	}
	
	public boolean onMenuOpened(int featureId, Menu menu) {
		return this.getParent().onMenuOpened(featureId, menu);
	}
	public void onBackPressed() {
		this.getParent().onBackPressed();   
	}
}
