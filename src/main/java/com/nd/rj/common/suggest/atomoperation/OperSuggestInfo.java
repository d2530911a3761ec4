/*
 * Writes SUGGEST_INFO rows through the shared Suggest.cfg helper: it inserts a question, stores
 * its answer, or refreshes its ask time. The rows are keyed by QUEST_NO.
 */
package com.nd.rj.common.suggest.atomoperation;

import com.nd.rj.common.suggest.dbreposit.CfgDBHelper;
import com.nd.rj.common.suggest.entity.SuggestInfo;
import com.nd.rj.common.util.db.IDataBaseRef;

/**
 * SUGGEST_INFO 表的操作
 */
public class OperSuggestInfo {
	/**
	 * Every call goes through the single CfgDBHelper instance.
	 */
	private IDataBaseRef mDBHelper = CfgDBHelper.getInstance();
	private static OperSuggestInfo mAtom = null;

	public static OperSuggestInfo getInstance() {
		if (mAtom == null) {
			mAtom = new OperSuggestInfo();
		}
		return mAtom;
	}

	//新增反馈
	public int insert(SuggestInfo obj) {
		// QUEST_NO is the primary key, so inserting an existing number replaces that row, and
		// ANSWER and ANSWER_TIME fall back to NULL. The ASK_DATE field is written to the ASK_TIME
		// column.
		return mDBHelper.execSql("INSERT OR REPLACE INTO SUGGEST_INFO(UAP_UID,QUEST_NO,QUEST,ASK_TIME,FLAG) VALUES(?,?,?,?,?)",
				new Object[] { obj.UAP_UID, obj.QUEST_NO, obj.QUEST, obj.ASK_DATE, obj.FLAG });
	}

	//保存回复
	public int setAnswer(SuggestInfo obj) {
		// Only the row whose QUEST_NO matches is changed. UAP_UID and QUEST stay as they were.
		return mDBHelper.execSql("UPDATE SUGGEST_INFO SET ASK_TIME=?,ANSWER=?,ANSWER_TIME=?,FLAG=? WHERE QUEST_NO=?",
				new Object[] { obj.ASK_DATE, obj.ANSWER, obj.ANSWER_TIME, obj.FLAG, obj.QUEST_NO });
	}

	//更新提问时间
	public int setAskTime(SuggestInfo obj) {
		// Leaves ANSWER and ANSWER_TIME untouched.
		return mDBHelper.execSql("UPDATE SUGGEST_INFO SET ASK_TIME=?,FLAG=? WHERE QUEST_NO=?",
				new Object[] { obj.ASK_DATE, obj.FLAG, obj.QUEST_NO });
	}
}
