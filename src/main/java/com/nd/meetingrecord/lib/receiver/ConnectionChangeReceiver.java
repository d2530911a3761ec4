/*
 * Listens for connectivity broadcasts and, only when the device reports being online, asks Login
 * to start the push listener; offline broadcasts do nothing.
 */
package com.nd.meetingrecord.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.meetingrecord.lib.business.Login;
import com.nd.meetingrecord.lib.common.PubFunction;

/**
 * 网络连接广播事件接收者
 *
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PubFunction.isOnline(context)) {
            // 联网推送服务，如果已启动不会重复启动
            Login.getInstance().initPushMonitor(context);
        }
    }

}
