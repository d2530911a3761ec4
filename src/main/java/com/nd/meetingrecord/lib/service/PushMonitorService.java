/*
 * Keeps one background thread per logged-in user that listens on a RabbitMQ topic exchange for
 * catalog-share messages routed by the user id. onStartCommand starts the thread unless that uid
 * is already in mRunningSet, and the thread removes the uid again when it exits, so a later start
 * can launch a new listener. Each message is confirmed to the server and stored as a CatalogShare
 * with its version recorded. Its note is then downloaded and a notification is posted through
 * notifi. isNeedNotifi and getDoNotDisturbCalendar decide whether that notification may sound or
 * vibrate under the user's do-not-disturb window.
 */
package com.nd.meetingrecord.lib.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.activity.MeetingRecordViewActivity;
import com.nd.meetingrecord.lib.atomoperation.OperCatalogShare;
import com.nd.meetingrecord.lib.atomoperation.OperVersionInfo;
import com.nd.meetingrecord.lib.common.Const;
import com.nd.meetingrecord.lib.common.downloadOneNoteTask;
import com.nd.meetingrecord.lib.communication.meetingCom;
import com.nd.meetingrecord.lib.config.ConfigController;
import com.nd.meetingrecord.lib.data.DataController;
import com.nd.meetingrecord.lib.entity.CatalogShare;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 消息推送的监听器
 *
 */
public class PushMonitorService extends Service {

    /**
     * 正在运行的用户ID
     */
    private Set<Long> mRunningSet = Collections.synchronizedSet(new HashSet<Long>());

    public static final String UID = "uid";
    /**
     * Broker host used for the first connection and for every three-minute reconnect.
     */
    private static final String RABBITMQ_HOST = "push-broker.example";
    /**
     * Topic exchange the listener binds to; the routing key is the user id as a string.
     */
    private static final String EXCHANGE_NAME = "MEETING";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final DataController instance = DataController.getInstance();
        // The uid is read once here, and the thread compares every later reading against this
        // snapshot to notice a user switch.
        final long uid = instance.getUid();
        // Prevents a second listener for the same user when the service gets repeated start
        // commands; the synchronized set is also written by the worker threads that remove
        // entries.
        if (mRunningSet.contains(uid)) {
            // 正在运行的直接返回不启动
            return START_STICKY;
        }

        // 添加到运行中用户列表
        mRunningSet.add(uid);

        final String uidStr = String.valueOf(uid);

        // The RabbitMQ calls block, so they run off the thread that calls onStartCommand.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    ConnectionFactory factory = new ConnectionFactory();
                    factory.setHost(RABBITMQ_HOST);

                    //建立tcp连接
                    Connection connection = factory.newConnection();
                    //创建信道Channel,发送消息的Method的API都封装在Channel里面
                    Channel channel = connection.createChannel();

                    //声明交换机
                    channel.exchangeDeclare(EXCHANGE_NAME, "topic", true, false, false, null);
                    //声明队列
                    String queueName = channel.queueDeclare().getQueue();
                    //绑定自己关注的通道
                    channel.queueBind(queueName, EXCHANGE_NAME, uidStr);

                    // The no-argument queueDeclare gives a server-named queue, so each connection
                    // gets a fresh queue that is bound only to this user's routing key.
                    QueueingConsumer consumer = new QueueingConsumer(channel);
                    // Auto-ack is on, so the broker treats each message as handled once it is
                    // delivered; a message lost to an exception below is not redelivered.
                    channel.basicConsume(queueName, true, consumer);

                    // 计时器
                    long time = Calendar.getInstance().getTimeInMillis();

