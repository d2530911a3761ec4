/*
 * Writes and deletes rows of the software_recommend table that NdSoftRecommendPro reads back. A
 * lazily created singleton holds the shared CfgDBHelper; each method builds one SQL statement as a
 * string and returns the result of execSql.
 */
package com.nd.rj.common.recommend.atomoperation;

import com.nd.rj.common.recommend.dbreposit.CfgDBHelper;
import com.nd.rj.common.recommend.entity.NdSoftInfoExt;
import com.nd.rj.common.util.db.IDataBaseRef;

public class OperSoftwareRecommend {
	private static OperSoftwareRecommend mVersion = null;
	private String tableName = "software_recommend";

	private IDataBaseRef mDBHelper = null;

	private OperSoftwareRecommend() {
		mDBHelper = CfgDBHelper.getInstance();
	}

	public static OperSoftwareRecommend getInstance() {
		if (mVersion == null) {
			mVersion = new OperSoftwareRecommend();
		}
		return mVersion;
	}

	// 转义SQL字符串中的单引号
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// 更新或插入软件信息
	public int InsertOrUpdateSoftInfoExt(NdSoftInfoExt nssie) {

		// REPLACE inserts the row, or swaps out an existing one when it collides on a unique key,
		// so one call serves both insert and update; the column order here is the one
		// GetSoftInfoExt reads back by index.
		String s1 = "replace Into ";
		s1 += tableName;
			s1 += "(nSoftId,nAppVersoin,nAppId,sAppName,nSoftVersoin,sTypeName,nTypeSort,nSoftIdVersion,nSoftSort,nOptFlag,nPreviewPathFlag,nPreviewPathFlagTime,nIcoPathFlag,nIcoPathFlagTime,sShelves,nSoftInfoId,sSoftversion,sSoftName,sScompany,sPreviewPath,sPackageName,sIcoPath,sDsescribe,sLicense,sSoftUrl,fRating,nSoftInfoversion) values (";
			
			// Numbers are written bare and strings in single quotes after escape; a null string
			// from a getter is stored as the text null.
			s1 += " " + nssie.getSoftId() + " ,";
			s1 += " " + nssie.getAppVersoin() + " ,";
			s1 += " " + nssie.getAppId() + " ,";
			s1 += " '" + escape(nssie.getAppName()) + "' ,";
			s1 += " " + nssie.getSoftVersoin() + " ,";
			s1 += " '" + escape(nssie.getTypeName()) + "' ,";
			s1 += " " + nssie.getTypeSort() + " ,";
			s1 += " " + nssie.getSoftIdVersion() + " ,";
			s1 += " " + nssie.getSoftSort() + " ,";
			s1 += " " + nssie.getOptFlag() + " ,";
			s1 += " " + nssie.getPreviewPathFlag() + " ,";
			s1 += " " + nssie.getPreviewPathFlagTime() + " ,";
			s1 += " " + nssie.getIcoPathFlag() + " ,";
			s1 += " " + nssie.getIcoPathFlagTime() + " ,";
			s1 += " '" + escape(nssie.getShelves()) + "' ,";
			s1 += " " + nssie.getSoftInfoId() + " ,";
			s1 += " '" + escape(nssie.getStringSoftversion()) + "' ,";
			s1 += " '" + escape(nssie.getSoftName()) + "' ,";
			s1 += " '" + escape(nssie.getScompany()) + "' ,";
			s1 += " '" + escape(nssie.getPreviewPath()) + "' ,";
			s1 += " '" + escape(nssie.getPackageName()) + "' ,";
			s1 += " '" + escape(nssie.getIcoPath()) + "' ,";
			s1 += " '" + escape(nssie.getDsescribe()) + "' ,";
			s1 += " '" + escape(nssie.getLicense()) + "' ,";
			s1 += " '" + escape(nssie.getSoftUrl()) + "' ,";
			// The float goes in through its Java string form, e.g. 4.5f becomes 4.5.
			s1 += " " + nssie.getFRating() + " ,";
			// The last value carries no trailing comma, so a new column must be added before it
			// here and in the column list above.
			s1 += nssie.getSoftInfoversion() + " " ;
			s1 += " ) ";
			
		int ireturn =mDBHelper.execSql(s1);
		return ireturn;
	}

	// 根据软件信息ID删除某一软件
	public int DeleteSoftInfoExt(NdSoftInfoExt nssie) {
		// Deletes by nSoftId only; the other fields of the passed object are not used.
		String strsql = String.format("DELETE FROM %s WHERE nSoftId=%d",
				tableName, nssie.getSoftId());
		int ireturn = mDBHelper.execSql(strsql);
		return ireturn;
	}
	// 删除所有的应用推荐软件
	public int DeleteAllSoftInfoExt() {
		// Clears the whole table, whatever each row's nOptFlag.
		String strsql = String.format("DELETE FROM " + tableName);
		int ireturn = mDBHelper.execSql(strsql);
		return ireturn;
	}

}
