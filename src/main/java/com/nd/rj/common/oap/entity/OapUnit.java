/*
 * Unit record loaded by field name through the inherited reflection loaders. It has no init, so
 * its text fields stay null until a loader fills them.
 */
package com.nd.rj.common.oap.entity;

import java.io.Serializable;

public class OapUnit extends NDBaseClass implements Serializable {
	private static final long serialVersionUID = -4222771994844352848L;
	
	public long id;
	public long unitid;
	public String name;
	public String shortname;
	public int unittype;	    	   //单位类型
	public String master;		       //单位负责人ID 
	public String contact;  		   //单位联系人   
	public String addr;		    	   //地址		 
	public String site;			       //网址		 
	public String email;  		       //电子邮件		 
	public String postcode; 		   //邮政编码	 
	public String telephone;  	       //电话		 
	public String fax;				   //传真		 
	/**
	 * LoadFormJson parses this with Long.parseLong, so on a new object a non-numeric value such as
	 * "A1" leaves it 0.
	 */
	public long parentid;     	   //parentid		 
	public String intro;		       //单位简介	 
	public int seq;					   //seq			 
	public String unitcode;  	       //UnitCode 
	public long updatetime; 	       //updatetime
	public long updatetime2; 	       //updatetime2 
	public long updatetime3; 	       //updatetime3 
	public String config;	           //TUnit_Config 
}
