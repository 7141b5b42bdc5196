package bratenia.ccma.profile.model;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;

/**
 * A cluster of a profile component: its center (ppm), height, width and line-shape factors, its
 * J-couplings by level index and its peaks by j index.
 */
public class Cluster
{
	private final ProfileComponent component;
	private int id = -1;
	private double center;
	private double height = 1.0;
	private double width = 1.0;
	private DoubleRange transformWindow;
	private double exchangeFactor;
	private double aFactor = 1.0;
	private double t2;
	private final SortedMap<Integer, JCoupling> couplings = Maps.newTreeMap();
	private final SortedMap<Integer, Peak> peaks = Maps.newTreeMap();

	public Cluster(ProfileComponent component)
	{
		this.component = component;
	}

	/**
	 * Copies the values, couplings and peaks of {@code other}; links are not copied, since they
	 * name couplings of the other component.
	 */
	public Cluster(ProfileComponent component, Cluster other)
	{
		this(component);
		// The id is assigned to the field, not through setId, so an override of setId does not run
		// while copying. Each coupling is rebuilt with this cluster as its owner and with no link.
		id = other.id;
		center = other.center;
		height = other.height;
		width = other.width;
		transformWindow = other.transformWindow;
		exchangeFactor = other.exchangeFactor;
		aFactor = other.aFactor;
		t2 = other.t2;
		for (JCoupling coupling : other.couplings.values()) {
			couplings.put(coupling.getId(), new JCoupling(this, coupling.getId(), coupling.getValue(), coupling.getOffset()));
		}
		copyPeaks(other);
	}

	/**
	 * This is final because the constructor calls it. Peaks are filed under their j index, so a
	 * peak this cluster already holds with the same index is replaced.
	 */
	final void copyPeaks(Cluster other)
	{
		for (Peak peak : other.peaks.values()) {
			peaks.put(peak.getId(), new Peak(this, peak));
		}
	}

	public ProfileComponent getComponent()
	{
		return component;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	/** The center in ppm. */
	public double getCenter()
	{
		return center;
	}

	public void setCenter(double center, FrequencyUnit unit)
	{
		// The center is stored in ppm: a Hz value is divided by the spectrometer frequency, e.g.
		// 1200 Hz at 600 becomes 2.0 ppm. Any unit other than HZ or PPM throws from toHz.
		this.center = unit == FrequencyUnit.PPM ? center : toHz(center, unit) / getSpecFrequency();
	}

	public double getHeight()
	{
		return height;
	}

	public void setHeight(double height)
	{
		this.height = height;
	}

	public double getWidth()
	{
		return width;
	}

	public void setWidth(double width)
	{
		this.width = width;
	}

	public DoubleRange getTransformWindow()
	{
		return transformWindow;
	}

	public void setTransformWindow(DoubleRange window)
	{
		transformWindow = window;
	}

	public void setExchangeFactor(double factor)
	{
		exchangeFactor = factor;
	}

	public void setAFactor(double factor)
	{
		aFactor = factor;
	}

	public void setT2(double t2)
	{
		this.t2 = t2;
	}

	/**
	 * Adds the coupling of level {@code id}, or gives it the new value; a negative splitting
	 * factor means the block names none, and the peaks of the layout stand.
	 */
	public void addJCoupling(int id, int splittingFactor, double value, FrequencyUnit unit)
	{
		// The value is converted here, so setCoupling receives HZ and keeps it as it is. An
		// existing coupling keeps its offset and its link; a new one starts at offset 0 and
		// unlinked.
		setCoupling(id, toHz(value, unit), getCoupling(id) == null ? 0.0 : getCoupling(id).getOffset(), FrequencyUnit.HZ,
				getCoupling(id) == null ? null : getCoupling(id).getLinked());
	}

	public JCoupling getCoupling(int id)
	{
		return couplings.get(id);
	}

	public Collection<JCoupling> getCouplings()
	{
		return Collections.unmodifiableCollection(couplings.values());
	}

	/**
	 * Sets the value and offset of the coupling of level {@code id}, creating it if needed, and
	 * links it to {@code linked}, or unlinks it when that is null.
	 */
	public void setCoupling(int id, double value, double offset, FrequencyUnit unit, JCoupling linked)
	{
		JCoupling coupling = couplings.get(id);
		if (coupling == null) {
			coupling = new JCoupling(this, id, 0.0, 0.0);
			couplings.put(id, coupling);
		}
		coupling.set(toHz(value, unit), toHz(offset, unit));
		// Links stay symmetric: the old partner and the new partner's former partner are both
		// unlinked. E.g. with A–B and C–D linked, linking A to C leaves B and D unlinked.
		JCoupling old = coupling.getLinked();
		if (old != null && old != linked) {
			old.setLinked(null);
		}
		coupling.setLinked(linked);
		if (linked != null) {
			JCoupling third = linked.getLinked();
			if (third != null && third != coupling) {
				third.setLinked(null);
			}
			linked.setLinked(coupling);
		}
	}

	void removeCoupling(JCoupling coupling)
	{
		// Both sides are cleared, so the partner never points at a coupling that is no longer in
		// the map.
		if (coupling.getLinked() != null) {
			coupling.getLinked().setLinked(null);
			coupling.setLinked(null);
		}
		couplings.remove(coupling.getId());
	}

	/** The couplings of this cluster that are linked, each to its partner. */
	public Map<JCoupling, JCoupling> getLinks()
	{
		// A new map is built on each call. The partner may belong to another cluster.
		Map<JCoupling, JCoupling> links = Maps.newHashMap();
		for (JCoupling coupling : couplings.values()) {
			if (coupling.getLinked() != null) {
				links.put(coupling, coupling.getLinked());
			}
		}
		return links;
	}

	public Peak getPeak(int id)
	{
		return peaks.get(id);
	}

	public Collection<Peak> getPeaks()
	{
		return Collections.unmodifiableCollection(peaks.values());
	}

	Peak addPeak(int id)
	{
		Peak peak = new Peak(this, id);
		peaks.put(id, peak);
		return peak;
	}

	void putPeak(Peak peak)
	{
		peaks.put(peak.getId(), peak);
	}

	void removePeak(Peak peak)
	{
		peaks.remove(peak.getId());
	}

	/** Clears the offsets of the couplings and peaks, so the cluster follows its values alone. */
	void resetOffsets()
	{
		for (JCoupling coupling : couplings.values()) {
			coupling.set(coupling.getValue(), 0.0);
		}
		for (Peak peak : peaks.values()) {
			peak.setCenterOffset(0.0, FrequencyUnit.HZ);
			peak.setHeightOffset(0.0);
			peak.setWidthOffset(0.0);
		}
	}

	/**
	 * PPM is multiplied by the spectrometer frequency, e.g. 0.5 ppm at 600 gives 300 Hz. HZ never
	 * reads the profile, so it also works for a component with no profile.
	 */
	final double toHz(double value, FrequencyUnit unit)
	{
		if (unit == FrequencyUnit.HZ) {
			return value;
		}
		if (unit == FrequencyUnit.PPM) {
			return value * getSpecFrequency();
		}
		throw new IllegalArgumentException("no Hz value for " + unit);
	}

	private double getSpecFrequency()
	{
		return component.getProfile().getMagneticField().getSpecFreq();
	}

	@Override
	public String toString()
	{
		// Ends in a newline so that a list of clusters prints one per line.
		return "C" + id + " at " + center + "ppm " + couplings.values() + "\n";
	}
}
