/*
 * Turns cell-info numbers into strings, treating Integer.MAX_VALUE or Long.MAX_VALUE as no value.
 * It also reads a field declared on the object's own class by reflection, yielding an empty string
 * when that field is missing, unreadable or holds Integer.MAX_VALUE.
 */
package com.evtavo.hdmeasure.helpers;

import java.lang.reflect.Field;

public class CellInfoHelper {

	static String intToStringOrNull(int value) {
		return value == Integer.MAX_VALUE ? null : String.valueOf(value);
	}

	static String longToStringOrNull(long value) {
		return value == Long.MAX_VALUE ? null : String.valueOf(value);
	}

	static String getFieldValue(Object cellInfo, String name) {
		try {
			Field f = cellInfo.getClass().getDeclaredField(name);
			f.setAccessible(true);
			String value = String.valueOf(f.get(cellInfo));
			if(value.equals(String.valueOf(Integer.MAX_VALUE))) {
				return "";
			}
			return value;
		} catch (Exception e) {
			return "";
		}
	}
}
