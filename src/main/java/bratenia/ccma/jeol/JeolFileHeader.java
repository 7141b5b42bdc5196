package bratenia.ccma.jeol;

import bratenia.util.log.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Data structure for the top level header for JEOL files
 */
class JeolFileHeader
{
	/**
	 * Holds the first 1360 bytes of the file; every getter reads at a fixed offset into it.
	 */
	private final ByteBuffer buffer;

	/**
	 * Create a new {@link JeolFileHeader}.
	 * @param buffer
	 *            ByteBuffer with data already read from file
	 */
	JeolFileHeader(ByteBuffer buffer)
	{
		// Multi-byte fields are read big-endian regardless of the byte-order flag at 0x08.
		assert buffer.order() == ByteOrder.BIG_ENDIAN;
		this.buffer = buffer;
	}


	/**
	 * Is data a valid JEOL header?
	 * @return True if valid
	 */
	boolean isValid()
	{
		boolean isJeol = true;

		if ( !"JEOL.NMR".equals(getMagic()) )
		{
			isJeol = false;
		}

		// The header passes if either the major version is 1 or the minor version is 1, not only
		// when both are.
		if ( !((getVersionMajor() == 1) || (getVersionMinor() == 1)) )
		{
			isJeol = false;
		}

		return isJeol;
	}

	/**
	 * Get magic.
	 * @return string stored in bytes 0 - 7 of JEOL file.  Expected to be "JEOL.NMR"
	 */
	String getMagic()
	{
		return JeolReader.readString(buffer, 0x00, 8);
	}


	/**
	 * is magic?
	 * @return true if magic
	 */
	boolean isJeolMagic()
	{
		return getMagic().equals("JEOL.NMR");
	}


	/**
	 * Get byte order of JEOL file.  Zero == big endian, One == little endian
	 * @return Some ByteOrder object. Null if byte order is incorrectly formatted.
	 */
	ByteOrder getByteOrder()
	{
		ByteOrder returnOrder = null;
		// readByte already masks to 0-255, so only 0 and 1 map to an order; anything else yields
		// null.
		int byteOrder = JeolReader.readByte(buffer, 0x08);

		if ( byteOrder == 0x00 ) // big endian
		{
			returnOrder = ByteOrder.BIG_ENDIAN;
		}
		else if ( byteOrder == 0x01 ) // little endian
		{
			returnOrder = ByteOrder.LITTLE_ENDIAN;
		}
		else
		{
			/*
			 * else unknown.  Return null.
			 */
			Log.log("Bad endian in JEOL header");
		}

		return returnOrder;
	}


	/**
	 * Get version major number stored at byte 0x09 of the header
	 * @return Version major number.  Possible values [0-255]
	 */
	int getVersionMajor()
	{
		return JeolReader.readUnsignedByte(buffer, 0x09);
	}


	/**
	 * Get version minor number stored at byte 0x0a of the header
	 * @return Version minor number.  Possible values [0-65535]
	 */
	int getVersionMinor()
	{
		return JeolReader.readUnsignedShort(buffer, 0x0a);
	}


	/**
	 * Check if dimension is active.
	 * @param dimension
	 *            Logical dimension number [0-7]
	 * @return True if dimension is active, false otherwise.
	 */
	boolean isDimensionActive(int dimension)
	{
		if ( (dimension < 0) || (dimension >= 8) )
		{
			throw new IllegalArgumentException("Dimension bit must be 0-7");
		}

		int dimByte = JeolReader.readUnsignedByte(buffer, 0x0d);
		// Bit n of byte 0x0d marks dimension n; for example 0x05 marks dimensions 0 and 2 as
		// active.
		return ((dimByte & (1 << dimension)) != 0); // false if dimension flag not set
	}


	/**
	 * Get data format from upper 2 bits of byte 0e
	 * @return interpretation of bits
	 */
	DataFormat getDataFormat()
	{
		// The top two bits give the format; for example 0xC3 gives format code 3 and type code 3.
		final int formatCode = (JeolReader.readUnsignedByte(buffer, 0x0e) & 0xc0) >> 6;
		return DataFormat.fromCode(formatCode);
	}


	/**
	 * Get data type from lower 6 bits of byte 0e
	 * @return data type
	 */
	DataType getDataType()
	{
		final int typeCode = (JeolReader.readUnsignedByte(buffer, 0x0e) & 0x3f);
		return DataType.fromCode(typeCode);
	}


	/**
	 * Get array of unsigned dimension sizes.
	 * @return unsigned byte sizes stored from offset 0x10
	 */
	int[] getDimensionSizes()
	{
		int[] sizes = new int[8];

		for (int i = 0; i < sizes.length; i ++)
		{
			sizes[i] = JeolReader.readUnsignedByte(this.buffer, 0x10 + i);
		}

		return sizes;
	}


