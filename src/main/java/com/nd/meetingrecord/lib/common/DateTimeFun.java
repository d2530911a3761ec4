/*
 * Static helpers that format, parse and shift dates, built on SimpleDateFormat, Calendar and the
 * older java.util.Date setters. The meeting-time methods chain together: getMeetingTime calls
 * getDate and getTime, and both go through dateTimeToMillis with the pattern "yyyy-MM-dd HH:mm".
 * calendar2Text writes exactly that pattern, so its output can be fed back into those parsers.
 * Each method creates its own formatter and keeps no shared state.
 */
package com.nd.meetingrecord.lib.common;

import android.util.Log;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

//与时间处理有关的扩充函数库
public class DateTimeFun {
	
	//根据标准日期格式返回当前日期时间
	public static String getDateTime(String DateFormat)
	{
	    // A new formatter is made on every call; the result uses the device's current time and
	    // default time zone.
	    SimpleDateFormat dateformat = new SimpleDateFormat(DateFormat);
	    return dateformat.format(Calendar.getInstance().getTime());
	}
	
	//根据输入的参数返回一个变化期
	public static Date getDate(int iChange)
	{
		// Shifts today by iChange days through Calendar, which carries over month and year; for
		// example, -1 on March 1 gives the last day of February. The time of day stays as now.
		Date curdate = new Date();
		Calendar c0 = Calendar.getInstance();
		c0.setTime(curdate); 
		c0.add(Calendar.DAY_OF_YEAR, iChange);
		curdate = (Date)c0.getTime();
		return curdate;
	}
	
	//根据输入的字符串类型的日期，转化为Date
	public static Date getDateFromStr(String DateFormat, String strInputDate) throws Exception 
	{
		SimpleDateFormat dateformat = new SimpleDateFormat(DateFormat);
	    // Throws ParseException when the text does not match the pattern.
	    return dateformat.parse(strInputDate);
	}
	
	//根据时间格式化返回固定格式时间
	public static String getFmtDate(String DateFormat, Date curdate)
	{
		SimpleDateFormat dateformat = new SimpleDateFormat(DateFormat);
		return dateformat.format(curdate);
	}
	
	//将字符串转为时间(yyyy-MM-dd) 	
	public static Date strToDate(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		// With a ParsePosition, parse returns null instead of throwing on bad input, and any text
		// after the date is ignored.
		Date strtodate = formatter.parse(strDate, pos);
		return strtodate;
	}
	
	//日期字符串转中文日期( yyyy年MM月dd日 )
	public static String toChinaStr(String strDate)
	{
		// Only the date part is read; any time part after it is ignored.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = formatter.parse(strDate, pos);
		if (strtodate == null) {
			return null;
		}
		// The pattern puts a line break between the year and the month, so "2012-11-10" becomes
		// "2012年", a new line, then "11月10日".
		return new SimpleDateFormat("yyyy年\nMM月dd日").format(strtodate);
	}
	
	//判断是否闰年
	public static boolean isLeapYear(Date date) {        
	    /** 
	     * 详细设计：    
	     * 1.被400整除是闰年，否则：    
	     * 2.不能被4整除则不是闰年    
	     * 3.能被4整除同时不能被100整除则是闰年    
	     * 3.能被4整除同时能被100整除则不是闰年    
	     */          
	    int year = date.getYear() + 1900;        
	    // For example, 2024 takes the first branch (true); 1900 fails it and is not divisible by
	    // 400 (false); 2000 passes the second test (true).
	    boolean isLeep;          
	    if(year % 4 == 0 && year % 100 != 0) {
	        isLeep = true;    
	    } else if (year % 400 == 0) {
	        isLeep = true;    
	    } else {
	        isLeep = false;    
	    }         
	    
	    return isLeep;    
	}//end isLeapYear
	
	
	//返才本月的第一天
	public static Date getStartOfTheMonth(Date date) {
	    // The result starts from the current moment, so it keeps the present time of day; only
	    // year, month and day are replaced.
	    Date rdate = new Date();        
	    int year = date.getYear();        
	    int month = date.getMonth();        
	    // 先置为1号，避免设置年月时日期溢出到下个月
	    rdate.setDate(1);
	    rdate.setYear(year);        
	    rdate.setMonth(month);        
	    rdate.setDate(1);     
	    return rdate;    
	}    


