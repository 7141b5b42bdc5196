/*
 * Holds one spectral profile: its settings, info record, magnetic field, a template and a sorted
 * set of pH snapshots. The template is the master copy. A private listener attached to it copies
 * each cluster and coupling change onto every snapshot, matching clusters and couplings by id.
 * Replacing the template detaches that listener and discards all snapshots. fromList rebuilds a
 * profile from a positional list: settings, info, template list, then one list per snapshot.
 */
package bratenia.ccma.profile.model;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.profile.model.data.AlbumVersion;
import bratenia.ccma.profile.model.data.ProfileInfo;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.log.Log;

public final class Profile  implements Iterable
	{
		private FourierSpectrum magneticField;
		private AlbumVersion settings;
		private ProfileInfo info;
		/**
		 * Natural-order TreeSet, so snapshots iterate sorted and add returns false for one that
		 * compares equal to a stored snapshot.
		 */
		private final SortedSet pHs = Sets.newTreeSet();
		private Template template;
		private final ProfileListener listener;


		public static FourierSpectrum defaultMagneticField() {
			return FourierSpectrum.createDefault(800.0);
		}

		public Profile()
		{
			// The template is built before the listener, and attachListener runs last because it
			// needs both fields set.
			magneticField = defaultMagneticField();
			settings = new AlbumVersion();
			info = new ProfileInfo();
			template = new Template(this);
			listener = new TemplateSync();
			attachListener();
		}
		
		private void attachListener()
		{
			if(template != null) {
				template.addListener(listener);
			}
		}
		
		private void detachListener()
		{
			if(template != null) {
				template.removeListener(listener);
			}
		}
		
		public void setSettings(AlbumVersion settings)
		{
			if(settings == null) {
				throw new IllegalArgumentException("received null parameter");
			}
			// Stores a new AlbumVersion built from the argument rather than the caller's object;
			// setInfo and getInfo do the same with ProfileInfo.
			this.settings = new AlbumVersion(settings);
		}
		
		public void setMagneticField(FourierSpectrum magneticField)
		{
			if(magneticField == null) {
				throw new IllegalArgumentException("received null argument");
			}
			// Identity check: passing the current instance again skips the refresh. Otherwise the
			// template and then each snapshot are refreshed so they pick up the new field.
			if(this.magneticField != magneticField) {
				this.magneticField = magneticField;
				getTemplate().refresh();
				for(ProfileComponent component : (Iterable<ProfileComponent>) this) {
					component.refresh();
				}
			}
		}
		
		public FourierSpectrum getMagneticField() {
			return magneticField;
		}
		
		public void setInfo(ProfileInfo info)
		{
			if(info == null) {
				throw new IllegalArgumentException("received null argument");
			}
			this.info = new ProfileInfo(info);
		}
		
		public ProfileInfo getInfo()
		{
			return new ProfileInfo(info);
		}

		public long getCcid()
		{
			return info.getCCID();
		}

		public String getName()
		{
			return info.getName();
		}

		public double getSpecFrequency()
		{
			return info.getSpecFrequency();
		}

		public Template getTemplate()
		{
			return template;
		}
		
		public void setTemplate(Template template)
		{
			// The old template must stop notifying this profile before it is replaced; a null
			// template is allowed because attach and detach both skip null.
			detachListener();

			// iterate over a copy so removal does not disturb the iteration
			Iterator<PHSnapShot> it = new ArrayList<PHSnapShot>(pHs).iterator();
			while(it.hasNext()) {
				removePh(it.next());
			}
			
			this.template = template;
			attachListener();
		}
		
		public PHSnapShot createPh()
		{
			// The snapshot is given the current template, but it is not stored until addPh is
			// called.
			return new PHSnapShot(this, template);
		}
		
		@Override
		public String toString()
		{
			String builder = info.toString();
			
			for(PHSnapShot pH : (Iterable<PHSnapShot>) this) {
				builder += pH.toString();
			}
			
			return builder;
		}
		
		public boolean addPh(PHSnapShot toAdd)
		{
			if(toAdd == null) {
				throw new IllegalArgumentException("received null argument");
			}
			
			return pHs.add(toAdd);

		}
		
		public boolean removePh(ProfileComponent toRemove)
		{
			if(toRemove == null) {
				throw new IllegalArgumentException("received null argument");
			}
			
			return pHs.remove(toRemove);
		}
		
		@Override
		public Iterator iterator()
		{
			return pHs.iterator();
		}
		
		public SortedSet getPhs()
		{
			return Collections.unmodifiableSortedSet(pHs);
		}
		
		/**
		 * Expects index 0 AlbumVersion, 1 ProfileInfo, 2 a template list, 3 onward one list per
		 * snapshot. For example, a list of size 5 yields two snapshots from indices 3 and 4.
		 * Returns null if there are fewer than three entries or any entry is bad.
		 */
		public static final Profile fromList(List list)
		{
			if(list == null) {
				throw new IllegalArgumentException();
			}
			
			
			int i = 3;
			
			if(list.size() < 3) {
				return null;
			}
			
			Profile ret = new Profile();
			
			Object obj = list.get(0);
			if(obj instanceof AlbumVersion) {
				ret.setSettings((AlbumVersion) obj);
			}else {
				Log.log("Bad version");
				return null;
			}
			
			obj = list.get(1);
			if(obj instanceof ProfileInfo) {
				ret.setInfo((ProfileInfo) obj);
			}else {
				Log.log("Bad profile");
				return null;
			}
			
			obj = list.get(2);
			if(obj instanceof List) {
				Template template = Template.fromList((List) obj);
				if(template == null) {
					Log.log("Bad template list");
					return null;
				}else {
					// The template is set before snapshots are parsed because setTemplate empties
					// the snapshot set; wrapping it with ret makes the profile its owner.
					ret.setTemplate(new Template(ret,template));
				}
				
			}else {
				// Unlike the other checks this does not abort, so the default template from the
				// constructor stays.
				Log.log("Bad template");
			}
			
			while(i < list.size()) {
				obj = list.get(i);
				if(obj instanceof List) {
					PHSnapShot pH = PHSnapShot.fromList((List) obj, ret);
					if(pH != null) {
						ret.addPh(pH);
						// i advances only on success, and every failure returns, so the loop
						// always ends.
						++i;
					}else {
						Log.log("Bad pH list");
						return null;
					}
				}else {
					Log.log("Bad list album list item");
					return null;
				}
			}
			
			return ret;
		}
		
		// Mirrors changes of the template onto every pH snapshot of this profile.
		private class TemplateSync extends ListenerAdapter
		{

			@Override
			public void onClusterAdded(ProfileComponent component, Cluster cluster)
			{
				if(component == null || cluster == null) {
					throw new IllegalArgumentException();
				}
				
				Iterator<PHSnapShot> iterator = Profile.this.iterator();
				while(iterator.hasNext()) {
					PHSnapShot pH = iterator.next();
					// Each snapshot gets its own PhCluster built from the template cluster. Any
					// cluster already there with the same id is detached first so the id stays
					// unique in that snapshot.
					PhCluster pCluster = new PhCluster(pH, cluster);
					Cluster clone = pH.getCluster(cluster.getId());
					if(clone != null) {
						Log.log("This cluster should not already exist in pH " + pH.getField());
						pH.detachCluster(clone);
					}
					if(!pH.attachCluster(pCluster)) {
						Log.log("Failed to add cluster to pH " + pH.getField());
					}
				}
			}
			
			@Override
			public void onClusterIdChanged(ProfileComponent component, Cluster cluster)
			{
				// Only logs; snapshots are left unchanged.
				Log.log("WARNING! Cluster ID changed. Should not happen here!");
			}
			
			@Override
			public void onCouplingAdded(ProfileComponent component, JCoupling one,
					JCoupling two)
			{
				if(component == null || one == null || two == null) {
					throw new IllegalArgumentException();
				}

				// Only ids are carried across, since each snapshot holds its own cluster and
				// coupling objects and they are found by cluster id then coupling id.
				int clusterOne = one.getCluster().getId();
				int clusterTwo = two.getCluster().getId();
				int coupOne = one.getId();
				int coupTwo = two.getId();
				
				Iterator<PHSnapShot> iterator = Profile.this.iterator();
				while(iterator.hasNext()) {
					PHSnapShot pH = iterator.next();
					Cluster cOne = pH.getCluster(clusterOne);
					Cluster cTwo = pH.getCluster(clusterTwo);
					if(cOne == null) {
						Log.log("Cluster " + clusterOne + " does not exist at pH " + pH.getField());
						continue;
					}
					if(cTwo == null) {
						Log.log("Cluster " + clusterTwo + " does not exist at pH " + pH.getField());
						continue;
					}
					JCoupling jCouOne = cOne.getCoupling(coupOne);
					JCoupling jCouTwo = cTwo.getCoupling(coupTwo);
					if(jCouOne == null) {
						Log.log("C" + clusterOne + "J" + coupOne + " does not exist at pH " + pH.getField());
						continue;
					}
					if(jCouTwo == null) {
						Log.log("C" + clusterTwo + "J" + coupTwo + " does not exist at pH " + pH.getField());
						continue;
					}
					// Keeps the snapshot's own value and offset for coupling one and only links it
					// to that snapshot's counterpart of coupling two.
					cOne.setCoupling(coupOne, jCouOne.getValue(), jCouOne.getOffset(), FrequencyUnit.HZ, jCouTwo);
				}
			}
			
			@Override
			public void onCouplingRemoved(ProfileComponent component, JCoupling one,
					JCoupling two)
			{
				if(component == null || one == null || two == null) {
					throw new IllegalArgumentException();
				}

				int clusterOne = one.getCluster().getId();
				int clusterTwo = two.getCluster().getId();
				int coupOne = one.getId();
				int coupTwo = two.getId();
				
				Iterator<PHSnapShot> iterator = Profile.this.iterator();
				while(iterator.hasNext()) {
					PHSnapShot pH = iterator.next();
					Cluster cOne = pH.getCluster(clusterOne);
					Cluster cTwo = pH.getCluster(clusterTwo);
					if(cOne == null) {
						Log.log("Cluster " + clusterOne + " does not exist at pH " + pH.getField());
						continue;
					}
					if(cTwo == null) {
						Log.log("Cluster " + clusterTwo + " does not exist at pH " + pH.getField());
						continue;
					}
					JCoupling jCouOne = cOne.getCoupling(coupOne);
					JCoupling jCouTwo = cTwo.getCoupling(coupTwo);
					// Unlinks only where coupling one is currently linked to coupling two in that
					// snapshot. It then restores the template's value for coupling one, keeps the
					// snapshot's offset and passes a null partner.
					if(pH.findCoupling(jCouOne) != jCouTwo) {
						Log.log("WARNING! There is no link to C" + clusterOne + "J" + coupOne + " at pH " + pH.getField());
						continue;
					}
					cOne.setCoupling(coupOne, one.getValue(), jCouOne.getOffset(), FrequencyUnit.HZ, null);
				}	
			}
			

			@Override
			public void onClusterRemoved(ProfileComponent component,
					Cluster cluster)
			{
				if(component == null || cluster == null) {
					throw new IllegalArgumentException();
				}
				
				Iterator<PHSnapShot> iterator = Profile.this.iterator();
				while(iterator.hasNext()) {
					PHSnapShot pH = iterator.next();
					Cluster clone = pH.getCluster(cluster.getId());
					if(clone == null) {
						Log.log("This cluster should already exist in pH " + pH.getField());
						continue;
					}
					if(!pH.detachCluster(clone)) {
						Log.log("Failed to remove cluster from pH " + pH.getField());
					}
					
				}
			}
			
			@Override
			public void onClustersCleared(ProfileComponent component)
			{
				Log.log("WARNING! Clusters should not be cleared in template");
			}
			
			@Override
			public void updateCoupling(ProfileComponent component,
					JCoupling coupling)
			{
				if(component == null || coupling == null) {
					throw new IllegalArgumentException();
				}
				
				Cluster cluster = coupling.getCluster();
				
				Iterator<PHSnapShot> iterator = Profile.this.iterator();
				while(iterator.hasNext()) {
					PHSnapShot pH = iterator.next();
					// The cast relies on snapshot clusters being PhCluster instances, as
					// onClusterAdded attaches them.
					PhCluster pCluster = (PhCluster) pH.getCluster(cluster.getId());
					if(pCluster != null) {
						// linked coupling, resolved within this pH
						JCoupling other = (JCoupling) cluster.getLinks().get(coupling);
						if(other != null) {
							int clusterNum = other.getCluster().getId();
							int coupNum = other.getId();
							
							other = pH.getCluster(clusterNum).getCoupling(coupNum);
						}
						
						
						// Value and offset both come from the template coupling, so this
						// overwrites the snapshot's offset too.
						pCluster.setCoupling(coupling.getId(), coupling.getValue(), coupling.getOffset(), FrequencyUnit.HZ, other);
					}else {
						Log.log("Cluster " + cluster.getId() + " does not exist in pH " + pH.getField());
					}
				}
			}
			
			@Override
			public void onClusterCouplingSync(ProfileComponent component,
					Cluster cluster, JCoupling coupling, boolean linked)
			{
				if(component == null || cluster == null || coupling == null) {
					throw new IllegalArgumentException();
				}
				
				// Nothing happens when linked is false. When true, only the value is copied; each
				// snapshot keeps its own offset and existing link partner.
				if(linked) {
					int num = coupling.getId();

					Iterator<PHSnapShot> iterator = Profile.this.iterator();
					while(iterator.hasNext()) {
						PHSnapShot pH = iterator.next();
						PhCluster pCluster = (PhCluster) pH.getCluster(cluster.getId());
						if(pCluster != null) {
							JCoupling pHc = pCluster.getCoupling(num);
							if(pHc == null) {
								Log.log("No C" + cluster.getId() + "J" + num + " in pH " + pH.getField());
								continue;
							}
							
							double offset = pHc.getOffset();
							JCoupling other = pH.findCoupling(pHc);
							pCluster.setCoupling(num, coupling.getValue(), offset, FrequencyUnit.HZ, other);
						}else {
							Log.log("Cluster " + cluster.getId() + " does not exist in pH " + pH.getField());
						}
					}
				}
			}
			
			@Override
			public void onCouplingsCleared(ProfileComponent component)
			{
				Log.log("WARNING! J-coupling links cleared in template");
			}

		}

	}
