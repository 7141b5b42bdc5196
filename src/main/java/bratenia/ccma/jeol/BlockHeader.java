package bratenia.ccma.jeol;

import java.nio.ByteBuffer;

/**
 * The 16-byte header of the parameter block of a JEOL file: the size of one parameter record,
 * the lowest and highest parameter index, and the total size of the block.
 */
final class BlockHeader
{
	private final int size;
	private final long lowIndex;
	private final long highIndex;

	/**
	 * @param buffer
	 *            the header bytes, in the byte order of the file
	 */
	BlockHeader(ByteBuffer buffer)
	{
		// The three fields are read at byte offsets 0, 4 and 8 as unsigned 32-bit values.
		size = (int) JeolReader.readUnsignedInt(buffer, 0x00);
		lowIndex = JeolReader.readUnsignedInt(buffer, 0x04);
		highIndex = JeolReader.readUnsignedInt(buffer, 0x08);
	}

	/** @return the size in bytes of one parameter record */
	int getSize()
	{
		return size;
	}

	/** @return the number of parameter records */
	long getParameterCount()
	{
		// Both ends are included: for example, indices 0 to 9 give 10 records.
		return highIndex - lowIndex + 1;
	}
}
