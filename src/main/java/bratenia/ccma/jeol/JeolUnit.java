/*
 * Holds one decoded JEOL unit (a prefix code, a power and a base-unit code) and turns those codes
 * into names, a decimal exponent and a display string. JeolReader.readUnit builds it from two
 * bytes: the high nibble of the first byte is the prefix and the low nibble the power, each
 * sign-extended from four bits, and the second byte is the base unit. For example, 0xE1 then 0x0D
 * gives prefix -2, power 1 and base 13, shown as Mega-Hertz. Because of the constructor's checks,
 * a base-unit byte above 42 read from a file raises IllegalArgumentException.
 */
package bratenia.ccma.jeol;

import bratenia.util.log.Log;

final class JeolUnit
{
	/**
	 * Signed prefix code in [-8, 7]; negative codes are the large multipliers and positive codes
	 * the small ones.
	 */
	private final int prefix;

	/**
	 * Power applied to the base unit; it may be zero only when the base unit is 0, and it has no
	 * other range check.
	 */
	private final int power;

	private final int baseUnit;

	/**
	 * Create a new {@link JeolUnit}. Package visible. Can only be created by other JEOL classes.
	 * @param newPrefix
	 *            prefix code [-8, 7]
	 * @param newPower
	 *            power of the unit
	 * @param newBaseUnit
	 *            base unit code [0, 42]
	 */
	JeolUnit(int newPrefix, int newPower, int newBaseUnit)
	{
		// Checks run in order, so a bad prefix is reported before a bad base unit. A unitless code
		// (base 0) may carry power 0, while any real unit needs a nonzero power.
		if ( (newPrefix < -8) || (newPrefix > 7) )
		{
			throw new IllegalArgumentException("bad prefix " + newPrefix);
		}
		else if ( (newBaseUnit < 0) || (newBaseUnit > 42) )
		{
			throw new IllegalArgumentException("bad base unit " + newBaseUnit);
		}
		else if ( (newPower == 0) && (newBaseUnit != 0) )
		{
			throw new IllegalArgumentException("bad power " + newPower);
		}
		else
		{
			prefix = newPrefix;
			power = newPower;
			baseUnit = newBaseUnit;
		}
	}


	/**
	 * Get base unit number.
	 * @return int representing base unit
	 */
	int getBaseUnit()
	{
		return baseUnit;
	}


	/**
	 * Get prefix name.
	 * @return representing prefix name
	 */
	String getPrefixName()
	{
		String name = "";

		switch (prefix)
		{
			case -8:
				name = "Yotta";
				break;

			case -7:
				name = "Zetta";
				break;

			case -6:
				name = "Exa";
				break;

			case -5:
				name = "Pecta";
				break;

			case -4:
				name = "Tera";
				break;

			case -3:
				name = "Giga";
				break;

			case -2:
				name = "Mega";
				break;

			case -1:
				name = "Kilo";
				break;

			case 0:
				name = "(none)";
				break;

			case 1:
				name = "Milli";
				break;

			case 2:
				name = "Micro";
				break;

			case 3:
				name = "Nano";
				break;

			case 4:
				name = "Pico";
				break;

			case 5:
				name = "Femto";
				break;

			case 6:
				name = "Atto";
				break;

			case 7:
				name = "Zepto";
				break;

			default:
				Log.log("Unsupported prefix" + prefix);
				break;
		}

		return name;
	}


