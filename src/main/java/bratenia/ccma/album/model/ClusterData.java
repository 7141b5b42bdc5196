/*
 * Holds one cluster record as parsed from an album block; each numeric field can be set from a
 * number or from its text. The text setters throw on null, parse with Integer or Double, and on a
 * parse failure log the text and leave the field at its previous value. AlbumLoader copies these
 * fields into template and snapshot cluster objects, and through isValid it rejects clusters that
 * lack an ID or a centre.
 */
package bratenia.ccma.album.model;

import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

public class ClusterData
{
	public int getClusterID() {
		return m_clusterID;
	}

	public void setClusterID(int i_clusterID) {
		m_clusterID = i_clusterID;
	}
	/**
	 * Example: "12" sets ID 12, while "12a" only logs, leaving -1 if nothing was set before, so
	 * isValid then fails.
	 */
	public void setClusterID(String i_id_string) {
		if (i_id_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setClusterID(new Integer(i_id_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad id string: " + i_id_string);
		}
	}


	public int getProtonNumber() {
		return m_protonNumber;
	}

	public void setProtonNumber(int i_protonNumber) {
		m_protonNumber = i_protonNumber;
	}

	public void setProtonNumber(String i_proton_string) {
		if (i_proton_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setProtonNumber(new Integer(i_proton_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad number string: " + i_proton_string);
		}
	}


	public double getCenterPPM() {
		return m_centerPPM;
	}

	public void setCenterPPM(double i_centerPPM) {
		m_centerPPM = i_centerPPM;
	}

	public void setCenterPPM(String i_centerPPM_string) {
		if (i_centerPPM_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setCenterPPM(new Double(i_centerPPM_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad center string: " + i_centerPPM_string);
		}
	}


	public double getHeightSi() {
		return m_heightSi;
	}

	public void setHeightSi(double i_heightSi) {
		m_heightSi = i_heightSi;
	}

	public void setHeightSi(String i_height_string) {
		if (i_height_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setHeightSi(new Double(i_height_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad height string: " + i_height_string);
		}
	}


	public double getWidthSw() {
		return m_widthSW;
	}

	public void setWidthSw(double i_widthSw) {
		m_widthSW = i_widthSw;
	}

	public void setWidthSw(String i_width_string) {
		if (i_width_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setWidthSw(new Double(i_width_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad width string: " + i_width_string);
		}
	}


	public double getExchangeFactor() {
		return m_exchangeFactor;
	}

	public void setExchangeFactor(double i_exchangeFactor) {
		m_exchangeFactor = i_exchangeFactor;
	}

	public void setExchangeFactor(String i_rxfactor_string) {
		if (i_rxfactor_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setExchangeFactor(new Double(i_rxfactor_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad rx string: " + i_rxfactor_string);
		}
	}


	public double getAFactor() {
		return m_aFactor;
	}

	public void setAFactor(double i_aFactor) {
		m_aFactor = i_aFactor;
	}

	public void setAFactor(String i_afactor_string) {
		if (i_afactor_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setAFactor(new Double(i_afactor_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad afactor string: " + i_afactor_string);
		}
	}

	public double getT2() {
		return m_t2;
	}

	public void setT2(double i_t2) {
		m_t2 = i_t2;
	}

	public void setT2(String i_t2_string) {
		if (i_t2_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setT2(new Double(i_t2_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad t2 string: " + i_t2_string);
		}
	}


	/**
	 * The transform window in ppm, or null when the block names none.
	 */
	public DoubleRange getTransformWindowPPM() {
		return m_transformWindowPPM;
	}

	/**
	 * Takes the window's bounds as the rule set hands them on: the maximum first.
	 */
	public void setTransformWindowPPM(String i_max_string, String i_min_string) {
		if (i_max_string == null || i_min_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			// The bounds reach DoubleRange minimum first. If either text fails to parse, the
			// previous window, null by default, is kept. Example: ("4.5", "0.5") builds the range
			// 0.5 to 4.5.
			m_transformWindowPPM = new DoubleRange(new Double(i_min_string), new Double(i_max_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad transform window: " + i_min_string + " " + i_max_string);
		}
	}


	/**
	 * -1 marks an unset ID, which isValid rejects.
	 */
	private int m_clusterID = -1; // NULL == -1
	private int m_protonNumber = 0;
	private double m_centerPPM = 0.;
	private double m_heightSi = 1.;
	private double m_widthSW = 1.;
	private double m_exchangeFactor = 0.;
	private double m_aFactor = 1.;
	/**
	 * The f suffix makes this the float nearest 0.1 widened to double, so it does not compare
	 * equal to the double literal 0.1.
	 */
	private double m_t2 = 100.0E-3f;
	private DoubleRange m_transformWindowPPM = null;


	public boolean isValid()
	{
		boolean ret_val = true;

		// Both defaults fail this check, so a record needs an ID other than -1 and a nonzero
		// centre; a centre parsed from "0" also fails.
		if (m_clusterID == -1 || m_centerPPM == 0.) {
			ret_val = false;
		}

		return ret_val;
	}
}
