/*
 * Gives code outside the feedback module two entry points through one lazily created shared
 * instance. One opens the feedback submission screen with the user id, product id and product name
 * as extras. The other asks the server for replies and returns how many questions are newly
 * answered.
 */
package com.nd.rj.common.suggest;

import android.content.Context;
import android.content.Intent;

import com.nd.rj.common.suggest.view.UISubmitOpinionAty;

/*
 * 意见反馈 产品外提供函数类
 */
public class NdSuggestplatform 
{
	private static NdSuggestplatform _instance=null;
	public static NdSuggestplatform getInstance()
	{
		if(_instance==null)
		{
			_instance=new NdSuggestplatform();
		}
		return _instance;
	}
	
	//显示反馈提交界面
	public void showSuggestSubmit(Context ctx, long uid,String productid,String prodname)
	{
		Intent intent = new Intent();
		intent.setClass(ctx, UISubmitOpinionAty.class);
		intent.putExtra("USER_ID", uid);
		intent.putExtra("PROD_ID", productid);
		intent.putExtra("PROD_NAME", prodname);
		ctx.startActivity(intent);
	}
	
	//返回当前新回复数量
	public int getNewSuggestCount(Context ctx, long uid,String productid)
	{
		return SuggestPro.getInstance(ctx).downSuggestList(ctx, productid, uid);
	}
}