	/**
	 * Get prefix exponent.
	 * @return representing prefix exponent
	 */
	double getPrefixExponent()
	{
		// Each case gives -3 times the prefix code: -2 (Mega) gives 6 and 3 (Nano) gives -9. The
		// result is a power of ten, not a factor.
		double exponent = 0.;

		switch (prefix)
		{
			case -8:
				exponent = 24.;
				break;

			case -7:
				exponent = 21.;
				break;

			case -6:
				exponent = 18.;
				break;

			case -5:
				exponent = 15.;
				break;

			case -4:
				exponent = 12.;
				break;

			case -3:
				exponent = 9.;
				break;

			case -2:
				exponent = 6.;
				break;

			case -1:
				exponent = 3.;
				break;

			case 0:
				exponent = 0.;
				break;

			case 1:
				exponent = -3.;
				break;

			case 2:
				exponent = -6.;
				break;

			case 3:
				exponent = -9.;
				break;

			case 4:
				exponent = -12.;
				break;

			case 5:
				exponent = -15.;
				break;

			case 6:
				exponent = -18.;
				break;

			case 7:
				exponent = -21.;
				break;

			default:
				Log.log("Unsupported prefix" + prefix);
				break;
		}

		return exponent;
	}


	/**
	 * Get base unit name.
	 * @return base unit name
	 */
	String getBaseUnitName()
	{
		// Base-unit codes 0 through 42 each have a name here, matching the constructor's range;
		// code 0 reads as "(none)".
		String name = "";

		switch (baseUnit)
		{
			case 0:
				name = "(none)";
				break;

			case 1:
				name = "Abundance";
				break;

			case 2:
				name = "Ampere";
				break;

			case 3:
				name = "Candela";
				break;

			case 4:
				name = "Celsius";
				break;

			case 5:
				name = "Coulomb";
				break;

			case 6:
				name = "Degree";
				break;

			case 7:
				name = "Electronvolt";
				break;

			case 8:
				name = "Farad";
				break;

			case 9:
				name = "Sievert";
				break;

			case 10:
				name = "Gram";
				break;

			case 11:
				name = "Gray";
				break;

			case 12:
				name = "Henry";
				break;

			case 13:
				name = "Hertz";
				break;

			case 14:
				name = "Kelvin";
				break;

			case 15:
				name = "Joule";
				break;

			case 16:
				name = "Liter";
				break;

			case 17:
				name = "Lumen";
				break;

			case 18:
				name = "Lux";
				break;

			case 19:
				name = "Meter";
				break;

			case 20:
				name = "Mole";
				break;

			case 21:
				name = "Newton";
				break;

			case 22:
				name = "Ohm";
				break;

			case 23:
				name = "Pascal";
				break;

			case 24:
				name = "Percent";
				break;

			case 25:
				name = "Point";
				break;

			case 26:
				name = "Ppm";
				break;

			case 27:
				name = "Radian";
				break;

			case 28:
				name = "Second";
				break;

			case 29:
				name = "Siemens";
				break;

			case 30:
				name = "Steradian";
				break;

			case 31:
				name = "Tesla";
				break;

			case 32:
				name = "Volt";
				break;

			case 33:
				name = "Watt";
				break;

			case 34:
				name = "Weber";
				break;

			case 35:
				name = "Decibel";
				break;

			case 36:
				name = "Dalton";
				break;

			case 37:
				name = "Thompson";
				break;

			case 38:
				name = "Ugeneric";
				break;

			case 39:
				name = "LPercent";
				break;

			case 40:
				name = "PPT";
				break;

			case 41:
				name = "PPB";
				break;

			case 42:
				name = "Index";
				break;

			default:
				Log.log("Unsupported base unit " + baseUnit);
				break;
		}

		return name;
	}


	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		// Prefix 0 and base unit 0 are left out rather than shown as "(none)". A power is shown
		// only when its magnitude exceeds 1, so power -1 is as silent as 1.
		if ( prefix != 0 )
		{
			buffer.append(getPrefixName() + "-");
		}

		if ( baseUnit != 0 )
		{
			buffer.append(getBaseUnitName());
		}

		// Example: prefix 0, base 19 and power 2 give Meter^2, while prefix -1 with base 0 gives
		// just Kilo-, keeping the dash.
		if ( Math.abs(power) > 1 )
		{
			buffer.append("^" + power);
		}

		return buffer.toString();
	}
}
