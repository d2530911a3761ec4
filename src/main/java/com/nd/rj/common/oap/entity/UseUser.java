/*
 * User record with ID, department, unit, contact and reporter fields, loaded by field name through
 * the inherited reflection loaders.
 */
package com.nd.rj.common.oap.entity;

import java.io.Serializable;

public class UseUser extends NDBaseClass implements Serializable {
	private static final long serialVersionUID = 5535794507024788626L;

	public UseUser()
	{
		init();
	}
	
	/**
	 * Every String field starts empty; weight, version, isCheck and NAME_FULL_SPY keep the Java
	 * defaults.
	 */
	public void init()
	{
		id = "";
		oapid = "";
		depts = "";
		unitid = "";
		uapid = "";
		contactinfo = "";
		name = "";
		spell1 = "";
		spell2 = "";
		uid = "";
		reportor_oapid = "";
		reportor_name = "";
		orgname = "";
	}
	
	public String id;
	public String oapid;
	public String depts;
	public String unitid;
	public String contactinfo;
	public String name;
	public String spell1;
	public String spell2;
	public String uapid;
	public String uid;
	public long weight;
	public long version;
	public String orgname;
	/**
	 * JSON may supply this under "reportor_oapid" or "reportoroapid".
	 */
	public String reportor_oapid;
	public String reportor_name;
	public boolean isCheck;  //是否勾选
	public String[][] NAME_FULL_SPY;
}
