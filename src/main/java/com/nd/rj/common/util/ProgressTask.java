/*
 * Runs background work behind a progress dialog, enabled with the given text resource right after
 * the context is passed up.
 */
package com.nd.rj.common.util;

import android.content.Context;

import com.nd.rj.common.oap.util.OapProgressTask;

/**
 * 带进度对话框的后台任务，resId为对话框的提示文字
 */
public abstract class ProgressTask extends OapProgressTask
{
	public ProgressTask(Context context, int resId)
	{
		super(context);
		setProgressDialogAvailable(resId);
	}
}
