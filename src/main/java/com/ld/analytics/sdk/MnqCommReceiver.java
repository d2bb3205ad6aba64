/*
 * Passes the broadcast's current_multi_count extra to LdApiManager.setCurrentMultiCount;
 * getStringExtra gives null when the extra is missing, and that null is passed on unchanged.
 */
package com.ld.analytics.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 模拟器把当前多开数广播到这里，随后的事件以 mnq_current_multi_count 上报
 */
public class MnqCommReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LdApiManager.getInstance().setCurrentMultiCount(intent.getStringExtra("current_multi_count"));
    }
}
