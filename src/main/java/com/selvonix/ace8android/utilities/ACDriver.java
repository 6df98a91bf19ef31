/*
 * Maps one-byte driver codes to enum constants and answers capability questions from a bit set
 * held by each constant. A static map built from all constants serves getDriverFromCode, which
 * keeps only the low eight bits of a code and falls back to NOT_SUPPORTED, or to EMPTY_DRIVER for
 * a null code. The optional generation picks a suffix from GENERATION_TEXTS, which EDriver shares.
 */
package com.selvonix.ace8android.utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Driver codes of the AC/ACE/DAN/ICON equipment (stations, transponders, transmitters and RPD
 * modules) with their capabilities. The first five are markers for a slot without a usable driver.
 */
public enum ACDriver implements Driver
{
	EMPTY_DRIVER(0x00, 0),
	SAME_DRIVER(0x01, 0),
	CORRUPT_DRIVER(0x02, 0),
	NOT_SUPPORTED(0xFE, 0),
	BROKEN_DRIVER(0xFF, 0),

	ACE2(0x10, 0),
	ACE3(0x11, 0),
	/**
	 * The generation counts from 1 and indexes GENERATION_TEXTS at generation - 1, so it must be 1
	 * to 3.
	 */
	ACE8(0x12, 0, 1),
	ACE8_2ndGen(0x13, 0, 2),
	AC3010(0x20, 0),
	AC3020(0x21, 0),
	AC3210(0x22, 0, 1),
	AC3210_2ndGen(0x23, 0, 2),
	AC3210_3rdGen(0x24, 0, 3),
	AC8710(0x30, 0, 1),
	AC8710_2ndGen(0x31, 0, 2),
	AC8800(0x32, 0),
	AC8800_USB(0x33, 0),
	AC8810(0x34, 0, 1),
	AC8810_2ndGen(0x35, 0, 2),
	AC9000(0x40, 0),
	AC9000_USB(0x41, 0),
	AC9000_PLUS(0x42, 0),
	AC9000_PLUS_USB(0x43, 0),
	AC9100(0x44, 0),
	AC9100_NEO(0x45, 0),
	AC9400(0x46, 0),
	DAN3(0x60, 0),
	DAN300(0x61, 0),
	DAN300_1x2(0x62, 0),
	ICON67(0x70, 0),
	ICON68(0x71, 0),
	ICON7900(0x72, 0),

	/**
	 * Transponder, transmitter and RPD models are told apart by Flag bits; the station models
	 * above have none, so every capability check returns false for them.
	 */
	AC6992(0x4B, Flag.TRANSPONDER | Flag.RIS_MODULE),
	AC6915(0x51, Flag.TRANSPONDER | Flag.IPV6),
	AC6918(0x52, Flag.TRANSPONDER | Flag.IPV6),

	AC67XX(0xBE, Flag.TRANSMITTER),
	AC6430(0xC0, Flag.TRANSMITTER | Flag.RPD),
	AC6431(0xC1, Flag.TRANSMITTER | Flag.RPD | Flag.DIGI),
	USTxCommOnly(0xC2, Flag.TRANSMITTER | Flag.RPD);

	/**
	 * Capability bits of a driver.
	 */
	private static final class Flag
	{
		/**
		 * Each flag is its own bit, so flags combine with or. For example, AC6431's TRANSMITTER,
		 * RPD and DIGI give 16 + 4 + 2 = 22.
		 */
		static final int IPV6 = 1;
		static final int DIGI = 1 << 1;
		static final int RPD = 1 << 2;
		static final int RIS_MODULE = 1 << 3;
		static final int TRANSMITTER = 1 << 4;
		static final int TRANSPONDER = 1 << 5;
	}

	/** Added to a type name, e.g. "ACE8 (2nd gen)". */
	static final String[] GENERATION_TEXTS = {" (1st gen)", " (2nd gen)", " (3rd gen)"};

	private static final Map<Integer, ACDriver> codeMap = new HashMap<>();

	static
	{
		for (ACDriver driver : values())
		{
			// All codes here differ; a repeated code would replace the earlier constant in the
			// map.
			codeMap.put(driver.code, driver);
		}
	}

	private final int code;
	private final int flags;
	private final Integer generation;

	ACDriver(int code, int flags)
	{
		this(code, flags, null);
	}

	ACDriver(int code, int flags, Integer generation)
	{
		this.code = code;
		this.flags = flags;
		this.generation = generation;
	}

	/**
	 * The driver with the code; an unknown code gives NOT_SUPPORTED and a missing one EMPTY_DRIVER.
	 */
	public static Driver getDriverFromCode(Integer code)
	{
		if (code == null)
		{
			return EMPTY_DRIVER;
		}
		return getDriverFromCode(code.intValue());
	}

	public static Driver getDriverFromCode(int code)
	{
		// Only the low byte counts: for example, 0x112 becomes 0x12, which is ACE8.
		ACDriver driver = codeMap.get(code & 0xFF);
		return driver != null ? driver : NOT_SUPPORTED;
	}

	@Override
	public int getDriver()
	{
		return code;
	}

	@Override
	public boolean ipv6Support()
	{
		return (flags & Flag.IPV6) != 0;
	}

	@Override
	public boolean isDigi()
	{
		return (flags & Flag.DIGI) != 0;
	}

	@Override
	public boolean isRpd()
	{
		return (flags & Flag.RPD) != 0;
	}

	@Override
	public boolean isRisModule()
	{
		return (flags & Flag.RIS_MODULE) != 0;
	}

	@Override
	public boolean isTransmitter()
	{
		return (flags & Flag.TRANSMITTER) != 0;
	}

	@Override
	public boolean isReceiver()
	{
		// No ACDriver is a receiver or a plugin.
		return false;
	}

	@Override
	public boolean isTransponder()
	{
		return (flags & Flag.TRANSPONDER) != 0;
	}

	@Override
	public boolean isPlugin()
	{
		return false;
	}

	@Override
	public String getGenerationText()
	{
		// Example: ACE8_2ndGen has generation 2, which gives " (2nd gen)".
		return generation == null ? null : GENERATION_TEXTS[generation - 1];
	}

	@Override
	public Integer getGeneration()
	{
		return generation;
	}
}
