/*
 * A feedback record with public fields that OperSuggestInfo reads and writes directly, plus
 * setters named after the feedback screen's terms.
 */
package com.nd.rj.common.suggest.entity;

import com.nd.rj.common.oap.entity.NDBaseClass;

/**
 * 意见反馈信息。公共字段名与 SUGGEST_INFO 查询的列名一致，由 LoadFormCursor 加载。
 */
public class SuggestInfo extends NDBaseClass {
	public long UAP_UID;		//用户
	public String QUEST_NO;		//问题编号
	public String QUEST;		//问题
	/**
	 * OperSuggestInfo stores this field in the ASK_TIME column.
	 */
	public String ASK_DATE;		//提问时间
	public String ANSWER;		//回复
	public String ANSWER_TIME;	//回复时间
	public int FLAG;			//1 已回复

	public void setId(String id) {
		// QUEST_NO is the table's primary key, so this id decides which row an insert replaces or
		// an update targets.
		QUEST_NO = id;
	}

	public void setUid(long uid) {
		UAP_UID = uid;
	}

	public void setSuggest(String suggest) {
		QUEST = suggest;
	}

	public void setSuggestDate(String date) {
		ASK_DATE = date;
	}

	public void setFlag(int flag) {
		FLAG = flag;
	}

	public int getFlag() {
		return FLAG;
	}

	public void setRespond(String respond) {
		ANSWER = respond;
	}

	public void setRespondDate(String date) {
		ANSWER_TIME = date;
	}
}
