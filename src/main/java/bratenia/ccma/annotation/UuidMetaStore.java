package bratenia.ccma.annotation;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

/**
 * UuidMetaStore holds, by UUID, the compound keys of this profile whose key in
 * the compound library has changed.
 * 
 * updateUuids() moves colors, values, annotations and members from such keys
 * to the library's current key for the same UUID and reports the UUIDs affected.
 *  
 * See also:
 *    MetaProfile
 *    AnnotationMap
 */
public abstract class UuidMetaStore extends AnnotationMap
	{	// UuidMetaStore defines the class for metadata with interim status

	// This is a transitional mapping only
	private final Map metasByUuid = Maps.newHashMap();
	
	/**
	 * The flag stays set for the whole reindex and is cleared in finally even if it throws.
	 */
	public int updateUuids()
		{	// move entries to the library's current keys for their UUIDs
		String updateFlag = "updating-uuids";
		setFlag(updateFlag, true);
	
		try	{
			// reindex must run on the graphics thread; other threads wait here for the result
			// computed there.
			if (GraphicsThreads.isGraphicsThread())
				return reindex();
				
			else	{
				return (Integer)(new GraphicsResultTask()
					{
					public Integer reindexUuids()
						{	// run the update
						return reindex();
						}
		
					@Override
					public Object compute()
						{	// compute the result
						return reindexUuids();
						}
						
					}).computeOnGraphicsThread();
				}
			}
		
		finally	{
			setFlag(updateFlag, false);
			}
		}

	private int reindex()
		{	// move entries whose library key has changed and return the number of UUIDs affected

		GraphicsThreads.checkGraphicsThread(true);

		Map toUuid = Maps.newHashMap();
		CompoundIndex index = CompoundLibrary.getIndex();

		for (CompoundKey meta : (Set<CompoundKey>)snapshotColors().keySet())
			{
			CompoundKey key = index.getKeyForUuid(meta.getId());

			// An entry moves only when the library maps the UUID to a different key of the same
			// peak kind.
			if (key != null && !key.equals(meta) && key.isPeak() == meta.isPeak())
				{
				assert key.getId().equals(meta.getId());
				toUuid.put(meta.getId(), meta);
				setColor(key, getColor(meta));
				// The new key's color is set before the old one is cleared, so the moved color is
				// never lost in between.
				setColor(meta, Concentration.UNKNOWN);
				}
			}
				
		// Iterates a copy from getAllValues, so the moves made below do not disturb the loop.
		for (ClusterKey peak : (Set<ClusterKey>)getAllValues().keySet())
			{
			CompoundKey base = peak.getCluster();
			CompoundKey key = index.getKeyForUuid(base.getId());

			if (key != null && !key.equals(base) && key.isPeak() == base.isPeak())
				{
				assert key.getId().equals(base.getId());
				toUuid.put(base.getId(), base);
				// The peak index is kept, so value n of the old key becomes value n of the new
				// key.
				int mid = peak.getIndex();
				ConcValue was = getValue(peak);
				setValue(peak, ConcValue.EMPTY);
				setValue(new ClusterKey(key, mid), was);
				}
			}
			
		for (CompoundKey meta : (Set<CompoundKey>)snapshot().keySet())
			{
			CompoundKey key = index.getKeyForUuid(meta.getId());

			if (key != null && !key.equals(meta) && key.isPeak() == meta.isPeak())
				{
				assert key.getId().equals(meta.getId());
				toUuid.put(meta.getId(), meta);
				setAnnotation(key, getAnnotation(meta));
				// The old key is reset to the default annotation after its annotation is copied to
				// the new key.
				setAnnotation(meta, Annotations.DEFAULT);
				}
			}
			
		for (CompoundKey meta : (SortedSet<CompoundKey>)snapshotMembers())
			{
			CompoundKey key = index.getKeyForUuid(meta.getId());

			if (key != null && !key.equals(meta) && key.isPeak() == meta.isPeak())
				{
				assert key.getId().equals(meta.getId());
				toUuid.put(meta.getId(), meta);
				setMember(key, true);
				setMember(meta, false);
				}
			}

		Set changed = Sets.newHashSet();

		for (UUID uuid : (Set<UUID>)toUuid.keySet())
			{
			// A UUID seen before is dropped and reported once the stored key matches the library's
			// key again; otherwise it stays tracked without being reported.
			if (metasByUuid.containsKey(uuid))
				{	// drop a tracked UUID once its stored key matches the library again
				CompoundKey key = index.getKeyForUuid(uuid);

				if (((CompoundKey)metasByUuid.get(uuid)).equals(key))
					{
					metasByUuid.remove(uuid); changed.add(uuid);
					}
				}
			else{	// track the UUID with its original key
				CompoundKey meta = (CompoundKey)toUuid.get(uuid);
				// The key recorded for a UUID comes from the last of the four loops that moved it.
				metasByUuid.put(uuid, meta); changed.add(uuid);
				}
			}
			
		notifyUuidsChanged(changed);
		// Counts UUIDs newly tracked or dropped, not the number of entries moved.
		return changed.size();
		}
	
	public CompoundKey getMeta(UUID uuid)
		{	// return the metadata associated with the specified uuid
		Preconditions.checkNotNull(uuid);
		return (CompoundKey)metasByUuid.get(uuid);
		}

	public int getUuidCount()
		{	// return the count of UUIDs awaiting correction in this profile
		return metasByUuid.size();
		}
	
	public void clearMetas()
		{	// clear all transitional metadata
		HashSet uuids = Sets.newHashSet(metasByUuid.keySet());
		metasByUuid.clear();
		// Listeners receive a copy of the cleared UUIDs, because the map itself is already empty.
		notifyUuidsChanged(uuids);
		}

	@SuppressWarnings("synthetic-access")
	private synchronized void notifyUuidsChanged(final Set uuids)
		{	// notify all compound-related listeners
		GraphicsThreads.runOnGraphicsThread(new Runnable()
			{
			@Override
			public void run()
				{	// run on the graphics thread
				for (ProfileListener listener : (Set<ProfileListener>)getMembers(true))
					listener.onUuidsChanged(uuids, isActive());
				for (ProfileListener listener : (Set<ProfileListener>)getMembers(false))
					listener.onUuidsChanged(uuids, isActive());
				}
			});
		}

	}
