package bratenia.ccma.updates.model;

import bratenia.ccma.application.update.UpdateInfo;
import bratenia.util.Strings;
import bratenia.util.log.Log;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Allows the generation of {@link UpdateInfo} instances one field at a
 * time.
 *
 * An update is flagged with a "major" or "minor" type. Download urls are
 * keyed by architecture.
 *
 * After using any of the setters, the accumulator data may be in an invalid/
 * "broken" state. This will result in a null information instance when
 * {@link #build} is called.
 */
public class UpdateEntry {

	/**
	 * All sentinels are null, so validate treats a never-set field the same as one that failed to
	 * parse.
	 */
	private static final UUID invalidId = null;
	private static final Set invalidBuildNumbers = null;
	private static final Map invalidUrls = null;
	private static final Boolean invalidType = null;

	private UUID updateId;
	/**
	 * Defaults to 0 when no licenseKey element is seen, and 0 is not the -10 marker, so a missing
	 * key passes validation.
	 */
	private int licenseKeyId;
	private Set buildNumbers = Sets.newHashSet();
	private String description;
	private Map downloadUrls = Maps.newHashMap();
	private Boolean major;

	//=========================================================================
	// Validation
	//=========================================================================
	private boolean validate() {
		boolean valid = true;

		if (this.updateId == UpdateEntry.invalidId) {
			Log.log(" * illegal update id");
			valid = false;
		}
		// -10 marks both unparseable and non-positive license keys.
		if (this.licenseKeyId == -10) {
			Log.log(" * illegal license key id");
			valid = false;
		}
		if (this.buildNumbers == UpdateEntry.invalidBuildNumbers) {
			Log.log(" * illegal buildnumber (one or more)");
			valid = false;
		}
		// A null url map clears valid, so the later url checks are skipped.
		if (this.downloadUrls == UpdateEntry.invalidUrls) {
			Log.log(" * illegal download url (one of more)");
			valid = false;
		}
		if (this.major == UpdateEntry.invalidType) {
			Log.log(" * illegal update type (not major/minor)");
			valid = false;

		} else if (valid) {	// only check the urls if everything else is valid
			// Reached only when the earlier checks passed; a null url map would throw here.
			if (this.major && this.downloadUrls.size() != 1 && !this.downloadUrls.containsKey("default")) {
				Log.log(" * illegal download urls for major update");
				valid = false;

			} else if (!this.major && !this.downloadUrls.containsKey("default")) {
				Log.log(" * illegal download urls for minor update");
				valid = false;
			}
		}

		return valid;
	}

	//=========================================================================
	// Model Construction
	//=========================================================================
	public void setUpdateID(String updateID) {
		try {
			this.updateId = UUID.fromString(updateID);
		} catch (IllegalArgumentException iae) {
			this.updateId = UpdateEntry.invalidId;
		}
	}

	public void setLicenseKeyID(String licenseKeyID) {
		try {
			this.licenseKeyId = Integer.parseInt(licenseKeyID);
			// Any value below 1 is rejected, so 0 and negatives both become -10.
			if (this.licenseKeyId < 1) this.licenseKeyId = -10;
		} catch (NumberFormatException nfe) {
			this.licenseKeyId = -10;
		}
	}

	public void addBuildNumber(String buildNumber) {
		// A null set means an earlier build number failed; later ones are ignored.
		if (this.buildNumbers != null) {

			try {
				Long parsed = Long.parseLong(buildNumber);
				// Zero is accepted; only negatives invalidate the whole set.
				if (parsed < 0) {
					this.buildNumbers = UpdateEntry.invalidBuildNumbers;
				} else {
					this.buildNumbers.add(parsed);
				}
			} catch (NumberFormatException nfe) {
				this.buildNumbers = UpdateEntry.invalidBuildNumbers;
			}
		}
	}

	public void setDescription(String description) {
		if (description != null) {
			this.description = description;
		}
	}

	public void addDownloadUrl(String archKey, String url) {
		// Only the case where both key and url are blank is rejected outright; a blank url alone
		// goes on to URI parsing.
		if (Strings.isBlank(archKey) && Strings.isBlank(url)) {
			this.downloadUrls = UpdateEntry.invalidUrls;
		} else if (this.downloadUrls != null) {

			try {
				URI uri = new URI(url);
				// A repeated archKey replaces the earlier url.
				this.downloadUrls.put(archKey, uri);
			} catch (URISyntaxException ignore) {
				this.downloadUrls = UpdateEntry.invalidUrls;
			}
		}
	}

	public void setUpdateType(String type) {
		// Matched without regard to case or surrounding whitespace; any other value, null
		// included, leaves the type unset.
		if (type != null && "major".equalsIgnoreCase(type.trim())) {
			this.major = true;
		} else if (type != null && "minor".equalsIgnoreCase(type.trim())) {
			this.major = false;
		} else {
			this.major = UpdateEntry.invalidType;
		}
	}

	//=========================================================================
	// Object Generation
	//=========================================================================
	UpdateInfo build() {
		UpdateInfo info = null;
		if (this.validate()) {
			if (this.major) {
				// major update: use the last download url, not mapped to any architecture
				URI uri = null;
				// Keeps the last value seen in the map's iteration order; with exactly one url
				// that is simply that url.
				Iterator it = this.downloadUrls.values().iterator();
				while (it.hasNext()) {
					uri = (URI)it.next();
				}
				// The major form takes a single URI, with the architecture key dropped.
				info = UpdateInfo.of(this.updateId, this.licenseKeyId, this.buildNumbers, this.description, uri);
			} else {
				// minor update: keep the download urls keyed by architecture
				info = UpdateInfo.of(this.updateId, this.licenseKeyId, this.buildNumbers, this.description, this.downloadUrls);
			}
		}
		return info;
	}
} // end
