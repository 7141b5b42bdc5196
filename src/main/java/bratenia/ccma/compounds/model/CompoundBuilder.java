package bratenia.ccma.compounds.model;

import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;

import java.util.UUID;

/**
 * Generate {@link Compound} instances one field at a time.
 *
 * This builder is abstract; subclasses handle the specific compound file
 * variants.
 *
 * After using any of the setters, the accumulator data may be in an invalid/
 * "broken" state. This will result in a null compound return when
 * {@link #getCompound()} is called.
 */
public abstract class CompoundBuilder {

	private static final UUID invalidUuid = null;
	private static final String invalidPulseSequence = null;
	private static final Double invalidLowPh = null;
	private static final Double invalidHighPh = null;
	private static final String invalidComment = null;
	/**
	 * Default pH limits come from PHValue.RANGE, so a file without pH elements gets the full
	 * range.
	 */
	private static final Double defaultLowPh = PHValue.RANGE.getLower().doubleValue();
	private static final Double defaultHighPh = PHValue.RANGE.getUpper().doubleValue();

	/**
	 * A marker value compared by identity in validate; a read name with the same text is a
	 * different String object and still counts as set.
	 */
	private String displayName = "adflh2039sdlkcxcfvdfkh";
	/**
	 * Author and comment default to empty strings, so both elements are optional.
	 */
	private String author = "";
	/**
	 * Null sentinel: a missing or unparseable UUID fails validation.
	 */
	private UUID uuid = CompoundBuilder.invalidUuid;
	/**
	 * -1 marks a missing date; setLastSaveDateMs clamps every smaller value to -1.
	 */
	private long lastSaveDateMs = -1;
	private double magnetFrequencyMHz = -1;
	private String pulseSequence = "";
	private Double lowPh = CompoundBuilder.defaultLowPh;
	private Double highPh = CompoundBuilder.defaultHighPh;
	private String comment = "";
	/**
	 * Defaults to -1, which passes validation; only Long.MIN_VALUE marks a failed parse.
	 */
	private long ccid = -1;

	/**
	 * Validate the compound data stored in this accumulator.
	 *
	 * @return 	true iff all finalized compound data is valid, false otherwise.
	 * @postcondition this is left untouched.
	 */
	protected boolean validate() {
		boolean valid = true;
		// Identity comparison, true only while the marker set by the field initialiser is still in
		// place.
		if (this.displayName == "adflh2039sdlkcxcfvdfkh") {
			Log.log(" * missing compound name");
			valid = false;
		}
		if (this.uuid == CompoundBuilder.invalidUuid) {
			Log.log(" * missing UUID");
			valid = false;
		}
		if (this.lastSaveDateMs == -1) {
			Log.log(" * missing last saved date");
			valid = false;
		}
		// Exact match against -1 only; any other value, 0 or negative included, passes.
		if (this.magnetFrequencyMHz == -1) {
			Log.log(" * missing magnet frequency");
			valid = false;
		}
		if (this.pulseSequence == CompoundBuilder.invalidPulseSequence) {
			Log.log(" * bad pulse sequence");
			valid = false;
		}
		if (this.lowPh == CompoundBuilder.invalidLowPh) {
			Log.log(" * bad optimal low pH range");
			valid = false;
		}
		if (this.highPh == CompoundBuilder.invalidHighPh) {
			Log.log(" * bad optimal high pH range");
			valid = false;
		}
		if (this.comment == CompoundBuilder.invalidComment) {
			Log.log(" * missing comment");
			valid = false;
		}
		if (this.ccid == Long.MIN_VALUE) {
			Log.log(" * bad CCID");
			valid = false;
		}
		return valid;
	}

	//=========================================================================
	// Model Construction
	//=========================================================================
	public void setDisplayName(String displayName) {
		// Blank names throw instead of setting a sentinel, so the failure reaches the digester
		// rather than validate.
		if (displayName == null || "".equals(displayName.trim())) {
			throw new IllegalArgumentException("compound display name cannot be empty!");
		}
		this.displayName = displayName;
	}

	public void setAuthor(String author) {
		if (author != null) {
			this.author = author;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public void setUUID(String uuid) {
		try {
			this.uuid = UUID.fromString(uuid);
		} catch (IllegalArgumentException iae) {
			this.uuid = CompoundBuilder.invalidUuid;
		}
	}

	public void setLastSaveDateMs(String lastSaveDateMs) {
		try {
			this.lastSaveDateMs = Long.parseLong(lastSaveDateMs);
			// Clamps any negative value to -1, so for example -500 also reads as a missing date.
			this.lastSaveDateMs = Math.max(-1, this.lastSaveDateMs);
		} catch (NumberFormatException nfe) {
			this.lastSaveDateMs = -1;
		}
	}

	public void setMagnetFrequencyMHz(String magnetFrequency) {
		try {
			this.magnetFrequencyMHz = Double.parseDouble(magnetFrequency);
		} catch (NumberFormatException nfe) {
			this.magnetFrequencyMHz = -1;
		}
	}

	public void setPulseSequence(String sequenceName) {
		// A null name sets the invalid sentinel.
		this.pulseSequence = sequenceName;
	}

	public void setValidPHLow(String value) {
		try {
			this.lowPh = Double.parseDouble(value);
		} catch (NumberFormatException nfe) {
			// Only unparseable text is rejected; the value is not checked against the pH range.
			this.lowPh = CompoundBuilder.invalidLowPh;
		}
	}

	public void setValidPHHigh(String value) {
		try {
			this.highPh = Double.parseDouble(value);
		} catch (NumberFormatException nfe) {
			// Uses the low-pH sentinel; both are null, so validate still flags the high value.
			this.highPh = CompoundBuilder.invalidLowPh;
		}
	}

	public void setComment(String comment) {
		// A null comment fails validation as a missing comment.
		this.comment = comment;
	}

	public void setCCID(String ccid) {
		try {
			this.ccid = Long.parseLong(ccid);
		} catch (NumberFormatException nfe) {
			this.ccid = Long.MIN_VALUE;	// nice barfy value
		}
	}

	/**
	 * Generate a compound with all the data stored in this builder's
	 * accumulator.
	 *
	 * @return 	the generated compound; returns null if this builder's
	 *			accumulator data does not describe a valid compound
	 */
	public Compound getCompound() {
		Compoundlet cmp = null;
		if (!this.validate()) {
			Log.log("WARNING: invalid compound data");
		} else {
			// The key is always built as a peak; CompoundletBuilder rebuilds it with its own type.
			CompoundKey key = new CompoundKey(this.uuid, this.lastSaveDateMs, true, this.displayName);
			cmp = new Compoundlet(
				this.displayName, key, this.magnetFrequencyMHz, this.pulseSequence,
				new DoubleRange(this.lowPh, this.highPh), this.comment, this.ccid, this.author
			);
		}
		return cmp;
	}
} // end
