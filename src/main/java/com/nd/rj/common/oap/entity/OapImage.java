/*
 * Image record pairing a file path with a user UID and an update time; init resets all three.
 */
package com.nd.rj.common.oap.entity;

import java.io.Serializable;

public class OapImage extends NDBaseClass implements Serializable {
	private static final long serialVersionUID = 1L;

	public String path; //路径
	public String uid;  //用户UID
	public int updatetime; //更新时间

	public OapImage()
	{
		init();
	}
	
	public void init()
	{
		path = "";
		uid = "";
		updatetime = 0;
	}
	
}
