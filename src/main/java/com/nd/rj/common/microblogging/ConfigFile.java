/*
 * Keeps one JSON object mirrored in config.cfg inside an "snsdata" directory next to the app's
 * files directory, loading it once in the constructor and rewriting the whole file after each
 * change. getInstance hands out a shared instance, though the public constructor lets other
 * instances read the file on their own. The identify ID is made on first read as a random UUID
 * with its dashes removed and is stored at once. The SNS support list is written as a JSON array
 * by SetSNSSupport and turned back into SNSType objects by GetSNSSupport.
 */
package com.nd.rj.common.microblogging;

import android.content.Context;

import com.nd.rj.common.microblogging.help.FileFun;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFile {
	private static final String SNSData = "snsdata";
	private static final String ConfigFile = "config.cfg";
	private static final String IdentifyKey = "identify_id";
	private static final String SNSSupportKey ="SNSSupport";
	
	/**
	 * Shared instance, built on the first getInstance call with that call's context; contexts
	 * passed to later calls are ignored.
	 */
	private static ConfigFile cfg = null;
	private JSONObject mCfgJson;
	private File mFile;
	private Context mCtx;
	
	public static ConfigFile getInstance(Context ctx)
	{
		if(cfg == null)
		{
			cfg = new ConfigFile(ctx);
		}
		return cfg;
	}
	public ConfigFile(Context ctx)
	{
		this.mCtx = ctx;
		StringBuffer sbPath = new StringBuffer();
		// The path is worked out, and the directory created, before the file is opened, so that
		// saveToFile can write there later.
		getSNSDataPath(sbPath);

		sbPath.append(File.separator).append(ConfigFile);
		mFile = new File(sbPath.toString());				
		if(mFile.exists()){
			String cfg = FileFun.readStrFromFile(mFile);
			try {
				// If the stored text is not valid JSON, an empty object is used instead.
				mCfgJson = new JSONObject(cfg);
			} catch (JSONException e) {
				e.printStackTrace();
				mCfgJson = new JSONObject();
			}
		}
		else
		{
			mCfgJson = new JSONObject();
		}
	}
	/**
	 * Clears the buffer, then fills it with the parent of the files directory plus "snsdata". For
	 * example, a files directory of /data/data/pkg/files gives /data/data/pkg/snsdata. The
	 * directory is created with a single-level mkdir if it does not exist.
	 */
	public void getSNSDataPath(StringBuffer sbpath)
	{
		sbpath.delete(0, sbpath.length());
		sbpath.append(this.mCtx.getApplicationContext().getFilesDir().getParent());
		sbpath.append(File.separator);
		sbpath.append(SNSData);

		File file = new File(sbpath.toString());
		if (file.exists() == false)
			file.mkdir();
	}
	private void saveToFile()
	{
		String strcfg;
		if(mCfgJson == null) return;
		strcfg = mCfgJson.toString();
		FileFun.string2File(strcfg, mFile);
	}

	/**
	 * Returns the stored ID, or makes a new one, stores it and saves the file. If getString
	 * throws, the result stays the empty string.
	 */
	private String readIdentifyID()
	{
		String id = "";
		try {
			if(mCfgJson.has(IdentifyKey)){
				id = mCfgJson.getString(IdentifyKey);
			}
			else{
				id = getNewIdentifyID();
				mCfgJson.put(IdentifyKey, id);
				saveToFile();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}
	
	/**
	 * With bNew true, a fresh ID is returned without being stored, so the saved ID stays
	 * unchanged.
	 */
	public String getIdentifyID(boolean bNew)
	{
		String id;
		if(bNew)
		{
			id = getNewIdentifyID();
		}
		else
		{
			id = readIdentifyID();
		}
		return id;
	}
	public String getIdentifyID()
	{
		return getIdentifyID(false);
	}

	private String getNewIdentifyID()
	{
		// The 36-character UUID text loses its four dashes, leaving 32 hex characters.
		String id = UUID.randomUUID().toString().replaceAll("-", "");
		return id;
	}
	
	public void SetSNSSupport(JSONArray ajson) throws JSONException
	{		
		mCfgJson.put(SNSSupportKey, ajson);
		saveToFile();
	}
	/**
	 * Returns an empty list when no list was ever stored. Each element needs snstype (numeric text
	 * parsed to int), snsname and logofile. A JSONException stops the loop and returns the entries
	 * read so far.
	 */
	public ArrayList<Object> GetSNSSupport()
	{
		ArrayList<Object> sns = new ArrayList<Object>();

		boolean has = mCfgJson.has(SNSSupportKey);
		try {
			if(has){
				JSONArray ajson = mCfgJson.getJSONArray(SNSSupportKey);

				int ilen = ajson.length();
				JSONObject json;
				for(int i = 0; i< ilen; i++){
					json = ajson.getJSONObject(i);
					com.nd.rj.common.microblogging.SNSType type = new SNSType();
					
					type.snstype = Integer.parseInt(json.getString("snstype"));
					type.snsname = json.getString("snsname");
					type.logofile = json.getString("logofile");
					sns.add(type);
				}				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sns;
	}
}
