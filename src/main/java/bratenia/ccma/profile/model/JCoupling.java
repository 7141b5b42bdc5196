package bratenia.ccma.profile.model;

/**
 * One J-coupling level of a cluster: its value and offset in Hz, and the coupling of another
 * cluster that it is linked to, if any.
 */
public final class JCoupling
{
	private final Cluster cluster;
	private final int id;
	private double value;
	private double offset;
	/**
	 * The partner must point back at this coupling. setLinked changes only this side, so callers
	 * set both sides.
	 */
	private JCoupling linked;

	JCoupling(Cluster cluster, int id, double value, double offset)
	{
		this.cluster = cluster;
		this.id = id;
		this.value = value;
		this.offset = offset;
	}

	public Cluster getCluster()
	{
		return cluster;
	}

	/** The level index of this coupling in its cluster. */
	public int getId()
	{
		return id;
	}

	/** The coupling constant in Hz. */
	public double getValue()
	{
		return value;
	}

	/** The offset of the coupling in Hz. */
	public double getOffset()
	{
		return offset;
	}

	JCoupling getLinked()
	{
		return linked;
	}

	void setLinked(JCoupling linked)
	{
		this.linked = linked;
	}

	/**
	 * Both values are stored as given, in Hz; nothing is converted here.
	 */
	void set(double value, double offset)
	{
		this.value = value;
		this.offset = offset;
	}

	@Override
	public String toString()
	{
		return "C" + cluster.getId() + "J" + id + "=" + value + "Hz";
	}
}
