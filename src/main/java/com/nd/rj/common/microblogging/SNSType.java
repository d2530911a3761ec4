/*
 * Plain data holder for one supported SNS: type code, name, logo file and bind flag.
 */
package com.nd.rj.common.microblogging;

/** 
 **************************************
 * 请求获取所有微博data对象
 **************************************
 */
public class SNSType {
	public int    snstype;//微博类型
	public String snsname;//微博名称
	public String logofile;//该微博标识图片文件名
	public boolean bIsSetInfo = false;//标识是否设置过该微博的信息
}
