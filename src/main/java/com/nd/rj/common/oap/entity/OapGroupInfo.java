package com.nd.rj.common.oap.entity;

/**
 * There is no constructor, so the string fields stay null until loaded.
 */
public class OapGroupInfo extends NDBaseClass {
	public long gid;			//群ID	
	public String gname;		//群名称
	public long membernum;		//成员数量
	public long creatorid;		//创建用户ID 
	public long updatetime;	//最后更新时间
	public int unitid;			//unitid 
	public int level;			//level
	public int project;			//Project
	public int videotype;		//群视频MCU服务器类型
	public int isservice;		//是否热线组
	public String unitname;	//企业名称	
	public long userid;			//创建用户OAP_ID
	public long category;  		//TMultiCastObj 
	public long updatetime2;	//updatetime2 
}
