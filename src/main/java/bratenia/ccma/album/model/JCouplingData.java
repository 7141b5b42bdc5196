/*
 * Holds one j-coupling record from an album block; the text setters parse their input and, on bad
 * text, log it and keep the prior value. The constructor puts all three fields at their ILLEGAL_
 * sentinels, and isValid rejects a record whose coupling or level index was never changed from
 * them.
 */
package bratenia.ccma.album.model;

import bratenia.util.log.Log;

public class JCouplingData
{
	public JCouplingData() {
		m_jLevelIndex = ILLEGAL_J_LEVEL;
		m_splittingFactor = ILLEGAL_SPLITTING_FACTOR;
		m_jCouplingHZ = ILLEGAL_JCOUPLING;
	}

	public int getJLevelIndex() {
		return m_jLevelIndex;
	}

	public void setJLevelIndex(int i_jLevelIndex) {
		m_jLevelIndex = i_jLevelIndex;
	}

	public void setJLevelIndex(String i_jIndex_string) {
		if (i_jIndex_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setJLevelIndex(new Integer(i_jIndex_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad index: " + i_jIndex_string);
		}
	}


	public int getSplittingFactor() {
		return m_splittingFactor;
	}

	public void setSplittingFactor(int i_splittingFactor) {
		m_splittingFactor = i_splittingFactor;
	}

	public void setSplittingFactor(String i_splittingFactor_string) {
		if (i_splittingFactor_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setSplittingFactor(new Integer(i_splittingFactor_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad factor string: " + i_splittingFactor_string);
		}
	}


	public double getJCouplingHz() {
		return m_jCouplingHZ;
	}

	public void setJCouplingHz(double i_jCouplingHz) {
		m_jCouplingHZ = i_jCouplingHz;
	}

	public void setJCouplingHz(String i_jCouplingHz_string) {
		if (i_jCouplingHz_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setJCouplingHz(new Double(i_jCouplingHz_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad Hz string: " + i_jCouplingHz_string);
		}
	}


	/**
	 * isValid compares against these sentinels exactly, so a parsed value of -1 for the coupling
	 * or the index is indistinguishable from an unset one.
	 */
	static public final int ILLEGAL_J_LEVEL = -1;
	static public final int ILLEGAL_SPLITTING_FACTOR = 0;
	static public final double ILLEGAL_JCOUPLING = -1.;


	private int m_jLevelIndex = ILLEGAL_J_LEVEL;  // could be -1 for null (which is invalid)
	private int m_splittingFactor;
	private double m_jCouplingHZ;


	public boolean isValid()
	{
		boolean ret_val = true;

		// The splitting factor is not checked, so a record whose factor is left at 0 still passes.
		if (m_jCouplingHZ == ILLEGAL_JCOUPLING) {
			ret_val = false;
		}
		else if (m_jLevelIndex == ILLEGAL_J_LEVEL) {
			ret_val = false;
		}

		return ret_val;
	}
}
