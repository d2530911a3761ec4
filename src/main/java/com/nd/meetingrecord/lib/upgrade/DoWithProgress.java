/*
 * Runs a subclass's doProcedure on a worker thread while an optional progress dialog is shown,
 * then reports back on the thread that called Execute. The worker posts MSG_SYNCH_FINISH carrying
 * doProcedure's return value. The Handler then dismisses the dialog and calls doSuccess for 0, or
 * doFail with any other value. Every constructor sets the fields before calling doInit, which
 * builds the dialog, and Execute must then be called on a thread with a Looper.
 */
package com.nd.meetingrecord.lib.upgrade;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.nd.meetingrecord.lib.R;
import com.nd.meetingrecord.lib.common.PubFunction;

/**
 * 显示进度条dialog并执行任务的类
 * 
 * 
 */
public class DoWithProgress {
    public static final int MSG_SYNCH_FINISH = 0x0101;
    public static final int MSG_SYNCH_PROGRESS = 0x0102;

    /**
     * Read by doInit, so each constructor assigns it before calling doInit.
     */
    protected boolean isCancel = false;// 默认false不可以取消显示
    protected ProgressDialog progressDialog;
    protected Handler messageHandler;
    protected Thread thread;
    protected String mWaitMessage;
    protected boolean mRunInbackground;
    /**
     * Subclasses may fill this during doProcedure, and doFail shows it in preference to the
     * resource text.
     */
    protected StringBuffer mErrorMsg;

    protected Context mContext;

    public DoWithProgress(boolean runInbackground, Context context,
            int messageId) {
        mRunInbackground = runInbackground;
        mContext = context;
        // The resource id is resolved to text here, once, at construction.
        mWaitMessage = context.getString(messageId);
        doInit();
    }

    public DoWithProgress(boolean runInbackground, Context context,
            int messageId, boolean cancel) {
        mRunInbackground = runInbackground;
        isCancel = cancel;
        mContext = context;
        mWaitMessage = context.getString(messageId);
        doInit();
    }

    public DoWithProgress(boolean runInbackground, Context context,
            String waitmessage) {
        mRunInbackground = runInbackground;
        mWaitMessage = waitmessage;
        mContext = context;
        doInit();
    }

    public DoWithProgress(boolean runInbackground, Context context,
            String waitmessage, boolean cancel) {
        mRunInbackground = runInbackground;
        isCancel = cancel;
        mWaitMessage = waitmessage;
        mContext = context;
        doInit();
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void doInit() {

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(isCancel);

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // 拦截搜索键，其他按键不处理
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Consuming the search key keeps it from acting on the dialog; Back is governed by
                // setCancelable.
                if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 异步执行函数
     */
    public int doProcedure() {
        // Return 0 for success; any other value goes to doFail, which treats it as a string
        // resource id.
        return 0;
    }

    /**
     * 异步执行结束后执行
     */
    public void doSuccess() {

    }

    /**
     * 异步执行失败后执行
     */
    public void doFail(int ireturn) {
        // Nothing is shown in background mode. connection_error opens the network settings; other
        // codes show mErrorMsg if it is set, otherwise the resource's text. A value that is not a
        // string resource makes getString throw, which the handler catches and prints.
        if (!mRunInbackground) {
            if (ireturn == R.string.connection_error) {
                PubFunction.ShowSettingNetWork(mContext);
            } else {
                if (mErrorMsg != null && mErrorMsg.length() > 0) {
                    PubFunction.ShowToast(mContext,mErrorMsg.toString());
                } else if (!PubFunction.isEmpty(mContext
                        .getString(ireturn))) {
                    PubFunction.ShowToast(mContext,ireturn);
                }
            }
        }
    }

    public void Execute() {
        if (!mRunInbackground) {
            progressDialog.setMessage(mWaitMessage);
            progressDialog.show();
        }
        // Created without a Looper argument, so it binds to the looper of the thread calling
        // Execute, and doSuccess and doFail run there.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case MSG_SYNCH_FINISH:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (msg.arg1 == 0) {
                        try {
                            doSuccess();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            doFail(msg.arg1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Progress messages carry the text in obj, the maximum in arg1 and the current
                // value in arg2; they take effect only while the dialog is visible, so background
                // runs ignore them.
                case MSG_SYNCH_PROGRESS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(msg.obj.toString());
                        progressDialog.setMax(msg.arg1);
                        progressDialog.setProgress(msg.arg2);
                    }
                    break;
                }
            }
        };

        thread = new Thread() {
            @Override
            public void run() {
                int iReturn = doProcedure();
                // 通知外层thread进行doSuccess
                Message m = new Message();
                m.what = MSG_SYNCH_FINISH;
                m.arg1 = iReturn;
                messageHandler.sendMessage(m);
            }

        };
        thread.start();

    }

}
