/*
 * Holds a directory user's profile, filled by field name through the inherited reflection loaders.
 * It is passed between Android components as a Parcelable that carries six of its fields: uid,
 * uap_uid, username, depts, unitname and unitid.
 */
package com.nd.rj.common.oap.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class OapUser extends NDBaseClass implements Serializable,Parcelable {
	private static final long serialVersionUID = 1L;

	public static final Parcelable.Creator<OapUser> CREATOR = new Parcelable.Creator<OapUser>() {
		public OapUser createFromParcel(Parcel source) {
			// Starting from a new OapUser means fields not read here, such as id, mobilephone or
			// path, are empty strings, and type and updatetime are 0.
			OapUser item = new OapUser();
			// Reads in the order writeToParcel writes; changing only one side assigns every later
			// value to the wrong field.
			item.uid = source.readString();
			item.uap_uid = source.readString();
			item.username = source.readString();
			item.depts = source.readString();
			item.unitname = source.readString();
			item.unitid = source.readString();
			return item;
		}

		public OapUser[] newArray(int size) {
			return new OapUser[size];
		}
	};

	public String id; //oapid
	public String uap_uid;//UAP_UID
	public String spell1;//姓名简拼
	public String spell2;//姓名简拼
	public String username; //姓名
	public String nickname; //昵称
	public String workid; //工号
	public String duty;	//职务
	public String mobilephone; //手机
	public String telephone;   //电话
	public String email;       //邮箱
	public String signature;   //个性签名
	public String unitid;  //单位ID
	public String unitname;    //单位名称
	public String depts;       //部门信息
	public String path;        //头像路径
	public String uid; //系统UID 
	public int type;
	public long updatetime;

	public OapUser()
	{
		init();
	}

	/**
	 * Every String field starts empty, so loaders that skip absent or empty values leave "" rather
	 * than null.
	 */
	public void init()
	{
		id = "";
		uap_uid = "";
		spell1 = "";
		spell2 = "";
		username = "";
		nickname = "";
		workid = "";
		duty = "";
		mobilephone = "";
		telephone = "";
		email = "";
		signature = "";
		unitid = "";
		unitname = "";
		depts = "";
		path = "";
		uid = "";
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int arg1) {
		parcel.writeString(uid);
		parcel.writeString(uap_uid);
		parcel.writeString(username);
		parcel.writeString(depts);
		parcel.writeString(unitname);
		parcel.writeString(unitid);
	}
}