                    // Each pass waits at most 60 seconds for a message, so a logout or user change
                    // is noticed within about a minute even when nothing arrives.
                    while (true) {
                        // 没有信息就每60秒判断一次uid是否改变
                        QueueingConsumer.Delivery delivery = consumer.nextDelivery(60000);

                        // 判断登录当前用户是否变动，如果变动则退出该线程
                        String currentUid = String.valueOf(instance.getUid());
                        // Checked before the delivery is handled, so a message that arrives just
                        // after a user switch is dropped rather than stored under the new user.
                        if (!instance.isLogin() || !uidStr.equals(currentUid)) {
                            break;
                        }

                        if (delivery != null) {
                            String message = new String(delivery.getBody());
                            if (!TextUtils.isEmpty(message)) {
                                JSONObject json = new JSONObject(message);
                                if (json != null) {
                                    // The body is JSON with a msgid, which is confirmed through
                                    // confirmMQ before the share in descript is parsed.
                                    String msgId = json.getString("msgid");
                                    //confirmMQ
                                    meetingCom.getInstance(PushMonitorService.this).confirmMQ(msgId, new StringBuilder());
                                    //解析描述
                                    Object obj = json.get("descript");
                                    // descript may be a nested object or a JSON string, and
                                    // calling toString then parsing again handles both. A parse
                                    // failure throws out of the loop into the catch, ending the
                                    // thread and freeing the uid.
                                    JSONObject temp = new JSONObject(obj.toString());
                                    if (temp != null) {
                                        CatalogShare share = new CatalogShare();
                                        if (share.loadFromJson(temp)) {
                                            // 更新版本
                                            int max_ver = share.curr_ver;
                                            // Both the local and the server version records for
                                            // the share table are set to the share's curr_ver.
                                            OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(), OperCatalogShare.getInstance().tableName, max_ver, Const.VERSION_TYPE.FROM_LOCAL);
                                            OperVersionInfo.getInstance().insertOrUpdateVersionInfo(DataController.getInstance().getUid(), OperCatalogShare.getInstance().tableName, max_ver, Const.VERSION_TYPE.FROM_SERVER);

                                            // 插入数据
                                            OperCatalogShare.getInstance().InsertCatalogShare(share);

                                            // 立刻下载
                                            List<String> needown = new ArrayList<String>();
                                            needown.add(share.note_id);
                                            // The list holds only this share's note id, so exactly
                                            // that note is downloaded right away.
                                            downloadOneNoteTask.doDownloadOneNoteTask(PushMonitorService.this, needown, true);

                                            // 提示
                                            notifi(share.note_id, share.note_title);
                                        }
                                    }
                                }
                            }
                        }

