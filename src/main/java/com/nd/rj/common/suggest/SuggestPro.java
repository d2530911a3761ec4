/*
 * Keeps a user's feedback questions in a local database table and syncs them with the feedback
 * server. addNewSuggest sends a new question and, only if the server accepts it, stores a local
 * row marked unanswered. downSuggestList asks the server about every unanswered row and writes
 * back answers or ask times. getSuggestList reads all rows for display, optionally downloading
 * first. One shared instance holds the database helper, which its constructor opens, so every
 * query goes through getInstance.
 */
package com.nd.rj.common.suggest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.nd.rj.common.R;
import com.nd.rj.common.suggest.atomoperation.OperSuggestInfo;
import com.nd.rj.common.suggest.communication.suggestCom;
import com.nd.rj.common.suggest.dbreposit.CfgDBHelper;
import com.nd.rj.common.suggest.entity.SuggestInfo;
import com.nd.rj.common.util.ComfunHelp;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestPro 
{
	private static SuggestPro _instance = null;
	
	private IDataBaseRef mDBHelper = CfgDBHelper.getInstance();   ///数据库帮助类
	
	/**
	 * 构造函数，私有，避免直接实例化
	 */
	private SuggestPro(Context ctx) {

		// Opens with the application context so the shared instance does not keep the first
		// caller's activity alive.
		mDBHelper.open(ctx.getApplicationContext(),"");
	}
	
	public static SuggestPro getInstance(Context ctx) {
		if (_instance == null) {
			_instance = new SuggestPro(ctx);
		}
		return _instance;
	}
	
	/*
	   函数：addNewSuggest
	   函数功能描述：发送新反馈
	   入参描述：	ctx 上下文
	   				prodid  		产品编号
	   				prodname 		产品名称
	   				uid  			购买人
	   				question 		问题
	   返回值：
				返回0表示成功，否则表示失败
	 */
	public int addNewSuggest(Context context, long uid, String prodid, String prodname,String question)
	{
		
		String localid=ComfunHelp.getDeviceId(context);
		// A random UUID becomes the question number that later links the local row to the server's
		// answer.
		String questno=UUID.randomUUID().toString();
		String appver=getAppVersionName(context);
		StringBuilder receive=new StringBuilder();
		
		
		String sendquestion=question;
		
		if(uid != 0)
		{
			// The server copy carries the user id in front, e.g. uid 42 and "crash" become
			// "(42)crash", while the local row keeps the plain question.
			sendquestion="("+uid+")"+sendquestion;
		}
		
		int ireturn= suggestCom.getInstance(context).addNewSuggest(prodid, prodname, localid, questno, sendquestion,appver, receive);
		
		// Nothing is stored locally when sending fails. On success the result becomes that of the
		// local insert, so a failed insert still reports failure even though the server has the
		// question.
		if(ireturn==0)
		{

			SuggestInfo obj=new SuggestInfo();
			obj.setUid(uid);
			obj.setId(questno);
			obj.setSuggest(question);
			obj.setSuggestDate(this.getCurrTime());
			// Flag 0 marks the question as unanswered, which is the state downSuggestList selects.
			obj.setFlag(0);
			
			ireturn= OperSuggestInfo.getInstance().insert(obj);

		}
		
		return ireturn;
	}
	
	
	/*
	函数：downSuggestList
	函数功能描述：下载回复列表
	入参描述：	ctx 上下文
					prodid  		产品编号
					uid  			购买人
	返回值：
				返回下载到的回复数量，失败返回0
   */
	public int downSuggestList(Context context,String prodid,long uid)
	{
		
		int iCount=0;
		
		// ifnull treats a missing FLAG as 0, so rows never updated are still asked about.
		Cursor cur = mDBHelper.querySql("select QUEST_NO as questno from SUGGEST_INFO where UAP_UID=? and ifnull(FLAG,0)=0",  new String[]{ Long.toString(uid)});
		try 
		{
			if (cur != null && cur.getCount() > 0) 
			{
				JSONArray questnos = new JSONArray(); 
				while(cur.moveToNext())
				{
					JSONObject json = new JSONObject(); 
					json.put("questno",cur.getString(0));
					questnos.put(json);
				}
				
				//请求答案
				if( questnos.length() > 0)
				{
					String localid=ComfunHelp.getDeviceId(context);
					StringBuilder receive=new StringBuilder();
					// receive is filled by the call with the server's JSON reply.
					int ireturn= suggestCom.getInstance(context).getAnswer(localid, prodid, questnos, receive);
					if(ireturn==0)
					{
						JSONObject json = new JSONObject(receive.toString());
						
						JSONArray ajson = json.getJSONArray("vecanswer");
						int ilen=ajson.length();
						int iAnswered=0;
						
						for (int i = 0; i < ilen; i++) 
						{
							JSONObject o= ajson.getJSONObject(i);
							
							SuggestInfo obj=new SuggestInfo();
							obj.setId(o.getString("questno"));
							// ask_time arrives as a string of seconds and is multiplied by 1000
							// for Date, e.g. "90" becomes 90000 ms, then formatted in the same
							// pattern as getCurrTime.
							obj.setSuggestDate(millisToDateTime("yyyy-MM-dd HH:mm:ss",(Long.parseLong(o.getString("ask_time"))*1000)));
							obj.setFlag(Integer.parseInt(o.getString("flag")));
							// Flag 1 means answered, so the answer and its time are saved; any
							// other flag only updates the ask time.
							if(obj.getFlag()==1)
							{
								obj.setRespond(o.getString("answer"));
								obj.setRespondDate(millisToDateTime("yyyy-MM-dd HH:mm:ss",(Long.parseLong(o.getString("answer_time"))*1000)));
							    OperSuggestInfo.getInstance().setAnswer(obj);
							    iAnswered++;
							}
							else
							{
								OperSuggestInfo.getInstance().setAskTime(obj);
							}
						}
						// The count is the answered entries only; a parse error midway
						// leaves 0, though earlier rows were already written.
						iCount=iAnswered;
					}
  
				}

			}
		} catch (Exception e) {
			// Parse errors, including a non-numeric time or flag, end the loop here and the method
			// returns 0; the cursor is still closed below.
			e.printStackTrace();
		}finally{
			if (cur != null) {
				cur.close();
			}
		}
		
		return iCount;
	}

	
	/*
	函数：getSuggestList
	函数功能描述：取回复列表
	入参描述：	ctx 上下文
					prodid  		产品编号
					uid  			购买人
	返回值：获取列表
   */
	public int getSuggestList(Context context,String prodid,long uid, ArrayList<SuggestInfo> suggestLst, boolean bDown)
	{
		int ireturn=0;
		
		// The caller's list is emptied first, so it holds only this query's rows, or nothing when
		// the query returns none.
		suggestLst.clear();
		
		// The download count is discarded; the local table is read either way.
		if(bDown)
			downSuggestList(context, prodid, uid);
		
		// Rows come newest first, and strftime trims both times to yyyy-MM-dd for display.
		Cursor cur = mDBHelper.querySql("select UAP_UID, QUEST_NO, QUEST, strftime('%Y-%m-%d', ASK_TIME) as ASK_DATE, ANSWER, strftime('%Y-%m-%d', ANSWER_TIME) as ANSWER_TIME, FLAG  from SUGGEST_INFO where UAP_UID=? order by ASK_TIME desc",  new String[]{ Long.toString(uid)});
		
		try 
		{
			if (cur != null && cur.getCount() > 0) 
			{
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) 
				{
					SuggestInfo obj= new SuggestInfo();
					obj.LoadFormCursor(cur);
					
					// Unanswered rows get the waiting text from resources and an empty reply date
					// in place of the stored values.
					if(obj.getFlag()!=1)
					{
						obj.setRespond(context.getResources().getString(R.string.suggest_waiting));
						obj.setRespondDate("");
					}
					suggestLst.add(obj);
				}
			}
		}finally{
			if (cur != null) {
				cur.close();
			}
		}

		// Always 0; the result is delivered through suggestLst.
		return ireturn;
	}
	
		
	public String millisToDateTime( String format,long millis) {
		Date dt=new Date(millis);
		// Formats in the device's default time zone and locale.
		SimpleDateFormat sdf=new SimpleDateFormat(format);
		return sdf.format(dt);
	}
	
	//返回版本号
	 public String getAppVersionName(Context context) 
	    {  
	        String versionName = "";  
	        PackageManager pm = context.getPackageManager();  
	        try {  
	            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);  
	            versionName = pi.versionName;  
	            // An empty or missing version name, or a failed package lookup, yields an empty
	            // string.
	            if (versionName == null || versionName.length() <= 0) 
	            {  
	                return "";  
	            }  
	        } catch (PackageManager.NameNotFoundException e) {  
	            e.printStackTrace();
	        }
			return versionName;  
	    } 
	 
	 //函数名：getCurrTime
	 // 函数功能描述：获取当前yyyy-MM-dd HH:mm:ss 时间
	 public String getCurrTime()
	 {
		 SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		 return formatter.format(Calendar.getInstance().getTime());
	 }
}
