/*
 * Lets the user pick one of three list display modes: large image, standard or no image. Each
 * choice marks its own check icon, unmarks the other two and writes the mode to shared
 * preferences. SearchActivity reads that value at the start of its next search. On open, the saved
 * mode (standard if none) is read back and applied through the same path.
 */
package com.taltatro.Activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taltatro.R;
import com.taltatro.core.ItemShowType;

public class SettingActivity extends Activity implements View.OnClickListener {
	private ImageView imgSetMax;
	private ImageView imgSetNormal;
	private ImageView imgSetNo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ly_setting);
		// 放大显示
		RelativeLayout set_list_max = (RelativeLayout) findViewById(R.id.set_list_max);
		set_list_max.setOnClickListener(this);
		// 标准显示
		RelativeLayout set_list_normal = (RelativeLayout) findViewById(R.id.set_list_normal);
		set_list_normal.setOnClickListener(this);
		// 无图显示
		RelativeLayout set_list_no = (RelativeLayout) findViewById(R.id.set_list_no);
		set_list_no.setOnClickListener(this);

		imgSetMax = (ImageView) findViewById(R.id.img_set_max);
		imgSetNormal = (ImageView) findViewById(R.id.img_set_normal);
		imgSetNo = (ImageView) findViewById(R.id.img_set_no);
		
		//加载浏览模式
		 SetBrowseModel( LoadSetting());
	}
	
	// 浏览模式 1:放大 2:标准 3:无图
	private void SetBrowseModel(int type) {
		// A value matching none of the three modes leaves the icons as they are, but it is still
		// saved.
		if (type == ItemShowType.SHOW_MAX_ITEM_LIST) {
			imgSetMax.setBackgroundResource(R.drawable.check);
			imgSetNormal.setBackgroundResource(R.drawable.uncheck);
			imgSetNo.setBackgroundResource(R.drawable.uncheck);
		} else if (type == ItemShowType.SHOW_NORMAL_ITEM_LIST) {
			imgSetNormal.setBackgroundResource(R.drawable.check);
			imgSetMax.setBackgroundResource(R.drawable.uncheck);
			imgSetNo.setBackgroundResource(R.drawable.uncheck);
		} else if (type == ItemShowType.SHOW_NOIMAGE_ITEM_LIST) {
			imgSetNo.setBackgroundResource(R.drawable.check);
			imgSetMax.setBackgroundResource(R.drawable.uncheck);
			imgSetNormal.setBackgroundResource(R.drawable.uncheck);
		}
		SaveSetting(type);
	}
 
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_list_max:
			SetBrowseModel(ItemShowType.SHOW_MAX_ITEM_LIST);
			break;
		case R.id.set_list_normal:
			SetBrowseModel(ItemShowType.SHOW_NORMAL_ITEM_LIST);
			break;
		case R.id.set_list_no:
			SetBrowseModel(ItemShowType.SHOW_NOIMAGE_ITEM_LIST);
			break;
		default:
		}
	}

	// 保存设置
	private void SaveSetting(int browseModel) {
		SharedPreferences sp = getSharedPreferences(ItemShowType.PERFERNCES_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putInt(ItemShowType.SETTING_KEY, browseModel);
		// commit() writes synchronously, so a search started right after reads the new mode.
		spEditor.commit();
	}

	// 加载设置
	private int LoadSetting() {
		SharedPreferences sp = getSharedPreferences(ItemShowType.PERFERNCES_NAME,
				MODE_PRIVATE);
		// Standard is the default when no mode has been saved yet.
		return sp.getInt(ItemShowType.SETTING_KEY, ItemShowType.SHOW_NORMAL_ITEM_LIST);
	}

}
