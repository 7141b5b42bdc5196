package bratenia.ccma.annotation;

import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * ConcMapBase defines the base class for concentration values.
 * 
 * Importantly, this base class issues all change notifications from
 * the graphics thread.
 * 
 * See also:
 *      ColorMap
 *      AnnotationMap
 * 		MetaProfile
 */
abstract class ConcMapBase extends ColorMap
	{	// ConcMapBase defines the base class for concentration values

	/**
	 * Only non-empty values are stored; a missing key means ConcValue.EMPTY.
	 */
	private final TreeMap valuesByKey = Maps.newTreeMap();

	protected ConcMapBase()
		{	// establish an empty map
		}

	public final void setValue(ClusterKey peak, ConcValue value)
		{	// add a new value, updating if necessary
		// A null value is treated as empty and so removes any stored value for the peak.
		if (value == null) value = ConcValue.EMPTY;
		Preconditions.checkNotNull(peak);
		// Only peak clusters may hold a non-empty value; clearing is allowed for any key.
		Preconditions.checkArgument(peak.getCluster().isPeak() || value.isEmpty());

		synchronized (valuesByKey)
			{
			ConcValue was = (ConcValue)valuesByKey.get(peak);

			if (was == null) was = ConcValue.EMPTY;
			ConcValue now = value;

			// Setting the value already present does nothing and sends no notification.
			if (!now.equals(was))
				{
				if (now.isEmpty()) valuesByKey.remove(peak);	// prune empty values
				else valuesByKey.put(peak, now);	// accept non-empty values

				// The active set is updated before listeners hear of the value change.
				fireChanged(peak.getCluster());
				notifyChanged(peak, was, now);
				}
			}
		}

	public final ConcValue getValue(ClusterKey peak)
		{	// Return the value for the requested peak
		synchronized (valuesByKey)
			{
			ConcValue value = ConcValue.EMPTY;

			if (peak != null)
				{
				ConcValue curr = (ConcValue)valuesByKey.get(peak);

				if (curr != null)
					{
					// Holds because setValue never stores an empty value.
					assert !curr.isEmpty();
					value = curr;
					}
				}

			return value;
			}
		}

	public final void setAll(final Map values)
		{	// assign the provided values to their keys, clearing any keys not provided
		// The whole replacement runs later on the graphics thread, so this method may return
		// before the values are applied.
		GraphicsThreads.runOnGraphicsThread(new Runnable()
			{
			@Override
			public void run()
				{
				synchronized (valuesByKey)
					{
					Set badPeaks = new TreeSet(valuesByKey.keySet());

					if (values != null)
						{
						for (ClusterKey peak : (Set<ClusterKey>)values.keySet())
							{
							ConcValue value = (ConcValue)values.get(peak);

							// Null keys or values in the input are skipped, which leaves those
							// peaks in badPeaks to be cleared.
							if (peak != null && value != null)
								{
								setValue(peak, value);	// set value
								badPeaks.remove(peak);
								}
							}
						}

					// Any peak present before but not supplied ends up empty; a null map clears
					// all values.
					for (ClusterKey bad : (Set<ClusterKey>)badPeaks)
						setValue(bad, ConcValue.EMPTY);
					}
				}
			});
		}

	public final SortedMap getAllValues()
		{	// Report the current set of concentrations if they exist
		synchronized (valuesByKey)
			{return new TreeMap(valuesByKey);
			}
		}

	public final SortedMap getValuesFor(CompoundKey meta)
		{	// Report the current set of concentrations for the named compound
		Preconditions.checkNotNull(meta);

		SortedMap values = Maps.newTreeMap();

		synchronized (valuesByKey)
			{
			for (ClusterKey peak : (Set<ClusterKey>)valuesByKey.keySet())
				{
				// getValue is re-entered under the same lock, which Java allows because the
				// monitor is reentrant.
				if (peak.getCluster().equals(meta))
					values.put(peak, getValue(peak));
				}
			}

		return values;
		}

	public final boolean hasValuesFor(CompoundKey meta)
		{	// return true if the named compound has peaks defined with non-empty concentrations
		return getValuesFor(meta).size() > 0;
		}

	public final int countFor(CompoundKey meta)
		{	// return the count of object in this profile
		synchronized (valuesByKey)
			{
			// A null compound means count every stored value rather than those of one compound.
			if (meta == null) return valuesByKey.size();

			int count = 0;

			for (ClusterKey peak : (Set<ClusterKey>)valuesByKey.keySet())
				if (peak.getCluster().equals(meta)) count++;

			return count;
			}
		}

	@SuppressWarnings("synthetic-access")
	private synchronized void notifyChanged(final ClusterKey peak,
		 final ConcValue was, final ConcValue now)
		{	// notify all cluster-related listeners
		Preconditions.checkNotNull(was);
		Preconditions.checkNotNull(now);
		Preconditions.checkNotNull(peak);
		// Notifications are only ever sent for peak clusters, matching the check in setValue.
		Preconditions.checkArgument(peak.getCluster().isPeak());

		GraphicsThreads.runOnGraphicsThread(new Runnable()
			{
			@Override
			public void run()
				{	// run on the graphics thread
				for (ProfileListener listener : (Set<ProfileListener>)getMembers(true))
					listener.onValueChanged(peak, was, now, isActive());
				for (ProfileListener listener : (Set<ProfileListener>)getMembers(false))
					listener.onValueChanged(peak, was, now, isActive());
				}
			});
		}

	}
