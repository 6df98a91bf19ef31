/*
 * Supplies the content to save; RISFragment returns its field map.
 */
package com.selvonix.ace8android.feature.ris;

public interface GetContentCallback {
	public Object getContent();
}
