/*
 * Reads and writes the local organisation tables (units, departments, users, recently used people
 * and groups, avatar paths and bound-account records) through the IDataBaseRef obtained from
 * CfgDBHelper. Each method builds its SQL as a string and passes it to execSql or querySql. Text
 * values go through quote, which wraps them in single quotes and doubles any embedded quote, while
 * numeric fields are appended as bare text. Insert and update methods first derive the record's id
 * on the caller's object, then list columns and values in the same order. Query methods walk the
 * cursor from first to last row, filling caller-supplied lists or objects or adding Node children
 * for the organisation tree, and close the cursor in a finally block.
 */
package com.nd.rj.common.oap.atomoperation;

import android.database.Cursor;

import com.nd.rj.common.oap.dbreposit.CfgDBHelper;
import com.nd.rj.common.oap.entity.BindUser;
import com.nd.rj.common.oap.entity.OapDept;
import com.nd.rj.common.oap.entity.OapImage;
import com.nd.rj.common.oap.entity.OapUnit;
import com.nd.rj.common.oap.entity.OapUseGroup;
import com.nd.rj.common.oap.entity.OapUseUser;
import com.nd.rj.common.oap.entity.OapUser;
import com.nd.rj.common.oap.entity.OapUserExtend;
import com.nd.rj.common.oap.view.tree.Node;
import com.nd.rj.common.util.db.IDataBaseRef;

import java.util.ArrayList;

public class OperOap {
	/**
	 * Database handle used by every method; taken once from CfgDBHelper in the constructor.
	 */
	private IDataBaseRef mDBHelper;
	/**
	 * Instance handed out by getInstance, created on its first call.
	 */
	private static OperOap mAtom = null;

	public OperOap() {
		mDBHelper = CfgDBHelper.getInstance();
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards; objects
	 * built directly with the public constructor are not tracked here.
	 */
	public static OperOap getInstance() {
		if (null == mAtom) {
			mAtom = new OperOap();
		}
		return mAtom;
	}

	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value) {
		// A null value stays null, and Java string concatenation then turns it into the text null:
		// a null search key ends up as '%null%' in selectUserSearch.
		if (value == null) {
			return null;
		}
		// Doubling a single quote is how SQL writes a literal quote inside a quoted string: O'Neil
		// becomes O''Neil.
		return value.replace("'", "''");
	}

