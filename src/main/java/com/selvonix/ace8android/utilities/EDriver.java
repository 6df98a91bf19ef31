package com.selvonix.ace8android.utilities;

/**
 * Driver codes of the E-series (CXE messaging) equipment: the RIS modules reached over USB. Any
 * other code is NOT_SUPPORTED.
 */
public enum EDriver implements Driver
{
	NOT_SUPPORTED(0xFF, null, false),
	E61_RIS_USB(0x61, 1, true),
	E62_RIS_USB(0x62, 1, true),
	E62_RIS_USB_2ndGen(0x63, 2, true);

	private final int code;
	private final Integer generation;
	private final boolean local;

	EDriver(int code, Integer generation, boolean local)
	{
		this.code = code;
		this.generation = generation;
		this.local = local;
	}

	public static Driver getDriverFromCode(Integer code)
	{
		if (code != null)
		{
			for (EDriver driver : values())
			{
				if (driver.code == (code & 0xFF))
				{
					return driver;
				}
			}
		}
		return NOT_SUPPORTED;
	}

	/**
	 * True for a module connected locally (USB), which has no mains supply of its own to show.
	 */
	public boolean isLocal()
	{
		return local;
	}

	@Override
	public int getDriver()
	{
		return code;
	}

	@Override
	public boolean ipv6Support()
	{
		return false;
	}

	@Override
	public boolean isDigi()
	{
		return false;
	}

	@Override
	public boolean isRpd()
	{
		return false;
	}

	@Override
	public boolean isRisModule()
	{
		return this != NOT_SUPPORTED;
	}

	@Override
	public boolean isTransmitter()
	{
		return false;
	}

	@Override
	public boolean isReceiver()
	{
		return false;
	}

	@Override
	public boolean isTransponder()
	{
		return this != NOT_SUPPORTED;
	}

	@Override
	public boolean isPlugin()
	{
		return false;
	}

	@Override
	public String getGenerationText()
	{
		return generation == null ? null : ACDriver.GENERATION_TEXTS[generation - 1];
	}

	@Override
	public Integer getGeneration()
	{
		return generation;
	}
}
