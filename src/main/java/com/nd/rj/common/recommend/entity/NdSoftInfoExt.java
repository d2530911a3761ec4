/*
 * Holds one recommended software entry as read from the server, with one field for each column of
 * the software_recommend table. LoadFormJson fills every field from a JSON object whose keys match
 * the field names exactly, and the getters and setters give access afterwards. The class is
 * Serializable, so an entry can be passed whole wherever Java serialization is used.
 */
package com.nd.rj.common.recommend.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NdSoftInfoExt implements  Serializable {

	/**
	 * Kept fixed so that serialized entries stay readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 3958123746619008724L;

	private int nSoftId;												//	新增软件id
	private int nAppVersoin;											//	版本号
	private int  nAppId;												// 应用程序id
	private String sAppName;											// 应用程序名称
	private int nSoftVersoin;											// 版本号
	/**
	 * This field and those after it have same-named columns in software_recommend: ints map to
	 * int(11) columns and strings to varchar columns of the widths declared there.
	 */
	private String sTypeName;
	private int nTypeSort;
	private int nSoftIdVersion;
	private int nSoftSort;
	private int nOptFlag;
	private int nPreviewPathFlag;
	private int nPreviewPathFlagTime;
	private int nIcoPathFlag;
	private int nIcoPathFlagTime;
	private String sShelves;
	private int nSoftInfoId;
	/**
	 * A text version, separate from the int nSoftVersoin; their accessors are getStringSoftversion
	 * and getSoftVersoin.
	 */
	private String sSoftversion;
	private String sSoftName;
	private String sScompany;
	private String sPreviewPath;
	private String sPackageName;
	private String sIcoPath;
	private String sDsescribe;
	private String sLicense;
	private String sSoftUrl;
	/**
	 * Kept as a float, matching the float(9,3) column.
	 */
	private float  fRating;
	private int nSoftInfoversion;
	public int getSoftId() {
		return nSoftId;
	}

	public void setSoftId(int nSoftId) {
		this.nSoftId = nSoftId;
	}

	public int getAppVersoin() {
		return nAppVersoin;
	}

	public void setAppVersoin(int nAppVersoin) {
		this.nAppVersoin = nAppVersoin;
	}
	
	public int getAppId() {
		return nAppId;
	}

	public void setAppId(int nAppId) {
		this.nAppId = nAppId;
	}
	
	public String getAppName() {
		return sAppName;
	}

	public void setAppName(String sAppName) {
		this.sAppName = sAppName;
	}
	
	public int getSoftVersoin() {
		return nSoftVersoin;
	}

	public void setSoftVersoin(int nSoftVersoin) {
		this.nSoftVersoin = nSoftVersoin;
	}

	public String getTypeName() {
		return sTypeName;
	}

	public void setTypeName(String sTypeName) {
		this.sTypeName = sTypeName;
	}

	public int getTypeSort() {
		return nTypeSort;
	}

	public void setTypeSort(int nTypeSort) {
		this.nTypeSort = nTypeSort;
	}

	public int getSoftIdVersion() {
		return nSoftIdVersion;
	}

	public void setSoftIdVersion(int nSoftIdVersion) {
		this.nSoftIdVersion = nSoftIdVersion;
	}

	public int getSoftSort() {
		return nSoftSort;
	}

	public void setSoftSort(int nSoftSort) {
		this.nSoftSort = nSoftSort;
	}

	public int getOptFlag() {
		return nOptFlag;
	}

	public void setOptFlag(int nOptFlag) {
		this.nOptFlag = nOptFlag;
	}

	public int getPreviewPathFlag() {
		return nPreviewPathFlag;
	}

	public void setPreviewPathFlag(int nPreviewPathFlag) {
		this.nPreviewPathFlag = nPreviewPathFlag;
	}

	public int getPreviewPathFlagTime() {
		return nPreviewPathFlagTime;
	}

	public void setPreviewPathFlagTime(int nPreviewPathFlagTime) {
		this.nPreviewPathFlagTime = nPreviewPathFlagTime;
	}

	public int getIcoPathFlag() {
		return nIcoPathFlag;
	}

	public void setIcoPathFlag(int nIcoPathFlag) {
		this.nIcoPathFlag = nIcoPathFlag;
	}

	public int getIcoPathFlagTime() {
		return nIcoPathFlagTime;
	}

	public void setIcoPathFlagTime(int nIcoPathFlagTime) {
		this.nIcoPathFlagTime = nIcoPathFlagTime;
	}

	public String getShelves() {
		return sShelves;
	}

	public void setShelves(String sShelves) {
		this.sShelves = sShelves;
	}

	public int getSoftInfoId() {
		return nSoftInfoId;
	}

	public void setSoftInfoId(int nSoftInfoId) {
		this.nSoftInfoId = nSoftInfoId;
	}

	/**
	 * The "String" in the name keeps it apart from getSoftVersoin, which returns the int field.
	 */
	public String getStringSoftversion() {
		return sSoftversion;
	}

	public void setStringSoftversion(String sSoftversion) {
		this.sSoftversion = sSoftversion;
	}

	public String getSoftName() {
		return sSoftName;
	}

	public void setSoftName(String sSoftName) {
		this.sSoftName = sSoftName;
	}

	public String getScompany() {
		return sScompany;
	}

	public void setScompany(String sScompany) {
		this.sScompany = sScompany;
	}

	public String getPreviewPath() {
		return sPreviewPath;
	}

	public void setPreviewPath(String sPreviewPath) {
		this.sPreviewPath = sPreviewPath;
	}

	public String getPackageName() {
		return sPackageName;
	}

	public void setPackageName(String sPackageName) {
		this.sPackageName = sPackageName;
	}

	public String getIcoPath() {
		return sIcoPath;
	}

	public void setIcoPath(String sIcoPath) {
		this.sIcoPath = sIcoPath;
	}

	public String getDsescribe() {
		return sDsescribe;
	}

	public void setDsescribe(String sDsescribe) {
		this.sDsescribe = sDsescribe;
	}

	public String getLicense() {
		return sLicense;
	}

	public void setLicense(String sLicense) {
		this.sLicense = sLicense;
	}

	public String getSoftUrl() {
		return sSoftUrl;
	}

	public void setSoftUrl(String sSoftUrl) {
		this.sSoftUrl = sSoftUrl;
	}

	public float getFRating() {
		return fRating;
	}

	public void setFRating(float fRating) {
		this.fRating = fRating;
	}

	public int getSoftInfoversion() {
		return nSoftInfoversion;
	}

	public void setSoftInfoversion(int nSoftInfoversion) {
		this.nSoftInfoversion = nSoftInfoversion;
	}

	/**
	 * Reads the fields in declaration order and returns true only if all 27 keys are present,
	 * because getInt, getString and getDouble throw JSONException on a missing key and stop the
	 * reads. Example: if "nOptFlag" is absent, nSoftId through nSoftSort are already overwritten,
	 * nOptFlag and every later field keep their previous values (0, null or 0.0 on a new object),
	 * and false is returned.
	 */
	public boolean LoadFormJson(JSONObject ajson){
		boolean breturn=false;
		try {
			this.nSoftId = ajson.getInt("nSoftId");
			// Keys must match the field names exactly, spellings such as nAppVersoin and
			// sDsescribe included.
			this.nAppVersoin = ajson.getInt("nAppVersoin");
			this.nAppId = ajson.getInt("nAppId");
			this.sAppName= ajson.getString("sAppName");
			this.nSoftVersoin = ajson.getInt("nSoftVersoin");
			this.sTypeName = ajson.getString("sTypeName");
			this.nTypeSort = ajson.getInt("nTypeSort");
			this.nSoftIdVersion = ajson.getInt("nSoftIdVersion");
			this.nSoftSort = ajson.getInt("nSoftSort");
			this.nOptFlag = ajson.getInt("nOptFlag");
			this.nPreviewPathFlag = ajson.getInt("nPreviewPathFlag");
			this.nPreviewPathFlagTime = ajson.getInt("nPreviewPathFlagTime");
			this.nIcoPathFlag = ajson.getInt("nIcoPathFlag");
			this.nIcoPathFlagTime = ajson.getInt("nIcoPathFlagTime");
			this.sShelves = ajson.getString("sShelves");
			this.nSoftInfoId = ajson.getInt("nSoftInfoId");
			this.sSoftversion = ajson.getString("sSoftversion");
			this.sSoftName = ajson.getString("sSoftName");
			this.sScompany = ajson.getString("sScompany");
			this.sPreviewPath = ajson.getString("sPreviewPath");
			this.sPackageName = ajson.getString("sPackageName");
			this.sIcoPath = ajson.getString("sIcoPath");
			this.sDsescribe = ajson.getString("sDsescribe");
			this.sLicense = ajson.getString("sLicense");
			this.sSoftUrl = ajson.getString("sSoftUrl");
			// The rating is read as a decimal. A server value of 4.5 is stored as 4.5.
			this.fRating = (float) ajson.getDouble("fRating");
			this.nSoftInfoversion = ajson.getInt("nSoftInfoversion");
			// Reached only after the last key has been read.
			breturn=true;
		}catch (JSONException e) {
			// The exception is printed and swallowed, so the caller learns of it only through the
			// false result.
			e.printStackTrace();
		}
		return breturn;
	}
}