	/**
	 * 将值写成带单引号的SQL字符串常量，并转义其中的单引号
	 */
	private static String quote(Object value) {
		// String.valueOf turns null into the four letters null, so a null field is stored as the
		// string 'null' rather than SQL NULL. Examples: 12 becomes '12', and a'b becomes 'a''b'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * 新增人员信息
	 * 
	 * @param rec
	 * @return
	 */
	public int InsertUser(OapUser rec) {
		int nRet = 0;

		// The key is uid followed directly by depts, with no separator, and it is written back
		// into the caller's record: uid "12" with depts "5" gives "125". UpdateUser derives it the
		// same way, so both methods produce the same id for the same record.
		rec.id = rec.uid + rec.depts;
		
		// Each value string carries its own trailing comma except depts, the last one, so the
		// VALUES list closes without a stray comma.
		String id = " " + quote(rec.id) + ",";
		String uid = " " + quote(rec.uid) + ",";
		String uap_uid = " " + quote(rec.uap_uid) + ",";
		String username = quote(rec.username) + ",";
		String nickname = quote(rec.nickname) + ",";
		String workid = quote(rec.workid) + ",";
		// type and updatetime are appended unquoted, so their text form goes into the SQL as a
		// bare value; every other field is quoted.
		String type = rec.type + ",";
		String duty = quote(rec.duty) + ",";
		String telephone = quote(rec.telephone) + ",";
		String mobilephone = quote(rec.mobilephone) + ",";
		String email = quote(rec.email) + ",";
		String signature = quote(rec.signature) + ",";
		String updatetime = rec.updatetime + ", ";
		String unitid = quote(rec.unitid) + ", ";
		String unitname = quote(rec.unitname) + ", ";
		String spell1 = quote(rec.spell1) + ", ";
		String spell2 = quote(rec.spell2) + ", ";
		String depts = quote(rec.depts);

		StringBuffer sb = new StringBuffer();
		// The column names listed here and the value strings appended below must stay in the same
		// order, 18 of each, or values land in the wrong columns.
		sb.append("INSERT INTO TB_OAPUSER(");
		sb.append(" id ").append(",").toString();
		sb.append(" uid ").append(",").toString();
		sb.append(" uap_uid ").append(",").toString();
		sb.append(" username ").append(", ").toString();
		sb.append(" nickname ").append(",").toString();
		sb.append(" workid ").append(",").toString();
		sb.append(" type ").append(",").toString();
		sb.append(" duty ").append(",").toString();
		sb.append(" telephone ").append(",").toString();
		sb.append(" mobilephone ").append(",").toString();
		sb.append(" email ").append(",").toString();
		sb.append(" signature ").append(",").toString();
		sb.append(" updatetime ").append(",").toString();
		sb.append(" unitid ").append(", ").toString();
		sb.append(" unitname ").append(", ").toString();
		sb.append(" spell1 ").append(", ").toString();
		sb.append(" spell2 ").append(", ").toString();
		sb.append(" depts ");
		sb.append(") ");
		sb.append("VALUES( ").toString();

		sb.append(id).append(uid).append(uap_uid).append(username)
				.append(nickname).append(workid).append(type).append(duty)
				.append(telephone).append(mobilephone).append(email)
				.append(signature).append(updatetime).append(unitid)
				.append(unitname).append(spell1).append(spell2).append(depts);

		sb.append(" ) ");

		// The helper's result is returned unchanged.
		nRet = mDBHelper.execSql(sb.toString());
		return nRet;
	}

	/**
	 * 新增单位
	 */
	public int InsertUnit(OapUnit rec) {
		int nRet = 0;

		// The unit's id is set to its unitid on the caller's object before the statement is built.
		rec.id = rec.unitid;

		// id, unitid, parentid, unitcode, unittype, seq and updatetime are appended without quotes
		// and go into the SQL as bare values; the remaining fields go through quote.
		String id = rec.id + ",";
		String unitid = rec.unitid + ",";
		String parentid = rec.parentid + ",";
		String unitcode = rec.unitcode + ",";
		String intro = quote(rec.intro) + ",";
		String email = quote(rec.email) + ",";
		String name = quote(rec.name) + ",";
		String shortname = quote(rec.shortname) + ",";
		String unittype = " " + rec.unittype + ",";
		String master = quote(rec.master) + ",";
		String contact = quote(rec.contact) + ",";
		String telephone = quote(rec.telephone) + ",";
		String addr = quote(rec.addr) + ",";
		String postcode = quote(rec.postcode) + ", ";
		String fax = quote(rec.fax) + ", ";
		String site = quote(rec.site) + ", ";
		String seq = " " + rec.seq + " , ";
		String config = quote(rec.config) + ", ";
		String updatetime = rec.updatetime + " ";

		StringBuffer sb = new StringBuffer();
		// Plain INSERT. UpdateUnit sends the same column and value lists with REPLACE INTO
		// instead.
		sb.append("INSERT INTO TB_OAPUNIT(");
		sb.append("id").append(",").toString();
		sb.append(" unitid ").append(",").toString();
		sb.append(" parentid ").append(",").toString();
		sb.append(" unitcode ").append(", ").toString();
		sb.append(" intro ").append(",").toString();
		sb.append(" email ").append(",").toString();
		sb.append(" name ").append(",").toString();
		sb.append(" shortname ").append(",").toString();
		sb.append(" unittype ").append(",").toString();
		sb.append(" master ").append(",").toString();
		sb.append(" contact ").append(",").toString();
		sb.append(" telephone ").append(",").toString();
		sb.append(" addr ").append(",").toString();
		sb.append(" postcode ").append(", ").toString();
		sb.append(" fax ").append(", ").toString();
		sb.append(" site ").append(", ").toString();
		sb.append(" seq ").append(" , ").toString();
		sb.append(" config ").append(", ").toString();
		sb.append(" updatetime ").toString();
		sb.append(") ");
		sb.append("VALUES( ").toString();
		// Value strings follow the column order above; updatetime comes last and has no trailing
		// comma.
		sb.append(id).append(unitid).append(parentid).append(unitcode)
				.append(intro).append(email).append(name).append(shortname)
				.append(unittype).append(master).append(contact)
				.append(telephone).append(addr).append(postcode).append(fax)
				.append(site).append(seq).append(config).append(updatetime);

		sb.append(" ) ");

		nRet = mDBHelper.execSql(sb.toString());
		return nRet;
	}

	/**
	 * 新增机构
	 */
	public int InsertDept(OapDept rec) {
		int nRet = 0;

		// The department key joins deptid and unitid with an underscore: deptid "3" in unit "10"
		// gives "3_10".
		rec.id = rec.deptid + "_" + rec.unitid;

		String id = " " + quote(rec.id) + ",";
		String deptid = " " + quote(rec.deptid) + ",";
		String deptname = quote(rec.deptname) + ",";
		String unitid = quote(rec.unitid) + ",";
		String shortname = quote(rec.shortname) + ",";
		String parent_id = quote(rec.parent_id) + ",";
		String gid = quote(rec.gid) + ",";
		// subcount, usercount and updatetime are appended as bare values; the other fields are
		// quoted.
		String subcount = rec.subcount + ",";
		String usercount = rec.usercount + ",";
		String oaporgid = quote(rec.oaporgid) + ", ";
		String updatetime = rec.updatetime + " ";

		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO TB_OAPDEPT(");
		sb.append("id").append(",").toString();
		sb.append(" deptid ").append(",").toString();
		sb.append(" deptname ").append(", ").toString();
		sb.append(" unitid ").append(",").toString();
		sb.append(" shortname ").append(",").toString();
		sb.append(" parent_id ").append(",").toString();
		sb.append(" gid ").append(",").toString();
		sb.append(" subcount ").append(",").toString();
		sb.append(" usercount ").append(",").toString();
		sb.append(" oaporgid ").append(", ").toString();
		sb.append(" updatetime ").toString();
		sb.append(") ");
		sb.append("VALUES( ").toString();

		// Eleven values in the same order as the eleven columns listed above.
		sb.append(id).append(deptid).append(deptname).append(unitid)
				.append(shortname).append(parent_id).append(gid)
				.append(subcount).append(usercount).append(oaporgid)
				.append(updatetime);

		sb.append(" ) ");

		nRet = mDBHelper.execSql(sb.toString());
		return nRet;
	}

	/**
	 * 更新单位
	 */
	public int UpdateUnit(OapUnit rec) {
		int nRet = 0;

		// Same id rule and value strings as InsertUnit.
		rec.id = rec.unitid;

		String id = rec.id + ",";
		String unitid = rec.unitid + ",";
		String parentid = rec.parentid + ",";
		String unitcode = rec.unitcode + ",";
		String intro = quote(rec.intro) + ",";
		String email = quote(rec.email) + ",";
		String name = quote(rec.name) + ",";
		String shortname = quote(rec.shortname) + ",";
		String unittype = " " + rec.unittype + ",";
		String master = quote(rec.master) + ",";
		String contact = quote(rec.contact) + ",";
		String telephone = quote(rec.telephone) + ",";
		String addr = quote(rec.addr) + ",";
		String postcode = quote(rec.postcode) + ", ";
		String fax = quote(rec.fax) + ", ";
		String site = quote(rec.site) + ", ";
		String seq = " " + rec.seq + " , ";
		String config = quote(rec.config) + ", ";
		String updatetime = rec.updatetime + " ";

		StringBuffer sb = new StringBuffer();
		// SQLite's REPLACE INTO deletes any existing row that conflicts on a unique or primary key
		// and then inserts this one, so one call both adds new units and overwrites existing ones.
		sb.append("REPLACE INTO TB_OAPUNIT(");
		sb.append("id").append(",").toString();
		sb.append(" unitid ").append(",").toString();
		sb.append(" parentid ").append(",").toString();
		sb.append(" unitcode ").append(", ").toString();
		sb.append(" intro ").append(",").toString();
		sb.append(" email ").append(",").toString();
		sb.append(" name ").append(",").toString();
		sb.append(" shortname ").append(",").toString();
		sb.append(" unittype ").append(",").toString();
		sb.append(" master ").append(",").toString();
		sb.append(" contact ").append(",").toString();
		sb.append(" telephone ").append(",").toString();
		sb.append(" addr ").append(",").toString();
		sb.append(" postcode ").append(", ").toString();
		sb.append(" fax ").append(", ").toString();
		sb.append(" site ").append(", ").toString();
		sb.append(" seq ").append(" , ").toString();
		sb.append(" config ").append(", ").toString();
		sb.append(" updatetime ").toString();
		sb.append(") ");
		sb.append("VALUES( ").toString();
		sb.append(id).append(unitid).append(parentid).append(unitcode)
				.append(intro).append(email).append(name).append(shortname)
				.append(unittype).append(master).append(contact)
				.append(telephone).append(addr).append(postcode).append(fax)
				.append(site).append(seq).append(config).append(updatetime);

		sb.append(" ) ");

		nRet = mDBHelper.execSql(sb.toString());
		return nRet;
	}

	/**
	 * 更新机构
	 */
	public int UpdateDept(OapDept rec) {
		int nRet = 0;

		// This key joins deptid, oaporgid and unitid with underscores: deptid "3", oaporgid "8"
		// and unitid "10" give "3_8_10".
		rec.id = rec.deptid + "_" + rec.oaporgid + "_" + rec.unitid;

		String id = " " + quote(rec.id) + ",";
		String deptid = " " + quote(rec.deptid) + ",";
		String deptname = quote(rec.deptname) + ",";
		String unitid = quote(rec.unitid) + ",";
		String shortname = quote(rec.shortname) + ",";
		String parent_id = quote(rec.parent_id) + ",";
		String gid = quote(rec.gid) + ",";
		String subcount = rec.subcount + ",";
		String usercount = rec.usercount + ",";
		String oaporgid = quote(rec.oaporgid) + ", ";
		String updatetime = rec.updatetime + " ";

		StringBuffer sb = new StringBuffer();
		// REPLACE INTO replaces a row that clashes on a unique or primary key and inserts
		// otherwise; the columns match InsertDept.
		sb.append("REPLACE INTO TB_OAPDEPT(");
		sb.append("id ").append(",").toString();
		sb.append(" deptid ").append(",").toString();
		sb.append(" deptname ").append(", ").toString();
		sb.append(" unitid ").append(",").toString();
		sb.append(" shortname ").append(",").toString();
		sb.append(" parent_id ").append(",").toString();
		sb.append(" gid ").append(",").toString();
		sb.append(" subcount ").append(",").toString();
		sb.append(" usercount ").append(",").toString();
		sb.append(" oaporgid ").append(", ").toString();
		sb.append(" updatetime ").toString();
		sb.append(") ");
		sb.append("VALUES( ").toString();

		sb.append(id).append(deptid).append(deptname).append(unitid)
				.append(shortname).append(parent_id).append(gid)
				.append(subcount).append(usercount).append(oaporgid)
				.append(updatetime);

		sb.append(" ) ");

		nRet = mDBHelper.execSql(sb.toString());
		return nRet;
	}

	/**
	 * 更新人员信息
	 * 
	 * @param rec
	 * @return
	 */
	public int UpdateUser(OapUser rec) {
		int nRet = 0;

		// Same key rule as InsertUser: uid followed directly by depts.
		rec.id = rec.uid + rec.depts;

		String id = " " + quote(rec.id) + ",";
		String uid = " " + quote(rec.uid) + ",";
		String uap_uid = " " + quote(rec.uap_uid) + ",";
		String username = quote(rec.username) + ",";
		String nickname = quote(rec.nickname) + ",";
		String workid = quote(rec.workid) + ",";

		String type = rec.type + ",";
		String duty = quote(rec.duty) + ",";
		String telephone = quote(rec.telephone) + ",";
		String mobilephone = quote(rec.mobilephone) + ",";
		String email = quote(rec.email) + ",";
		String signature = quote(rec.signature) + ",";
		String updatetime = rec.updatetime + ", ";
		String unitid = quote(rec.unitid) + ", ";
		String unitname = quote(rec.unitname) + ", ";
		String spell1 = quote(rec.spell1) + ", ";
		String spell2 = quote(rec.spell2) + ", ";
		String depts = quote(rec.depts);

		StringBuffer sb = new StringBuffer();
		// REPLACE INTO with the same 18 columns as InsertUser, so an existing row that clashes on
		// a key is overwritten.
		sb.append("REPLACE INTO TB_OAPUSER(");
		sb.append(" id ").append(",").toString();
		sb.append(" uid ").append(",").toString();
		sb.append(" uap_uid ").append(",").toString();
		sb.append(" username ").append(", ").toString();
		sb.append(" nickname ").append(",").toString();
		sb.append(" workid ").append(",").toString();
		sb.append(" type ").append(",").toString();
		sb.append(" duty ").append(",").toString();
		sb.append(" telephone ").append(",").toString();
		sb.append(" mobilephone ").append(",").toString();
		sb.append(" email ").append(",").toString();
		sb.append(" signature ").append(",").toString();
		sb.append(" updatetime ").append(",").toString();
		sb.append(" unitid ").append(", ").toString();
		sb.append(" unitname ").append(", ").toString();
		sb.append(" spell1 ").append(", ").toString();
		sb.append(" spell2 ").append(", ").toString();
		sb.append(" depts ");
		sb.append(") ");
		sb.append("VALUES( ").toString();

		sb.append(id).append(uid).append(uap_uid).append(username)
				.append(nickname).append(workid).append(type).append(duty)
				.append(telephone).append(mobilephone).append(email)
				.append(signature).append(updatetime).append(unitid)
				.append(unitname).append(spell1).append(spell2).append(depts);

		sb.append(" ) ");

		nRet = mDBHelper.execSql(sb.toString());
		return nRet;
	}

	/**
	 * 提取所有单位
	 * 
	 * @param schList
	 * @return
	 */
	public int selectUnit(ArrayList<OapUnit> schList) {
		int nRet = 0;

		// The constant 1=1 lets any further condition start with "and". Here nothing follows, so
		// every unit row is returned, newest updatetime first.
		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";

		sqlWhere += " order by updatetime desc ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapunit ");
		sb.append(sqlWhere);

		// Rows are appended after whatever schList already holds. The method returns 0 whether or
		// not anything was found.
		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			// An empty result or a null cursor leaves the list unchanged.
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUnit rec = new OapUnit();
					rec.LoadFormCursor(cur);
					schList.add(rec);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}

	/**
	 * OAPID提取人员
	 * 
	 * @param oapid
	 * @return
	 */
	public OapUser selectUserByOapId(String oapid) {
		OapUser rec = null;

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";

		sqlWhere += " and ";
		// The oapid argument is matched against the uid column.
		sqlWhere += " uid=" + quote(oapid) + " ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapuser ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			// A new OapUser replaces rec on each row, so with several matches the last row read is
			// returned. null means no row matched or the cursor was null.
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					rec = new OapUser();
					rec.LoadFormCursor(cur);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return rec;
	}

	/**
	 * 根据单位id提取人员
	 */
	public int selectUserByUnit(ArrayList<OapUser> userList, long unitid) {
		int nRet = 0;

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		// Only users whose uap_uid is set and non-zero are listed.
		sqlWhere += " and u.uap_uid<>0 and u.uap_uid is not null";
		sqlWhere += " and ";
		// Each user is joined to its unit so the unit's name comes back as unitname. The long
		// unitid is written inside quotes: 10 becomes '10'.
		sqlWhere += " u.unitid=" + "'" + unitid + "' and n.unitid = u.unitid ";
		sqlWhere += " order by u.updatetime desc ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT *,n.name as unitname from tb_oapuser u,tb_oapunit n ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUser rec = new OapUser();
					rec.LoadFormCursor(cur);
					userList.add(rec);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}

	/**
	 * 以unitid提取单位信息
	 * 
	 * @param id
	 * @return
	 */
	public int selectDeptById(String id, OapUnit rec) {

		// Reads tb_oapunit rows whose unitid equals id into the caller's rec. Each row overwrites
		// the previous one, so with several matches the row with the oldest updatetime, read last,
		// is what remains. rec is left as passed when nothing matches.
		int nRet = 0;

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		sqlWhere += " and ";
		sqlWhere += " unitid=" + quote(id) + " ";
		sqlWhere += " order by updatetime desc ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapunit ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {

					rec.LoadFormCursor(cur);
					cur.moveToNext();

				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}

	/**
	 * 提取所有部门
	 * 
	 * @param schList
	 * @return
	 */
	public int selectDept(ArrayList<OapDept> schList) {
		int nRet = 0;

		// Every department row, newest updatetime first, appended to schList.
		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		sqlWhere += " order by updatetime desc ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapdept ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapDept rec = new OapDept();
					rec.LoadFormCursor(cur);
					schList.add(rec);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}
	
	/**
	 * 根据unitid提取部门
	 * @param schList
	 * @param unitid
	 * @return
	 */
	public int selectDeptByUnitId(ArrayList<OapDept> schList ,String unitid) {
		int nRet = 0;

		// Departments of a single unit; the unitid is quoted and ordered by updatetime descending.
		String sqlWhere =String.format(" where  unitid= %s order by updatetime desc ", quote(unitid));

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapdept ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapDept rec = new OapDept();
					rec.LoadFormCursor(cur);
					schList.add(rec);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}

	/**
	 * 查询绑定表中是否存在该oapId与uid的记录
	 * 
	 * @param oapId
	 * @param uid
	 * @return
	 */
	public boolean selectUserById(long oapId, long uid) {
		// Existence check on TB_BINDUSER by both oap_id and uid; InsertBindUser calls it to avoid
		// a duplicate row. Both longs are written as quoted literals, for example '42'.
		boolean isEx = false;
		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		sqlWhere += " and ";
		sqlWhere += " oap_id=" + "'" + oapId + "'";
		sqlWhere += " and ";
		sqlWhere += " uid=" + "'" + uid + "' ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from TB_BINDUSER ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				// Any row at all counts as present; no column is read.
				isEx = true;
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return isEx;
	}

	// //////////////////////////////////////////////////////////////////
	// - 组织架构树的扩展查询操作
	/**
	 * 提取所有单位作为树节点
	 * 
	 * @param nodeList
	 *            存放结果的节点列表
	 * @return
	 */
	public int selectUnitExtend(ArrayList<Node> nodeList) {
		// Each unit becomes a Node whose id and value are its unitid and whose text is its name.
		// These top-level nodes get no parent and no type.
		int nRet = 0;

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";

		sqlWhere += " order by updatetime desc ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapunit ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());

		try {

			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUnit rec = new OapUnit();
					rec.LoadFormCursor(cur);

					Node unitNode = new Node();
					unitNode.setId(String.valueOf(rec.unitid));
					unitNode.setText(rec.name);
					unitNode.setValue(String.valueOf(rec.unitid));

					nodeList.add(unitNode);

					cur.moveToNext();

				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}

		return nRet;
	}

	/**
	 * 提取单位-从父单位中找出其所有子单位
	 * 
	 * @param parentNode
	 *            父节点
	 * @return
	 */
	public int selectUnitChildExtend(Node parentNode) {
		int nRet = 0;

		String sqlWhere = "";
		// The children of a unit node are the units whose parentid equals that node's id.
		sqlWhere = String.format(
				" where parentid=%s  order by updatetime desc ",
				quote(parentNode.getId()));

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapunit ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {

			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUnit rec = new OapUnit();
					rec.LoadFormCursor(cur);

					Node unitNode = new Node();
					unitNode.setId(String.valueOf(rec.unitid));
					unitNode.setParent(parentNode);
					unitNode.setPid(parentNode.getId());
					unitNode.setText(rec.name);
					unitNode.setValue(String.valueOf(rec.unitid));
					// Type 0 marks a unit node. Department and group nodes use 1, and user nodes
					// use 2.
					unitNode.setType(0);

					parentNode.add(unitNode);

					cur.moveToNext();

				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}

		return nRet;
	}

	/**
	 * 提取部门-从父部门中找出其所有子部门
	 * 
	 * @param parentNode
	 *            父节点
	 * @return
	 */
	public int selectDeptExtend(Node parentNode) {
		int nRet = 0;

		String sqlWhere = "";
		// Children must match both the parent's id and the unitid stored on the parent node, so
		// parentNode.getUnitid() has to be set. The department nodes built here and in
		// selectDeptByUnitExtend set it.
		sqlWhere = String
				.format(" where parent_id=%s and unitid=%s  order by updatetime desc ",
						quote(parentNode.getId()), quote(parentNode.getUnitid()));

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapdept ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {

			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapDept rec = new OapDept();
					rec.LoadFormCursor(cur);

					Node deptNode = new Node();
					deptNode.setId(rec.deptid);
					deptNode.setValue(rec.deptid);

					deptNode.setParent(parentNode);
					deptNode.setPid(parentNode.getId());

					deptNode.setUnitid(rec.unitid);

					// Both the child and the parent are flagged as having users as soon as a child
					// department exists, before any users are looked up.
					deptNode.setHasUser(true);
					parentNode.setHasUser(true); // 至少有一个部门

					deptNode.setText(rec.deptname);

					// A checked parent passes its check down to each new child. An unchecked
					// parent leaves the child in its default state.
					if (parentNode.isChecked()) {
						deptNode.setChecked(true);
					}

					deptNode.setType(1);
					parentNode.add(deptNode);

					cur.moveToNext();

				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}

		return nRet;
	}

	/**
	 * 提取部门-从父单位中找出其所有顶级部门
	 * 
	 * @param parentNode
	 *            父节点
	 * @return
	 */
	public int selectDeptByUnitExtend(Node parentNode) {
		int nRet = 0;

		// Top-level departments are those with parent_id '0' whose unitid equals the parent node's
		// id. parentNode is therefore a unit node like those built by selectUnitExtend or
		// selectUnitChildExtend.
		String sqlWhere = "";

		// 提取单位下的顶级部门
		sqlWhere = String
				.format(" where unitid=%s and parent_id='0'  order by updatetime desc ",
						quote(parentNode.getId()));

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapdept ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {

			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapDept rec = new OapDept();
					rec.LoadFormCursor(cur);

					// Unlike selectDeptExtend, this does not set the hasUser flag on either node.
					Node deptNode = new Node();
					deptNode.setId(rec.deptid);

					deptNode.setParent(parentNode);
					deptNode.setPid(parentNode.getId());

					deptNode.setText(rec.deptname);
					deptNode.setValue(rec.deptid);

					if (parentNode.isChecked()) { // 设置所有孩子数据选中
						deptNode.setChecked(true);
					}

					// The row's unitid is stored on the node so that selectDeptExtend and
					// selectUserExtend can filter this node's children by it.
					deptNode.setUnitid(rec.unitid);
					deptNode.setType(1);

					parentNode.add(deptNode);

					cur.moveToNext();

				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}

		return nRet;
	}

	/**
	 * 提取用户-从父部门中找出其下属的所有人员
	 * 
	 * @param parentNode
	 *            父节点
	 * @return
	 */
	public int selectUserExtend(Node parentNode, ArrayList<OapUser> userList) {
		int nRet = 0;

		// Users of a department node must have depts equal to the node id and unitid equal to its
		// stored unitid. Rows with uap_uid 0 are skipped.
		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		// 过滤员工id为0的数据
		sqlWhere += " and uap_uid<>0 ";
		sqlWhere += " and ";
		sqlWhere += " depts=" + quote(parentNode.getId());
		sqlWhere += " and ";
		sqlWhere += " unitid=" + quote(parentNode.getUnitid()) + " ";
		sqlWhere += " order by updatetime desc ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapuser ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUser rec = new OapUser();
					rec.LoadFormCursor(cur);

					Node user = new Node();
					user.setId(rec.uid);
					user.setValue(rec.uid);

					// A user is pre-checked when its uid appears in userList or when the parent
					// node is checked. Each listed entry needs a non-null uid because equals is
					// called on it.
					if (!userList.isEmpty()) { // 设置列表回显
						for (OapUser oapuser : userList) {
							if (oapuser.uid.equals(user.getId())) {
								user.setChecked(true);
							}
						}
					}
					if (parentNode.isChecked()) { // 设置所有孩子数据选中
						user.setChecked(true);
					}

					user.setUap_uid(rec.uap_uid);
					// pid is the department node's id, and unitid is copied from the row.
					user.setPid(parentNode.getId());// 记录用户雇员的部门ID
					user.setUnitid(rec.unitid);// 记录用户雇佣的单位ID
					user.setParent(parentNode);
					user.setType(2);
					user.setText(rec.username);

					// The parent is flagged once at least one user row is added.
					parentNode.setHasUser(true);

					parentNode.add(user);

					cur.moveToNext();

				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}

		return nRet;
	}

