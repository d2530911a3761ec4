/*
 * Saved group record with ID, name, use value and org ID, plus client-only type and uid fields;
 * init resets all six to empty or zero.
 */
package com.nd.rj.common.oap.entity;

import java.io.Serializable;

public class OapUseGroup extends NDBaseClass implements Serializable {
	private static final long serialVersionUID = 1L;

	public String groupid;		//慢速群ID
	public String groupname;    //慢速群名
	public int use;
	public String oaporgid; 
	//客户端标识
	public int type;			//客户端标识：0表示非暗广播保存使用的慢速群，1表示暗广播使用的慢速群
	public String uid;			//客户端标识：如果暗广播使用的慢速群，则标识其使用的UapId
	
	public OapUseGroup()
	{
		init();
	}
	
	public void init()
	{
		groupid = "";
		groupname = "";
		use = 0;
		oaporgid = "";
		type = 0;
		uid = "";
	}
}
