/*
 * Orders contacts case-insensitively by a text key built from each contact's NAME_FULL_SPY arrays,
 * through one shared comparator instance returned by getInstance.
 */
package com.nd.rj.common.oap.util;

import com.nd.rj.common.oap.entity.ContactInfo;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 全局通讯录排序类
 * 
 */
public class ContactComparator implements Comparator<ContactInfo>
{
	// 单例模式
	private static ContactComparator mInstance = null;

	RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.ENGLISH);

	/**
	 * Creates the single instance on the first call and returns that same object on later calls.
	 */
	public static ContactComparator getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new ContactComparator();
		}
		return mInstance;
	}

	private ContactComparator()
	{

	}

	@Override
	public int compare(ContactInfo contact1, ContactInfo contact2)
	{
		String namePinyin1 = convertPinyinArrayToString(contact1);
		String namePinyin2 = convertPinyinArrayToString(contact2);
		// Equal keys give 0. A contact with no usable NAME_FULL_SPY data gets the key "", which
		// sorts before any non-empty key.
		return namePinyin1.compareToIgnoreCase(namePinyin2);
	}

	/**
	 * Joins the first entry of each inner array. A null outer array gives "", and null or empty
	 * inner arrays are skipped. Example: {{"zhang","chang"},{"san"}} gives "zhangsan".
	 */
	private String convertPinyinArrayToString(ContactInfo contact) { 
		final String[][] pinyinArray = contact.NAME_FULL_SPY; 
		StringBuilder sb = new StringBuilder(20); 
		if (pinyinArray != null) { 
			for(int i = 0;i < pinyinArray.length;i++) { 
				final String[] eachPinyin = pinyinArray[i]; 
				if (eachPinyin!= null && eachPinyin.length > 0) { 
					sb.append(eachPinyin[0]); 
				} 
				 } 
			} 
		return sb.toString(); 
		} 
}
