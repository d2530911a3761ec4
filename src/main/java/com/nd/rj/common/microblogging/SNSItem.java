/*
 * Holds one built-in microblog entry: its type, its icon and name resource ids, and whether its
 * info has been set.
 */
package com.nd.rj.common.microblogging;

/**
 * 内置的微博项：类型、图标与名称资源
 */
public class SNSItem {
	public int Type;//微博类型
	public int iconRes;//图标资源
	public int nameRes;//名称资源
	public boolean bIsSetInfo = false;//标识是否设置过该微博的信息

	public SNSItem(int type, int iconRes, int nameRes, boolean isSet) {
		this.Type = type;
		this.iconRes = iconRes;
		this.nameRes = nameRes;
		this.bIsSetInfo = isSet;
	}
}
