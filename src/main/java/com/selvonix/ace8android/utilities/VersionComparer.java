/*
 * Compares version strings part by part. Returns 1 when the other version is higher and -1 when it
 * is lower. Returns 0 when they are equal over their shared length or a part is not an integer.
 */
package com.selvonix.ace8android.utilities;

public class VersionComparer {
    private String version;

    public VersionComparer(String version)
    {
        this.version = version;
    }

    public int compare(String otherVersion, String pattern)
    {
        return VersionComparer.compare(this.version, otherVersion, pattern);
    }

	public static int compare(String version1, String otherVersion, String pattern)
	{
		// pattern is a regex for String.split, e.g. "\\." splits "1.10" into 1 and 10. So "1.2"
		// against "1.10" gives 1, and trailing extra parts are ignored.
		String[] thisVersion = version1.split(pattern);
		String[] thatVersion = otherVersion.split(pattern);
		if(thisVersion.length == 0) return 0;
		int len = thisVersion.length < thatVersion.length ? thisVersion.length : thatVersion.length; // min thisVersion thatVersion length if postfix applied
		for (int i = 0; i < len; i++)
		{
			try
			{
				int currentThisVersion = Integer.valueOf(thisVersion[i]);
				int currentThatVersion = Integer.valueOf(thatVersion[i]);
				if (currentThatVersion > currentThisVersion)
					return 1;
				else if (currentThatVersion < currentThisVersion)
					return -1;
			}
			catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
