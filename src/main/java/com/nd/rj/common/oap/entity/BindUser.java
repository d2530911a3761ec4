/*
 * Holds one bound user's account, unit, duty and area data, loaded by field name through the
 * inherited reflection loaders, plus Local_ flags for client display state.
 */
package com.nd.rj.common.oap.entity;

import java.io.Serializable;

public class BindUser extends NDBaseClass implements Serializable {
	private static final long serialVersionUID = 1L;

	public long oap_id;
	public String username;
	public long uid;
	public boolean isUAP = false;
	public int unitid;
	public String unitname;
	public String duty;
	public String area;
	//客户端-绑定类型删除
	public boolean Local_Selected = false;
	//客户端-绑定类型+按钮
	public boolean Local_addFlag = false;
	//客户端-绑定类型-是否显示删除
	public boolean Local_delShowing = false;
	//客户端-绑定类型-是否显示按钮删除
	public boolean Local_btDelShowing = false;

	public BindUser()
	{
		init();
	}

	/**
	 * Gives unitname, duty and username empty strings so they are never null before loading; area
	 * is left null.
	 */
	public void init()
	{
		unitname = "";
		duty = "";
		username = "";
	}

}
