/*
 * Holds the row layout codes that ItemListAdapter.getView switches on, plus two string constants.
 */
package com.taltatro.core;

public class ItemShowType {
    //1.大图；2：列表；3：无图
    public static final int SHOW_MAX_ITEM_LIST = 1;
    public static final int SHOW_NORMAL_ITEM_LIST = 2;
    public static final int SHOW_NOIMAGE_ITEM_LIST = 3;


    public static final String PERFERNCES_NAME = "SecKill";
    public static final String SETTING_KEY = "Browse_Model";

}
