/*
 * Base for background tasks that can show a progress dialog while running and report the outcome
 * on the UI thread. A result of 0 calls the subclass's doSuccess, and any other value calls
 * doFail. Call setProgressDialogAvailable before execute, so that onPreExecute has a dialog to
 * show; pressing Back on that dialog dismisses it and cancels the task. A cancelled task runs
 * neither callback.
 */
package com.nd.rj.common.oap.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

public abstract class OapProgressTask extends AsyncTask<Void, Integer, Integer>
{

	// 对话框
	protected ProgressDialog mPd;

	// 上下文
	protected Context mContext;

	// 错误信息。
	protected StringBuilder mErrorMsg;

	public OapProgressTask(Context context)
	{
		mContext = context;
		mErrorMsg = new StringBuilder();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		if (mPd != null)
		{
			mPd.show();
		}
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);

		// 任务取消，则不做任何处理
		if (isCancelled())
		{
			return;
		}

		if (mPd != null && mPd.isShowing())
		{
			mPd.dismiss();
		}

		if (result == 0)
		{
			doSuccess();
		}
		else
		{
			doFail(result);
		}
	}

	protected abstract void doSuccess();

	/**
	 * Prefers text the subclass appended to mErrorMsg. When mErrorMsg is empty, the result code
	 * itself is used as a string resource id. If that id is unknown, the lookup fails and the
	 * error is only printed.
	 */
	protected void doFail(int result)
	{
		if (mErrorMsg.length() <= 0)
		{
			showToast(mContext, result);
		}
		else
		{
			showToast(mContext, mErrorMsg.toString());
		}
	}

	private void cancelTask()
	{
		if (mPd != null && mPd.isShowing())
		{
			mPd.dismiss();
		}

		cancel(true);
	}

	/**
	 * 提示信息
	 * 
	 * @param strId
	 */
	public void showToast(Context context, int strId)
	{

		try
		{
			Toast.makeText(context, context.getResources().getString(strId), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 提示信息
	 * 
	 * @param str
	 */
	public void showToast(Context context, String str)
	{

		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	public void setProgressDialogAvailable(int resId)
	{
		mPd = new ProgressDialog(mContext);
		// Not cancelable, so the dialog's default Back handling does not close it; the key
		// listener handles Back instead.
		mPd.setCancelable(false);

		mPd.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				switch (event.getKeyCode())
				{
				// Search is consumed and does nothing; Back cancels the task; any other key
				// returns false and keeps its default handling.
				case KeyEvent.KEYCODE_SEARCH:
					break;
				case KeyEvent.KEYCODE_BACK:
					cancelTask();
					break;
				default:
					return false;
				}

				return true;
			}

		});
		mPd.setMessage(mContext.getResources().getString(resId));
	}
}
