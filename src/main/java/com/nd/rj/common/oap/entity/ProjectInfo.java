/*
 * Plain holder for a project's IDs, name, unit name and description.
 */
package com.nd.rj.common.oap.entity;

public class ProjectInfo 
{
	public long oapid;
	public long unitid;
	public String name;
	public long momoid;
	public String unitname;
	public String descript;
}
