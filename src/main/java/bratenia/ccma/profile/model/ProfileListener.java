package bratenia.ccma.profile.model;

/**
 * Told of the changes of a profile component: its clusters and the links between their
 * J-couplings. The profile listens to its template so that its pH snapshots follow it.
 */
public interface ProfileListener
{
	void onClusterAdded(ProfileComponent component, Cluster cluster);

	void onClusterIdChanged(ProfileComponent component, Cluster cluster);

	void onClusterRemoved(ProfileComponent component, Cluster cluster);

	void onClustersCleared(ProfileComponent component);

	void onCouplingAdded(ProfileComponent component, JCoupling one, JCoupling two);

	void onCouplingRemoved(ProfileComponent component, JCoupling one, JCoupling two);

	void onCouplingsCleared(ProfileComponent component);

	/**
	 * Called after replaceCoupling, with the coupling that now stands in the key's place.
	 */
	void updateCoupling(ProfileComponent component, JCoupling coupling);

	/**
	 * linked is true unless the change removed the link.
	 */
	void onClusterCouplingSync(ProfileComponent component, Cluster cluster, JCoupling coupling, boolean linked);
}
