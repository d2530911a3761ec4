/*
 * Sends the app id, app version and local soft version as a JSON POST to a fixed base URL, then
 * writes the reply into the local recommendation store. updateDataFromSvr drives the path:
 * updateNewInfoFromServ builds the request body, CommonCommunication performs the POST and maps
 * the status, and on success the reply is parsed into one version row and a list of software rows
 * inside one database transaction. The context and HTTP client are static, so every constructor
 * call replaces them for all instances.
 */
package com.nd.rj.common.recommend.communication;

import android.content.Context;
import android.util.Log;

import com.nd.rj.common.R;
import com.nd.rj.common.recommend.DataDef.NdRecommendConst;
import com.nd.rj.common.recommend.NdRecommendComFun;
import com.nd.rj.common.recommend.atomoperation.OperSoftRecommendVersion;
import com.nd.rj.common.recommend.atomoperation.OperSoftwareRecommend;
import com.nd.rj.common.recommend.dbreposit.CfgDBHelper;
import com.nd.rj.common.recommend.entity.NdSoftInfoExt;
import com.nd.rj.common.recommend.entity.NdSoftRecommendVersion;
import com.nd.rj.common.util.db.IDataBaseRef;
import com.nd.rj.common.util.http.HttpRequest;
import com.nd.rj.common.util.http.IHttpRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class NdSoftRecommendSynCom {
	private static  String url="https://api.example/";
    /**
     * Static, so each constructor call overwrites it, and getInstance reads it.
     */
    private static Context ctx=null;
    private static NdSoftRecommendSynCom _instance=null;
    private static IHttpRequest mHttpRequest = null;  // http请求载体
    private IDataBaseRef  mDBHelper=null;
    public NdSoftRecommendSynCom(Context context){
    	ctx=context;
		NdRecommendComFun.getAppVersionCode(ctx);
		mHttpRequest = HttpRequest.getInstance(ctx);
		mDBHelper=CfgDBHelper.getInstance();
    }
    /**
     * Builds the instance from the static ctx, which holds whatever the last constructor call
     * stored, or null if none ran; later calls return the same object whatever the context.
     */
    public static NdSoftRecommendSynCom getInstance(){
    	if(_instance==null){
    		_instance=new NdSoftRecommendSynCom(ctx);
    	}
    	return _instance;
    }

	public int updateNewInfoFromServ(int nAppVersoin, String nAppId,
			int nSoftVersoin, StringBuilder receive) {
		// Results mix three kinds of int: a string resource id on failure, the HTTP status of a
		// non-200 reply, and 0 for success.
		int ireturn = R.string.HTTP_COMMUNICATION_ERROR;
		JSONObject json;
		try
		{
	    	json = new JSONObject();
	    	json.put("nAppId", nAppId);
			json.put("nAppVersoin", nAppVersoin);
			json.put("nSoftVersoin", nSoftVersoin); 
			// nBreakFlag is always sent as 0.
			json.put("nBreakFlag", 0); 

			ireturn = CommonCommunication(json,NdRecommendConst.UPLOADVERSOIN,"","post",receive);
		}catch (Exception e) {
			e.printStackTrace();			
		}
		return ireturn;
	}
    

    public int CommonCommunication(JSONObject json,String method,String getMethodPara,String httpRequestType,StringBuilder receive){
		int ireturn = R.string.HTTP_COMMUNICATION_ERROR;
		try {
			// Only "post" sends a request; any other type leaves ireturn at the error resource id,
			// which then takes the error branch below.
			if(httpRequestType.equals("post")){
				ireturn = mHttpRequest.doPost(url+method, json,receive);
			}
			// Every status except 200 takes this branch, so the first test already covers 404; the
			// error text is taken from receive and the status itself is returned, while a 200
			// reply is reported as 0.
			if (ireturn != 200 || ireturn == 404) {
				NdRecommendComFun._getResponseErrMsg(receive);
			} else {
				ireturn = 0;
			}
		}catch(Exception e){
			e.printStackTrace();  
			ireturn = R.string.HTTP_COMMUNICATION_ERROR;
		}
		return ireturn;
    }
    
    public int updateDataFromSvr(int nAppVersoin,String nAppId,int nSoftVersoin){
    	int ireturn=0;
    	StringBuilder receive=new StringBuilder();
    	ireturn = updateNewInfoFromServ(nAppVersoin,nAppId,nSoftVersoin,receive);
    	// A nonzero result means the request failed; it is returned unchanged and the database is
    	// not touched.
    	if(ireturn==0){
    		try {
				if (receive != null) {
					JSONObject jsonsubject = new JSONObject(receive.toString());
					NdSoftRecommendVersion ndSoftVersion=new NdSoftRecommendVersion();
					ndSoftVersion.nAppVersoin=jsonsubject.getInt("nAppVersoin");
					ndSoftVersion.nBaseHost=jsonsubject.getString("nBaseHost");
					// Deleting the old version data, inserting the new version row and inserting
					// every software row all share one transaction.
					mDBHelper.beginTransaction();
					OperSoftRecommendVersion.getInstance().DelSoftRecommendVersion();//先删除服务器上所有的数据。
					OperSoftRecommendVersion.getInstance().InsertConfigDbVersion(ndSoftVersion);//获取app版本号，服务器地址。
					// getJSONArray throws when "arrSoftInfo" is missing, which goes to the catch
					// and returns the error code; an empty array stores only the version row.
					JSONArray array = jsonsubject.getJSONArray("arrSoftInfo");
					int iCurLookUpNo = 0;		
					for (iCurLookUpNo = 0; iCurLookUpNo < array.length(); iCurLookUpNo++) {
						NdSoftInfoExt ndSoftInfo=new NdSoftInfoExt();
						ndSoftInfo.LoadFormJson(array.getJSONObject(iCurLookUpNo));
						OperSoftwareRecommend.getInstance().InsertOrUpdateSoftInfoExt(ndSoftInfo);
					}
				}
			}  catch (Exception e) {
				// Any parse or database exception ends the transaction with -1 and turns the
				// result into the error resource id.
				mDBHelper.endTransaction(-1);
				ireturn = R.string.HTTP_COMMUNICATION_ERROR;
				Log.e(" updateDataFromSvr(int nAppVersoin) ","从服务器上同步数据失败。");
				e.printStackTrace();
			} finally {
				mDBHelper.endTransaction(0);
			}
    	}
    	return ireturn;
    }
}
