/*
 * Reads driver codes out of data-item maps, where each constant names the map field it reads. A
 * field value is a hex string whose characters at index 4 and 5 form the driver code; when decoded
 * to two bytes, it carries a status byte first and a type byte second. Codes become Driver objects
 * through EDriver under CXE messaging and through ACDriver otherwise. Under ACE or partial ACE
 * messaging, the status bits also decide whether a driver counts as normal or matching.
 */
package com.selvonix.ace8android.utilities;

import com.selvonix.ace8android.preference.UISettings;
import com.selvonix.tsemp.utils.StringTools;

import java.util.HashMap;
import java.util.Map;

public enum DriverHelper
{
	RX1("OPTICAL_RECEIVER_1"), RX2("OPTICAL_RECEIVER_2"),
	TX1("OPTICAL_TRANSMITTER_1"), TX2("OPTICAL_TRANSMITTER_2"), TX3("OPTICAL_TRANSMITTER_3"), TX4("OPTICAL_TRANSMITTER_4"),
	STATION("STATION"), MODEM("MODEM"), TUNER("TUNER");

	private final String mDriverName;
	/**
	 * Keyed by constant name, not by field name: getDriverHelperFromString("RX1") gives RX1, while
	 * "OPTICAL_RECEIVER_1" gives null.
	 */
	private static final Map<String, DriverHelper> driverDriverHelperMap = new HashMap<>();


	static
	{
		for (DriverHelper driver : DriverHelper.values())
		{
			driverDriverHelperMap.put(driver.name(), driver);
		}
	}

	public static DriverHelper getDriverHelperFromString(String value)
	{
		return driverDriverHelperMap.get(value);
	}

	DriverHelper(String name)
	{
		this.mDriverName = name;
	}

	public String getDriver(Map<String, Object> dataItem)
	{
		return getDriver(dataItem, this.mDriverName);
	}

	public static String getDriver(Map<String, Object> dataItem, String fieldName)
	{
		// A null map, a missing field or a value shorter than six characters all give null; a
		// non-String value makes the cast throw ClassCastException.
		if(dataItem != null)
		{
			return getDriverString((String)dataItem.get(fieldName));
		}
		return null;
	}

	public Driver getDriverEnum(Map<String, Object> dataItem)
	{
		return getDriverEnum(dataItem, this.mDriverName);
	}

	public static Driver getDriverEnum(Map<String, Object> dataItem, String fieldName)
	{
		// Stays null when the field is missing, too short or not a valid number, and null is still
		// passed on to the code lookup; A1B2C3D4 becomes 0xC3 and decodes to 195.
		Integer decodedDriver = null;
		if(dataItem != null)
		{
			String driver = getDriverString((String)dataItem.get(fieldName));

			if(driver != null)
			{
				try
				{
					decodedDriver = Integer.decode(driver);
				}
				catch(NumberFormatException e)
				{
					//.. do nothing
				}

			}
		}
		return getDriverEnum(decodedDriver);
	}


	public static Driver getDriverEnum(Integer driver)
	{
		// The choice depends on the global message style at call time, so the same code can map to
		// different Driver objects after the settings change.
		if(UISettings.getSettings().getMessageStyle().equals(UISettings.MessagingStyle.CXE))
		{
			return EDriver.getDriverFromCode(driver);
		}
		else
		{
			return ACDriver.getDriverFromCode(driver);
		}
	}


	public boolean isUnknownDriver(Map<String, Object> dataItem)
	{
		return isUnknownDriver(dataItem, this.mDriverName);
	}

	public static boolean isUnknownDriver(Map<String, Object> dataItem, String fieldName)
	{
		Driver driver = getDriverEnum(dataItem, fieldName);
		// Only the two ACDriver placeholders count as unknown, whichever class produced the
		// driver.
		return ACDriver.EMPTY_DRIVER.equals(driver) || ACDriver.SAME_DRIVER.equals(driver);
	}

