package bratenia.ccma.application.activation;

import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.license.LicenseConverter;
import bratenia.ccma.license2.License;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.util.DateUtils;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public final class Activation
{
	/**
	 * Built with this computer's key, this build's edition and every feature of that edition. It
	 * never expires.
	 */
	private static final License developerLicense = License.create(
			"**********",
			"###########",
			ActivationKey.generate().getKeyString(),
			null,
			Long.MAX_VALUE,
			BuildInfo.getLicenseKey(),
			LicenseFeature.featuresFor(BuildInfo.getLicenseKey()));
	
	/**
	 * Fallback license for running without a purchase. It is bound to this computer's key and this
	 * build's edition and never expires, so validateLicense returns OK for it. isUnlicensed checks
	 * it by identity, so it must stay a single shared instance.
	 */
	static final License unlicensedLicense = License.create(
			"--UNLICENSED--",
			ActivationText.activationUnlicensedEditionString$,
			ActivationKey.generate().getKeyString(),
			null,
			Long.MAX_VALUE,
			BuildInfo.getLicenseKey(),
			EnumSet.of(LicenseFeature.PROCESSOR_SAVE, LicenseFeature.SIMULATOR_SAVE));

	private final Set listeners = Sets.newHashSet();
	private static Activation instance = null;
	private ActivationStatus state = ActivationStatus.INVALID;
	private License license = null;
	private boolean userLocation = false;

	/**
	 * Hide the constructor.
	 */
	private Activation()
	{
		// do nothing
	}

	/**
	 * Initialize the singleton and load the installed license.
	 */
	public static void init()
	{
		// Must not run on the graphics thread, because loading reads license files from disk.
		GraphicsThreads.checkGraphicsThread(false);
		if (instance == null)
		{
			instance = new Activation();
			instance.updateLicense((License) null);
		}
		else
		{
			// A second init would discard listeners and reload the license, so it fails instead.
			throw new IllegalStateException("Activation has already been initialized");
		}
	}

	/**
	 * Call during shutdown to record the last time the app was shutdown and the issue date of the current license if we have a valid license.
	 */
	public static void recordShutdown()
	{
		// Throws NullPointerException if init was never called. Only a valid license gets
		// recorded, so a bad or expired license cannot move the stored shutdown time forward.
		if (instance.state == ActivationStatus.OK)
		{
			Prefs.setLong("platform.activation.last.shutdown", System.currentTimeMillis());
			Prefs.setLong("platform.activation.last.license", instance.license.getIssueDate());
		}
	}

	/**
	 * Get the singleton instance.
	 *
	 * @return unique instance of this singleton
	 */
	public static Activation getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("Activation must be initialized first!");
		}
		return instance;
	}

	/**
	 * Helper method to determine if some activation key String is valid or not.
	 *
	 * @param key the activation key which is to be parsed
	 * @return true if key is a valid activation key string
	 */
	public static boolean isValidActivationKey(String key)
	{
		return ActivationKey.parse(key) != null;
	}

	/**
	 * Get the activation key for this computer.
	 *
	 * @return this computer's activation key
	 */
	public ActivationKey getActivationKey()
	{
		return ActivationKey.generate();
	}

	/**
	 * Get this computer's license id.
	 *
	 * @return this computer's license id
	 */
	public String getLicenseId()
	{
		return (license == null)
			   ? ""
			   : license.getOwner();
	}

	/**
	 * Get the expiration date for this computer's license.
	 *
	 * @return this computer's expiration date
	 */
	public long getExpirationTime()
	{
		return (license == null)
			   ? Long.MAX_VALUE
			   : license.getExpirationDate();
	}

	/**
	 * Determine if this computer's license has an expiration date.
	 *
	 * @return true if this computer's license has an expiration date, false otherwise
	 */
	public boolean hasExpiration()
	{
		return getExpirationTime() != Long.MAX_VALUE;
	}

	/**
	 * Determine this computer's license holder.
	 *
	 * @return this computer's license holder name.
	 */
	public String getLicenseHolder()
	{
		return (license == null)
			   ? ""
			   : license.getProduct();
	}

	/**
	 * Determine if debug features are allowed or not.
	 *
	 * @return true if debugging is allowed, false otherwise
	 */
	public boolean isDebugAllowed()
	{
		return (license == null)
			   ? false
			   : license.hasFeature(LicenseFeature.DEBUG_ALLOWED);
	}

	/**
	 * Determine if saving a profiler file is allowed.
	 *
	 * @return true if saving profiler files is allowed, false otherwise
	 */
	public boolean isProfilerSaveAllowed()
	{
		return (license == null)
			   ? false
			   : license.hasFeature(LicenseFeature.PROFILER_SAVE);
	}

	/**
	 * Determine if saving customizer files is allowed.
	 *
	 * @return true if saving customizer files is allowed, false otherwise
	 */
	public boolean isCustomizerSaveAllowed()
	{
		return (license == null)
			   ? false
			   : license.hasFeature(LicenseFeature.CUSTOMIZER_SAVE);
	}

	/**
	 * Determine if saving simulator files is allowed.
	 *
	 * @return true if saving simulator files is allowed, false otherwise
	 */
	public boolean isSimulatorSaveAllowed()
	{
		return (license == null)
			   ? false
			   : license.hasFeature(LicenseFeature.SIMULATOR_SAVE);
	}

	/**
	 * Determine if saving processor files is allowed.
	 *
	 * @return true if saving processor files is allowed, false otherwise
	 */
	public boolean isProcessorSaveAllowed()
	{
		return (license == null)
			   ? false
			   : license.hasFeature(LicenseFeature.PROCESSOR_SAVE);
	}

	/**
	 * Determine if using the LicMan application is allowed.
	 *
	 * @return true if using LicMan is allowed, false otherwise
	 */
	public boolean isLicManAllowed()
	{
		return (license == null)
			   ? false
			   : license.hasFeature(LicenseFeature.LICMAN);
	}

	/**
	 * Determine if CMX authoring is allowed.
	 *
	 * @return true if CMX authoring is allowed, false otherwise
	 */
	public boolean isCmxAuthoringAllowed()
	{
		return (license == null)
			   ? false
			   : license.hasFeature(LicenseFeature.CMX_AUTHORING);
	}

	/**
	 * Determine if the internal updater is allowed.
	 *
	 * @return true if the internal updater is allowed, false otherwise
	 */
	public boolean isInternalUpdaterAllowed()
	{
		return (license == null)
			   ? false
			   : license.hasFeature(LicenseFeature.INTERNAL_UPDATER);
	}

	/**
	 * Determine if batch importing of processors is allowed
	 *
	 * @return true if the batch importing of processors is allowed, false otherwise
	 */
	public boolean isProcessorBatchImportAllowed()
	{
		return (license == null)
			   ? false
			   : license.hasFeature(LicenseFeature.PROCESSOR_BATCH_IMPORT);
	}

	/**
	 * Determine if batch importing is allowed (checks the processor batch import feature).
	 *
	 * @return true if batch importing is allowed, false otherwise
	 */
	public boolean isBatchImportAllowed()
	{
		return (license == null)
			   ? false
			   : license.hasFeature(LicenseFeature.PROCESSOR_BATCH_IMPORT);
	}

	/**
	 * Determine if batch importing is permitted (checks the processor batch import feature).
	 *
	 * @return true if batch importing is permitted, false otherwise
	 */
	public boolean isBatchImportPermitted()
	{
		return (license == null) ? false : license.hasFeature(LicenseFeature.PROCESSOR_BATCH_IMPORT);
	}

	/**
	 * Check to see if this platform is running in unlicensed mode (e.g. unsaveable).
	 *
	 * @return true if the unlicensed license is in use, false otherwise
	 */
	public boolean isUnlicensed()
	{
		// Compares references on purpose. An equal copy read back from disk would not count as
		// unlicensed.
		return this.license == unlicensedLicense;
	}

	/**
	 * Add an activation state change listener.
	 *
	 * @param listener the listener which will be notified of state changes.
	 */
	public void addListener(ActivationListener listener)
	{
		if (listener != null)
		{
			listeners.add(listener);
		}
	}

	/**
	 * Remove an activation state change listener.
	 *
	 * @param listener the listener which will be removed from the notification list.
	 */
	public void removeListener(ActivationListener listener)
	{
		if (listener != null)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Extract the current activation status from the activation instance.
	 *
	 * @return multi-line report about activation status
	 */
	public String getStatusReport()
	{
		String licenseText = "NONE";
		if (license != null)
		{
			licenseText = Strings.wrapText(license.toString(), 65, 0).replaceAll("\n", "\n                 ");
		}
		// Location is shown as N/A for the unlicensed fallback, because that license is held in
		// memory and not read from a file.
		return "  Status:        " + state + "\n"
			   + "  Location:      " + (isUnlicensed() ? "N/A" : userLocation ? "USER" : "SYSTEM") + "\n"
			   + (license == null ? "" : "  Activ. Key:    " + ActivationKey.parse(license.getKey()).toString() + "\n")
			   + "  License:       " + (license == null ? "NONE" : licenseText);
	}

	/**
	 * Validate a license against this computer and build.
	 * @param license which will be validated
	 * @return ok validation if the license is ok, and the various flavors of errors otherwise.
	 */
	static ActivationStatus validateLicense(License license)
	{
		GraphicsThreads.checkGraphicsThread(false);
		ActivationStatus aState = ActivationStatus.INVALID;
		if (license != null)
		{
			aState = ActivationStatus.OK;

			// license level
			long expirationDate = license.getExpirationDate();
			Date now = new Date();
			// Long.MAX_VALUE marks a license with no expiry, and no real clock time comes after
			// it. Such a license never reaches this branch or the clock checks below.
			if (now.after(new Date(expirationDate)))
			{
				aState = ActivationStatus.EXPIRED;
			}
			else if (expirationDate != Long.MAX_VALUE)
			{
				DateFormat dateFormat = new SimpleDateFormat("MMM d yyyy");
				Calendar nowCalendar = Calendar.getInstance();
				// Both dates are cut back to the start of their day, so the comparison counts
				// whole days and ignores the time of day.
				nowCalendar.setTimeInMillis(DateUtils.startOfDay(System.currentTimeMillis()));

				Calendar licenseCalendar = Calendar.getInstance();
				licenseCalendar.setTimeInMillis(DateUtils.startOfDay(license.getIssueDate()));
				// The issue date is moved two days earlier. A license only counts as being from
				// the future when today is more than two days before its issue day, which allows
				// for clock and time zone drift.
				licenseCalendar.add(Calendar.DAY_OF_YEAR, -2); // give a two day buffer

				// check to see if the license is from a future date
				if (nowCalendar.before(licenseCalendar))
				{
					Log.log(Strings.centerWithFill("Activation Warning", '*'));
					Log.log("  Supplied license is from the future.");
					Log.log("  Current Time: " + dateFormat.format(nowCalendar.getTime()));
					Log.log("  License Time: " + dateFormat.format(new Date(license.getIssueDate())));
					Log.log(Strings.centerWithFill("", '*'));
					aState = ActivationStatus.EXPIRED;
				}
				else
				{
					// These values are written by recordShutdown, and only while the state is OK.
					// On a first run they come from whatever Prefs returns when nothing has been
					// stored.
					long lastShutdownTime = Prefs.getLong("platform.activation.last.shutdown");
					long lastLicenseTime = Prefs.getLong("platform.activation.last.license");

					Calendar lastShutdownCalendar = Calendar.getInstance();
					lastShutdownCalendar.setTimeInMillis(DateUtils.startOfDay(lastShutdownTime));
					lastShutdownCalendar.add(Calendar.DAY_OF_YEAR, -2); // give a two day buffer

					// check that the last shutdown was not in the future and no newer license has been installed
					if (nowCalendar.before(lastShutdownCalendar) && license.getIssueDate() <= lastLicenseTime)
					{
						Log.log(Strings.centerWithFill("Activation Warning", '*'));
						Log.log("  Last shutdown happened in the future.");
						Log.log("  Current Time : " + dateFormat.format(nowCalendar.getTime()));
						Log.log("  Last Shutdown: " + dateFormat.format(new Date(lastShutdownTime)));
						Log.log(Strings.centerWithFill("", '*'));
						aState = ActivationStatus.EXPIRED;
					}
				}
			}

			// validate the edition
			if (!BuildInfo.getLicenseKey().equals(license.getLevel()))
			{
				aState = ActivationStatus.BAD_LICENSE_KEY;
			}

			// activation
			ActivationKey generatedActivationKey = ActivationKey.generate();
			ActivationKey licenseActivationKey = ActivationKey.parse(license.getKey());
			if (licenseActivationKey == null)
			{
				// don't allow this case
				Log.log("WARNING: license contains an invalid activation key!");
			}
			// A null parsed key never equals the generated key, so an unparseable key always ends
			// as BAD_ACTIVATION_KEY, after the warning above is logged.
			if (!generatedActivationKey.equals(licenseActivationKey))
			{
				aState = ActivationStatus.BAD_ACTIVATION_KEY;
			}
		}
		return aState;
	}

	/**
	 * Install a license file through an external means such as the license dialog (which should perform validation first).
	 *
	 * @param newLicense a license which should be validated before being passed to this method.
	 * @param userLoc true to install into the user location, false for the system location
	 * @return true if the license could be installed, false otherwise.
	 */
	boolean installLicense(License newLicense, boolean userLoc)
	{
		if (newLicense == null)
		{
			throw new IllegalArgumentException();
		}

		boolean success = true;
		GraphicsThreads.checkGraphicsThread(false);
		// The unlicensed license is applied in memory only and is never written to disk. An
		// invalid fallback is treated as a programming error.
		if (newLicense == unlicensedLicense)
		{
			Preconditions.checkState(validateLicense(newLicense) == ActivationStatus.OK, "The unlicensed license is not valid!");
			updateLicense(unlicensedLicense);
		}
		else if (validateLicense(newLicense) == ActivationStatus.OK)
		{
			// convert to a string and save it
			Path licenseFilePath = getLicenseFilePath(userLoc);
			Path parent = licenseFilePath.getParent();
			if (parent != null && !Files.exists(parent))
			{
				try
				{
					Files.createDirectories(parent);
				}
				catch (IOException e)
				{
					Log.logWithCause("Warning: unable to create license file directories", e);
					success = false;
				}
			}
			// Writing is skipped if the directories could not be created. The reload at the end
			// still runs either way.
			if (success)
			{
				success = new LicenseConverter().write(newLicense, licenseFilePath);

				// if we are on the system level set the file permissions!
				if (success && !userLoc)
				{
					// set the file as readable for all
					PosixFileAttributeView fileAttributeView = Files.getFileAttributeView(licenseFilePath, PosixFileAttributeView.class);
					// The view is null on file systems without POSIX support, such as Windows, and
					// the permission step is then skipped.
					if (fileAttributeView != null)
					{
						try
						{
							Set<PosixFilePermission> newPermissions = fileAttributeView.readAttributes().permissions();
							// Adds read permission for others so every account can read the
							// system-wide license. A failure here is only logged and does not
							// count as an install failure.
							if (!newPermissions.contains(PosixFilePermission.OTHERS_READ))
							{
								newPermissions.add(PosixFilePermission.OTHERS_READ);
								fileAttributeView.setPermissions(newPermissions);
							}
						}
						catch (IOException e)
						{
							Log.logWithCause("Error encountered reading/setting posix license file permissions: ", e);
						}
					}
				}
			}

			// we successfully installed a system license .... remove any existing user license
			Path userLicensePath = getLicenseFilePath(true);
			// A user license takes priority over the system one when loading, so a leftover user
			// file would hide the system license that was just installed.
			if (success && !userLoc && Files.exists(userLicensePath))
			{
				if (!PathUtil.deleteFile(userLicensePath))
				{
					Log.log("Warnning: unable to delete existing user license: " + userLicensePath.toAbsolutePath());
					success = false;
				}
			}

			// make sure we update the license object from disk
			updateLicense((License) null);
		}
		else
		{
			Log.log("Warning: attempted to install a bad license: " + newLicense);
			success = false;
		}
		return success;
	}

	/**
	 * Return the current activation state.
	 *
	 * @return the activation state at the time of the method call.
	 */
	ActivationStatus getState()
	{
		return this.state;
	}

	/**
	 * Return the current global state of the current license.
	 *
	 * @return the current global state of the current license.
	 */
	boolean hasValidLicense()
	{
		return (license != null) && (state == ActivationStatus.OK);
	}

	/**
	 * Return this instance's current license's location.
	 *
	 * @return this instance's current license's location.
	 */
	boolean isUserLocation()
	{
		return this.userLocation;
	}

	/**
	 * Get the file path for a license for this module.
	 * @param userLoc indicates if the user licensing location should be used or not
	 * @return the absolute path for this module's licensing file
	 */
	Path getLicenseFilePath(boolean userLoc)
	{
		String licenseTypeName = BuildInfo.getLicenseKey().toString().toLowerCase();
		// Turns the edition name into a capitalized form, e.g. STANDARD becomes "Standard", giving
		// licenseStandard.cnxlic. An empty edition name would throw here.
		licenseTypeName = Character.toUpperCase(licenseTypeName.charAt(0)) + licenseTypeName.substring(1);
		String fileName = Strings.format("license%s.cnxlic", new Object[]{licenseTypeName});
		return AppPaths.getLicensesDir(userLoc).resolve(fileName);
	}

	/**
	 * Update the license to the provided license (if not null), or an existing license read from the
	 * user directory (if it exists), or from the system level file.
	 *
	 * @param newLicense the license to install or null to just update from existing files
	 */
	private void updateLicense(License newLicense)
	{
		GraphicsThreads.checkGraphicsThread(false);
		License updatedLicense = null;
		if (newLicense == null)
		{
			// check for a user license first
			if (Files.exists(getLicenseFilePath(true)))
			{
				updatedLicense = (License) new LicenseConverter().read(getLicenseFilePath(true));
				userLocation = true;
			}
			else if (Files.exists(getLicenseFilePath(false)))
			{
				updatedLicense = (License) new LicenseConverter().read(getLicenseFilePath(false));
				userLocation = false;
			}
			else
			{
				// use a null license to indicate we have not found one
				updatedLicense = null;
				// With no file found, later installs are reported against the user location.
				userLocation = true;
			}
		}
		else
		{
			updatedLicense = newLicense;
		}
		// Listeners are notified only when the license actually changes. The state is recomputed
		// only then as well.
		if (!GuiUtils.safeEquals(updatedLicense, this.license))
		{
			this.license = updatedLicense;
			this.state = validateLicense(this.license);

			// notify listeners
			notifyListeners();
		}
	}

	/**
	 * Notify all listeners of a state change in the license.
	 */
	private void notifyListeners()
	{
		// Listeners are called on the calling thread, which is never the graphics thread.
		for (ActivationListener listener : (Set<ActivationListener>) listeners)
		{
			listener.handle();
		}
	}

	enum ActivationStatus
	{
		OK,
		INVALID,
		BAD_ACTIVATION_KEY,
		EXPIRED,
		BAD_LICENSE_KEY;
	}
}
