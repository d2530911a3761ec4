/*
 * Adds client-side visibility, selection and nesting-level state to a user record.
 */
package com.nd.rj.common.oap.entity;

public class OapUserExtend extends OapUser {
	public boolean Ext_Show = false;
	public boolean Ext_Selected = false;
	public int Ext_Level = 0;
}
