/*
 * Observable model of the license fields edited in the license GUI, with defaults taken from
 * LicenseFeatureGroup.GROUP9 and key level SIX. setLicense copies a License into the fields and
 * toLicense builds one back from them. Every setter checks its argument on the caller's thread,
 * then changes the field inside runOnUiThread and calls notifyListeners with the property name
 * only when the value actually differs.
 */
package bratenia.ccma.license3;

import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseKeyLevel;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.licman.LicManApplication;
import bratenia.ccma.licman.LicenseFeatureGroup;
import bratenia.util.DateUtils;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;

import java.util.EnumSet;

/**
 * Class <code>LicenseSettings</code> encapsulates attributes of a {@link License}
 * that we want to be able to view, modify and save using the provided GUI.
 * This class is the model in the mvc-pattern.
 */
public class LicenseSettings extends DocumentState
{
	private static final LicenseFeatureGroup defaultGroup_ = LicenseFeatureGroup.GROUP9;
	private static final EnumSet defaultFeatures_ = defaultGroup_.getFeatures();
	private static final String defaultEdition_ = defaultGroup_.getDescription();
	private static final Long defaultSaveDate_ = null;
	private static final LicenseKeyLevel defaultLicKey_ = LicenseKeyLevel.SIX;

	private String licensee_ = "";
	private String edition_ = defaultEdition_;
	private String actKey_ = "";
	private Long saveDate_ = defaultSaveDate_;
	/**
	 * Initialized through an instance method, so the default expiry is fixed when the object is
	 * built.
	 */
	private long expDate_ = computeExpDate();
	private LicenseKeyLevel licKey_ = defaultLicKey_;
	private EnumSet licFeatures_ = defaultFeatures_;

	public LicenseSettings(LicManApplication app)
	{
		super(app);
	}

	@Override
	public void reset()
	{
		super.reset();
		// Goes through the setters, so each field that differs from its default sends its own
		// notification.
		setLicKey(defaultLicKey_);
		setGroup(defaultGroup_);
		setLicensee("");
		setActKey("");
		setSaveDate(defaultSaveDate_);
		setExpDate(computeExpDate());
		setFile((DocumentState.DocumentFile) null);
	}

	public boolean isDefault()
	{
		// The expiry is compared with a freshly computed default rather than a stored one.
		return (
				GuiUtils.safeEquals(licensee_, "") &&
				GuiUtils.safeEquals(edition_, defaultEdition_) &&
				GuiUtils.safeEquals(licKey_, defaultLicKey_) &&
				GuiUtils.safeEquals(actKey_, "") &&
				GuiUtils.safeEquals(expDate_, computeExpDate()) &&
				GuiUtils.safeEquals(saveDate_, defaultSaveDate_) &&
				GuiUtils.safeEquals(licFeatures_, defaultFeatures_));
	}

	private long computeExpDate()
	{
		// Normalized with License.endOfDay, the same step setExpDate applies.
		return License.endOfDay(DateUtils.offsetFromNow(6, 30));
	}

	public void setLicense(License license)
	{
		if(license == null)
		{
			throw new IllegalArgumentException();
		}
		// Each field goes through its setter, so a null owner, key or level, or a blank product,
		// throws IllegalArgumentException partway through, after the earlier setters have run.
		setLicensee(license.getOwner());
		setEdition(license.getProduct());
		setActKey(license.getKey());
		setSaveDate(license.getIssueDate());
		setExpDate(license.getExpirationDate());
		setLicKey(license.getLevel());
		setLicFeatures(license.getFeatures());
	}

	public License toLicense(boolean clearSaveDate)
	{
		// With clearSaveDate true the save date is passed as null, so the new License carries no
		// issue date.
		return License.create(
			getLicensee(),
			getEdition(),
			getActKey(),
			(clearSaveDate ? null : getSaveDate()),
			getExpDate(),
			getLicKey(),
			getLicFeatures());
	}

	public void setGroup(LicenseFeatureGroup group)
	{
		if(group == null)
		{
			throw new IllegalArgumentException();
		}

		// The edition text is the group's description, so setGroup(GROUP9) reproduces the default
		// edition and features.
		setEdition(group.getDescription());
		setLicFeatures(group.getFeatures());
	}

	/*
	 * licensee
	 */
	public String getLicensee()
	{
		return licensee_;
	}

	public void setLicensee(final String value)
	{
		if(value == null)
		{
			throw new IllegalArgumentException();
		}

		runOnUiThread(new Runnable(){
			public void run()
			{
				if(value.equals(licensee_) == false)
				{
					licensee_ = value;
					notifyListeners("licensee");
				}
			}
		});
	}

	/*
	 * edition
	 */
	public String getEdition()
	{
		return edition_;
	}

	public void setEdition(final String value)
	{
		if(Strings.isBlank(value))
		{
			throw new IllegalArgumentException();
		}

		runOnUiThread(new Runnable(){
			public void run()
			{
				if(value.equals(edition_) == false)
				{
					edition_ = value;
					notifyListeners("edition");
				}
			}
		});
	}

	/*
	 * activation key
	 */
	public String getActKey()
	{
		return actKey_;
	}

	public void setActKey(final String value)
	{
		if(value == null)
		{
			throw new IllegalArgumentException();
		}

		runOnUiThread(new Runnable(){
			public void run()
			{
				if(value.equals(actKey_) == false)
				{
					actKey_ = value;
					notifyListeners("act_key");
				}
			}
		});
	}

	/*
	 * save date
	 */
	public Long getSaveDate()
	{
		return saveDate_;
	}

	public void setSaveDate(final Long value)
	{
		runOnUiThread(new Runnable(){
			public void run()
			{
				if(GuiUtils.safeEquals(value, saveDate_) == false)
				{
					saveDate_ = value;
					notifyListeners("save_date");
				}
			}
		});
	}

	/*
	 * exp date
	 */
	public long getExpDate()
	{
		return expDate_;
	}

	public void setExpDate(final long value)
	{
		runOnUiThread(new Runnable(){
			public void run()
			{
				// Both sides are taken to end of day, so two times on the same day count as equal
				// and fire no exp_date notification.
				if(License.endOfDay(value) != expDate_)
				{
					expDate_ = License.endOfDay(value);
					notifyListeners("exp_date");
				}
			}
		});
	}

	/*
	 * key level
	 */
	public LicenseKeyLevel getLicKey()
	{
		return licKey_;
	}

	public void setLicKey(final LicenseKeyLevel value)
	{
		if(value == null)
		{
			throw new IllegalArgumentException();
		}

		runOnUiThread(new Runnable(){
			public void run()
			{
				if(value.equals(licKey_) == false)
				{
					licKey_ = value;
					notifyListeners("lic_key");
				}
			}
		});
	}

	/*
	 * features
	 */
	@SuppressWarnings("unchecked")
	public EnumSet getLicFeatures()
	{
		// Returns a copy, so callers cannot change the model's set without going through
		// setLicFeatures.
		return licFeatures_.clone();
	}

	@SuppressWarnings("unchecked")
	public void setLicFeatures(EnumSet value)
	{
		// A null argument becomes an empty LicenseFeature set; otherwise the argument is copied
		// before the deferred task runs, so later changes by the caller do not leak in.
		final EnumSet features = (value == null
			? EnumSet.noneOf(LicenseFeature.class)
			: value.clone());

		runOnUiThread(new Runnable(){
			public void run()
			{
				if(features.equals(licFeatures_) == false)
				{
					licFeatures_ = features;
					notifyListeners("lic_features");
				}
			}
		});
	}
}