	/**
	 * 提取用户-从部门中找出其下属的所有人员
	 * 
	 * @param deptid
	 *            部门id
	 * @return
	 */
	public int selectUserExtend(ArrayList<OapUserExtend> userList,
			String deptid) {
		int nRet = 0;

		// Same filter as the Node overload except there is no unitid condition. Rows are loaded as
		// OapUserExtend and appended to userList.
		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		// 过滤员工id为0的数据
		sqlWhere += " and uap_uid<>0 ";
		sqlWhere += " and ";
		sqlWhere += " depts=" + quote(deptid);

		sqlWhere += " order by updatetime desc ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapuser ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUserExtend rec = new OapUserExtend();
					rec.LoadFormCursor(cur);

					userList.add(rec);

					cur.moveToNext();

				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}

		return nRet;
	}

	/**
	 * 搜索人员，已选中的人员type置为-1
	 * 
	 * @param userList
	 *            存放搜索结果
	 * @param key
	 *            关键字
	 * @param unitid
	 *            单位id，大于0时按单位过滤
	 * @param chooosedusers
	 *            已选中的人员
	 * @return
	 */
	public int selectUserSearch(ArrayList<OapUser> userList, String key,
			long unitid, ArrayList<OapUser> chooosedusers) {
		int nRet = 0;

		// Only single quotes are doubled. The key is wrapped in % on both sides so it matches
		// anywhere in username, spell1 or spell2: key "zh" gives like '%zh%'.
		String safeKey = escapeSql(key);

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapuser ");
		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		// 过滤员工id为0的数据
		sqlWhere += " and uap_uid<>0 ";
		sqlWhere += " and ";
		sqlWhere += " ( username like " + "'%" + safeKey + "%'  or spell1 like '%"
				+ safeKey + "%'  or spell2 like '%" + safeKey + "%') ";

		// A unitid of 0 or below means no unit filter. A positive value is appended as a bare
		// number, for example "and unitid = 10".
		if (unitid > 0) {
			sqlWhere += " and unitid = " + unitid;
		}

		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUser rec = new OapUser();
					rec.LoadFormCursor(cur);
					// Each hit whose uid matches an already chosen user gets type -1, so the
					// caller can tell chosen users apart. chooosedusers must not be null, and
					// rec.uid must be non-null for equals.
					for (OapUser user : chooosedusers) {
						if (rec.uid.equals(user.uid)) {
							rec.type = -1;
						}
					}

					userList.add(rec);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}

		return nRet;
	}

	public int del(String deptid) {
		StringBuffer sb = new StringBuffer();
		String sqlWhere = "";
		// Removes every department row with this deptid, whatever its unit.
		sqlWhere = String.format(" where  deptid= %s", quote(deptid));
		sb.append("delete  from tb_oapdept");
		sb.append(sqlWhere);

		return mDBHelper.execSql(sb.toString());
	}

	public int deluser(String deptid) {
		StringBuffer sb = new StringBuffer();
		String sqlWhere = "";
		// Removes the users whose depts value equals deptid.
		sqlWhere = String.format(" where  depts= %s", quote(deptid));
		sb.append("delete  from tb_oapuser");
		sb.append(sqlWhere);

		return mDBHelper.execSql(sb.toString());
	}

	/**
	 * 查找使用
	 * */
	public int selectUseUser(OapUseUser rec) {
		int nRet = 0;

		// Looks up the tb_oap_tmpuser row with this oapid and type 0 and loads it into rec.
		// Returns 1 when at least one row was found and 0 otherwise.
		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";

		sqlWhere += " and ";
		sqlWhere += " oapid=" + quote(rec.oapid) + " and type=0   ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oap_tmpuser ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					rec.LoadFormCursor(cur);
					// With several matches, rec ends up holding the last row read.
					nRet = 1;
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}

	/**
	 * 查找使用
	 * */
	public int selectUseGroup(OapUseGroup rec) {
		int nRet = 0;

		// Same pattern for tb_oap_tmpgroup matched by groupid; 1 means rec was loaded.
		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";

		sqlWhere += " and ";
		sqlWhere += " groupid=" + quote(rec.groupid) + " and type=0  ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oap_tmpgroup ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					rec.LoadFormCursor(cur);
					nRet = 1;
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}

	/**
	 * 更新使用的部门
	 * 
	 * @param rec
	 * @return
	 */
	public int UpdateUseGroup(OapUseGroup rec) {
		int nRet = 0;

		// Placeholder groups are skipped and 0 is returned: groupid "null_null" or "0", or an
		// empty groupname. groupid and groupname must be non-null because equals is called on
		// them.
		if (rec.groupid.equals("null_null") || rec.groupname.equals("")
				|| rec.groupid.equals("0")) {
			return nRet;
		}

		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE tb_oap_tmpgroup SET ");

		// groupid is set to the same value the row is matched by, so only oaporgid and use
		// actually change. use is written unquoted.
		sb.append(" groupid  = ").append(quote(rec.groupid)).append(" ,");
		sb.append(" oaporgid       =").append(quote(rec.oaporgid)).append(",");
		sb.append(" use           =").append(rec.use).append(" ");
		sb.append(" WHERE groupid=").append(quote(rec.groupid)).append(" and type=0");

		nRet = mDBHelper.execSql(sb.toString());
		return nRet;
	}

	/**
	 * 新增OAP部门
	 */
	public int InsertUseGroup(OapUseGroup rec) {
		int nRet = 0;

		// Same guard as UpdateUseGroup, except that groupid "0" is not rejected here.
		if (rec.groupid.equals("null_null") || rec.groupname.equals("")) {
			return nRet;
		}

		String groupid = " " + quote(rec.groupid) + ",";
		String oaporgid = " " + quote(rec.oaporgid) + ",";
		String groupname = quote(rec.groupname) + ",";
		String use = "" + rec.use;

		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO tb_oap_tmpgroup(");
		sb.append(" groupid ").append(",").toString();
		sb.append(" oaporgid").append(" ,").toString();
		sb.append(" groupname").append(" , ").toString();
		sb.append(" type").append(" ,").toString();
		sb.append(" use").append(" ) VALUES( ").toString();
		// type is fixed to 0, the value every tmp-table query and update filters on.
		sb.append(groupid).append(oaporgid).append(groupname).append("0,")
				.append(use).append(" ) ");

		nRet = mDBHelper.execSql(sb.toString());
		return nRet;
	}

	/**
	 * 更新OAP人员信息
	 * 
	 * @param rec
	 * @return
	 */
	public int UpdateUseUser(OapUseUser rec) {

		// There is no placeholder guard here. oapid is both set and matched, so uap_uid, oaporgid,
		// username and use are what change; use is unquoted.
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE tb_oap_tmpuser SET ");

		sb.append(" oapid  = ").append(quote(rec.oapid)).append(" ,");
		sb.append(" uap_uid     =").append(quote(rec.uap_uid)).append(",");
		sb.append(" oaporgid       =").append(quote(rec.oaporgid)).append(",");
		sb.append(" username            =").append(quote(rec.username)).append(",");
		sb.append(" use           =").append(rec.use).append(" ");
		sb.append(" WHERE oapid=").append(quote(rec.oapid)).append(" and type=0 ");
		return mDBHelper.execSql(sb.toString());
	}

	/**
	 * 新增OAP人员信息
	 * 
	 * @param rec
	 * @return
	 */
	public int InsertUseUser(OapUseUser rec) {
		int nRet = 0;

		String oapid = " " + quote(rec.oapid) + ",";
		String uap_uid = " " + quote(rec.uap_uid) + ",";
		String parentid = " " + quote(rec.parentid) + ",";
		String oaporgid = " " + quote(rec.oaporgid) + ",";
		String username = quote(rec.username) + ",";
		String use = "" + rec.use;

		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO tb_oap_tmpuser(");
		sb.append(" oapid ").append(",").toString();
		sb.append(" uap_uid").append(" ,").toString();
		sb.append(" parentid").append(" ,").toString();
		sb.append(" oaporgid").append(" ,").toString();
		sb.append(" username").append(" , ").toString();
		sb.append(" type").append(" , ").toString();
		sb.append(" use").append(" ) VALUES( ").toString();
		// parentid is stored so that selectUseUserForTree can later attach this row under the
		// group node with that id.
		sb.append(oapid).append(uap_uid).append(parentid).append(oaporgid)
				.append(username).append("0,").append(use).append(" ) ");

		nRet = mDBHelper.execSql(sb.toString());
		return nRet;
	}

	/**
	 * 提取使用部门
	 * 
	 * @param parent
	 *            父节点
	 * @return
	 */
	public int selectUseGroupForTree(Node parent) {
		int nRet = 0;

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		// Leaves out the same placeholder ids and empty names that UpdateUseGroup rejects, and
		// lists the highest use value first.
		sqlWhere += " and groupid<>'null_null' and groupname<>'' and groupid<>'0' and type=0 ";
		sqlWhere += " order by use desc ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oap_tmpgroup ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());

		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUseGroup rec = new OapUseGroup();
					rec.LoadFormCursor(cur);

					Node node = new Node();
					node.setId(rec.groupid);
					node.setValue(rec.groupid);
					node.setText(rec.groupname);
					// Type 1, as for department nodes; no unitid is set on these nodes.
					node.setType(1);
					node.setParent(parent);

					parent.add(node);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}

	/**
	 * 提取使用人员
	 * */
	public int selectUseUserForTree(Node parent, ArrayList<OapUser> mUserList) {
		int nRet = 0;

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		// Rows are matched on a parentid equal to the group node's id, restricted to type 0.
		sqlWhere += " and parentid=" + quote(parent.getId())
				+ " and type=0  ";
		sqlWhere += " order by use desc ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oap_tmpuser ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUseUser rec = new OapUseUser();
					rec.LoadFormCursor(cur);
					Node node = new Node();
					node.setId(rec.oapid);
					node.setValue(rec.oapid);
					node.setUap_uid(rec.uap_uid);
					node.setText(rec.username);
					node.setType(2);

					// A node is pre-checked when a uid in mUserList equals the row's oapid.
					// Entries need a non-null uid.
					for (OapUser user : mUserList) {
						if (user.uid.equals(rec.oapid)) {
							node.setChecked(true);
						}
					}
					node.setParent(parent);
					parent.add(node);

					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}

	/**
	 * 以人员名称搜索其所在部门
	 * */
	public int searchGroupForTree(Node parent, String name) {
		int nRet = 0;

		String sqlWhere = " where ";
		// Joins departments with the users whose depts and unitid match. name is used as the LIKE
		// pattern as given, with quotes doubled but no % added, so partial matches need the
		// caller's own wildcards. Each matching user yields one row, so a department with two
		// matching users is added twice.
		sqlWhere += "   1=1 ";
		// 过滤员工id为0的数据
		sqlWhere += " and u.uap_uid<>0 and type=0 and u.depts=d.deptid and u.unitid=d.unitid and u.username like "
				+ "'" + escapeSql(name) + "' " + "  ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT d.* from tb_oapdept d ,tb_oapuser u");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());

		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUseGroup rec = new OapUseGroup();
					// The department columns are read through OapUseGroup.LoadFormCursor, and its
					// groupid and groupname become the node's id, value and text.
					rec.LoadFormCursor(cur);

					Node node = new Node();
					node.setId(rec.groupid);
					node.setValue(rec.groupid);
					node.setText(rec.groupname);
					node.setType(1);

					node.setParent(parent);

					parent.add(node);

					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}

		return nRet;

	}

	/**
	 * 提取使用人员
	 * */
	public int selectUseUser(ArrayList<OapUseUser> useList) {
		int nRet = 0;

		// Every tmp user of type 0, highest use first, appended to useList.
		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		sqlWhere += " and  type=0  ";
		sqlWhere += " order by use desc ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oap_tmpuser ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUseUser rec = new OapUseUser();
					rec.LoadFormCursor(cur);

					useList.add(rec);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}

	/**
	 * 查询更新头像
	 */
	public int selectImageById(OapImage rec) {
		int nRet = 0;

		String sqlWhere = "";
		// The avatar row for rec.uid is loaded into rec. If no row exists, rec is left as passed.
		sqlWhere = String.format(" where  uid= %s  ", quote(rec.uid));

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oap_image ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					rec.LoadFormCursor(cur);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}

	/**
	 * 更新头像
	 */
	public int InsertImage(OapImage rec) {
		int nRet = 0;
		String uid = " " + quote(rec.uid) + ",";
		String path = " " + quote(rec.path) + ",";
		String updatetime = " " + rec.updatetime;

		StringBuffer sb = new StringBuffer();
		// SQLite's INSERT OR REPLACE deletes a row that conflicts on a unique or primary key
		// before inserting. updatetime is written as a bare value.
		sb.append("INSERT OR REPLACE INTO tb_oap_image(");
		sb.append(" uid ").append(",").toString();
		sb.append(" path ").append(" , ").toString();
		sb.append(" updatetime ").toString();
		sb.append(") ");
		sb.append("VALUES( ").toString();

		sb.append(uid).append(path).append(updatetime);
		sb.append(" ");
		sb.append(" ) ");

		nRet = mDBHelper.execSql(sb.toString());
		return nRet;
	}

	/**
	 * 以部门id提取部门名
	 * */
	public String selectGroupById(String id) {
		String name = "";

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		sqlWhere += " and ";
		// Matches on deptid alone across all units. Returns the deptname of the last matching row,
		// or "" when there is none.
		sqlWhere += " deptid=" + quote(id) + "  ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT deptname from tb_oapdept ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					name = cur.getString(cur.getColumnIndex("deptname"));
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return name;
	}

	/**
	 * 机构为0添加信息
	 * */
	public String selectUserByRoot(Node parentNode, String unitid,
			ArrayList<OapUser> userList) {
		String name = "";

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		// Users attached directly to a unit have depts '0'. Only those in the given unit with a
		// non-null, non-zero uap_uid are added.
		sqlWhere += " and uap_uid<>0  and uap_uid is not null and ";
		sqlWhere += " unitid=" + quote(unitid) + " ";
		sqlWhere += " and depts = '0'  ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_oapuser ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					OapUser rec = new OapUser();
					rec.LoadFormCursor(cur);

					Node user = new Node();
					user.setId(rec.uid);
					user.setValue(rec.uid);

					// Pre-checking follows the same rule as selectUserExtend, except that a
					// checked parent is not inherited here.
					if (!userList.isEmpty()) { // 设置列表回显
						for (OapUser oapuser : userList) {
							if (oapuser.uid.equals(user.getId())) {
								user.setChecked(true);
							}
						}
					}
					user.setUap_uid(rec.uap_uid);
					// pid is the unitid because these users belong to no department.
					user.setPid(unitid);// 以单位ID作为父ID
					user.setUnitid(rec.unitid);// 记录用户雇佣的单位ID
					user.setParent(parentNode);
					user.setType(2);
					user.setText(rec.username);
					parentNode.setHasUser(true);

					parentNode.add(user);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}

		// Always returns the empty string; the results go into parentNode.
		return name;

	}

	/**
	 * 以oapid提取单位id
	 * */
	public String selectUnitidByOapid(String name) {
		String id = "";

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		sqlWhere += " and ";
		// The name parameter holds the uid to look up. Returns the unitid of the last matching
		// row, or "" when there is none.
		sqlWhere += " uid=" + quote(name) + "  ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT unitid from tb_oapuser ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					id = cur.getString(cur.getColumnIndex("unitid"));
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return id;
	}

	/**
	 * OAPID提取按绑定的单位id
	 * */
	public String selectBindUnitidByOapid(String name) {
		String id = "";

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";
		sqlWhere += " and ";
		// Same lookup against tb_binduser, matched by oap_id.
		sqlWhere += " oap_id=" + quote(name) + "  ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT unitid from tb_binduser ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					id = cur.getString(cur.getColumnIndex("unitid"));
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return id;
	}

	/**
	 * unitid提取单位信息
	 * */
	public OapUnit GetUnitById(long Unitid) {
		OapUnit obj = null;

		StringBuffer sb = new StringBuffer();
		// Unitid is appended as a bare number. Only the first row is loaded, and null means
		// nothing matched.
		String whre = " where unitid=" + Unitid;
		sb.append("SELECT * from tb_oapunit ");
		sb.append(whre);
		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				obj = new OapUnit();
				cur.moveToFirst();
				obj.LoadFormCursor(cur);
				cur.moveToNext();
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return obj;
	}

	/**
	 * 删除绑定的所有组织架构
	 * */
	public int deletAllBindUser(long uap_uid) {
		// Clears every bind record for this uid, which is written as a quoted literal.
		String sql = "delete  from tb_binduser where uid='" + uap_uid + "' ";

		return mDBHelper.execSql(sql.toString());
	}

	/**
	 * 新增绑定的组织架构信息，已存在时不插入
	 * */
	public int InsertBindUser(BindUser rec) {
		int nRet = 0;

		// Skips the insert and returns 0 when a row with the same oap_id and uid already exists.
		if (selectUserById(rec.oap_id, rec.uid)) {
			return nRet;
		}

		String uid = " " + quote(rec.uid) + ",";
		String oap_id = quote(rec.oap_id) + ",";
		String unitname = quote(rec.unitname) + ",";
		String duty = quote(rec.duty) + ",";
		String username = quote(rec.username) + ",";
		// unitid is the last value, so it ends with a space rather than a comma.
		String unitid = quote(rec.unitid) + " ";

		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO TB_BINDUSER(");
		sb.append(" uid ").append(",").toString();
		sb.append(" oap_id ").append(", ").toString();
		sb.append(" unitname ").append(" , ").toString();
		sb.append(" duty ").append(", ").toString();
		sb.append(" username ").append(" , ").toString();
		sb.append(" unitid ").toString();
		sb.append(") ");
		sb.append("VALUES( ").toString();

		sb.append(uid).append(oap_id).append(unitname).append(duty)
				.append(username).append(unitid);

		sb.append(" ) ");

		nRet = mDBHelper.execSql(sb.toString());
		return nRet;
	}

	/**
	 * oap_id提取绑定的组织架构信息
	 * */
	public int selectBindUserByOAPID(String id, BindUser rec) {
		int nRet = 0;

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";

		sqlWhere += " and ";
		// Loads the rows with a matching oap_id into rec; the last one read wins. The return value
		// is 0 either way.
		sqlWhere += " oap_id=" + quote(id) + "  ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_binduser ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					rec.LoadFormCursor(cur);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}
	
	/**
	 * unitid提取绑定的组织架构信息
	 * */
	public int selectBindUserByUNITID(String id, BindUser rec) {
		int nRet = 0;

		String sqlWhere = " where ";
		sqlWhere += "   1=1 ";

		sqlWhere += " and ";
		// Same as selectBindUserByOAPID but matched on unitid.
		sqlWhere += " unitid=" + quote(id) + "  ";

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * from tb_binduser ");
		sb.append(sqlWhere);

		Cursor cur = mDBHelper.querySql(sb.toString());
		try {
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					rec.LoadFormCursor(cur);
					cur.moveToNext();
				}
			}
		} finally {
			CfgDBHelper.closeCursor(cur);
		}
		return nRet;
	}
	
	/**
	 * 根据表名tablename,unitid及字段field提取最大版本号
	 * @param tablename
	 * @param unitid
	 * @param field
	 * @return
	 */
	public long GetMaxOapVersion(String tablename,long unitid,String field){		
		long maxid = 0;
		
		// field and tablename are placed into the SQL unquoted as identifiers, and unitid as a
		// bare number: ("tb_oapuser", 10, "updatetime") gives select max(updatetime) as maxid from
		// tb_oapuser where unitid=10. An aggregate query returns one row even when nothing
		// matches.
		Cursor cur = mDBHelper.querySql(String.format("select max(%s) as maxid from %s where unitid=%s", field,tablename,unitid));
		try
		{
			if (null != cur && cur.getCount() > 0){
				
				cur.moveToFirst();
				// Column 0 is the maxid alias.
				maxid = cur.getLong(0);
			}
		} finally
		{			
			CfgDBHelper.closeCursor(cur);
		}
		return maxid;
	}
	
	//根据单位ID删除掉相应的所有人员信息
	public int deleteUser(String unitid){
		StringBuffer sb = new StringBuffer();
		sb.append("delete from tb_oapuser ");		
		String sqlWhere = " where ";
		// Removes every user of the unit. deleteDept does the same for departments, so calling
		// both clears a unit before its rows are inserted again.
		sqlWhere += "   unitid="+ quote(unitid) + "  ";
		sb.append(sqlWhere);
		return mDBHelper.execSql(sb.toString());
	}

	//根据单位ID删除掉相应的所有机构信息
	public int deleteDept(String unitid){
		StringBuffer sb = new StringBuffer();
		sb.append("delete from tb_oapdept ");
		String sqlWhere = " where ";
		// Removes every department of the unit, matched on the quoted unitid.
		sqlWhere += "   unitid="+ quote(unitid) + "  ";
		sb.append(sqlWhere);
		return mDBHelper.execSql(sb.toString());
	}
}
