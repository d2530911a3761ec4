/*
 * Stores one entry that is either a frequent contact or a self-built group, told apart by type. It
 * can be loaded by the inherited reflection loaders or passed between Android components as a
 * Parcelable.
 */
package com.nd.rj.common.oap.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Only some fields are parcelled; the others keep their defaults when restored through
 * CREATOR.
 */
public class OapUseUser extends NDBaseClass implements Serializable,Parcelable{
	private static final long serialVersionUID = 1L;

	/*
	 * 包含常用联系人和自建组的信息
	 */
	public String oapid;
	public String uap_uid;
	public String username;
	
	public String uid;
	public String parentid;
	
	public int use;
	public String oaporgid;
	
	//客户端标识
	public int type;			//区分记录类型 0：常用联系人,1：自建组
	public String groupname;	//如果是自建组则标识组的名称
	
	//快捷呼叫工具相关的属性
	public String[][] NAME_FULL_SPY;
	public String contactMethod;
	public String phonenumber;
	public int weight;

	
	
	public OapUseUser()
	{
		init();
	}
	
	/**
	 * Leaves contactMethod, phonenumber and NAME_FULL_SPY null and weight 0; only the listed
	 * fields start empty.
	 */
	public void init()
	{
		oapid = "";
		uap_uid = "";
		username = "";
		
		parentid = "";
		uid = "";
		
		use = 0;
		oaporgid = "";
		type = 0;
		groupname = "";
	}

	/**
	 * No file descriptors are written, so the content flags are 0.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes six strings and then type; createFromParcel must read them back in exactly this
	 * order, since Parcel values carry no names and a mismatch shifts every later field.
	 */
	public void writeToParcel(Parcel parcel, int arg1) {
		parcel.writeString(oapid);
		parcel.writeString(uap_uid);
		parcel.writeString(username);
		parcel.writeString(uid);
		parcel.writeString(parentid);
		parcel.writeString(groupname);
		parcel.writeInt(type);
	}

	public static final Parcelable.Creator<OapUseUser> CREATOR = new Parcelable.Creator<OapUseUser>() {
		public OapUseUser createFromParcel(Parcel in) {
			OapUseUser user = new OapUseUser();
			user.oapid = in.readString();
			user.uap_uid = in.readString();
			user.username = in.readString();
			user.uid = in.readString();
			user.parentid = in.readString();
			user.groupname = in.readString();
			user.type = in.readInt();
			return user;
		}

		public OapUseUser[] newArray(int size) {
			return new OapUseUser[size];
		}
	};
}
