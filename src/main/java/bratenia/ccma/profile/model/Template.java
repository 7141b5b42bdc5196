package bratenia.ccma.profile.model;

import bratenia.ccma.album.model.AlbumPeak;
import bratenia.ccma.album.model.ClusterData;
import bratenia.ccma.album.model.ClusterLink;
import bratenia.ccma.album.model.JCouplingData;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.profile.model.data.Defaults;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * The layout of a profile: its clusters by id and the links between their J-couplings. Changes
 * are told to the listeners, so that the profile's pH snapshots follow them.
 */
public class Template implements ProfileComponent
{
	private final Profile profile;
	private final SortedMap<Integer, Cluster> clusters = Maps.newTreeMap();
	private final List<ProfileListener> listeners = Lists.newArrayList();
	private final Set<Integer> expanded = Sets.newHashSet();
	private Cluster highlighted;

	public Template(Profile profile)
	{
		this.profile = profile;
	}

	/** A copy of {@code other} owned by {@code profile}, its links included. */
	public Template(Profile profile, Template other)
	{
		this(profile);
		for (Cluster cluster : other.clusters.values()) {
			clusters.put(cluster.getId(), new Cluster(this, cluster));
		}
		// Links are rebuilt by cluster id and level index, so they join this copy's own couplings.
		// A link whose coupling is missing here is skipped.
		copyLinks(other);
	}

	final void copyLinks(Template other)
	{
		// getCouplings lists each link in both directions. Linking a pair a second time changes
		// nothing, because setCoupling keeps a partner that is already linked.
		for (Object entry : other.getCouplings().entrySet()) {
			Map.Entry link = (Map.Entry)entry;
			JCoupling one = find((JCoupling)link.getKey());
			JCoupling two = find((JCoupling)link.getValue());
			if (one != null && two != null) {
				link(one, two);
			}
		}
	}

	private JCoupling find(JCoupling coupling)
	{
		Cluster cluster = getCluster(coupling.getCluster().getId());
		return cluster == null ? null : cluster.getCoupling(coupling.getId());
	}

	/**
	 * Builds a template from the objects of a template block: splittings and peaks come before
	 * the cluster they belong to, links after both of their clusters. Returns null when a link
	 * names a coupling that the clusters lack.
	 */
	public static Template fromList(List objects)
	{
		// The template has no profile. That works only because the center is given in ppm and
		// every other value in Hz, so no conversion reads the spectrometer frequency.
		Template template = new Template(null);
		List<JCouplingData> splits = Lists.newArrayList();
		List<AlbumPeak> peaks = Lists.newArrayList();
		for (Object object : objects) {
			if (object instanceof JCouplingData) {
				splits.add((JCouplingData)object);
			}
			else if (object instanceof AlbumPeak) {
				peaks.add((AlbumPeak)object);
			}
			else if (object instanceof ClusterData) {
				ClusterData data = (ClusterData)object;
				Cluster cluster = new Cluster(template);
				cluster.setId(data.getClusterID());
				cluster.setCenter(data.getCenterPPM(), FrequencyUnit.PPM);
				cluster.setHeight(data.getHeightSi());
				cluster.setWidth(data.getWidthSw());
				cluster.setTransformWindow(data.getTransformWindowPPM());
				cluster.setExchangeFactor(data.getExchangeFactor());
				cluster.setAFactor(data.getAFactor());
				cluster.setT2(data.getT2());
				for (JCouplingData split : splits) {
					cluster.addJCoupling(split.getJLevelIndex(), split.getSplittingFactor(), split.getJCouplingHz(), FrequencyUnit.HZ);
				}
				for (AlbumPeak albumPeak : peaks) {
					Peak peak = cluster.addPeak(albumPeak.getJIndexID());
					peak.setCenterOffset(albumPeak.getCenterOffsetHz(), FrequencyUnit.HZ);
					peak.setHeightOffset(albumPeak.getHeightOffsetSi());
					peak.setWidthOffset(albumPeak.getWidthOffsetSw());
				}
				// Splittings and peaks belong only to the cluster that follows them. Any left
				// after the last cluster are dropped, and a repeated cluster id replaces the
				// earlier cluster.
				splits.clear();
				peaks.clear();
				template.clusters.put(cluster.getId(), cluster);
			}
			else if (object instanceof ClusterLink) {
				ClusterLink link = (ClusterLink)object;
				Cluster one = template.getCluster(link.getCluster1ID());
				Cluster two = template.getCluster(link.getCluster2ID());
				JCoupling jOne = one == null ? null : one.getCoupling(link.getJLevel1Index());
				JCoupling jTwo = two == null ? null : two.getCoupling(link.getJLevel2Index());
				if (jOne == null || jTwo == null) {
					Log.log("Template link names a missing coupling");
					// One bad link discards the whole template, not just that link.
					return null;
				}
				template.link(jOne, jTwo);
			}
		}
		return template;
	}