	//返回本月的最后一天
	public static Date getEndOfTheMonth(Date date) {        
	    Date rdate = new Date();        
	    int year = date.getYear();        
	    int day = date.getDate();        
	    int month = date.getMonth();        
	    // getMonth() is zero-based, so temp is the calendar month; for example, February gives 1 +
	    // 1 = 2 and falls to the leap-year branch, giving 29 in 2024.
	    int temp = month + 1;        
	    
	    /**        
	    * 详细设计：        
	    * 1.闰年2月29天        
	    * 1.非闰年2月28天        
	    * 2.1,3,5,7,8,10,12月为31天        
	    * 3.4,6,9,11月为30天        
	    */        
	    if (temp == 1 || temp == 3 || temp == 5 || temp == 7 || temp == 8             
	        || temp == 10 || temp == 12) {            
	        day = 31;                
	    } else if (temp == 4 || temp == 6 || temp == 9 || temp == 11) {             
	    	day = 30;                
	    } else {            
	        if (isLeapYear(date)) {                
	            day = 29;                    
	        } else {                
	            day = 28;                
	        }            
	        
	    }        
	    
	    // 先置为1号，避免设置年月时日期溢出到下个月
	    rdate.setDate(1);
	    rdate.setYear(year);        
	    rdate.setMonth(month);        
	    // The end day is set last, after year and month, so it lands in the intended month.
	    rdate.setDate(day);        
	    return rdate;    
	}
	
	
	//将Date中的日期数据加减months个月(months为小于0的负整数，则返回的日期为上个月的日期，如果大于0的正整数)
	public static Date getDateIncMonth(Date date, int months){        
	    // Changes and returns the Date object passed in, not a copy, so the caller's object ends
	    // up on the 1st of the shifted month.
	    Date rdate = date;        
	    int sign;
	    
	    if(months >= 0){
	        sign = 1;        
	    }else{
	    	sign = -1;
	    }
	    
	    int year = date.getYear();        
	    int month = date.getMonth() + 1;//Calendar中的月份是以零为从开始的，所以要加上1         
	    int incyear = months / 12;        
	    // Java keeps the sign of the remainder. For example, November (11) plus 3 gives 14, so the
	    // year goes up by 1 and the month becomes 2. February (2) minus 3 gives -1, so the year
	    // goes down by 1 and the month becomes 11.
	    int incmonth = months % 12;             
	    
	    year += incyear;        
	    
	    month += incmonth;               
	    
	    if(month > 12 || month <= 0){            
	        year += sign;            
	        month -= sign * 12;        
	    }               
	    
	    // 先置为1号，避免设置年月时日期溢出到下个月
	    rdate.setDate(1);
	    rdate.setYear(year);        
	    rdate.setMonth(month -1);        
	    rdate.setDate(1);               
	    return rdate;          
	}
	
	/*================以上与数据处理有关，以下与字符串处理有关==========================*/
	
	/*01:15格式为分秒，ms为毫秒单位*/
	public static String getMinuteSecStr(int nowTime){
		// For example, 75500 ms gives 75 seconds, which is 1 minute and 15 seconds, formatted as
		// "01:15". Minutes are not capped at 59 or at two digits.
		int second = (int) nowTime / 1000;
		int minute = second / 60;
		int tempSec = second -  minute * 60;
		return String.format("%02d:%02d",minute, tempSec);
	}

	public static String getWeekday(String strDate) {

		final String[] WEEKDAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五",
             "星期六" };

		SimpleDateFormat sdfInput = new SimpleDateFormat(Const.DATETIME_FORMAT.YYYYMMDDhhmmss);
		Date date = new Date();
		try {
			date = sdfInput.parse(strDate);
		} catch (java.text.ParseException e) {
			Log.e(Const.TAG, "getWeekday parse error");
			// Input must match "yyyy-MM-dd HH:mm:ss"; on mismatch the error is logged and null is
			// returned.
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes WEEKDAYS from
		// 0 to 6.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		dayOfWeek -= 1;
		if (dayOfWeek < 0) {
			dayOfWeek = 0;
		}
		String strWeekday = WEEKDAYS[dayOfWeek];
		return strWeekday;
	}

