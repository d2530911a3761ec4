/*
 * Client for the sharing server: each call builds a JSON body, posts it through HttpTool to
 * ServerHost plus an action name, and maps the HTTP status to a return code. loginByDeviceID must
 * run first, since it stores the session id that later requests and getBindUrl carry; loginOut
 * clears it. Most calls return 0 for HTTP 200, keep -5 if a JSON error occurs before the post, and
 * map 413 or 411 to -3 or -6 depending on the call. Any other status passes through unchanged, and
 * isFollowedUser uses its own scheme.
 */
package com.nd.rj.common.microblogging;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.nd.rj.common.microblogging.help.FileFun;
import com.nd.rj.common.microblogging.help.HttpTool;
import com.nd.rj.common.microblogging.help.StrFun;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.BASE64Encoder;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerInterface 
{
	private static final String Host = "http://sns-share.example/share/";
	private static final String ServerHost = "http://sns-share.example/share/index.php/";
	
	/**
	 * Shared instance; the first GetInstance call's context builds its HttpTool and contexts
	 * passed later are ignored.
	 */
	private static ServerInterface server = null;
	private HttpTool httpTool;
	
	/**
	 * Empty means not logged in; see isLogin.
	 */
	private String sessionid = ""; //Http SESSION ID,验证登录的唯一标识
	
	public ServerInterface(Context context)
	{
		httpTool = new HttpTool(context); 
	}
	
	public static ServerInterface GetInstance(Context context)
	{
		if (server == null)
		{
			server = new ServerInterface(context);
		}
		return server;
	}
	
	/**
	 * Action names appended to ServerHost to form each request URL.
	 */
	private static final class URL
	{
		public static final String login = "login"; //URL value
		public static final String logout = "logout";
		public static final String querysupports = "querysupports";
		public static final String querybind = "querybind";
		public static final String unbind = "unbind";
		public static final String sharetext = "sharetext";
		public static final String shareimage = "shareimage";
		public static final String follow = "follow";
		public static final String isFollowed = "isfollowed";
	}
	
	/**
	 * Builds the bind page URL on Host from the type and current session id, e.g. type 3 gives
	 * Host + "bind.php?snstype=3&sid=" + sessionid; before login the sid part is empty.
	 */
	public String getBindUrl(int snsType)
	{
		return String.format("%sbind.php?snstype=%d&sid=%s", Host, snsType, sessionid);
	}

	/**
	 * 登录HTTPServer
	 * @param appid
	 * @param did
	 * @param appcode
	 * @return
	 */
	public int loginByDeviceID(int appid, String did, String appcode)
	{
		int ireturn = -5; //与服务器连接失败
		try 
		{
			JSONObject c = new JSONObject();
			c.put("devnum", did);
			c.put("appid", Integer.toString(appid));
			// Request signature: MD5 of appid in decimal, did and appcode concatenated, e.g. appid
			// 7, did d and appcode c hash the string "7dc".
			String strCode = getMD5Str(Integer.toString(appid)+did+appcode);
			c.put("code", strCode);		
			StringBuffer receive = new StringBuffer();
			
			String url = ServerHost + URL.login;
			// No session id exists yet, so null is passed.
			ireturn = httpTool.DoPost(url, c, receive, null);
			Log.v("ggg", "ggg\tireturn="+ireturn);
			if (ireturn == 200)
		    {
				// If the reply is not JSON or lacks sharesid, the exception is caught and 200 is
				// returned with no session stored.
				JSONObject jbojret = new JSONObject(receive.toString());
				sessionid = jbojret.getString("sharesid");
				ireturn = 0;
			}
			else if (ireturn == 413)
			{
				ireturn = -3;
			}
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return ireturn;
	}
	/**
	 * 是否已经绑定了指定微博类型的App 
	 * @param snsType
	 * @param snsUserInfo
	 * @return ‘-3’ 服务器响应错误。只有在返回值为0的情况下才能对实参的数据进行读取操作，否则数据不可用。
	 * ‘-5’ 服务器连接失败
	 */
	public int queryBind(int snsType, SNSUserInfo snsUserInfo)
	{
		int ireturn = -5; //与服务器连接失败
		JSONObject json = new JSONObject();
		try 
		{
			json.put("snstype", Integer.toString(snsType));
			StringBuffer receive = new StringBuffer();
			String url = ServerHost+URL.querybind;							
			ireturn = httpTool.DoPost(url, json, receive, sessionid);

			Log.d("Sns-bind", receive.toString());
			if (ireturn == 200)
			{
				ireturn = 0;
				// A null snsUserInfo skips parsing, giving a bind check without user details.
				if (null != snsUserInfo)
					snsUserInfo.setJsonString(receive.toString());
			}
			else if (ireturn == 413)
			{
				ireturn = -3;
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return ireturn;
	}
	
	/**
	 * 解除应用程序与指定微博类型的绑定
	 * @param snsType
	 * @return 
	 */
	public int unbind(int snsType)
	{
		int ireturn = -5; //与服务器连接失败
		JSONObject json = new JSONObject();
		try 
		{
			json.put("snstype", Integer.toString(snsType));
			StringBuffer receive = new StringBuffer();
			String url = ServerHost+URL.unbind;
			// Same mapping as queryBind: 200 to 0, 413 to -3, other statuses as they are.
			ireturn = httpTool.DoPost(url, json, receive, sessionid);
			if (ireturn == 200)
			{
				ireturn = 0;
			}
			else if (ireturn == 413)
			{
				ireturn = -3;
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return ireturn;
	}
	
	/**
	 * 发送文字新鲜事
	 * @param snsType
	 * @param strContent
	 * @return
	 */
	public int shareText(int snsType, String strContent)
	{
		int ireturn = -5; //与服务器连接失败
		JSONObject json = new JSONObject();
		try 
		{
			json.put("text", strContent);
			json.put("snstype", Integer.toString(snsType));
			StringBuffer receive = new StringBuffer();
			String url = ServerHost + URL.sharetext;
			// Besides 200 and 413, this call also maps 411 to -6.
			ireturn = httpTool.DoPost(url, json, receive, sessionid);
			if (ireturn == 200)
			{
				ireturn = 0;
			}
			else if (ireturn == 411)
			{
				ireturn = -6;//服务器逻辑错误
			}
			else if (ireturn == 413)
			{
				ireturn = -3;
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return ireturn;
	}
	
	/**
	 * 发送图片新鲜事
	 * @param snsType
	 * @param strContent 发送的内容
	 * @param imgfile 待上传的图片文件
	 * @return 成功返回0
	 */
	public int shareImageText(int snsType, String strContent, File imgfile)
	{
		int ireturn = -5; //与服务器连接失败
		JSONObject json = new JSONObject();
		// Stays empty if reading or encoding the file fails; then only snstype and text are
		// posted, still to the shareimage action.
		String strImageData = "";
		try
		{
			byte[] image = FileFun.GetFileBytes(imgfile);
			BASE64Encoder base = new BASE64Encoder(image);
			strImageData = new String(base.encode());
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		try {
			json.put("snstype", Integer.toString(snsType));
			json.put("text", strContent); //图片描述内容
			if (strImageData.length() > 0)
			{
				// Image type comes from the file extension via FileFun, and the name is the file's
				// own name.
				json.put("imagetype", FileFun.getFileExt(imgfile));
				json.put("imagename", imgfile.getName());
				json.put("imagedata", strImageData);
			}
			StringBuffer receive = new StringBuffer();
			String url = ServerHost + URL.shareimage;
			ireturn = httpTool.DoPost(url, json, receive, sessionid);
			// Only 200 is mapped here; 411 and 413 come back as raw statuses.
			if (ireturn == 200) 
				ireturn = 0;
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return ireturn;		
	}
	
	/**
	 * Bitmap 形式发送图片微博
	 * @param snsType
	 * @param strContent
	 * @param bm
	 * @return
	 */
	public int shareBitMapText(int snsType, String strContent, Bitmap bm) 
	{
		int ireturn = -5; //与服务器连接失败
		JSONObject json = new JSONObject();
		String strImageData = "";
		try
		{
			byte[] image = FileFun.Bitmap2Bytes(bm);
			Log.v("test", String.format("%d", image.length));
			BASE64Encoder base = new BASE64Encoder(image);
			strImageData = new String(base.encode());
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		try {
			json.put("snstype", Integer.toString(snsType));
			json.put("text", strContent); //图片描述内容
			if (strImageData.length() > 0)
			{
				// Any Bitmap is sent with the fixed type png and the name bitmap.
				json.put("imagetype", "png");
				json.put("imagename", "bitmap");
				json.put("imagedata", strImageData);
			}
			StringBuffer receive = new StringBuffer();
			String url = ServerHost + URL.shareimage;
			ireturn = httpTool.DoPost(url, json, receive, sessionid);
			if (ireturn == 200) 
				ireturn = 0;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return ireturn;		
	}

	
	/**
	 * 关注一个指定微博类型的用户
	 * @param snsType
	 * @param followUserName
	 * @param bFollow //true: follow, false: cancel follow
	 * @return
	 */
	public int followUser(int snsType, String followUserName, boolean bFollow)
	{
		int ireturn = -5; //与服务器连接失败
		JSONObject json = new JSONObject();
		try 
		{
			json.put("snstype", Integer.toString(snsType));
			json.put("user", followUserName); //要关注的微博用户名
			// Sent as the integer 1 or 0, while snstype is sent as a string.
			json.put("follow", bFollow ? 1 : 0); //1或0，1是关注，0是取消关注
			
			StringBuffer receive = new StringBuffer();
			String url = ServerHost + URL.follow;
			// 411 maps to -6; 413 is not mapped here and comes back as 413.
			ireturn = httpTool.DoPost(url, json, receive, sessionid);
			if (ireturn == 200)
			{
				ireturn = 0;
			}
			else if (ireturn == 411)
			{
				ireturn = -6;
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Returns 0 when followed (200) and 412 when the server answers 412, appending the reply's
	 * trimmed msg to msg if the body parses. Returns 1 for any other status or any exception.
	 */
	public int isFollowedUser(int snsType, String followUserName, StringBuffer msg)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("snstype", Integer.toString(snsType));
			json.put("user", followUserName); //要关注的微博用户名
			
			StringBuffer receive = new StringBuffer();
			String url = ServerHost + URL.isFollowed;
			int iret = httpTool.DoPost(url, json, receive, sessionid);
			if (iret == 200)
			{
				return 0;
			}
			else if (iret == 412)
			{
				if (null != receive && receive.length() > 0)
				{
					JSONObject jbojret = StrFun.getJSONObject(receive.toString());
					try {
						// If the body does not parse or has no msg, the exception is caught and
						// 412 is still returned with msg unchanged.
						msg.append(jbojret.getString("msg").trim());
						return iret;
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				return iret;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return 1; 
	}

	public boolean isLogin()
	{
		return !sessionid.equals("");
	}
	
	/**
	 * A call while logged out sends nothing; otherwise the session is cleared whatever the logout
	 * post returns.
	 */
	public void loginOut()
	{
		if (!sessionid.equals(""))
		{
			String url = ServerHost+URL.logout;
			// Null body: only the session id is sent.
			httpTool.DoPost(url, null, new StringBuffer(), sessionid);
			sessionid = "";
		}
	}
	
	/**
	 * Uses GET rather than POST; the reply body lands in receive, 200 becomes 0 and other statuses
	 * return unchanged.
	 */
	public int querySNSType(StringBuffer receive)
	{
		String url = ServerHost+URL.querysupports;
		int ireturn = httpTool.DoGet(url, receive, sessionid);
		if (ireturn == 200)
		{
			ireturn = 0;
		}	
		return ireturn;
	}
	
	/**
	 * 获得指定字符串的MD5加密串
	 * @param str	原字符串
	 * @return	MD5字符串
	 */
	private String getMD5Str(String str) {
		MessageDigest messageDigest = null;
		try {   
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} 
		catch (NoSuchAlgorithmException e) 
		{
			System.out.println("NoSuchAlgorithmException caught!");
			System.exit(-1);
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
	
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {              
		    // Pads single-digit bytes to keep two characters per byte: 0x0A gives "a", padded to
		    // "0a", while 0xFF gives "ff".
		    if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
		    {
		        md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
		    }
		    else
		    {
		        md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		    }
		}
		return md5StrBuff.toString();
    }		
}
