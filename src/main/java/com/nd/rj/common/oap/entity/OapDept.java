/*
 * Department record whose public fields are filled by name through the inherited cursor and JSON
 * loaders.
 */
package com.nd.rj.common.oap.entity;

import java.io.Serializable;

public class OapDept extends NDBaseClass implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String id;
	public String deptid;
	public String deptname;
	public String unitid;
	public String shortname;
	//上级部门
	public String gid;
	public String parent_id;
	public String oaporgid;
	
	//子记录数量
	public int subcount;
	public int usercount;
	public long updatetime;
	
	public OapDept()
	{
		init();
	}
	
	/**
	 * Sets every text field empty so fields the loaders don't match stay non-null.
	 */
	public void init()
	{
		id = "";
		deptid = "";
		deptname = "";
		unitid = "";
		shortname = "";
		gid = "";
		// JSON may supply this under "parent_id" or "parentid".
		parent_id = "";
		oaporgid = "";
	}
	
}
