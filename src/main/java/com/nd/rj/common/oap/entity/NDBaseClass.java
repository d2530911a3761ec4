/*
 * Gives entity subclasses loading by reflection. Each public field, inherited ones included, is
 * matched by name to a cursor column or a JSON key. The value's text is then converted by the
 * field's type to double, int, long or boolean, or stored as is. Fields with no match, or with an
 * empty or missing value, keep what they already held, so defaults set in a subclass's init
 * survive. Neither method moves the cursor.
 */
package com.nd.rj.common.oap.entity;

import android.database.Cursor;

import com.nd.rj.common.oap.R;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONObject;

public class NDBaseClass {
	/** 
	 * 按公共字段名从游标当前行加载字段值
	 *@return 加载成功返回true
	 */
	public boolean LoadFormCursor(Cursor cur)
	{
		// Only finishing the whole field loop sets true; a reflection failure stops at that field
		// and returns false, with earlier fields already set.
		boolean breturn = false;
		try
		{
			Field[] fields = getClass().getFields();
			int ilen = fields.length;
			String aname = "";
			int columnindex = 0;
			for (int i = 0; i < ilen; i++) 
			{
				Class<?> atype = fields[i].getType();	
				aname = fields[i].getName();
				
				// A column must carry the field's name; -1 means there is no such column, and the
				// field is skipped.
				columnindex = cur.getColumnIndex(aname);
				if(columnindex>=0)
				{
					String avalue = cur.getString(columnindex);
					// A null or empty column value leaves the field unchanged rather than zeroing
					// it.
					if(avalue!=null&&!avalue.equals(""))
					{
						if (atype.equals(double.class)) 
						{
							fields[i].setDouble(this, cur.getDouble(columnindex));
						}else if (atype.equals(int.class)) 
						{
							fields[i].setInt(this, cur.getInt(columnindex));
						}else if (atype.equals(long.class)) 
						{
							fields[i].setLong(this, cur.getLong(columnindex));
						}else if (atype.equals(boolean.class))
						{
							// Accepts 1/0 as stored in SQLite; otherwise parseBoolean, so "true"
							// in any case gives true and anything else, e.g. "yes", gives false.
							if (avalue.equals("1")||avalue.equals("0"))
							{
								fields[i].setBoolean(this, avalue.equals("1") ? true : false);
							} else
							{
								fields[i].setBoolean(this,Boolean.parseBoolean(avalue));
							}
						} else 
						{
							// Raw text fits String fields; a non-String field such as an ArrayList
							// throws IllegalArgumentException, caught below, which ends the load.
							fields[i].set(this, avalue);
						}
					}
				}
			}
			breturn = true;
		}catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		}catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		}
		return breturn; 
	}
	
	/** 
	 * 按公共字段名从JSON对象加载字段值
	 *@return 成功返回0，失败返回错误信息的字符串资源ID
	 */
	public int LoadFormJson(JSONObject ajson)
	{
		// Stays the error resource ID unless the loop finishes; per-field conversion errors are
		// caught inside and do not change it.
		int ireturn = R.string.nd_json_error;
		try 
		{
			Field[] fields = getClass().getFields();
			int ilen = fields.length;
			boolean bExists = true;
			String aname = "",laname = "",avalue = "";
			for (int i = 0; i < ilen; i++) 
			{
				Class<?> atype = fields[i].getType();
			
				//对象字段名称
				aname = fields[i].getName();
				//去掉下划线-与对象字段名对应的JSon字段名一般与对象字段名一致，但可能会有下滑线
				laname = aname.replace("_", "").toLowerCase();
				
				// For example, field parent_id tries key "parent_id" and then "parentid", and
				// Ext_Level tries "Ext_Level" and then "extlevel".
				bExists = ajson.has(aname);		
				if(bExists||ajson.has(laname))
				{
					//有下划线优先
					if(bExists)							
						avalue = ajson.getString(aname);	
					else								
						avalue = ajson.getString(laname);
					
					// A JSON null is read as the text "null" and skipped, so the field keeps its
					// value; an empty string is not skipped here.
					if(avalue!=null&&!avalue.equals("null"))
					{
						// Each field converts inside its own try, so one bad value, e.g. "abc" for
						// a long, leaves only that field unchanged and loading goes on.
						try
						{
							if(atype.equals(double.class))
							{
								// Rounded to 2 places, e.g. "1,234.567" becomes 1234.57.
								fields[i].setDouble(this, StringToDouble(avalue,2));
							}
							else if(atype.equals(int.class))
							{
								int ivalue = 0;
								// "TRUE" gives 1 and "false" gives 0; "3.5" fails parseInt, so the
								// field is skipped.
								if(avalue.equalsIgnoreCase(Boolean.FALSE.toString()))
								{
									ivalue = 0;
								}
								else if(avalue.equalsIgnoreCase(Boolean.TRUE.toString()))
								{
									ivalue = 1;
								}
								else
								{
									ivalue = Integer.parseInt(avalue);
								}
								fields[i].setInt(this, ivalue);
							}
							else if(atype.equals(long.class))
							{
								fields[i].setLong(this, Long.parseLong(avalue));
							}
							else if(atype.equals(boolean.class))
							{
								if(avalue.equalsIgnoreCase(Boolean.FALSE.toString())||
								avalue.equalsIgnoreCase(Boolean.TRUE.toString()))
								{
									fields[i].setBoolean(this, Boolean.parseBoolean(avalue));
								}
								else
								{
									// Other text counts as true only when it is exactly "1"; "0"
									// or "2" give false.
									fields[i].setBoolean(this, avalue.equals("1")?true:false);
								}
							}
							else if(atype.equals(ArrayList.class))
							{
								//列表字段不从JSON加载
							}
							else
							{
								// Raw text suits only String fields; other types throw here and
								// the catch above skips them.
								fields[i].set(this, avalue);
							}
						}
						catch (Exception e) 
						{
						}
					}
				}
			}
	
			ireturn = 0;
			
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return ireturn;
	}

	/**
	 * Returns 0 for "", "." or "-", strips commas, then rounds half up to n places; any other text
	 * BigDecimal can't parse throws NumberFormatException to the caller.
	 */
	private double StringToDouble(String str,int n)
	{
		double dreturn = 0;
	
		if(!str.equals("")&&!str.equals(".")&&!str.equals("-"))
		{
			String s = str.replace(",", "");
			dreturn = new BigDecimal(s).setScale(n,BigDecimal.ROUND_HALF_UP).doubleValue();
		}
		
		return dreturn;
	}
}
