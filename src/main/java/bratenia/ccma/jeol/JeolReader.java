package bratenia.ccma.jeol;

import com.google.common.base.Preconditions;

import bratenia.util.log.Log;

import lombok.SneakyThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;

/**
 * Class to handle reading in jeol data from disk
 */
public final class JeolReader
{
	/**
	 * Read the binary jeol header
	 * @param channel
	 *            FileChannel to header
	 * @return {@link JeolFileHeader} May be null if the header could not be read or is not valid
	 */
	@SneakyThrows
	JeolFileHeader readHeader(FileChannel channel)
	{
		Preconditions.checkNotNull(channel);

		ByteBuffer buffer;
		JeolFileHeader header = null;
		// 1360 bytes is the full size of the top-level header; a shorter read is treated as no
		// header.
		final int headerSize = 1360;

		buffer = ByteBuffer.allocate(headerSize);

		int bytesRead = channel.read(buffer, 0L);
		if ( bytesRead == -1 )
		{
			Log.log("Premature EOF reading JEOL header");
		}
		else if ( bytesRead != headerSize )
		{
			Log.log("Failed to read enough bytes for JEOL header");
		}
		else
		{
			header = new JeolFileHeader(buffer);
			// A header that fails the magic or version check is dropped, so callers get null
			// rather than an invalid header.
			if ( !header.isValid() )
			{
				header = null;
			}
		}

		return header;
	}


	/**
	 * Read a binary data block header
	 * @param channel
	 *            FileChannel to header
	 * @param header
	 *            JeolFileHeader for JEOL file
	 * @return {@link BlockHeader}
	 */
	@SneakyThrows
	BlockHeader readBlockHeader(FileChannel channel, JeolFileHeader header)
	{
		Preconditions.checkNotNull(header);
		Preconditions.checkNotNull(channel);

		ByteBuffer buffer;
		BlockHeader blockHeader = null;
		final int blockHeaderSize = 0x10;
		final long blockHeaderOffset = header.getDataOffset();

		buffer = ByteBuffer.allocate(blockHeaderSize);
		// The block header and parameters use the byte order given by the file header; a null
		// order from a bad flag byte reaches this call.
		buffer.order(header.getByteOrder());

		long bytesRead = channel.read(buffer, blockHeaderOffset);
		if ( bytesRead != blockHeaderSize )
		{
			Log.log("Only read " + bytesRead + " / " + blockHeaderSize + " bytes");
		}
		else
		{
			blockHeader = new BlockHeader(buffer);
		}

		return blockHeader;
	}


	/**
	 * Read a parameter from the block following the block header
	 * @param channel
	 *            FileChannel containing the parameter
	 * @param header
	 *            JeolFileHeader of file
	 * @param blockHeader
	 *            BlockHeader of file
	 * @param parameterIndex
	 *            parameter index
	 * @return the parameter read from file
	 */
	JeolParameter readParameter(FileChannel channel, JeolFileHeader header, BlockHeader blockHeader,
			long parameterIndex)
	{
		Preconditions.checkNotNull(blockHeader);
		Preconditions.checkNotNull(header);
		Preconditions.checkNotNull(channel);

		ByteBuffer buffer;
		final int blockheader_offset = 16; // 16 is header size to skip
		final int parameterSize = blockHeader.getSize();
		JeolParameter parameter = null;
		long parameterOffset;

		buffer = ByteBuffer.allocate(parameterSize);
		buffer.order(header.getByteOrder());

		// Parameters follow the 16-byte block header back to back; for example index 2 with size
		// 64 starts at dataOffset + 16 + 128.
		parameterOffset = header.getDataOffset() + blockheader_offset + parameterIndex * parameterSize;

		try
		{
			int bytesRead = channel.read(buffer, parameterOffset);
			if ( bytesRead != parameterSize )
			{
				Log.log("Only read " + bytesRead + " / " + parameterSize + " bytes");
			}
			else
			{
				parameter = new JeolParameter(buffer);
			}
		}
		catch (FileNotFoundException e)
		{
			Log.logWithCause("JEOL file not found", e);
		}
		catch (IOException e)
		{
			Log.logWithCause("JEOL i/o error", e);
		}

		return parameter;
	}