	public static String getCnYearMonth(String strDate) {
		int year = Integer.parseInt(strDate.substring(0,4));
		// Takes characters 5 and 6 as the month, so "2012-03-05" gives 3, and the result "2012年3月"
		// drops the leading zero.
		int month = Integer.parseInt(strDate.substring(5,7));
		return year+"年"+month+"月";
	}
	
	/**
	 * 毫秒 转 日期字符串 
	 * @param format
	 * @param millis
	 * @return
	 */
	public static String millisToDateTime(String format, long millis){
		
		Date dt = new Date(millis);
		return new SimpleDateFormat(format).format(dt);
	}
	
	/**
	 * 日期字符串 转毫秒
	 * @param time
	 * @param format
	 * @return
	 */
	public static long dateTimeToMillis(String time, String format){
		
		// If parsing fails, the trace is printed and this initial value stands, so the method
		// returns the current time instead of throwing.
		Date date = new Date();
		
		try {
			date = new SimpleDateFormat(format).parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return date.getTime();
	}
	
	// 格式 2012-11-10 12:48
	public static String getDate(String time){
		
		long mtime = dateTimeToMillis(time, "yyyy-MM-dd HH:mm");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mtime);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		// isThisYear compares the first four characters of the raw string, so a time in the
		// current year shows as "11/10" and one in another year as "2012/11/10".
		return isThisYear(time) ? String.format("%02d/%02d", month,day) 
				: String.format("%d/%02d/%02d", year, month, day);
	}
	
	public static String getDateYear(String stime){
		
		long time = dateTimeToMillis(stime, "yyyy-MM-dd HH:mm");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		return  String.format("%d/%02d/%02d",year, month, day);
	}
	
	public static boolean isThisYear(String time){
		
		int nowYear = Calendar.getInstance().get(Calendar.YEAR);
		// Assumes the string starts with a four-digit year; other input makes parseInt throw
		// NumberFormatException.
		int year =  Integer.parseInt(time.substring(0, 4));
		return nowYear == year;
	}
	
	public static String getTime(String time){
		
		long t = dateTimeToMillis(time, "yyyy-MM-dd HH:mm");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		return String.format("%02d:%02d", hour, minute);
	}
	
	public static Calendar getCalendar(String stime){
		
		long time = dateTimeToMillis(stime, "yyyy-MM-dd HH:mm");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c;
	}
	
	public static String getMeetingTime(String begin_time, String end_time){
		
		String str;
		// Dates are compared as formatted text. A same-day meeting gives "11/10 12:48 ~ 14:00";
		// otherwise the end date is repeated before the end time.
		if(getDate(begin_time).equals(getDate(end_time))){
			
			str = getDate(begin_time)+" " + getTime(begin_time)+" ~ "+getTime(end_time);
		}else{
			
			str = getDate(begin_time)+" " + getTime(begin_time)+" ~ "+getDate(end_time)+" "
					+getTime(end_time);
		}
		return str;
	}
	
	public static String getMeetingTimeYear(String begin_time, String end_time){
		
		String str;
		// Same as getMeetingTime, but always shows the full year, for example "2012/11/10 12:48 ~
		// 14:00".
		if(getDateYear(begin_time).equals(getDateYear(end_time))){
			
			str = getDateYear(begin_time)+" " + getTime(begin_time)+" ~ "+getTime(end_time);
		}else{
			
			str = getDateYear(begin_time)+" " + getTime(begin_time)+" ~ "+getDateYear(end_time)+" "
					+getTime(end_time);
		}
		return str;
	}
	
	//Calendar转为精确到分的String字符串
	public static String calendar2Text(Calendar c){
		
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// Output follows "yyyy-MM-dd HH:mm", for example "2012-11-10 12:48", the same pattern that
		// getCalendar and getTime parse.
		return String.format("%d-%02d-%02d %02d:%02d", year, month, day, hour, minute);
	}
}
