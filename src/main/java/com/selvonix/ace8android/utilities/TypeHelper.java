package com.selvonix.ace8android.utilities;

public class TypeHelper {
	
	public static Integer convertStringToInt(String number) {
		if (number == null) {
			return null;
		}
		
		// Keeps minus signs, digits, dots and commas, so "12 dB" becomes 12 and "-5 dB" becomes -5.
		// "1.5" keeps its dot, fails parsing and gives null.
		String striped = number.replaceAll("[^-0-9.,]+", "");
		
		if (striped.equals("")) {
			return null;
		}
		
    	Integer result = null;
    	try {
    		result = Integer.valueOf(striped);
    	} catch (NumberFormatException e) {
    		//NOP: Not a number
    	}
    	
		return result;
	}
}
