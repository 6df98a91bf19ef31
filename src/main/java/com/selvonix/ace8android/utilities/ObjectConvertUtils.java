package com.selvonix.ace8android.utilities;

public class ObjectConvertUtils {

	/**
	 * Tries to convert given object instance to (generic class type) if successfull returns an instance of ToClassType.
	 * @param fromObject given object instance.
	 * @param toClassType the class type to convert to.
	 * @return returns an instance of toClassType or null if type does not match.
	 */
	public static <T> T convertInstanceOfObject(Object fromObject, Class<T> toClassType) {
		if (fromObject == null) { 
			return null; 
		}
		try {
			// Class.cast tests the runtime type; primitives are boxed when passed as Object, so
			// pass wrapper classes such as Integer.class.
			return toClassType.cast(fromObject);
	   	} catch(ClassCastException e) {
	       return null;
	   	}
	}

	/**
	 * Tries to convert given object instance to (generic class type) if successfull returns an instance of ToClassType.
	 * @param fromObject given object instance.
	 * @param toClassType the class type to convert to.
	 * @param typeTreatedAsNull value returned when fromObject is null or does not match toClassType.
	 * @return an instance of toClassType, or typeTreatedAsNull if the conversion failed.
	 */
	public static <T> T convertInstanceOfObject(Object fromObject, Class<T> toClassType, T typeTreatedAsNull) {
		// A null fallback makes this the same as the two-argument form.
		T convertedInstanceOfObject = convertInstanceOfObject(fromObject, toClassType);
		return convertedInstanceOfObject != null ? convertedInstanceOfObject : typeTreatedAsNull;
	}

}
