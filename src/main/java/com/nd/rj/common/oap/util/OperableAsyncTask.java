/*
 * Runs background work with the same outcome handling as the dialog-based task, but shows no
 * progress UI. A result of 0 runs the subclass's doSuccess, any other value runs doFail, and a
 * cancelled task runs neither. doFail toasts any text the subclass appended to mErrorMsg; if
 * mErrorMsg is empty, it looks up the result code as a string resource id.
 */
package com.nd.rj.common.oap.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * <p>Title: 该类为异步操作类，增加了对操作后结果错误消息和成功消息的处理</p>
 */
public abstract class OperableAsyncTask extends AsyncTask<Void, Integer, Integer>
{

	// 上下文
	protected Context mContext;

	// 错误信息。
	protected StringBuilder mErrorMsg;

	public OperableAsyncTask(Context context)
	{
		mContext = context;
		mErrorMsg = new StringBuilder();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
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
			// If the lookup fails, for example because the id is not a string resource, the
			// exception is caught and only printed.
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

}