	public static String getDriverString(String dataField)
	{
		if(dataField != null)
		{
			if(dataField.length() >= 6)
			{
				// For A1B2C3D4 this takes C3 and returns 0xC3; the first four characters are not
				// used.
				String driver = dataField.substring(4, 6);
				driver = "0x" + driver;
				return driver;
			}
		}
		return null;
	}

	public String getDriverType(Map<String, Object> dataItem)
	{
		return getDriverType(dataItem, this.mDriverName);
	}

	public static String getDriverType(Map<String, Object> dataItem, String fieldName)
	{
		if(dataItem != null)
		{
			String value = (String)dataItem.get(fieldName);
			if(value != null)
			{
				// Unlike getDriverString there is no length check here, so a value under six
				// characters throws StringIndexOutOfBoundsException; A1B2C3D4 gives 0x04C3.
				return "0x04" + value.substring(4, 6);
			}
		}
		return null;
	}

	public boolean isDriverStatusNormal(Map<String, Object> dataItem)
	{
		if(dataItem != null)
		{
			String value = (String)dataItem.get(this.mDriverName);
			// Empty values are refused here, before they are decoded.
			if(value != null && !value.isEmpty())
			{
				return isDriverStatusNormal(value);
			}
		}
		return false;
	}

	public static boolean isDriverStatusNormal(String driverInfo)
	{
		byte[] driverInfoBytes = StringTools.hexValueToBytes(driverInfo);
		// Any value that does not decode to exactly two bytes is reported as abnormal.
		if(driverInfoBytes.length != 2)
		{
			return false;
		}

		if(UISettings.getSettings().getMessageStyle() == UISettings.MessagingStyle.ACE || UISettings.getSettings().usesPartialACEMessaging())
		{
			return isDriverStatusNormal(driverInfoBytes[0]);
		}

		// Under other message styles, a two-byte value counts as normal without its bits being
		// inspected.
		return true;
	}

	public boolean isDriveStatus(Map<String, Object> dataItem, byte driveStatus)
	{
		if(dataItem != null)
		{
			String driver = (String)dataItem.get(this.mDriverName);
			if(driver != null)
			{
				return isDriveStatus(driver, driveStatus);
			}
		}
		return false;
	}

