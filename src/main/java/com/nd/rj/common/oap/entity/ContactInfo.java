/*
 * Serializable holder for one contact's name, contact method and weight, with the name and method
 * starting as empty strings.
 */
package com.nd.rj.common.oap.entity;

import java.io.Serializable;

public class ContactInfo implements Serializable {
	private static final long serialVersionUID = -2519152602903730812L;
	public int  phoneCid;
	public String name = "";           //OAP中人员的名称
	public String  contactMethod = ""; //OAP中人员的电话等联系方式
	public String[][] NAME_FULL_SPY;   //空位
	public int weight = 0;
}
