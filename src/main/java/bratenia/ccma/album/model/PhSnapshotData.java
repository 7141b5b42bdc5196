/*
 * Holds the header of one pH snapshot block: its ID, pH, concentrations, t2 and acquisition time.
 * The text setters parse their input, and on bad text they log it and keep the prior value.
 * AlbumLoader reads the pH to pick the template snapshot, copies t2 onto the clusters that follow
 * this record, and requires isValid before assembling.
 */
package bratenia.ccma.album.model;

import bratenia.ccma.profile.model.data.Defaults;
import bratenia.util.log.Log;

public class PhSnapshotData
{
	public int getPHSnapShotID() {
		return m_phSnapShotID;
	}

	public void setPHSnapShotID(int i_phSnapShotID) {
		m_phSnapShotID = i_phSnapShotID;
	}
	public void setPHSnapShotID(String i_id_string) {
		if (i_id_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			// Integer parsing does not trim, so " 7" logs and leaves the ID unchanged, while the
			// Double setters below accept surrounding spaces.
			setPHSnapShotID(new Integer(i_id_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad id string: " + i_id_string);
		}
	}


	public double getPH() {
		return m_ph;
	}

	public void setPH(double i_ph) {
		m_ph = i_ph;
	}

	public void setPH(String i_ph_string) {
		if (i_ph_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setPH(new Double(i_ph_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad pH string: " + i_ph_string);
		}
	}


	public double getConcentration() {
		return m_concentration;
	}

	public void setConcentration(double i_concentration) {
		m_concentration = i_concentration;
	}

	public void setConcentration(String i_concentration_string) {
		if (i_concentration_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setConcentration(new Double(i_concentration_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad concentration string: " + i_concentration_string);
		}
	}


	public double getCalciumConcentration() {
		return m_calciumConcentration;
	}

	public void setCalciumConcentration(double i_calciumConcentration) {
		m_calciumConcentration = i_calciumConcentration;
	}

	public void setCalciumConcentration(String i_calciumconc_string) {
		if (i_calciumconc_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setCalciumConcentration(new Double(i_calciumconc_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad concentration string: " + i_calciumconc_string);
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


	public double getAcquisitionTime() {
		return m_acquisitionTime;
	}

	public void setAcquisitionTime(double i_acquisitionTime) {
		m_acquisitionTime = i_acquisitionTime;
	}

	public void setAcquisitionTime(String i_at_string) {
		if (i_at_string == null) {
			throw new IllegalArgumentException();
		}

		try {
			setAcquisitionTime(new Double(i_at_string));
		}
		catch (NumberFormatException e) {
			Log.log("Bad AT string: " + i_at_string);
		}
	}


	/**
	 * -1 marks an unset ID; it is the only field isValid checks, so every other field may keep its
	 * default.
	 */
	private int m_phSnapShotID = -1;
	/**
	 * A snapshot whose pH is never set keeps this default, and the loader uses it when picking the
	 * pH nearest 7.
	 */
	private double m_ph = Defaults.DEFAULT_PH;
	private double m_concentration = 1.;
	private double m_calciumConcentration = 0.;
	/**
	 * The same float-widened default as in ClusterData; the loader copies it onto the clusters of
	 * this snapshot when no t2 is parsed.
	 */
	private double m_t2 = 100.0E-3f;
	private double m_acquisitionTime = 3.;


	public boolean isValid()
	{
		boolean ret_val = true;

		if (m_phSnapShotID == -1) {
			ret_val = false;
		}

		return ret_val;
	}
}
