package bratenia.ccma.profile.model;

import bratenia.ccma.album.ruleset2.AlbumRuleSet;
import bratenia.ccma.chemistry.PHValue;

import java.util.List;

/**
 * The profile at one pH: clusters laid out as in the profile's template, with this pH's values,
 * and the sample conditions it was measured at. Snapshots sort by pH, then by id.
 */
public final class PHSnapShot extends Template implements Comparable
{
	private final Template template;
	private int id = -1;
	/**
	 * A snapshot that is never given a pH sorts at the default pH.
	 */
	private PHValue pH = PHValue.DEFAULT;
	private double concentration;
	private double calciumConcentration;
	private double acquisitionTime;

	public PHSnapShot(Profile profile, Template template)
	{
		super(profile);
		this.template = template;
	}

	/** Builds the snapshot of a parsed pH block against the profile's template, or null. */
	public static PHSnapShot fromList(List objects, Profile profile)
	{
		// The ordering rules of the block are kept by the rule set.
		return AlbumRuleSet.buildPHSnapShot(objects, profile);
	}

	/** The template whose layout this snapshot follows. */
	public Template getTemplate()
	{
		return template;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public PHValue getPH()
	{
		return pH;
	}

	public void setPH(PHValue pH)
	{
		this.pH = pH;
	}

	/**
	 * Overrides the template's fixed default, so a snapshot reports its own pH.
	 */
	@Override
	public PHValue getField()
	{
		return pH;
	}

	public double getConcentration()
	{
		return concentration;
	}

	public void setConcentration(double concentration)
	{
		this.concentration = concentration;
	}

	public double getCalciumConcentration()
	{
		return calciumConcentration;
	}

	public void setCalciumConcentration(double calciumConcentration)
	{
		this.calciumConcentration = calciumConcentration;
	}

	public double getAcquisitionTime()
	{
		return acquisitionTime;
	}

	public void setAcquisitionTime(double acquisitionTime)
	{
		this.acquisitionTime = acquisitionTime;
	}

	/** Empties the snapshot before the clusters of its block are added. */
	public void initialize()
	{
		// Listeners of this snapshot are told that its couplings and clusters were cleared.
		clear();
	}

	/** A new cluster of this snapshot, not yet added. */
	public Cluster createCluster()
	{
		// The caller must give the cluster an id and add it. Setting the id copies the template's
		// peaks for that id.
		return new PhCluster(this);
	}

	@Override
	public int compareTo(Object o)
	{
		// Throws ClassCastException for anything but a snapshot. Equal pH values fall back to the
		// id, so two snapshots compare as equal only when both the pH and the id match.
		PHSnapShot other = (PHSnapShot)o;
		int order = pH.compareTo(other.pH);
		return order != 0 ? order : Integer.compare(id, other.id);
	}

	@Override
	public String toString()
	{
		return "pH " + pH + " (" + id + ") " + super.toString() + "\n";
	}
}
