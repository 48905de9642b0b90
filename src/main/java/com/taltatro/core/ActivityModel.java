/*
 * Holds an activity name and an extra data string; ExtData stays null unless the two-argument
 * constructor supplies it.
 */
package com.taltatro.core;

/**
 * 抢购活动参数模型
 */
public class ActivityModel {
    //活动名称
    public String ActivityName;
    //扩展数据
    public String ExtData;

    public ActivityModel() {
        ExtData = null;
    }

    public ActivityModel(String activityName ) {
        ActivityName = activityName;
        ExtData = null;
    }

    public ActivityModel(String activityName, String extData) {
        ActivityName = activityName;
        ExtData = extData;
    }
}
