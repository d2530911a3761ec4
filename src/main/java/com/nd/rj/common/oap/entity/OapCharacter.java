/*
 * Serializable record of a user's IDs, duty, unit and user name; it does not extend NDBaseClass,
 * so it has no reflection loaders.
 */
package com.nd.rj.common.oap.entity;

import java.io.Serializable;

public class OapCharacter implements Serializable {
	
	private static final long serialVersionUID = -1023648616013016929L;
	
	public String ID;
	public long UID; 
	public long UAP_UID; 
	public String DUTY = ""; //职务    
	public long UNITID;
	public String UNIT_NAME = "";	
	public String USER_NAME = "";//用户名

}
