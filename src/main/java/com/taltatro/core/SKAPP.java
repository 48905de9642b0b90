/*
 * Application subclass whose static fields hold process-wide references shared between activities:
 * the current intent, host layout, activity manager, query list and progress widgets, page index,
 * screen width and ActivityModel list.
 */
package com.taltatro.core;

import android.app.Application;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class SKAPP extends Application {
	public static Intent PIntent = new Intent();
	public static RelativeLayout PLayoutBody = null;
	public static LocalActivityManager PActivityManager = null;
	public static int ScreenWith = 0;

	public static ListView PQueryListView = null;
	public static SKProgressbar PProgressbar = null;
	public static int PQueryPageIndex;
	
	public static ArrayList<ActivityModel> PActivityList = new ArrayList<ActivityModel>();

	@Override
	public void onCreate() { // 该函数在整个程序运行的过程中只执行一次
		super.onCreate();
		// Replaces the instances created by the static initializers when the application starts.
		PIntent = new Intent();
		PActivityList = new ArrayList<ActivityModel>();
	}
}
