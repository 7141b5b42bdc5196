/*
 * Gives all nine ProfileListener callbacks empty bodies, so a listener registered through
 * Template.addListener receives each cluster and coupling notice and acts only on those it
 * overrides.
 */
package bratenia.ccma.profile.model;

/**
 * A {@link ProfileListener} that ignores every change; subclasses override what they follow.
 */
public abstract class ListenerAdapter implements ProfileListener
{
	@Override
	public void onClusterAdded(ProfileComponent component, Cluster cluster) {}

	@Override
	public void onClusterIdChanged(ProfileComponent component, Cluster cluster) {}

	@Override
	public void onClusterRemoved(ProfileComponent component, Cluster cluster) {}

	@Override
	public void onClustersCleared(ProfileComponent component) {}

	@Override
	public void onCouplingAdded(ProfileComponent component, JCoupling one, JCoupling two) {}

	@Override
	public void onCouplingRemoved(ProfileComponent component, JCoupling one, JCoupling two) {}

	/**
	 * Template.clear calls this just before onClustersCleared, for the same component.
	 */
	@Override
	public void onCouplingsCleared(ProfileComponent component) {}

	@Override
	public void updateCoupling(ProfileComponent component, JCoupling coupling) {}

	/**
	 * Template.setClusterCoupling passes linked as false when it was asked to unlink.
	 */
	@Override
	public void onClusterCouplingSync(ProfileComponent component, Cluster cluster, JCoupling coupling, boolean linked) {}
}
