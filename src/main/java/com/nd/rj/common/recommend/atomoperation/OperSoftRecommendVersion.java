/*
 * Maintains the software_recommend_version table, from which the recommendation code reads the app
 * version and the base host used to build icon URLs. A lazily created singleton holds the shared
 * CfgDBHelper; its methods write a row with REPLACE, delete every row, or read the first row.
 */
package com.nd.rj.common.recommend.atomoperation;

import android.database.Cursor;
import android.util.Log;

import com.nd.rj.common.recommend.dbreposit.CfgDBHelper;
import com.nd.rj.common.recommend.entity.NdSoftRecommendVersion;
import com.nd.rj.common.util.db.IDataBaseRef;

public class OperSoftRecommendVersion {
	private static OperSoftRecommendVersion mVersion = null;
	private String tableName = "software_recommend_version";

	private IDataBaseRef mDBHelper = null;

	private OperSoftRecommendVersion() {
		mDBHelper = CfgDBHelper.getInstance();
	}

	public static OperSoftRecommendVersion getInstance() {
		if (mVersion == null) {
			mVersion = new OperSoftRecommendVersion();
		}
		return mVersion;
	}

	// 转义SQL字符串中的单引号
	private static String escape(String value) {
		// Doubling single quotes keeps the value inside its SQL literal; null passes through and
		// is then written as the text null.
		return value == null ? null : value.replace("'", "''");
	}


	public int InsertConfigDbVersion(NdSoftRecommendVersion ndsrsrv) {
		// REPLACE overwrites an existing row only when a uniqueness constraint conflicts;
		// otherwise it adds a row.
		String s1 = "replace INTO " + tableName + "( ";
		s1 += "nAppVersoin,nBaseHost    ) VALUES( ";
		s1 += " " + ndsrsrv.nAppVersoin + " ,";
		s1 += "'" + escape(ndsrsrv.nBaseHost) + "'";
		s1 += " ) ";

		int ireturn = mDBHelper.execSql(s1);
		return ireturn;
	}

	

	public int DelSoftRecommendVersion() {
		String strsql = "DELETE FROM  " + tableName;
		return mDBHelper.execSql(strsql);
	}

	/**
	 * Always returns an object: when the table is empty or the query throws, its fields keep their
	 * defaults; only the first row is read, with columns taken by position.
	 */
	public NdSoftRecommendVersion GetSoftRecommendVersion() {
		NdSoftRecommendVersion ndsrsrv = new NdSoftRecommendVersion();
		
		StringBuilder strsql = new StringBuilder();
		strsql.append("SELECT * FROM  " + tableName
				);
		Cursor cur = null;
		try {
			cur = mDBHelper.querySql(strsql.toString());
			// / 如果连续条件查询时，游标是需要prevoc 或 netxt 以及moveTO***来控制结果数据的
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				ndsrsrv.setAppVersoin(cur.getInt(0));
				ndsrsrv.setBaseHost(cur.getString(1));
			}
		} catch (Exception e) {
			Log.e("GetSoftRecommendVersion", e.toString());
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return ndsrsrv;
	}


}
