package bratenia.ccma.profile.model.data;

import bratenia.util.log.Log;

/**
 * The profile block of an album: the compound's id and name, and the spectrometer frequency in
 * MHz that the album was made at.
 */
public final class ProfileInfo
{
	/**
	 * Each string setter logs a bad number and keeps the earlier value, which is -1 for the id and
	 * 0.0 for the frequency by default.
	 */
	private long ccid = -1;
	private String name = "";
	private double specFrequency = 0.0;

	public ProfileInfo()
	{
	}

	public ProfileInfo(ProfileInfo other)
	{
		ccid = other.ccid;
		name = other.name;
		specFrequency = other.specFrequency;
	}

	public long getCCID()
	{
		return ccid;
	}

	public void setCCID(String id)
	{
		try {
			ccid = Long.parseLong(id.trim());
		}
		catch (NumberFormatException e) {
			Log.log("Bad compound id: " + id);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		// A null name throws from trim.
		this.name = name.trim();
	}

	public double getSpecFrequency()
	{
		return specFrequency;
	}

	public void setSpecFrequency(String frequency)
	{
		try {
			specFrequency = Double.parseDouble(frequency.trim());
		}
		catch (NumberFormatException e) {
			Log.log("Bad spectrometer frequency: " + frequency);
		}
	}

	@Override
	public String toString()
	{
		return name + " (" + ccid + ") at " + specFrequency + " MHz\n";
	}
}