                        // 3分钟重新创建连接
                        if (Calendar.getInstance().getTimeInMillis() - time > 3 * 60 * 1000L) {
                            // 关闭连接
                            channel.close();
                            // The connection, exchange declaration, queue and consumer are all
                            // rebuilt every three minutes; because the check runs after each wait,
                            // the real interval is three minutes plus up to 60 seconds.
                            connection.close();

                            //建立tcp连接
                            ConnectionFactory factory1 = new ConnectionFactory();
                            factory1.setHost(RABBITMQ_HOST);
                            connection = factory1.newConnection();
                            //创建信道Channel,发送消息的Method的API都封装在Channel里面
                            channel = connection.createChannel();
                            //声明交换机
                            channel.exchangeDeclare(EXCHANGE_NAME, "topic", true, false, false, null);
                            //声明队列
                            String queueName1 = channel.queueDeclare().getQueue();
                            //绑定自己关注的通道
                            channel.queueBind(queueName1, EXCHANGE_NAME, uidStr);

                            consumer = new QueueingConsumer(channel);

                            channel.basicConsume(queueName1, true, consumer);

                            // The timer restarts only after a successful rebuild; a failure in any
                            // step throws into the catch and ends the thread.
                            time = Calendar.getInstance().getTimeInMillis();
                        }
                    }

                    // 关闭连接
                    channel.close();
                    connection.close();

                    // Removing the uid lets the next onStartCommand start a new listener for this
                    // user.
                    mRunningSet.remove(uid);

                } catch (Exception e) {
                    // Any exception, whether a connection failure or a malformed message, ends the
                    // listener, and nothing restarts it here until another start command arrives.
                    mRunningSet.remove(uid);
                }
            }
        });
        t.start();

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    private void notifi(String noteId, String noteTitle) {

        // The notification is always posted; only its sound and vibration depend on the
        // do-not-disturb check.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("新的会议纪要分享通知")
                .setContentText(noteTitle)
                .setAutoCancel(true);

        if (isNeedNotifi()) {
            ConfigController config = ConfigController.getInstance();
            ConfigController.RemindSettings settings = config.getRemindSettings();
            if (settings.isNeedSound()) {
                Uri uri = settings.getRingtoneUri();
                if (uri != null) {
                    nb.setSound(uri, AudioManager.STREAM_NOTIFICATION);
                }
            }

            if (settings.isNeedVibrate()) {
                // Vibration pattern: wait 100 ms, then vibrate for 800 ms.
                long[] pattern = {100, 800};
                nb.setVibrate(pattern);
            }
        }

        Intent resultIntent = new Intent(PushMonitorService.this, MeetingRecordViewActivity.class);

        resultIntent.putExtra("note_id", noteId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.from(PushMonitorService.this);

        // The parent stack makes Back from the note view go to that activity's declared parent.
        stackBuilder.addParentStack(MeetingRecordViewActivity.class);

        stackBuilder.addNextIntent(resultIntent);

        // The clock truncated to int is both the request code and the notification id, so each
        // share gets its own notification and PendingIntent instead of FLAG_UPDATE_CURRENT
        // overwriting the note_id of an earlier one.
        int id = (int) System.currentTimeMillis();

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        id,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        nb.setContentIntent(resultPendingIntent);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(id, nb.getNotification());
    }

    /**
     * 判断当前时间是否需要发送通知
     *
     * @return true表示需要，false表示不需要
     */
    private boolean isNeedNotifi() {
        // Returns false only when do-not-disturb is on and the current minute lies in [start,
        // end). For a 22:00 to 07:00 window, the end moves to tomorrow 07:00. At 23:30 the time is
        // inside. At 06:00 it is before 22:00, moves to tomorrow 06:00 and is inside. At 12:00 it
        // becomes tomorrow 12:00, past the end, so the notification may sound.
        boolean isNeedNotifi;
        ConfigController.DisturbSettings disturbSettings = ConfigController.getInstance().getDisturbSettings();
        // 如果没有开启免打扰
        if (!disturbSettings.getDisturbFlag()) {
            isNeedNotifi = true;
        } else {
            String start = disturbSettings.getDoNotDisturbStartTime();
            String end = disturbSettings.getDoNotDisturbEndTime();

            Calendar cStart = getDoNotDisturbCalendar(start);
            Calendar cEnd = getDoNotDisturbCalendar(end);

            // 免打扰结束时间在开始时间之前，结束时间加一天
            if (cEnd.before(cStart)) {
                // Handles windows that cross midnight; equal start and end leave an empty window,
                // so the notification always may sound.
                cEnd.add(Calendar.DATE, 1);
            }

            //获取当期系统时间
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);
            // Clearing drops seconds and milliseconds so the comparison works at minute precision
            // like the bounds; at exactly the start minute the time counts as inside.
            c.clear();
            c.set(year, month, day, hour, min);
            // 早于开始时间的按次日算（免打扰跨零点时，零点之后的那段）
            if (c.before(cStart)) {
                // In a same-day window such as 09:00 to 18:00, 08:00 moves to tomorrow and lands
                // after today's 18:00 end, so it stays outside.
                c.add(Calendar.DATE, 1);
            }

            if (!c.before(cStart) && c.before(cEnd)) {
                isNeedNotifi = false;
            } else {
                isNeedNotifi = true;
            }
        }

        return isNeedNotifi;
    }

    /**
     * 消息提醒免打扰计算时间
     */
    private Calendar getDoNotDisturbCalendar(String dataTime) {
        // Expects hour and minute separated by a colon; 22:30 gives hour 22 and minute 30 on
        // today's date with seconds zeroed, and a string without a colon makes the second index
        // throw.
        Pattern p = Pattern.compile("[:]");
        String mDateTime[] = TextUtils.split(dataTime, p);
        int mHour = Integer.valueOf(mDateTime[0]);
        int mMinute = Integer.valueOf(mDateTime[1]);

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        c.clear();
        c.set(year, month, day, mHour, mMinute);
        return c;
    }
}
