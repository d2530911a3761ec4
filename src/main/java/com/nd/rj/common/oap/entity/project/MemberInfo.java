/*
 * Holds one project member's data as public fields whose defaults are zero numbers and empty
 * strings, and names the three grade levels.
 */
package com.nd.rj.common.oap.entity.project;

import com.nd.rj.common.oap.entity.NDBaseClass;

public class MemberInfo extends NDBaseClass
{

	private static final long serialVersionUID = -5070080634510576366L;

	// 普通成员
	public static final int GRADE_MEMBER = 1;

	// 管理员
	public static final int GRADE_MANAGER = 2;

	// 创建者
	public static final int GRADE_CREATOR = 3;

	public long uid = 0;

	/**
	 * Meant to hold one of the GRADE_ constants; the default 0 matches none of them until it is
	 * set.
	 */
	public int grade = 0;

	public int sex = 0;

	public String nick = "";

	public String updatetime = "";

	public long gid = 0;

	public String allowadmin = "";

	public String notes = "";

	public String url = "";

}
