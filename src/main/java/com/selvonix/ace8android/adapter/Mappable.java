package com.selvonix.ace8android.adapter;

/**
 * An item whose values are read by column name.
 */
public interface Mappable<T> {
	T get(String column);
}
