package bratenia.ccma.packdetails;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.pack.PackDetails;
import bratenia.util.log.Log;
import bratenia.util.Strings;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.IOException;
import java.util.UUID;

/**
 * Generate {@link PackDetails} instances by filling in data one field at a
 * time. This is an accumulator for all data for a single
 * {@link PackDetails} instance.
 *
 * After using any of the setters, the accumulator data may be in an invalid/
 * "broken" state, which {@link #isValid} reports.
 */
public final class PackDetailsBuilder {

	//=========================================================================
	// Constants and Variables
	//=========================================================================
	private static final UUID invalidSeal = UUID.randomUUID();
	/**
	 * Stays null until setName is called, so a missing name element makes isValid fail.
	 */
	private String name = null;
	/**
	 * Set to null for good by the first bad entry; later addEntry calls are then ignored.
	 */
	private BiMap entries = HashBiMap.create();
	/**
	 * Null when no seal element was read, and isValid accepts that; only the per-class sentinel
	 * marks a seal that failed to parse.
	 */
	private UUID seal = null;

	//=========================================================================
	// Validation
	//=========================================================================
	/**
	 * Check whether this PackDetailsBuilder contains sufficient data to
	 * correctly generate a {@link PackDetails} instance.
	 *
	 * @return 	true if this PackDetailsBuilder contains sufficient data,
	 * 			false otherwise.
	 * @postcondition this is left untouched.
	 */
	public boolean isValid() {
		boolean valid = true;
		if (this.name == null) {
			Log.log(" * bad name");
			valid &= false;
		}
		if (this.entries == null) {
			Log.log(" * bad entry map");
			valid &= false;
		}
		// Identity comparison with a random UUID, so no parsed seal can ever match the sentinel.
		if (this.seal == PackDetailsBuilder.invalidSeal) {
			Log.log(" * bad seal/fingerprint");
			valid &= false;
		}
		return valid;
	}

	//=========================================================================
	// Model Construction
	//=========================================================================
	/**
	 * Set the CCPack name.
	 *
	 * @param 	name the pack name string value
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Add a new {@link CompoundKey} -> name mapping to this builder.
	 *
	 * @param 	uuid the uuid string value
	 * @param 	lastSaveDateMs the last save date in milliseconds
	 * @param 	backupName the compound backup name
	 * @param 	type the type of compound the entry refers to. May be
	 * 			either "peak" or "region".
	 * @param 	packEntryName the CCEntry name value
	 */
	public void addEntry(String uuid, String lastSaveDateMs, String backupName, String type, String packEntryName) {
		// A null map means an earlier entry already failed, so no further entries are collected.
		if (this.entries != null) {
			try {
				// Case and surrounding whitespace are ignored, so "Peak" and " region " both pass.
				type = type.toLowerCase().trim();
				boolean isCorrectType = "region".equals(type) || "peak".equals(type);
				if (!isCorrectType) throw new IOException("invalid compoundkey peak type");
				if (Strings.isBlank(packEntryName)) throw new IOException("invalid entryName");
				// The boolean argument is true only for "peak"; "region" passes false.
				CompoundKey key = new CompoundKey(UUID.fromString(uuid),
						Long.parseLong(lastSaveDateMs), "peak".equals(type), backupName);
				// The map is a BiMap, so adding a second key with an existing entry name throws,
				// and the catch below drops the whole map.
				this.entries.put(key, packEntryName);
			} catch (Throwable throwable) {
				// parse exception : invalidate entries mapping and validate method will report it
				this.entries = null;
			}
		}
	}

	/**
	 * Set the pack seal (fingerprint) from its UUID string.
	 *
	 * @param 	seal the seal value
	 */
	public void setSeal(String seal) {
		// Any parse failure, null included, stores the sentinel rather than leaving the previous
		// seal.
		try {
			this.seal = UUID.fromString(seal);
		} catch (Throwable throwable) {
			this.seal = PackDetailsBuilder.invalidSeal;
		}
	}

	/**
	 * Generate a PackDetails instance with the data filled in to this
	 * builder.
	 *
	 * @throws  AssertionError if assertions are enabled and this builder is
	 * 			not valid
	 */
	public PackDetails getDetails() {
		// With assertions disabled, an invalid builder still yields a PackDetails holding the null
		// or sentinel values.
		assert this.isValid();
		return new PackDetails(this.name, this.seal, this.entries);
	}
}
