/*
 * Runs in the background: it asks ServerInterface for the supported SNS types, gives each a logo
 * path inside snsdata, downloads logos that are not yet on disk, and stores the list in
 * ConfigFile. run sets mIsRun at the start and clears it in finally, so IsRun lets callers poll
 * whether a query is in progress. Entries whose logo path would resolve outside snsdata are left
 * out of the saved list.
 */
package com.nd.rj.common.microblogging;

import android.content.Context;

import com.nd.rj.common.microblogging.help.FileFun;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuerySupportThread extends Thread {
	private Context mCtx;
	private boolean mIsRun = false;
	
	public QuerySupportThread(Context ctx)
	{
		this.mCtx = ctx;		
	}
	@Override		
	public void run() {
		mIsRun = true;
		try
		{	
			StringBuffer receive = new StringBuffer();
			int ireturn = ServerInterface.GetInstance(this.mCtx).querySNSType(receive);
			// Only a return of 0 counts as success; receive then holds the JSON array text.
			if(ireturn == 0)
			{
				try {
					JSONArray ajson = new JSONArray(receive.toString());
					StringBuffer sbPath = new StringBuffer();
					ConfigFile.getInstance(this.mCtx).getSNSDataPath(sbPath);
					sbPath.append(File.separatorChar);
					
					File baseDir = new File(sbPath.toString());
					JSONArray accepted = new JSONArray();
					
					int ilen = ajson.length();
					JSONObject json;
					for(int i = 0; i< ilen; i++){
						json = ajson.getJSONObject(i);
						String type = json.getString("snstype");
						String url = json.getString("logourl");
						// The extension is the URL's last three characters. For example,
						// ".../x.png" with snstype "3" gives snsdata/3.png.
						String ext = url.substring(url.length()-3);
						StringBuffer sbfile = new StringBuffer();
						sbfile.append(sbPath);
						sbfile.append(type).append(".").append(ext);
						
						File file = new File(sbfile.toString());
						// The type string comes from the server and forms part of the file name,
						// so an entry whose path leaves snsdata is neither downloaded nor saved.
						if(!isInsideDir(baseDir, file))
						{
							continue;
						}
						json.put("logofile", sbfile.toString());
						accepted.put(json);
						// An existing file is reused as-is, so a logo already on disk is not
						// fetched again.
						if(file.exists() == false)
						{
							DownSaveToFile(url, file);
						}
					}
					// Replaces the whole stored list with the accepted entries. A JSONException
					// earlier aborts the loop, and nothing is saved.
					ConfigFile.getInstance(this.mCtx).SetSNSSupport(accepted);	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		finally
		{
			mIsRun = false;
		}

	}
	public boolean IsRun()
	{
		return mIsRun;
	}	
	
	/**
	 * Compares canonical paths. Appending the separator keeps a sibling such as snsdata2 from
	 * matching the snsdata prefix. An IOException counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file)
	{
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Deletes any old file, then copies the stream in 1 KB chunks. Any exception deletes the
	 * partial file and returns false; both streams are closed in finally.
	 */
	public boolean DownSaveToFile(String url, File file)
	{
		boolean success = false;
		InputStream input = null;
		OutputStream output = null;
		try{
			URL myURL = new URL(url);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			input = conn.getInputStream();
			if (input == null) {
				throw new RuntimeException("stream is null");
			}		
			FileFun.DeleteFile(file);
			output = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int bytesRead;
			while ((bytesRead = input.read(buf)) != -1) {
				output.write(buf, 0, bytesRead);
			}
			success = true;
			return success;
		}catch(Exception ex)
		{
			ex.printStackTrace();
			FileFun.DeleteFile(file);
		}
		finally
		{
			try {
				if(input != null) 
					input.close();
				if(output != null) 
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
}
