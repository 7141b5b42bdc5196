package bratenia.ccma.annotation;

import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * MetaProfile.java
 *
 * This class acts as a hub to group concentration values and related attributes
 * and provides centralized listener management.
 *
 * ProfileListener is the interface for updates. Listeners may be added as either
 * primary or secondary and removed anytime.
 *
 * A compound is active in a MetaProfile while it has a color, an annotation,
 * any peak values or a member flag.
 *
 * See also:
 *		ProfileListener
 *		NotifyingBase
 */
public final class MetaProfile extends UuidMetaStore
	{	// manages a group of common settings

	/**
	 * Listeners are held in copy-on-write sets, so adding the same listener twice keeps one entry,
	 * and getMembers can copy a set on the graphics thread while another thread adds or removes a
	 * listener, without taking this profile's lock. Notification order within a set is not fixed.
	 */
	private final Set primaryListeners = Sets.newCopyOnWriteArraySet();
	private final Set secondaryListeners = Sets.newCopyOnWriteArraySet();

	/**
	 * Holds each compound that currently has a color, entry, values or member star; only
	 * fireChanged adds or removes entries.
	 */
	private final Set activeMetas = Sets.newHashSet();

	public MetaProfile()
		{	// establish an empty MetaProfile
		}

	public MetaProfile(MetaProfile profile)
		{	// initialize all color, member and entry attributes from the provided profile
		// A null source is rejected here rather than later inside copyFrom, which would fail on
		// the first snapshot call.
		if (profile != null) copyFrom(profile);
		else throw new IllegalArgumentException();
		}

	public void copyFrom(MetaProfile profile)
		{	// initialize all color, member and entry attributes from the provided profile

		try	{
			// The class-name flag is raised for the whole copy and lowered in the finally block
			// even if a setter throws, so it never stays set after a failed copy.
			setFlag(getClass().getName(), true);
			setAllColors(profile.snapshotColors());
			setAll(profile.getAllValues());
			setAllAnnotations(profile.snapshot());
			setAllMembers(profile.snapshotMembers());
			}
		finally	{
			setFlag(getClass().getName(), false);
			}
		}

	public synchronized void addListener(ProfileListener l, boolean secondary)
			{	// add the specified listener
			if (l != null) {
				if (secondary) secondaryListeners.add(l);
				else primaryListeners.add(l);
				}
			}

	public synchronized void removeListener(ProfileListener l)
			{	// remove the specified listener
			if (l != null)
				{
				primaryListeners.remove(l);
				secondaryListeners.remove(l);
				}
			}

	/**
	 * Returns null and changes nothing when the compound is not active; otherwise the returned
	 * array is the only way to undo the clearing through restore.
	 */
	public Object snapshot(CompoundKey meta)
		{	// clear an entry, returning an object to restore the original values
		Object[] snapshot = null;

		if (isActive(meta)) {
			// Slot order is meta, color, values, annotation, member flag; restore reads the slots
			// by these same positions, so both must change together.
			snapshot = new Object[] { meta, getColor(meta), getValuesFor(meta), getAnnotation(meta), containsMember(meta) };
			setColor(meta, Concentration.UNKNOWN);

			// getValuesFor returns a new map, so clearing values while looping over its keys does
			// not disturb the loop.
			for (ClusterKey peak : (Set<ClusterKey>)getValuesFor(meta).keySet())
				setValue(peak, ConcValue.EMPTY);

			setAnnotation(meta, (Annotations)null);
			setMember(meta, false);
			}

		return snapshot;
		}

	@Override
	protected void fireChanged(CompoundKey meta)
		{	// update the active set and broadcast any change

		if (meta != null)
			{
			// Activity is recomputed from all four attributes on every change, so a compound stays
			// active until the last of them is cleared.
			boolean active = hasColorFor(meta) || hasEntry(meta)
							 || hasValuesFor(meta) || isMemberStarred(meta);

			if (active)
				{
				// Listeners hear only real transitions; setting an attribute on a compound that is
				// already active sends no active-change notice.
				if (!activeMetas.contains(meta)) {
					activeMetas.add(meta);
					notifyMemberChanged(meta, true);
					}
				}
			else
				{
				if (activeMetas.contains(meta)) {
					activeMetas.remove(meta);
					notifyMemberChanged(meta, false);
					}
				}
			}
		}

	@Override
	protected Set getMembers(boolean secondary)
		{	// return the set of listeners to notify
		// Callers get copies, so a listener may add or remove listeners while it is notified.
		if (secondary) return Sets.newHashSet(secondaryListeners);
		else		return Sets.newHashSet(primaryListeners);
		}

	@SuppressWarnings("synthetic-access")
	private synchronized void notifyMemberChanged(final CompoundKey meta,
												  final boolean active)
		{	// notify all compound-related listeners
		GraphicsThreads.runOnGraphicsThread(new Runnable()
			{
			@Override
			public void run()
				{	// run on the graphics thread
				// Secondary listeners are always notified before primary ones for the same event.
				for (ProfileListener listener : (Set<ProfileListener>)getMembers(true))
					listener.onActiveChanged(meta, active, isActive());
				for (ProfileListener listener : (Set<ProfileListener>)getMembers(false))
					listener.onActiveChanged(meta, active, isActive());
				}
			});
		}

	/*
	 * The profile's values under the names its users read them by: the concentration of a
	 * compound, the value of a cluster, the annotations of a compound, the starred compounds.
	 */

	public final Concentration getConcentration(CompoundKey meta)
		{	// concentration of the compound
		return getColor(meta);
		}

	public final void setConcentration(CompoundKey meta, Concentration value)
		{
		setColor(meta, value);
		}

	public final void setConcentrations(Map<CompoundKey, Concentration> values)
		{
		setAllColors(values);
		}

	public final SortedMap<CompoundKey, Concentration> getConcentrations()
		{	// ordered copy of all compound concentrations
		return snapshotColors();
		}

	public final ConcValue getClusterValue(ClusterKey peak)
		{
		return getValue(peak);
		}

	public final void setClusterValue(ClusterKey peak, ConcValue value)
		{
		setValue(peak, value);
		}

	public final SortedMap getClusterValues(CompoundKey meta)
		{
		return getValuesFor(meta);
		}

	public final Annotations getAnnotations(CompoundKey meta)
		{
		return getAnnotation(meta);
		}

	public final void setAnnotations(CompoundKey meta, Annotations annotations)
		{
		setAnnotation(meta, annotations);
		}

	public final boolean isStarred(CompoundKey meta)
		{
		return isMemberStarred(meta);
		}

	public final int refresh()
		{	// re-resolve the compound uuids; returns the count updated
		return updateUuids();
		}

	public final SortedSet<CompoundKey> getActiveSet()
		{	// return an ordered copy of the active compounds
		// Returns a sorted copy, so later changes to the profile do not affect the caller's set.
		return Sets.newTreeSet(activeMetas);
		}

	public final boolean isActive(CompoundKey meta)
		{	// return true if the provided compound is active in this profile
		if (meta == null) return false;

		return activeMetas.contains(meta);
		}

	public final int getActiveCount()
		{	// return the number of active compounds in the designated profile
		return activeMetas.size();
		}

	/**
	 * A null snapshot, as returned for an inactive compound, is ignored.
	 */
	public void restore(Object snapshot)
	   {	// restore the named entry from a snapshot
		if (snapshot != null)
			{
			Object[] parts = (Object[])snapshot;
			CompoundKey meta = (CompoundKey)parts[0];

			setColor(meta, (Concentration)parts[1]);
			setAnnotation(meta, (Annotations)parts[3]);
			setMember(meta, (Boolean)parts[4]);

			Map values = (Map)parts[2];
			// Peaks that gained a value after the snapshot are cleared first, so the compound ends
			// with exactly the snapshot's values.
			Set badPeaks = Sets.difference(getValuesFor(meta).keySet(), values.keySet());

			for (Iterator iterator = badPeaks.iterator(); iterator.hasNext(); )
				setValue((ClusterKey)iterator.next(), ConcValue.EMPTY);

			for (ClusterKey peak : (Set<ClusterKey>)values.keySet())
				setValue(peak, (ConcValue)values.get(peak));
			}
		}

	@Override
	public boolean equals(Object obj)
		{	// return true if this represents the same information as the provided object
		boolean equals = false;

		// The cast below assumes any NotifyingBase passed in is a MetaProfile.
		if (obj instanceof NotifyingBase)
			{	// compare all attributes and verify the active sets
			MetaProfile that = (MetaProfile)obj;
			equals = snapshotColors().equals(that.snapshotColors())
					 && getAllValues().equals(that.getAllValues())
					 && snapshot().equals(that.snapshot())
					 && snapshotMembers().equals(that.snapshotMembers());

			// Equal attributes should imply equal active sets, since activity is derived from
			// those attributes.
			assert !equals || this.activeMetas.equals(that.activeMetas);
			}

		return equals;
		}

	@Override
	public int hashCode()
		{	// returns a hash code value for the object
		// Built from the same four parts equals compares, so equal profiles give equal hash codes.
		return snapshotColors().hashCode() + getAllValues().hashCode()
		+ snapshot().hashCode() + snapshotMembers().hashCode();
		}

	@Override
	public final String toString()
		{	// create a simple version of this object
		// countFor(null) returns the total number of stored peak values across all compounds.
		return Strings.format("[MetaProfile: %d concs, %d xforms, %d anns, %d flags]",
							  colorCount(), countFor(null), entryCount(), memberCount());
		}

	}