	public static boolean isDriveStatus(String driver, byte driveSatus)
	{
		byte[] driverInfoBytes = StringTools.hexValueToBytes(driver);
		if(driverInfoBytes.length == 2)
		{
			// True only when every bit of the mask is set in the status byte: status 0x06 with
			// mask 0x04 matches, with mask 0x09 it does not, and a zero mask always matches.
			if((driverInfoBytes[0] & driveSatus) == driveSatus)
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isDriveStatus(byte driverStatus, byte driveStatusCheck)
	{
		// Same mask test as above, applied to a status byte that is already decoded.
		if((driverStatus & driveStatusCheck) == driveStatusCheck)
		{
			return true;
		}
		return false;
	}


	public static boolean isDriverStatusNormal(byte driverStatus)
	{
		// OR-ing with 11111100 leaves the value unchanged only when its two low bits are clear:
		// 0x40 gives 0xFC and is normal, while 0x41 gives 0xFD and is not.
		if((driverStatus | (byte)0b11111100) == (byte)0b11111100)
		{
			return true;
		}
		return false;
	}

	//Used for checking if the driver for this dataItem's field is unit's driver type byte; with ACE messaging the status must also be normal

	public boolean checkDriver(Map<String, Object> dataItem, byte driverCheckingFor)
	{
		if(dataItem != null)
		{
			String driver = (String)dataItem.get(mDriverName);
			if(driver != null && !driver.isEmpty())
			{
				byte[] driverBytes = StringTools.hexValueToBytes(driver);
				// A value shorter than two bytes never matches the driver type byte.
				boolean equals = driverBytes.length > 1 && driverBytes[1] == (driverCheckingFor);
				// Under other message styles only the type byte is compared, and the status byte
				// is not read.
				if((UISettings.getSettings().getMessageStyle() == UISettings.MessagingStyle.ACE || UISettings.getSettings().usesPartialACEMessaging()) && driverBytes.length > 1)
				{
					//If messaging uses partial or full ACE messaging, make sure the equipment is not in bad state, i.e. one of the error bits is set
					return equals && isDriverStatusNormal(driverBytes[0]);
				}
				else
				{
					return equals;
				}
			}
		}
		return false;
	}

	//Used for checking the driver type byte, or with ACE messaging and a given state, the specified state bit

	public boolean checkDriver(Map<String, Object> dataItem, byte driverCheckingFor, Byte state)
	{
		if(dataItem != null)
		{
			String driver = (String)dataItem.get(mDriverName);
			if(driver != null && !driver.isEmpty())
			{
				byte[] driverBytes = StringTools.hexValueToBytes(driver);
				boolean equals = driverBytes.length > 1 && driverBytes[1] == (driverCheckingFor);
				if((UISettings.getSettings().getMessageStyle() == UISettings.MessagingStyle.ACE || UISettings.getSettings().usesPartialACEMessaging()) && driverBytes.length > 1)
				{
					if(state == null)
						return equals;

					//If messaging uses partial or full ACE messaging, make sure the state bit for the state is on
					return isDriveStatus(driverBytes[0], state);
				}
				else
				{
					return equals;
				}
			}
		}
		return false;
	}

	public boolean isSet(Map<String, Object> dataItem)
	{
		if(dataItem != null)
		{
			String driver = (String)dataItem.get(mDriverName);
			if(driver != null && !driver.equals(""))
			{
				byte[] driverBytes = StringTools.hexValueToBytes(driver);
				// Needs at least two decoded bytes, or this index throws
				// ArrayIndexOutOfBoundsException; only the type byte is tested, never the status
				// byte.
				return driverBytes[1] != 0x00;
			}
		}
		return false;
	}

	//Checks whether the driver matches any of the given driver types

	public boolean checkDriver(Map<String, Object> dataItem, byte[] drivers)
	{
		if(dataItem != null)
		{
			boolean found = false;
			// Stops at the first type that matches, and an empty array gives false; each test goes
			// through checkDriver(dataItem, byte), so the ACE status rule applies to every
			// candidate.
			for(byte driver : drivers)
			{
				if(checkDriver(dataItem, driver))
				{
					found = true;
					break;
				}
			}
			return found;
		}
		return false;
	}

	public boolean checkDriver(Map<String, Object> dataItem, byte[] drivers, Byte state)
	{
		if(dataItem != null)
		{
			boolean found = false;
			// Same search as above, passing state on to each per-type check.
			for(byte driver : drivers)
			{
				if(checkDriver(dataItem, driver, state))
				{
					found = true;
					break;
				}
			}
			return found;
		}
		return false;
	}

	public static boolean checkDriver(String driverHexValue, byte[] drivers)
	{
		if(driverHexValue != null)
		{
			try
			{
				byte[] driverBytes = StringTools.hexValueToBytes(driverHexValue);
				boolean found = false;
				for(byte driver : drivers)
				{
					// Compares the first decoded byte, whereas the map-based overloads compare the
					// second; an empty decode throws here and is reported as false.
					if(driver == driverBytes[0])
					{
						found = true;
						break;
					}
				}
				return found;
			}
			catch(Exception e)
			{
				return false;
			}
		}
		return false;
	}

	public static String getGenerationDescription(String driverHexValue)
	{
		String generation = "";
		// Null values and values shorter than six characters return the empty string.
		if(driverHexValue != null && driverHexValue.length() >= 6)
		{
			try
			{
				// A1B2C3D4 becomes 0xc3 and decodes to 195; an invalid pair such as ZZ throws
				// NumberFormatException and leaves the empty string.
				Integer driverCode = Integer.decode(String.format("0x%s", driverHexValue.substring(4, 6).toLowerCase()));
				Driver driver = getDriverEnum(driverCode);
				if(driver != null && driver.getGenerationText() != null)
				{
					generation = driver.getGenerationText();
				}
			}
			catch(NumberFormatException e)
			{

			}
		}

		return generation;
	}
}
