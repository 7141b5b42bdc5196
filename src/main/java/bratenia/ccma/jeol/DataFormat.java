package bratenia.ccma.jeol;

/**
 * Number format of the data points of a JEOL file (upper 2 bits of header byte 0x0e).
 */
enum DataFormat
{
	BIT64(0),
	BIT32(1),
	RESERVED(2),
	RESERVED2(3);

	private final int code;

	private DataFormat(int code)
	{
		this.code = code;
	}

	/**
	 * @return the format with the given code, or null for an unknown code
	 */
	static DataFormat fromCode(int code)
	{
		// Two bits give codes 0 to 3, and each of them maps to a constant.
		for (DataFormat f : values())
		{
			if (f.code == code)
			{
				return f;
			}
		}
		return null;
	}
}
