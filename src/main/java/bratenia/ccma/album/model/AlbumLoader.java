/*
 * Reads an album source block by block and turns it into one list holding a version record, an
 * optional profile record and one parsed list per pH snapshot. loadAlbum gathers the raw blocks
 * through the source's read methods and the BlockParsers handlers, and stops at the first read or
 * parse failure. It then checks every record with allValid and hands the blocks to assemble.
 * assemble picks the snapshot whose pH is nearest 7 as a template, converts every snapshot, and
 * keeps only those that sameStructure accepts. The result is null when reading, parsing or
 * validation fails, or when fewer than two blocks were gathered.
 */
package bratenia.ccma.album.model;

import bratenia.ccma.profile.model.AlbumSource;
import bratenia.ccma.profile.model.Profile;
import bratenia.ccma.profile.model.Template;
import bratenia.ccma.core.model.profile.album.AlbumVersion;
import bratenia.ccma.core.model.profile.album.BlockParsers;
import bratenia.ccma.core.model.profile.album.Cluster;
import bratenia.ccma.core.model.profile.album.ClusterEntry;
import bratenia.ccma.core.model.profile.album.ClusterLink;
import bratenia.ccma.core.model.profile.album.JCouplingEntry;
import bratenia.ccma.core.model.profile.album.PHData;
import bratenia.ccma.core.model.profile.album.Peak;
import bratenia.ccma.core.model.profile.album.PeakData;
import bratenia.ccma.core.model.profile.album.PeakSource;
import bratenia.ccma.core.model.profile.album.PhEntry;
import bratenia.ccma.core.model.profile.album.ProfileInfo;
import bratenia.ccma.core.model.profile.coupling.JCouplingSummary;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AlbumLoader
{
	/**
	 * Returns the assembled album list, or null when any stage fails; a null source throws
	 * IllegalArgumentException before anything is read.
	 */
	public static List loadAlbum(AlbumSource i_source)
	{
		if (i_source == null) {
			throw new IllegalArgumentException();
		}

		// success carries failure forward: once it is false, no further block is read, and the
		// method returns null.
		boolean success = true;

		List data = Lists.newArrayList();

		// Source loop to gather up data
		if (i_source != null) {
			//
			// Version block
			//
			if (i_source.hasVersionBlock()) {
				StringBuffer buffer = new StringBuffer();
				// A read failure only logs in the else branch below; success is already false, so
				// profile and snapshot reading is skipped.
				success = i_source.readVersionBlock(buffer);
				if (success) {
					// Get version info
					AlbumVersion version = parseVersion(buffer);
					if (version != null) {
						data.add(version);
					}
					else {
						success = false;
					}
				}
				else {
					Log.log("Problem getting album version block");
				}
			}
			else {
				Log.log("No version information");

				// Create dummy version block so data block count stays same
				AlbumVersion version = new AlbumVersion();
				version.setAlbumFormatVersion(AlbumVersion.UNKNOWN_ALBUM_FORMAT_VERSION);
				version.setSoftwareBuild(AlbumVersion.UNKNOWN_SOFTWARE_BUILD);
				// Without this entry index 0 would hold the profile or the first snapshot, and
				// assemble always reads index 0 as the version.
				data.add(version);
			}

			//
			// Profile block - optional
			//
			if (success && i_source.hasProfileBlock()) {
				StringBuffer buffer = new StringBuffer();

				// When present, the profile lands at index 1, and assemble recognises it there by
				// its type.
				success = i_source.readProfileBlock(buffer);
				if (success) {
					ProfileInfo profile = parseProfile(buffer);
					if (profile != null) {
						data.add(profile);
					}
					else {
						success = false;
					}
				}
				else {
					Log.log("Problem getting profile block");
				}
			}

			//
			// Snapshots
			//
			if (success) {
				// Blocks are read in the set's iteration order, and each adds one list to data;
				// that order decides which snapshot wins a pH tie in assemble.
				Set ph_ids = i_source.getPhDataIds();
				if (ph_ids.size() > 0) {
					Iterator iter = ph_ids.iterator();
					// The loop ends at the first block that fails to read or parses to null or to
					// an empty list.
					while (iter.hasNext() && success) {
						Integer id = (Integer)iter.next();

						// Get pH Data
						StringBuffer buffer = new StringBuffer();
						success = i_source.readPhDataBlock(id.intValue(), buffer);
						if (success) {
							List ph_data = parsePhData(buffer);
							// An empty parse counts as failure because assemble casts element 0 of
							// every block to PhSnapshotData.
							if (ph_data != null && !ph_data.isEmpty()) {
								data.add(ph_data);
							}
							else {
								success = false;
							}
						}
						else {
							Log.log("Problem getting pH data block");
						}
					}
				}
			}
		}

		//
		// Check data block before assembling
		//
		List result = null;
		// allValid descends into each snapshot list, so one invalid record in any snapshot rejects
		// the whole album.
		if (success && !allValid(data)) {
			success = false;
		}

		if (success) {
			// With only the version entry (no profile, no snapshots) the size is 1 and the result
			// stays null; a profile with no snapshots gives size 2 and is assembled with a default
			// template.
			if (data != null && data.size() > 1) {
				result = assemble(data);
			}
		}

		return result;
	}

	private static final AlbumVersion parseVersion(Object i_object_string_buffer)
	{
		if (i_object_string_buffer == null) {
			throw new IllegalArgumentException();
		}

		return BlockParsers.parseVersionBlock(i_object_string_buffer, new VersionBlockHandler());
	}

	private static final ProfileInfo parseProfile(Object i_object_string_buffer)
	{
		if (i_object_string_buffer == null) {
			throw new IllegalArgumentException();
		}

		return BlockParsers.parseProfileBlock(i_object_string_buffer, new ProfileBlockHandler());
	}

	private static final List parsePhData(Object i_string_buffer)
	{
		if (i_string_buffer == null) {
			throw new IllegalArgumentException();
		}

		return BlockParsers.parsePhDataBlock(i_string_buffer, new PhDataBlockHandler());
	}

	/**
	 * Builds the album layout: index 0 holds the version, index 1 the profile or null, index 2 the
	 * template list, and one converted list follows for each snapshot that matches the template.
	 * It returns null only when there are no snapshots and the default template cannot be created.
	 */
	private static List assemble(List i_data)
	{
		if (i_data == null) {
			throw new IllegalArgumentException();
		}
		if (i_data.size() < 2) {
			throw new IllegalArgumentException("not enough elements");
		}

		List album = Lists.newArrayList();

		//
		// Store album version and profile data - data will always have at least 2 elements
		//
		album.add(i_data.get(0));
		// The profile block is optional, so snapshots start at index 1 when it is missing
		final int first = (i_data.get(1) instanceof ProfileInfo) ? 2 : 1;
		// Index 1 is always filled, even with null, so the template can be placed at index 2 by
		// position.
		album.add(first == 2 ? i_data.get(1) : null);

		//
		// Create a placeholder for the template data list
		//
		album.add(new PhEntry());
		
		
		//
		// Process pH blocks of data
		//

		// Find the pH snapshot closest to pH 7 in block data to use as
		// our 'template' for the album
		final double desired_pH = 7.;
		double smallest_dist = Double.MAX_VALUE;
		// index stays -1 only when there are no snapshot blocks, which sends control to the
		// default template below.
		int index = -1;
		// Each snapshot block must be a list whose first element is a PhSnapshotData,
		// otherwise the cast fails. Ties keep the earlier block, so with pH 6.5 and 7.5 the one at
		// 6.5 is used if it comes first.
		for (int i = first; i < i_data.size(); ++i) {
			// The first entry of each block is its PhSnapshotData
			List block = (List)i_data.get(i);
			PhSnapshotData data = (PhSnapshotData)block.get(0);
			double ph = data.getPH();
			// Example: pH values 5.0, 7.2 and 8.0 give distances 2.0, 0.2 and 1.0, so the 7.2
			// block becomes the template.
			if (Math.abs(desired_pH - ph) < smallest_dist) {
				smallest_dist = Math.abs(desired_pH - ph);
				index = i;
			}
		}
		if (index != -1) {
			// We have our template
			List template = toTemplateObjects((List)i_data.get(index));
			if (template != null) {
				album.set(2, template);
			}
			else {
				Log.log("Failed to convert to template");
			}
		}
		else {
			// With no snapshots, the template list is built from a newly created Profile.
			Profile o_profile = new Profile();
			List template = new Template(o_profile).createTemplateList();
			if (template != null) {
				album.set(2, template);
			}
			else {
				Log.log("Failed to create default template list");
				return null;
			}
		}
		
		
		// The template is a list of PhEntry, ClusterEntry, JCouplingEntry, PeakData and ClusterLink
		final List template = (List)album.get(2);

		// Store away all snapshots that have the same structure
		// as the template. Start at the first snapshot to skip version and profile data
		for (int i = first; i < i_data.size(); ++i) {
			// Every snapshot, including the one chosen as template, is converted into snapshot
			// form and compared; lists that do not match are dropped without a log entry.
			List list = toSnapshotObjects((List)i_data.get(i));
			if (list != null) {
				if (sameStructure(template, list)) {
					album.add(list);
				}
			}
			else {
				// Snapshots are numbered from 1 in the log.
				Log.log("Could not convert snapshot " + (i - first + 1));
			}
		}

		return album;
	}
	
	/**
	 * Converts one parsed snapshot block into template entries, keeping the order of the records
	 * it recognises; unrecognised records are logged and dropped. The t2 of the most recent
	 * PhSnapshotData is stamped on each ClusterEntry that follows it, so a cluster listed before
	 * any snapshot record gets 0. Example: [snapshot with t2 0.05, cluster 3] becomes [PhEntry,
	 * ClusterEntry 3 with T2 0.05].
	 */
	private static List toTemplateObjects(List i_list)
	{
		if (i_list == null) {
			throw new IllegalArgumentException();
		}
		
		List transformed_objects = Lists.newArrayList();
		
		double t2 = 0.;
		for (Iterator iter = i_list.iterator(); iter.hasNext(); ) {
			Object object = iter.next();
			
			if (object instanceof PhSnapshotData) {
				PhSnapshotData o_phSnapshotData = (PhSnapshotData)object;
				
				PhEntry o_phEntry = new PhEntry();
				o_phEntry.setPH(o_phSnapshotData.getPH());
				o_phEntry.setConcentration(o_phSnapshotData.getConcentration());
				o_phEntry.setCalciumConcentration(o_phSnapshotData.getCalciumConcentration());
				o_phEntry.setAcquisitionTime(o_phSnapshotData.getAcquisitionTime());
				
				t2 = o_phSnapshotData.getT2();
				
				transformed_objects.add(o_phEntry);
			}
			else if (object instanceof ClusterData) {
				ClusterData o_clusterData= (ClusterData)object;
				
				ClusterEntry o_clusterEntry = new ClusterEntry();
				o_clusterEntry.setClusterID(o_clusterData.getClusterID());
				o_clusterEntry.setProtonNumber(o_clusterData.getProtonNumber());
				o_clusterEntry.setCenterPPM(o_clusterData.getCenterPPM());
				o_clusterEntry.setHeightSi(o_clusterData.getHeightSi());
				o_clusterEntry.setWidthSw(o_clusterData.getWidthSw());
				o_clusterEntry.setExchangeFactor(o_clusterData.getExchangeFactor());
				o_clusterEntry.setAFactor(o_clusterData.getAFactor());
				o_clusterEntry.setT2(t2);
				
				transformed_objects.add(o_clusterEntry);
			}
			else if (object instanceof JCouplingData) {
				JCouplingData o_jCouplingData = (JCouplingData)object;
				
				JCouplingEntry o_jCouplingEntry = new JCouplingEntry();
				o_jCouplingEntry.setJLevelIndex(o_jCouplingData.getJLevelIndex());
				o_jCouplingEntry.setJCouplingHz(o_jCouplingData.getJCouplingHz());
				o_jCouplingEntry.setSplittingFactor(o_jCouplingData.getSplittingFactor());
				
				transformed_objects.add(o_jCouplingEntry);
			}
			else if (object instanceof PeakSource) {
				// Convert from PeakSource to PeakData object
				PeakSource o_peakSourceData = (PeakSource)object;
				
				// PeakData is built from the whole source object rather than by copying fields
				// here.
				PeakData o_peakData = new PeakData(o_peakSourceData);
				
				transformed_objects.add(o_peakData);
			}
			else if (object instanceof ClusterLink) {
				// ClusterLink objects are placed in the result as they are, so the template and
				// the parsed block hold the same instances.
				transformed_objects.add(object);
			}
			else {
				Log.log("Unrecognized " + object.getClass().getName());
			}
		}
		
		return transformed_objects;
	}


	/**
	 * Follows the same walk as toTemplateObjects but produces snapshot types. The snapshot ID is
	 * kept, while the cluster proton number and the j-coupling splitting factor are not carried
	 * over. PeakSource and ClusterLink objects pass through unchanged.
	 */
	private static List toSnapshotObjects(List i_list)
	{
		if (i_list == null) {
			throw new IllegalArgumentException();
		}
		
		List transformed_objects = Lists.newArrayList();
		
		double t2 = 0.;
		for (Iterator iter = i_list.iterator(); iter.hasNext(); ) {
			Object object = iter.next();
			
			if (object instanceof PhSnapshotData) {
				PhSnapshotData o_phSnapshotData = (PhSnapshotData)object;
				
				PHData o_phData = new PHData();
				o_phData.setPHSnapShotID(o_phSnapshotData.getPHSnapShotID());
				o_phData.setPH(o_phSnapshotData.getPH());
				o_phData.setConcentration(o_phSnapshotData.getConcentration());
				o_phData.setCalciumConcentration(o_phSnapshotData.getCalciumConcentration());
				o_phData.setAcquisitionTime(o_phSnapshotData.getAcquisitionTime());
				
				t2 = o_phSnapshotData.getT2();
				
				transformed_objects.add(o_phData);
			}
			else if (object instanceof ClusterData) {
				ClusterData o_clusterData= (ClusterData)object;
				
				Cluster o_cluster = new Cluster();
				o_cluster.setClusterID(o_clusterData.getClusterID());
				o_cluster.setCenterPPM(o_clusterData.getCenterPPM());
				o_cluster.setHeightSi(o_clusterData.getHeightSi());
				o_cluster.setWidthSw(o_clusterData.getWidthSw());
				o_cluster.setExchangeFactor(o_clusterData.getExchangeFactor());
				o_cluster.setAFactor(o_clusterData.getAFactor());
				o_cluster.setT2(t2);
				
				transformed_objects.add(o_cluster);
			}
			else if (object instanceof JCouplingData) {
				JCouplingData o_jCouplingData = (JCouplingData)object;
				
				JCouplingSummary o_jSummary = new JCouplingSummary();
				o_jSummary.setJLevelIndex(o_jCouplingData.getJLevelIndex());
				o_jSummary.setJCouplingHz(o_jCouplingData.getJCouplingHz());
				
				transformed_objects.add(o_jSummary);
			}
			else if (object instanceof ClusterLink || object instanceof PeakSource) {
				transformed_objects.add(object);
			}
			else {
				Log.log("Unrecognized " + object.getClass().getName());
			}
		}
		
		return transformed_objects;
	}
	
	
	/**
	 * Compares the lists position by position, so both must have the same length and the same
	 * record kinds in the same order. Clusters match on ID, j-couplings on level index, peaks on j
	 * index and links on their ID pair; measured values are ignored. A template object of an
	 * unrecognised kind is logged and does not make the lists differ.
	 */
	private static boolean sameStructure(List i_template, List i_list)
	{
		if (i_template == null || i_list == null) {
			throw new IllegalArgumentException();
		}
		
		boolean same = true;
		
		if (i_template.size() != i_list.size()) {
			same = false;
		}
		else {
			for (int i = 0; i < i_template.size() && same; ++i) {
				// Compare the two source objects
				Object template_object = i_template.get(i);
				Object list_object = i_list.get(i);
				
				if (template_object instanceof PhEntry) {
					if (!(list_object instanceof PHData)) {
						same = false;
					}
				}
				else if (template_object instanceof ClusterEntry) {
					if (list_object instanceof Cluster) {
						// Only concern ourselves with the IDs
						ClusterEntry a = (ClusterEntry)template_object;
						Cluster b = (Cluster)list_object;
						
						if (a.getClusterID() != b.getClusterID()) {
							same = false;
						}
					}
					else {
						same = false;
					}
				}
				else if (template_object instanceof JCouplingEntry) {
					if (list_object instanceof JCouplingSummary) {
						// Only concern ourselves with the index
						JCouplingEntry a = (JCouplingEntry)template_object;
						JCouplingSummary b = (JCouplingSummary)list_object;
						
						if (a.getJLevelIndex() != b.getJLevelIndex()) {
							same = false;
						}
					}
					else {
						same = false;
					}
				}
				else if (template_object instanceof PeakData) {
					if (list_object instanceof Peak) {
						// Only concern ourselves with the IDs
						PeakData a = (PeakData)template_object;
						Peak b = (Peak)list_object;
						
						if (a.getJIndexID() != b.getJIndexID()) {
							same = false;
						}
					}
					else {
						// Bad
						same = false;
					}
				}
				else if (template_object instanceof ClusterLink) {
					if (list_object instanceof ClusterLink) {
						// The IDs of both ClusterLink objects must match
						// in either order
						ClusterLink a = (ClusterLink)template_object;
						ClusterLink b = (ClusterLink)list_object;
						
						int a_low = a.getCluster1ID();
						int a_high = a.getCluster2ID();
						int b_low = b.getCluster1ID();
						int b_high = b.getCluster2ID();
						
						// Example: a template link (3,5) matches (3,5) and (5,3) but not (3,6) or
						// (4,5).
						if (a_low == b_low) {
							if (a_high != b_high) {
								same = false;
							}
						}
						else if (a_low == b_high) {
							if (a_high != b_low) {
								same = false;
							}
						}
						else {
							same = false;
						}
					}
					else {
						same = false;
					}
				}
				else {
					Log.log("Unrecognized object " + template_object.getClass().getName());
				}
			}
		}
		
		return same;
	}

	/**
	 * Returns false on null or empty input, recurses into nested lists, and stops at the first
	 * invalid record. Objects without a branch here, such as AlbumVersion and ProfileInfo, pass
	 * without a check.
	 */
	private static boolean allValid(List i_list)
	{
		if (i_list == null || i_list.isEmpty()) {
			return false;
		}

		boolean ret_val = true;
		for (Iterator iter = i_list.iterator(); iter.hasNext() && ret_val; ) {
			Object object = iter.next();

			// Could be List (of various data) or AlbumVersion or ProfileInfo
			if (object instanceof PhSnapshotData) {
				PhSnapshotData data = (PhSnapshotData)object;
				if (!data.isValid()) {
					Log.log("Invalid snapshot data");
					ret_val = false;
				}
			}
			else if (object instanceof ClusterData) {
				ClusterData data = (ClusterData)object;
				if (!data.isValid()) {
					Log.log("Invalid cluster data");
					ret_val = false;
				}
			}
			else if (object instanceof JCouplingData) {
				JCouplingData data = (JCouplingData)object;
				if (!data.isValid()) {
					Log.log("Invalid j-coupling data");
					ret_val = false;
				}
			}
			else if (object instanceof Peak) {
				Peak data = (Peak)object;
				if (!data.isValid()) {
					Log.log("Invalid peak data");
					ret_val = false;
				}
			}
			else if (object instanceof List) {
				if (!allValid((List)object)) {
					ret_val = false;
				}
			}
		}

		return ret_val;
	}
}
