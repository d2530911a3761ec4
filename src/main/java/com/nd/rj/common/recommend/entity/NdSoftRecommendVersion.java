/*
 * Carries the app version number and base host sent in a sync reply, which default to 1 and an
 * empty string until set or loaded; LoadFormJson reads both keys and returns false if either is
 * missing.
 */
package com.nd.rj.common.recommend.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class NdSoftRecommendVersion {
	/**
	 * 解析从网络获取的java对象
	 * SoftRecommendVersion
	 */
	public int nAppVersoin=1;
	public String nBaseHost="";
	
	public NdSoftRecommendVersion(){

	}

	public String getBaseHost() {
		return nBaseHost;
	}

	public void setBaseHost(String nBaseHost) {
		this.nBaseHost = nBaseHost;
	}

	public int getAppVersoin() {
		return nAppVersoin;
	}

	public void setAppVersoin(int nAppVersoin) {
		this.nAppVersoin = nAppVersoin;
	}

	public boolean LoadFormJson(JSONObject ajson){
		boolean breturn=false;
		try {
			this.nAppVersoin=ajson.getInt("nAppVersoin");
			this.nBaseHost=ajson.getString("nBaseHost");
			breturn=true;
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return breturn;
	}
}
