package bratenia.ccma.album.model;

import bratenia.util.log.Log;

/**
 * Peak offsets parsed from text: the peak is named by its j index in its cluster, and its center,
 * height and width are given as offsets from the cluster's layout. A string setter that fails to
 * parse logs and keeps the previous value.
 */
public class AlbumPeak
{
	public int getJIndexID() {
		return m_jIndexID;
	}

	public void setJIndexID(String i_id_string) {
		try {
			// Unlike the offsets, the text is not trimmed, so " 3" fails, logs and keeps -1. A
			// null string also ends in the NumberFormatException branch.
			m_jIndexID = Integer.parseInt(i_id_string);
		}
		catch (NumberFormatException e) {
			Log.log("Bad j index string: " + i_id_string);
		}
	}

	public double getCenterOffsetHz() {
		return m_centerOffsetHz;
	}

	public void setCenterOffsetHz(String i_offset_string) {
		m_centerOffsetHz = parse(i_offset_string, m_centerOffsetHz);
	}

	public double getHeightOffsetSi() {
		return m_heightOffsetSi;
	}

	public void setHeightOffsetSi(String i_offset_string) {
		m_heightOffsetSi = parse(i_offset_string, m_heightOffsetSi);
	}

	public double getWidthOffsetSw() {
		return m_widthOffsetSw;
	}

	public void setWidthOffsetSw(String i_offset_string) {
		m_widthOffsetSw = parse(i_offset_string, m_widthOffsetSw);
	}

	private static double parse(String i_string, double i_previous) {
		try {
			// A null string fails in trim and is caught as well. A bad value keeps the earlier
			// one, for example "2.5" and then "x" leaves 2.5.
			return Double.parseDouble(i_string.trim());
		}
		catch (NumberFormatException | NullPointerException e) {
			Log.log("Bad offset string: " + i_string);
			return i_previous;
		}
	}


	/**
	 * The value -1 marks an unset j index, and isValid rejects it.
	 */
	private int m_jIndexID = -1;
	private double m_centerOffsetHz = 0.;
	private double m_heightOffsetSi = 0.;
	private double m_widthOffsetSw = 0.;


	public boolean isValid()
	{
		// Only the j index must be set; the offsets may stay at 0.
		return m_jIndexID != -1;
	}
}
