package bratenia.ccma.jeol;

/**
 * Kind of data held along one axis of a JEOL file (header bytes 0x18-0x1f).
 */
enum AxisType
{
	NONE(0),
	REAL(1),
	TPPI(2),
	COMPLEX(3),
	REAL_COMPLEX(4),
	ENVELOPE(5);

	private final int code;

	private AxisType(int code)
	{
		this.code = code;
	}

	/**
	 * @return the type with the given code, or null for an unknown code
	 */
	static AxisType fromCode(int code)
	{
		// A linear search over all constants; codes 0 to 5 are known.
		for (AxisType t : values())
		{
			if (t.code == code)
			{
				return t;
			}
		}
		return null;
	}
}