	public void addListener(ProfileListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(ProfileListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public Profile getProfile()
	{
		return profile;
	}

	/** The template stands at the default pH. */
	@Override
	public PHValue getField()
	{
		return PHValue.DEFAULT;
	}

	/** The span in ppm from the lowest to the highest cluster center. */
	@Override
	public double getWidth()
	{
		// Example: centers at 1.0 and 3.5 ppm give a width of 2.5. With no clusters the width is
		// 0.
		return clusters.isEmpty() ? 0.0 : getHighestCenter() - getOffset();
	}

	/** The height of the tallest cluster. */
	@Override
	public double getHeight()
	{
		// Starting at 0 means an empty template, or one whose heights are all negative, reports 0.
		double height = 0.0;
		for (Cluster cluster : clusters.values()) {
			height = Math.max(height, cluster.getHeight());
		}
		return height;
	}

	/** The lowest cluster center in ppm. */
	@Override
	public double getOffset()
	{
		double lowest = Double.POSITIVE_INFINITY;
		for (Cluster cluster : clusters.values()) {
			lowest = Math.min(lowest, cluster.getCenter());
		}
		// With no clusters this returns 0, not infinity.
		return clusters.isEmpty() ? 0.0 : lowest;
	}

	private double getHighestCenter()
	{
		double highest = Double.NEGATIVE_INFINITY;
		for (Cluster cluster : clusters.values()) {
			highest = Math.max(highest, cluster.getCenter());
		}
		return highest;
	}

	@Override
	public Iterator iterator()
	{
		// The iterator cannot remove clusters.
		return Collections.unmodifiableCollection(clusters.values()).iterator();
	}

	public Cluster getCluster(int id)
	{
		return clusters.get(id);
	}

	/** Puts {@code value} in the place of the coupling {@code key} of the same cluster and level. */
	@Override
	public void replaceCoupling(JCoupling key, JCoupling value)
	{
		// The key's coupling takes the value's value, offset and partner. Because links stay
		// symmetric, the partner leaves value, so a separate value object ends up unlinked.
		key.getCluster().setCoupling(key.getId(), value.getValue(), value.getOffset(), FrequencyUnit.HZ, findCoupling(value));
		fireUpdateCoupling(key.getCluster().getCoupling(key.getId()));
	}

	@Override
	public JCoupling findCoupling(JCoupling key)
	{
		return key == null ? null : key.getLinked();
	}

	@Override
	public void removeCoupling(JCoupling toRemove)
	{
		// The link is broken and the listeners told before the coupling leaves its cluster.
		removeLink(toRemove);
		toRemove.getCluster().removeCoupling(toRemove);
	}

	/** Every link of this component, in both directions. */
	@Override
	public Map getCouplings()
	{
		// When both ends of a link are in this component, the link appears under each end.
		Map<JCoupling, JCoupling> links = Maps.newHashMap();
		for (Cluster cluster : clusters.values()) {
			links.putAll(cluster.getLinks());
		}
		return links;
	}

	/** Positions in ppm and Hz are converted when they are read, so nothing is held to refresh. */
	@Override
	public void refresh()
	{
	}

	@Override
	public Defaults getLayout()
	{
		return new Defaults();
	}

	@Override
	public void addCluster(Cluster toAdd)
	{
		// A cluster already filed under the same id is replaced, and no removal is reported for
		// it.
		clusters.put(toAdd.getId(), toAdd);
		for (ProfileListener listener : listeners) {
			listener.onClusterAdded(this, toAdd);
		}
	}

	/** Files the cluster under the id it holds now. */
	@Override
	public void renameCluster(Cluster toRename)
	{
		// The old entry is removed by identity before the put. In the other order, keeping the
		// same id would drop the cluster. A different cluster filed under the new id is replaced.
		clusters.values().remove(toRename);
		clusters.put(toRename.getId(), toRename);
		for (ProfileListener listener : listeners) {
			listener.onClusterIdChanged(this, toRename);
		}
	}

	@Override
	public void removeCluster(Cluster toRemove)
	{
		// Listeners hear of the removal only when this exact object was filed under its id.
		if (detachCluster(toRemove)) {
			for (ProfileListener listener : listeners) {
				listener.onClusterRemoved(this, toRemove);
			}
		}
	}

	@Override
	public void resetCluster(Cluster toReset)
	{
		toReset.resetOffsets();
	}

	/** Puts the cluster in the place of the one with its id. */
	@Override
	public void moveCluster(Cluster toMove)
	{
		// Listeners are not told.
		clusters.put(toMove.getId(), toMove);
	}

	@Override
	public void removeLink(JCoupling toRemove)
	{
		JCoupling other = findCoupling(toRemove);
		// An unlinked coupling is a no-op, and nothing is reported.
		if (other != null) {
			toRemove.setLinked(null);
			other.setLinked(null);
			for (ProfileListener listener : listeners) {
				listener.onCouplingRemoved(this, toRemove, other);
			}
		}
	}

	/** Adds a link between two couplings of this component. */
	public void addLink(JCoupling one, JCoupling two)
	{
		link(one, two);
		for (ProfileListener listener : listeners) {
			listener.onCouplingAdded(this, one, two);
		}
	}

	private static void link(JCoupling one, JCoupling two)
	{
		// The coupling's own value and offset are written back unchanged. The earlier partners of
		// both couplings are unlinked.
		one.getCluster().setCoupling(one.getId(), one.getValue(), one.getOffset(), FrequencyUnit.HZ, two);
	}

	@Override
	public void setClusterCoupling(Cluster toChange, JCoupling coupling, boolean unlink)
	{
		// Unless unlink is set, the level keeps its current partner while taking the value and
		// offset of coupling.
		JCoupling linked = unlink ? null : findCoupling(toChange.getCoupling(coupling.getId()));
		toChange.setCoupling(coupling.getId(), coupling.getValue(), coupling.getOffset(), FrequencyUnit.HZ, linked);
		for (ProfileListener listener : listeners) {
			listener.onClusterCouplingSync(this, toChange, coupling, !unlink);
		}
	}

	@Override
	public void addSpin(Peak peak)
	{
		// The peak is filed under its j index, replacing a peak with the same index.
		peak.getCluster().putPeak(peak);
	}

	@Override
	public void removeSpin(Peak toRemove)
	{
		toRemove.getCluster().removePeak(toRemove);
	}

	@Override
	public void updateSpin(Peak toUpdate)
	{
		toUpdate.getCluster().putPeak(toUpdate);
	}

	@Override
	public void expandCluster(Cluster toExpand)
	{
		expanded.add(toExpand.getId());
	}

	@Override
	public void collapseCluster(Cluster toCollapse)
	{
		expanded.remove(toCollapse.getId());
	}

	@Override
	public void highlightCluster(Cluster toHighlight)
	{
		highlighted = toHighlight;
	}

	/** Adds the cluster without telling the listeners; false when one with its id is there. */
	public boolean attachCluster(Cluster toAttach)
	{
		// Unlike addCluster, this never replaces an existing cluster.
		return clusters.putIfAbsent(toAttach.getId(), toAttach) == null;
	}

	/** Removes the cluster and its links without telling the listeners. */
	public boolean detachCluster(Cluster toDetach)
	{
		// The identity check keeps a different cluster filed under the same id from being removed.
		if (clusters.get(toDetach.getId()) != toDetach) {
			return false;
		}
		for (JCoupling coupling : toDetach.getCouplings()) {
			if (coupling.getLinked() != null) {
				coupling.getLinked().setLinked(null);
				coupling.setLinked(null);
			}
		}
		clusters.remove(toDetach.getId());
		return true;
	}

	/** Removes every cluster and link. */
	void clear()
	{
		clusters.clear();
		for (ProfileListener listener : listeners) {
			// Couplings are reported cleared before clusters.
			listener.onCouplingsCleared(this);
			listener.onClustersCleared(this);
		}
	}

	private void fireUpdateCoupling(JCoupling coupling)
	{
		for (ProfileListener listener : listeners) {
			listener.updateCoupling(this, coupling);
		}
	}

	@Override
	public String toString()
	{
		return "Template " + clusters.values();
	}
}
