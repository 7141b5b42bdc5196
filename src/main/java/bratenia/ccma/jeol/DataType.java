package bratenia.ccma.jeol;

/**
 * Dimensionality of the data of a JEOL file (lower 6 bits of header byte 0x0e).
 */
enum DataType
{
	ONE_D(1),
	TWO_D(2),
	THREE_D(3),
	FOUR_D(4),
	FIVE_D(5),
	SIX_D(6),
	SEVEN_D(7),
	EIGHT_D(8),
	SMALL_TWO_D(12),
	SMALL_THREE_D(13),
	SMALL_FOUR_D(14);

	private final int code;

	private DataType(int code)
	{
		this.code = code;
	}

	/**
	 * @return the type with the given code, or null for an unknown code
	 */
	static DataType fromCode(int code)
	{
		// The codes are not contiguous: 9 to 11 give null, and 12 to 14 are the small types.
		for (DataType t : values())
		{
			if (t.code == code)
			{
				return t;
			}
		}
		return null;
	}
}
