package bratenia.ccma.profile.model;

import bratenia.ccma.album.ruleset2.AlbumParser;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.util.expression.Expression;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The blocks of an album file (.cca): a zip archive whose entries {@code version.xml},
 * {@code profile.xml} and {@code template.xml} hold the version, profile and template blocks, and
 * {@code ph/<id>.xml} the block of each pH snapshot. Each block is the XML text that the album
 * rule sets read.
 */
public final class AlbumSource
{
	private static final String VERSION = "version.xml";
	private static final String PROFILE = "profile.xml";
	private static final String TEMPLATE = "template.xml";
	private static final String PH_PREFIX = "ph/";
	private static final String SUFFIX = ".xml";

	private final Map<String, String> blocks = Maps.newHashMap();
	/**
	 * A tree map, so the pH ids come back in ascending order.
	 */
	private final SortedMap<Integer, String> phBlocks = Maps.newTreeMap();

	public AlbumSource(Path file) throws IOException
	{
		try (InputStream in = Files.newInputStream(file); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				String name = entry.getName();
				// Reads only the current entry up to its end; a later entry with the same name
				// replaces the text of an earlier one.
				String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
				if (name.startsWith(PH_PREFIX) && name.endsWith(SUFFIX)) {
					try {
						// For example "ph/12.xml" gives id 12; "ph/abc.xml" or "ph/.xml" fails to
						// parse and is logged and skipped.
						phBlocks.put(Integer.valueOf(name.substring(PH_PREFIX.length(), name.length() - SUFFIX.length())), text);
					}
					catch (NumberFormatException e) {
						Log.log("Album entry without a pH id: " + name);
					}
				}
				else {
					// Every other entry is kept under its full name, but only the three known
					// names are ever read.
					blocks.put(name, text);
				}
			}
		}
	}

	/**
	 * The ids of the pH snapshots of the album file followed by -1 for its template, or null when
	 * it cannot be read.
	 */
	public static List<Integer> readAlbums(Path file)
	{
		try {
			// Ascending pH ids, then -1.
			List<Integer> albums = Lists.newArrayList(new AlbumSource(file).getPHDataIds());
			albums.add(-1);
			return albums;
		}
		catch (IOException e) {
			Log.log("Could not read album " + file + ": " + e);
			// Also null for a malformed archive, since ZipException is an IOException; callers
			// must check for null.
			return null;
		}
	}

	/**
	 * Reads the album file and returns the compound of the pH snapshot {@code id} (the template
	 * when the album has no such snapshot), with its lines placed for a spectrometer of
	 * {@code specFrequency} MHz; null when the album cannot be read.
	 */
	public static PeakCompound readSnapshot(Path file, Integer id, double specFrequency)
	{
		Profile profile;
		try {
			List objects = AlbumParser.readAlbum(new AlbumSource(file));
			// A null parse result leads to a null return below.
			profile = objects == null ? null : Profile.fromList(objects);
		}
		catch (IOException e) {
			Log.log("Could not read album " + file + ": " + e);
			profile = null;
		}
		if (profile == null) {
			return null;
		}

		Template snapshot = profile.getTemplate();
		// The loop does not stop at a match: the last snapshot with the id wins, and without a
		// match the template is used.
		for (Object pH : profile.getPhs()) {
			if (((PHSnapShot)pH).getId() == id.intValue()) {
				snapshot = (PHSnapShot)pH;
			}
		}

		PeakCompound compound = new PeakCompound();
		compound.setName(profile.getName());
		int index = 0;
		// The index counts the clusters in order, so addPeak and the floor and ceiling below
		// target the cluster that was just appended.
		for (Object object : snapshot) {
			Cluster cluster = (Cluster)object;
			compound.appendCluster();
			List<JCoupling> couplings = Lists.newArrayList(cluster.getCouplings());
			for (Peak peak : cluster.getPeaks()) {
				// The j index picks one line of the multiplet: bit i says whether the line lies
				// above or below the center at coupling level i.
				double hz = peak.getCenterOffset();
				// For couplings of 7 and 3 Hz and peak id 2 (binary 10), bit 0 gives -3.5 and bit
				// 1 gives +1.5, so hz shifts by -2.
				for (int i = 0; i < couplings.size(); i++) {
					double half = couplings.get(i).getValue() / 2.0;
					hz += ((peak.getId() >> i) & 1) == 1 ? half : -half;
				}
				// Hz divided by MHz gives ppm: -2 Hz at 400 MHz moves the line by -0.005 ppm.
				compound.addPeak(index,
						Expression.fromNumber(cluster.getHeight() + peak.getHeightOffset()),
						Expression.fromNumber(cluster.getCenter() + hz / specFrequency),
						Expression.fromNumber(cluster.getWidth() + peak.getWidthOffset()));
			}
			// Floor and ceiling are set only when the cluster has a transform window.
			if (cluster.getTransformWindow() != null) {
				compound.setClusterFloor(index, Expression.fromNumber(cluster.getTransformWindow().getLower()));
				compound.setClusterCeiling(index, Expression.fromNumber(cluster.getTransformWindow().getUpper()));
			}
			index++;
		}
		return compound;
	}

	public boolean hasVersionBlock()
	{
		return blocks.containsKey(VERSION);
	}

	public boolean readVersionBlock(StringBuffer data)
	{
		return read(blocks.get(VERSION), data);
	}

	public boolean hasProfileBlock()
	{
		return blocks.containsKey(PROFILE);
	}

	public boolean readProfileBlock(StringBuffer data)
	{
		return read(blocks.get(PROFILE), data);
	}

	public boolean hasTemplateBlock()
	{
		return blocks.containsKey(TEMPLATE);
	}

	public boolean readTemplateBlock(StringBuffer data)
	{
		return read(blocks.get(TEMPLATE), data);
	}

	public Set<Integer> getPHDataIds()
	{
		return Collections.unmodifiableSet(phBlocks.keySet());
	}

	public boolean readPHDataBlock(int id, StringBuffer data)
	{
		return read(phBlocks.get(id), data);
	}

	private static boolean read(String block, StringBuffer data)
	{
		// A missing block leaves the buffer untouched.
		if (block == null) {
			return false;
		}
		// Appends to any text the caller's buffer already holds.
		data.append(block);
		return true;
	}
}
