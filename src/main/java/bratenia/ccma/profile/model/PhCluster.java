package bratenia.ccma.profile.model;

/**
 * A cluster of a pH snapshot. Its peaks follow the layout: when it is given the id of a cluster of
 * the profile's template, it takes that cluster's peaks, whose offsets the snapshot then sets.
 */
public final class PhCluster extends Cluster
{
	private final PHSnapShot snapshot;

	public PhCluster(PHSnapShot snapshot)
	{
		super(snapshot);
		this.snapshot = snapshot;
	}

	public PhCluster(PHSnapShot snapshot, Cluster layout)
	{
		super(snapshot, layout);
		this.snapshot = snapshot;
	}

	@Override
	public void setId(int id)
	{
		super.setId(id);
		Template layout = snapshot.getTemplate();
		Cluster cluster = layout == null ? null : layout.getCluster(id);
		// Peaks are copied only when the cluster has none. Peaks from the copy constructor or from
		// the block are kept, and a later id change does not replace them.
		if (cluster != null && getPeaks().isEmpty()) {
			copyPeaks(cluster);
		}
	}
}
