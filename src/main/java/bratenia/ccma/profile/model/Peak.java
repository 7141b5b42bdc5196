package bratenia.ccma.profile.model;

import bratenia.ccma.chemistry.FrequencyUnit;

/**
 * One line of a cluster's multiplet, named by its j index; its center (Hz), height and width are
 * offsets from the cluster's own values.
 */
public final class Peak
{
	private final Cluster cluster;
	private final int id;
	private double centerOffset;
	private double heightOffset;
	private double widthOffset;

	Peak(Cluster cluster, int id)
	{
		this.cluster = cluster;
		this.id = id;
	}

	Peak(Cluster cluster, Peak other)
	{
		// The copy keeps the j index and offsets but belongs to the new cluster.
		this(cluster, other.id);
		centerOffset = other.centerOffset;
		heightOffset = other.heightOffset;
		widthOffset = other.widthOffset;
	}

	public Cluster getCluster()
	{
		return cluster;
	}

	public int getId()
	{
		return id;
	}

	/** The center offset in Hz. */
	public double getCenterOffset()
	{
		return centerOffset;
	}

	public void setCenterOffset(double offset, FrequencyUnit unit)
	{
		// The offset is stored in Hz. A ppm value needs the owning cluster's profile to read the
		// spectrometer frequency.
		centerOffset = cluster.toHz(offset, unit);
	}

	public double getHeightOffset()
	{
		return heightOffset;
	}

	/**
	 * Height and width offsets carry no unit and are stored as given.
	 */
	public void setHeightOffset(double offset)
	{
		heightOffset = offset;
	}

	public double getWidthOffset()
	{
		return widthOffset;
	}

	public void setWidthOffset(double offset)
	{
		widthOffset = offset;
	}
}