	/**
	 * Get dimension type.
	 * @param dimension
	 *            Logical dimension number [0-7]
	 * @return enum value describing axis type
	 */
	AxisType getDimensionType(int dimension)
	{
		// No range check is done here; a dimension above 7 reads past the 0x18-0x1f table into
		// later header fields.
		final int dimCode = JeolReader.readByte(buffer, 0x18 + dimension);
		return AxisType.fromCode(dimCode);
	}

	/**
	 * Get dimension units.
	 * @param dimension
	 *            Logical dimension number [0-7]
	 * @return JEOL unit for the dimension defined by index.  null if dimension number is less than 0
	 */
	JeolUnit getUnit(int dimension)
	{
		// Only negative values are rejected; the two-byte unit for dimension d sits at 0x20 + 2d.
		if ( dimension < 0 )
		{
			return null;
		}

		return JeolReader.readUnit(buffer, 0x20 + 2 * dimension);
	}


	/**
	 * Get the dimension code based on the logical dimension through the priority index matrix.
	 * @param dimension
	 *            Logical dimension number [0-7]
	 * @return priority dimension code
	 */
	int getDimensionCode(int dimension)
	{
		// Two 4-bit codes share each byte; for example dimension 3 reads byte 0xad and uses its
		// lower nibble.
		final int baseOffset = 0xac + dimension / 2; // even- upper 4 bits, odd- lower 4 bits
		final int dimCodeByte = JeolReader.readUnsignedByte(buffer, baseOffset);
		final int code;
		if ( dimension % 2 == 0 ) // even
		{
			code = (dimCodeByte & 0xf0) >> 4;
		}
		else // odd
		{
			code = dimCodeByte & 0x0f;
		}
		return code;
	}


	/**
	 * Get dimension points.
	 * @param dimCode
	 *            Dimension code index
	 * @return points in dimension defined by dimension code
	 */
	long getDimensionPoints(int dimCode)
	{
		return JeolReader.readUnsignedInt(buffer, 0xb0 + dimCode * 4);
	}


	/**
	 * Get index of origin- the leftmost point.
	 * @param dimCode
	 *            Dimension code index
	 * @return index in dimension defined by dimension code of the origin
	 */
	long getDimensionOrigin(int dimCode)
	{
		return JeolReader.readUnsignedInt(buffer, 0xd0 + dimCode * 4);
	}


	/**
	 * Get base dim.
	 * @param dimCode
	 *            Dimension code index
	 * @return base value stored from offset 0xf0
	 */
	long getDimensionBase(int dimCode)
	{
		return JeolReader.readUnsignedInt(buffer, 0xf0 + dimCode * 4);
	}


	/**
	 * Get scale for converting the indexed point in dimension to units.
	 * @param dimCode
	 *            Dimension code index
	 * @return double representing the unit conversion factor
	 */
	double getDimensionScale(int dimCode)
	{
		return buffer.getDouble(0x110 + dimCode * 8);
	}


	/**
	 * Get dimension origin offset.
	 * @param dimCode
	 *            Dimension code index
	 * @return offset value stored from offset 0x150
	 */
	double getDimensionOffset(int dimCode)
	{
		return buffer.getDouble(0x150 + dimCode * 8);
	}


	/**
	 * Get date and time stored at offset 0x190 of the header.
	 * @return date read from the header
	 */
	Date getDate()
	{
		return JeolReader.readDate(buffer, 0x190);
	}

	/**
	 * Get dimension range.
	 * @param dimCode
	 *            Dimension code index
	 * @return value
	 */
	double getDimensionRange(int dimCode)
	{
		return buffer.getDouble(0x428 + dimCode * 8);
	}


	/**
	 * Get dimension shift.
	 * @param dimCode
	 *            Dimension code index
	 * @return shift value stored from offset 0x468
	 */
	double getDimensionShift(int dimCode)
	{
		return buffer.getDouble(0x468 + dimCode * 8);
	}


	/**
	 * Check if flag in dimension mask is set.
	 * @param dimCode
	 *            Dimension code index
	 * @return value
	 */
	boolean isDimensionFlagSet(int dimCode)
	{
		// Bit dimCode of byte 0x4a8 is tested, so only codes 0-7 can be reported as set.
		int dimMaskByte = JeolReader.readByte(buffer, 0x4a8);
		return ((dimMaskByte & (1 << dimCode)) != 0); // false if dimension flag not set
	}


	/**
	 * Get data offset, stored at byte 1212.
	 * @return data offset index
	 */
	long getDataOffset()
	{
		// This offset is where the block header begins; readBlockHeader and readParameter both
		// start from it.
		return JeolReader.readUnsignedInt(buffer, 0x4bc);
	}


	/**
	 * Get data length value.
	 * @return size stored at offset 0x504.
	 */
	long getDataSize()
	{
		return JeolReader.readUnsignedInt(buffer, 0x504);
	}
}
