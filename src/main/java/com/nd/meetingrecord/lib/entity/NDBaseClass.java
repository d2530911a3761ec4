/*
 * Base for entities that fill their public fields from a database row by matching column names to
 * field names.
 */
package com.nd.meetingrecord.lib.entity;

import android.database.Cursor;

import java.lang.reflect.Field;

public class NDBaseClass {
	public NDBaseClass() {
		
	}
	
	/**
	 * getFields includes inherited public fields. A null or empty column leaves the field
	 * unchanged; double, int, long and boolean fields are converted, and any other field receives
	 * the string. A field type that cannot take a String throws IllegalArgumentException, and
	 * false is returned with earlier fields already set.
	 */
	public boolean LoadFormCursor(Cursor cur){
    	try{
            Field field[] = getClass().getFields();
            int len = field.length;
            for(int i=0;i<len;i++){
                Class type = field[i].getType();
                String nameString = field[i].getName();
                String value = null;
                int cursorIndex = cur.getColumnIndex(nameString);
                if (cursorIndex >= 0){
                	value = cur.getString(cursorIndex);
                    if(value != null && !value.equals("")){
	                    if(type.equals(double.class)){
	                    	field[i].setDouble(this, cur.getDouble(cursorIndex));
	                    }else if(type.equals(int.class)){
	                    	field[i].setInt(this, cur.getInt(cursorIndex));
	                    }else if(type.equals(long.class)){
	                    	field[i].setLong(this, cur.getLong(cursorIndex));
	                    }else if (type.equals(Boolean.TYPE)) {
							// "1" and "0" map to true and false; other text goes through
							// parseBoolean, so only "true" in any letter case gives true.
							if(value.equals("1") || value.equals("0")){
							    field[i].setBoolean(this, value.equals("1"));
							}else{
							    field[i].setBoolean(this, Boolean.parseBoolean(value));
							}
						}else{
	                    	field[i].set(this, value);
	                    }
                    }
                }
            }
    	}catch(IllegalArgumentException e){
    		return false;
    	}catch(IllegalAccessException e){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
}