	/**
	 * Read an null-terminated or untouched string up to maxLength or a null character within the
	 * buffer given a starting index.
	 * @param buffer
	 *            The buffer to read.
	 * @param startIndex
	 *            The starting index within the buffer to derive the string.
	 * @param maxLength
	 *            max string length
	 * @return The string found or null-length string if one could not be found.
	 */
	static String readString(ByteBuffer buffer, int startIndex, int maxLength)
	{
		if ( buffer == null )
		{
			throw new IllegalArgumentException();
		}

		StringBuffer str = new StringBuffer();
		boolean keepGoing = true;
		int currentIndex = startIndex;
		int charCount = 0;

		while (keepGoing)
		{
			// The read stops at the first zero byte or after maxLength chars, whichever comes
			// first, so a field with no zero byte yields exactly maxLength chars.
			byte byteDat = buffer.get(currentIndex);
			if ( byteDat == 0 )
			{
				keepGoing = false;
			}
			else
			{
				// Each byte is cast straight to char, so bytes above 0x7F become negative and map
				// to chars U+FF80 to U+FFFF.
				str.append((char) byteDat);
				currentIndex += 1;
				charCount += 1;
			}

			// check max length
			if ( charCount >= maxLength )
			{
				keepGoing = false;
			}
		}

		return str.toString();
	}


	/**
	 * Read a byte from the buffer as an unsigned value
	 * @param buffer
	 *            The buffer to read
	 * @param index
	 *            The index to read
	 * @return The byte value read
	 */
	static int readByte(ByteBuffer buffer, int index)
	{
		return readUnsignedByte(buffer, index);
	}


	/**
	 * Read an unsigned byte from the buffer
	 * @param buffer
	 *            The buffer to read
	 * @param index
	 *            The index to read
	 * @return The integer value read
	 */
	static int readUnsignedByte(ByteBuffer buffer, int index)
	{
		return buffer.get(index) & 0x00ff;
	}


	/**
	 * Read an unsigned 2 byte short from the buffer
	 * @param buffer
	 *            The buffer to read
	 * @param index
	 *            The index to read
	 * @return The integer value read
	 */
	static int readUnsignedShort(ByteBuffer buffer, int index)
	{
		return buffer.getShort(index) & 0xffff;
	}


	/**
	 * Read a 4 byte int from the buffer
	 * @param buffer
	 *            The buffer to read
	 * @param index
	 *            The index to read
	 * @return The long value read
	 */
	static long readUnsignedInt(ByteBuffer buffer, int index)
	{
		// The mask is a long, so the result is not sign-extended and values with the top bit set
		// stay positive.
		return buffer.getInt(index) & 0xffffffffL;
	}


	/**
	 * Read a datetime starting at index in buffer
	 * @param buffer
	 *            ByteBuffer to read
	 * @param index
	 *            The index to read
	 * @return a {@link Date} holding the date and time read
	 */
	static Date readDate(ByteBuffer buffer, int index)
	{
		final int rawInt = buffer.getInt(index);

		// The shift is arithmetic, so a year field with its top bit set comes out negative.
		final int year = (rawInt & 0xfe000000) >> 25;
		final int month = (rawInt & 0x1e00000) >> 21;
		final int day = (rawInt & 0x1f0000) >> 16;
		final int time = (rawInt & 0xffff);

		Calendar calendar = Calendar.getInstance();
		final int yearInt = year + 1990;
		// The low 16 bits give a fraction of a day; for example 32768 gives 43201 seconds, which
		// is 12:00:01.
		final int seconds = (int) (time / 65535.0 * 86400.0);

		final int hours = seconds / 3600;
		final int minutes = (seconds % 3600) / 60;
		final int secondsCorrected = (seconds % 3600) % 60;

		// Calendar months start at 0, hence month - 1; milliseconds are left at the current time.
		calendar.set(yearInt, month - 1, day, hours, minutes, secondsCorrected);
		return calendar.getTime();
	}


	/**
	 * Read a JeolUnit based on index into buffer
	 * @param buffer
	 *            ByteBuffer to read
	 * @param index
	 *            The index to read
	 * @return the {@link JeolUnit}
	 */
	static JeolUnit readUnit(ByteBuffer buffer, int index)
	{
		final int prefixByte = readUnsignedByte(buffer, index);
		final int baseUnitByte = readUnsignedByte(buffer, index + 1);
		// The high nibble holds the prefix and the low nibble holds the power; both are signed
		// 4-bit values.
		int prefix = (prefixByte & 0xf0) >> 4;
		int power = (prefixByte & 0x0f);

		prefix = toSignedNibble(prefix);
		power = toSignedNibble(power);

		return new JeolUnit(prefix, power, baseUnitByte);
	}

	private static int toSignedNibble(int rawVal)
	{
		int outputVal = rawVal;

		if ( rawVal >= 8 ) // 4 bits
		{
			// This is two's complement for 4 bits; for example 0xF gives -1 and 0x8 gives -8.
			outputVal = -((rawVal ^ 0b1111) + 1);
		}

		return outputVal;
	}
}
