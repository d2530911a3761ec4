/*
 * Adds client-side tree state to a department; LoadFormJson skips the ArrayList fields, so those
 * ID lists are never filled from JSON.
 */
package com.nd.rj.common.oap.entity;

import java.util.ArrayList;

public class OapDeptExtend extends OapDept {
	private static final long serialVersionUID = 1L;

	public ArrayList<String> Ext_UserIdList = new ArrayList<String>();
	public ArrayList<String> Ext_DeptIdList = new ArrayList<String>();
	public boolean Ext_Show = true;
	public boolean Ext_ShowChild = true;
	public int Ext_Level = 0;
}
