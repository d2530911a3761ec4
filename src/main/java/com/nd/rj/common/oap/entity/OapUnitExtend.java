/*
 * Adds client-side tree state to a unit: child department and unit ID lists, visibility flags and
 * nesting level.
 */
package com.nd.rj.common.oap.entity;

import java.util.ArrayList;

public class OapUnitExtend extends OapUnit {
	
	public ArrayList<String> Ext_DeptIdList = new ArrayList<String>();
	public ArrayList<String> Ext_UnitIdList = new ArrayList<String>();
	public boolean Ext_Show = true;
	public boolean Ext_ShowChild = true;
	public int Ext_Level = 0;

}
