package bratenia.ccma.jeol;

import bratenia.math.ComplexNumber;
import bratenia.util.log.Log;

import java.nio.ByteBuffer;

/**
 * Data structure for parameters in a section in a JEOL file.
 */
final class JeolParameter
{
	private final int version;

	private final JeolUnit[] units;

	private final Object value;

	private final String name;

	private final int valueType;

	/**
	 * Create a new {@link JeolParameter}
	 * @param buffer
	 *            ByteBuffer containing the data for this parameter
	 */
	JeolParameter(ByteBuffer buffer)
	{
		// Parameter fields are read at fixed offsets relative to the start of this buffer, in the
		// byte order set on it by the caller.
		version = buffer.getShort(0x04);

		units = new JeolUnit[5];

		for (int i = 0; i < 5; i ++)
		{
			// Five two-byte unit records are read, from offset 6 up to offset 15.
			units[i] = JeolReader.readUnit(buffer, 6 + i * 2);
		}

		valueType = (int) JeolReader.readUnsignedInt(buffer, 0x20);

		name = JeolReader.readString(buffer, 0x24, 28);

		// The value at 0x10 is interpreted according to the type code at 0x20; strings there are
		// at most 16 chars.
		if ( this.valueType == 0x00 ) // string
		{
			value = JeolReader.readString(buffer, 0x10, 16);
		}
		else if ( this.valueType == 0x01 ) // integer
		{
			value = buffer.getInt(0x10);
		}
		else if ( this.valueType == 0x02 ) // real
		{
			value = buffer.getDouble(0x10);
		}
		else if ( this.valueType == 0x03 ) // complex
		{
			double real = buffer.getDouble(0x10);
			double i = buffer.getDouble(0x18);
			value = new ComplexNumber(real, i);
		}
		else if ( this.valueType == 0x04 ) // unsigned integer
		{
			// The cast to int turns unsigned values above Integer.MAX_VALUE into negative numbers.
			value = (int) JeolReader.readUnsignedInt(buffer, 0x10);
		}
		else
		{
			Log.log("Unknown value type" + this.valueType);
			value = null;
		}
	}


	/**
	 * Get parameter unit.
	 * @param unitNumber
	 *            Number index of unit representation, in case of ranged parameters
	 * @return JEOL unit
	 */
	JeolUnit getUnit(int unitNumber)
	{
		// This check allows the value 5, but the array holds only indices 0-4.
		if ( (unitNumber < 0) || (unitNumber > 5) )
		{
			throw new IllegalArgumentException("bad unit index");
		}

		return units[unitNumber];
	}


	/**
	 * Get parameter value.
	 * @return value stored at offset 16, or null for an unknown value type
	 */
	Object getValue()
	{
		return value;
	}


	/**
	 * Get name.
	 * @return string stored at offset 36
	 */
	String getName()
	{
		return name;
	}


	/**
	 * Get value type.
	 * @return raw value
	 */
	int getValueType()
	{
		return valueType;
	}
}
