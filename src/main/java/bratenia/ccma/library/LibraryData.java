package bratenia.ccma.library;

import bratenia.ccma.chemistry.CompoundletFilter;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.chemistry.PulseSequence;
import bratenia.util.Strings;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;

/**
 * A "data class" containing library-wide data.
 * This is does not contain specific compound data. See {@link CompoundData} for that.
 */
public final class LibraryData
{
    // See the CompoundData.NULL_NAME for more information.
    private static final String NULL_DISPLAY_NAME = null;
    /**
     * Null sentinels checked by identity in isValid(); the setters reject null, so set fields
     * never match them.
     */
    private static final DoubleRange UNSET_PH_RANGE = null;
    private static final PulseSequence UNSET_PULSE_SEQUENCE = null;
    /**
     * Default used when no transformable range is supplied, so isValid() normally finds this field
     * set. It is shared among all instances, and safe to share only if DoubleRange can't be
     * changed.
     */
    private static final DoubleRange DEFAULT_TRANSFORMABLE_PH_RANGE = new DoubleRange(4.0, 9.0);

    /**
     * -1 marks unset; setLibraryID requires > 0.
     */
    private long libraryId = -1;
    private String displayName = NULL_DISPLAY_NAME;
    /**
     * -1 marks unset; setBuildDate requires > 0.
     */
    private long buildDate = -1;

     /** If the lowest and highest acceptable pH values are identical, this library is ph invariant. */
    private DoubleRange phRange = UNSET_PH_RANGE;
    /** The lowest and highest values such that all compoundlets with a pH in this range, can be transformed to another pH in this range,
     * based on empirical data. I.e. outside this range, there is not empirical data to support transformation. */
    private DoubleRange transformablePhRange = DEFAULT_TRANSFORMABLE_PH_RANGE;

    /** An enumeration for the pulse sequence constants. */
    private PulseSequence pulseSequence = UNSET_PULSE_SEQUENCE;

    /**
     * -1 marks unset for isValid(), which tests <= -1; the setters only accept values >= 0
     * (temperature > 0).
     */
    private double temperatureKelvin = -1;
    private double preacquisitionDelay = -1;
    private double acquisitionTime = -1;

    /** A placeholder for the spectrometer frequency. */
    private double spectrometerFrequency = 0;

    /** A comment on what the library is doing. */
    private String comment = "";

     /**
     * Creates a fake instance of LibraryData.
     *
     * @return a new fake instance
     */
    public static LibraryData createFakeInstance()
    {
        // Every field isValid() checks is set, so the assert below holds; the transformable range
        // keeps its default.
        final LibraryData newLibraryData = new LibraryData();
        newLibraryData.setSpectrometerFrequency(600d);
        newLibraryData.setPulseSequence(PulseSequence.NOESY);
        newLibraryData.setTemperatureKelvin(300d);
        newLibraryData.setAcquisitionTime(1d);
        newLibraryData.setPreacquisitionDelay(1d);
        // A zero-width range, the ph-invariant case described on phRange.
        newLibraryData.setPHRange(new DoubleRange(6d,6d));
        newLibraryData.setBuildDate(System.currentTimeMillis());
        newLibraryData.setLibraryID(1337);
        newLibraryData.setDisplayName("Fake Library");


        assert newLibraryData.isValid();
        return newLibraryData;
    }

    /**
     * Initializes the LibraryData object without setting any fields.
     * <p>
     * We can't guarantee that all the fields will be present in the resulting
     * object if this constructor is used.
     */
    public LibraryData()
    {
        // intentionally blank
    }

    /**
     * Makes a copy of an instance of this class.
     * <p>
     * Fields are copied directly, so subclassers beware... you'll have your work cut out
     * for you if you don't consider subservient fields and methods carefully.
     *
     * @param   other   the instance to copy
     */
    public LibraryData(final LibraryData other)
    {
        if (other == null) {
            throw new IllegalArgumentException("received null argument");
        }

        // Field-by-field copy. Ranges, pulse sequence and strings are shared references, not
        // cloned.
        this.libraryId = other.libraryId;
        this.spectrometerFrequency = other.spectrometerFrequency;
        this.pulseSequence = other.pulseSequence;
        this.temperatureKelvin = other.temperatureKelvin;
        this.acquisitionTime = other.acquisitionTime;
        this.preacquisitionDelay = other.preacquisitionDelay;
        this.phRange = other.phRange;
        this.transformablePhRange = other.transformablePhRange;
        this.buildDate = other.buildDate;
        this.displayName = other.displayName;
        this.comment = other.comment;
    }


    /**
     * Check to see if the library data is filled with useful and/or appropriate data.
     *
     * @return  true if everything looks rock solid; reports on problems via Logs
     */
    public boolean isValid()
    {
        boolean everythingFound = true;
        // Uses <= 0.0 since the unset value is 0 and the setter rejects non-positive values.
        if (spectrometerFrequency <= 0.0) {
            Log.log(" * missing spectrometer freqency");
            everythingFound = false;
        }
        if (pulseSequence == UNSET_PULSE_SEQUENCE) {
            Log.log(" * missing pulse sequence ");
            everythingFound = false;
        }
        if (temperatureKelvin <= -1) {
            Log.log(" * missing temperature value ");
            everythingFound = false;
        }
        if (acquisitionTime <= -1) {
            Log.log(" * missing aquisition time");
            everythingFound = false;
        }
        if (preacquisitionDelay <= -1) {
            Log.log(" * missing preacquisition delay");
            everythingFound = false;
        }
        if (phRange == UNSET_PH_RANGE) {
            Log.log(" * missing legal ph range");
            everythingFound = false;
        }
        // Logged but not counted as a failure; it only trips if this field is set to null without
        // going through the setter.
        if (transformablePhRange == UNSET_PH_RANGE) {
            Log.log(" * missing legal transformable ph range");
            // not treated as fatal
        }
        if (buildDate <= -1) {
            Log.log(" * missing legal build date");
            everythingFound = false;
        }
        if (libraryId <= -1) {
            Log.log(" * missing library id");
            everythingFound = false;
        }
        if (displayName == NULL_DISPLAY_NAME) {
            Log.log(" * missing legal display name");
            everythingFound = false;
        }
        return everythingFound;
    }


    //
    // ---------------------- getter/setter methods -------------------------
    //

    /**
     * Gets the spectrometer frequency of the library.
     *
     * @return  the spectrometer frequency, in megahertz
     */
    public double getSpectrometerFrequency()
    {
        return spectrometerFrequency;
    }

    /**
     * Sets the library's spectrometer frequency.
     * Should only be used if you're initializing the library.
     *
     * @param   spectrometerFrequency    the spectrometer frequency, in megahertz
     */
    public void setSpectrometerFrequency(final double spectrometerFrequency)
    {
        // The NaN check is required because NaN <= 0.0 is false and would otherwise pass.
        if (spectrometerFrequency <= 0.0 || Double.isInfinite(spectrometerFrequency) || Double.isNaN(spectrometerFrequency)) {
            throw new IllegalArgumentException("illegal spectrometer freq: " + spectrometerFrequency);
        }
        this.spectrometerFrequency = spectrometerFrequency;
    }

    /**
     * Sets the library's spectrometer frequency, using a String.
     * Should only be used if you're initializing the library.
     *
     * @param   spectrometerFrequencyString   the spectrometer frequency, in megahertz
     *
     * @throws IllegalArgumentException if the String can't be parsed as a double,
     *      or if the value is not positive
     */
    public void setSpectrometerFrequency(final String spectrometerFrequencyString)
    {
        try {
            setSpectrometerFrequency(Double.parseDouble(spectrometerFrequencyString));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("couldn't parse spectrometer freq: " + spectrometerFrequencyString);
        }
    }

    /**
     * Gets the pulse sequence of the library.
     *
     * @return  the pulse sequence
     */
    public PulseSequence getPulseSequence()
    {
        return pulseSequence;
    }

    /**
     * Sets the pulse sequence for the library.
     * Should only be used if you're initializing the library.
     *
     * @param   pulseSequence   the pulse sequence constant
     *
     * @throws  IllegalArgumentException if the arg is <code>null</code>
     */
    public void setPulseSequence(final PulseSequence pulseSequence)
    {
        if (pulseSequence == null) throw new IllegalArgumentException("can't set null pulse sequence");
        this.pulseSequence = pulseSequence;
    }

    /**
     * Sets the library's pulse sequence, using a String.
     * Should only be used if you're initializing the library.
     *
     * @param   ps   the pulse sequence as a String
     *
     * @throws IllegalArgumentException if the String can't be interptreted as a sequence
     */
    public void setPulseSequence(final String ps)
    {
        // Whatever PulseSequence.parse returns goes through the null check in the typed overload.
        setPulseSequence(PulseSequence.parse(ps));
    }

    /**
     * Gets the temperature (in degrees Kelvin) of the library.
     *
     * @return the temperature (in degrees Kelvin).
     */
    public double getTemperatureKelvin()
    {
        return temperatureKelvin;
    }

    /**
     * Sets the temperature (in degrees Kelvin) of the library.
     * Should only be used if you're initializing the library.
     *
     * @param   temperatureKelvin degrees [Kelvin]...strictly > 0
     *
     * @throws IllegalArgumentException if value is NaN, infinite, or <= 0.0
     */
    public void setTemperatureKelvin(final double temperatureKelvin)
    {
        if (temperatureKelvin <= 0.0 || Double.isInfinite(temperatureKelvin) || Double.isNaN(temperatureKelvin)) {
             throw new IllegalArgumentException("illegal temperature found: " + temperatureKelvin);
        }
        this.temperatureKelvin = temperatureKelvin;
    }

    /**
     * Sets the temperature (in degrees Kelvin) of the library, using a String.
     * <p>
     * Should only be used if you're initializing the library.
     *
     * @param   temperatureKelvinString   the temperature in degrees Kelvin
     *
     * @throws IllegalArgumentException if the string can't be parsed,
     *      or if value is infinite, or <= 0.0
     */
    public void setTemperatureKelvin(final String temperatureKelvinString)
    {
        try {
            setTemperatureKelvin(Double.parseDouble(temperatureKelvinString));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("couldn't parse temperature: " + temperatureKelvinString);
        }
    }

    /**
     * Gets the build date as a long.
     *
     * @return  the build date as a long
     */
    public long getBuildDate()
    {
        return buildDate;
    }

    /**
     * Sets the library's build date.
     *
     * @param   buildDate   build date in milliseconds
     *
     * @throws  IllegalArgumentException if the argument is less than or equal to 0
     */
    public void setBuildDate(final long buildDate)
    {
        // 0 is rejected even though isValid() only flags values <= -1.
        if (buildDate <= 0) {
            throw new IllegalArgumentException("buildDate is <= 0: " + buildDate);
        }
        this.buildDate = buildDate;
    }

    /**
     * Sets the build date from a String.
     *
     * @param   buildDateString  the build data as a String
     *
     * @throws IllegalArgumentException if the string can't be parsed,
     *      or if the value is less than or equal to 0
     */
    public void setBuildDate(final String buildDateString)
    {
        try {
            setBuildDate(Long.parseLong(buildDateString));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("couldn't parse builddate: " + buildDateString);
        }
    }

    /**
     * Gets the ID of the library.
     *
     * @return the libraryId
     */
    public long getLibraryID()
    {
        // Returns -1 when unset if assertions are off.
        assert libraryId >= 0;
        return libraryId;
    }

    /**
     * Sets the ID of the library.
     *
     * @param   libraryId the ID
     *
     * @throws IllegalArgumentException If libraryId is less than or equal to 0
     */
    public void setLibraryID(final long libraryId)
    {
        // Stricter than CompoundData.setCCID, which allows 0.
        if (libraryId <= 0) {
            throw new IllegalArgumentException("library id <= 0: " + libraryId);
        }
        this.libraryId = libraryId;
    }

    /**
     * Sets the library's ID, using a String.
     *
     * @param   libraryIdString      The libraryIdString
     *
     * @throws IllegalArgumentException if the string can't be parsed,
     *      or if value is less than or equal to 0
     */
    public void setLibraryID(final String libraryIdString)
    {
        try {
            setLibraryID(Long.parseLong(libraryIdString));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("couldn't parse library id: " + libraryIdString);
        }
    }

    /**
     * Gets the displayName of the library.
     *
     * @return the displayName
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Sets the displayName of the library.
     *
     * @param   displayName the displayName
     *
     * @throws IllegalArgumentException if displayName is null or empty
     */
    public void setDisplayName(final String displayName)
    {
        if (displayName == null || "".equals(displayName.trim())) {
            throw new IllegalArgumentException("can't use empty display name");
        }
        this.displayName = displayName;
    }

    /**
     * Gets the pH range of the library, if there is one.
     *
     * @return  the library's pH range or <code>null</code> if it hasn't been set
     */
    public DoubleRange getPHRange()
    {
        return phRange;
    }

    /**
     * Sets the library's ph range.
     * Should only be used if you're initializing the library.
     *
     * @param   phRange_   the pH range
     *
     * @throws IllegalArgumentException if phRange_ is null, or is rejected by the filter
     */
    public void setPHRange(final DoubleRange phRange_)
    {
        // The cast lets DoubleRange be passed to the filter's Range parameter; ranges the filter
        // rejects are refused, as is null.
        if (phRange_ == null || !CompoundletFilter.accepts((Range) phRange_)) {
            throw new IllegalArgumentException("can't set bad ph range: " + phRange_);
        }
        this.phRange = phRange_;
    }

    /**
     * Set the library's ph range, using a String.
     * <p>
     * Should only be used if you're initializing the library.
     *
     * @param   phMin   the pHMin
     * @param   phMax   pHMax
     *
     * @throws IllegalArgumentException if a String can't be parsed as a double
     * @throws IllegalArgumentException if the resulting range is rejected by the filter
     */
    public void setPHRange(final String phMin, final String phMax)
    {
        try {
            // Both strings are parsed before a range is built, so a bad max leaves the stored
            // range unchanged.
            final double min = Double.parseDouble(phMin);
            final double max = Double.parseDouble(phMax);
            // Filter rejections from the typed overload propagate as IllegalArgumentException
            // without being rewrapped.
            setPHRange(new DoubleRange(min, max));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("can't parse ph values: " + phMin + " to " + phMax);
        }
    }


    /**
     * The ph range we can transform.
     *
     * @return  the ph range
     */
    public DoubleRange getTransformablePhRange()
    {
        return transformablePhRange;
    }

    /**
     * Sets the library's transformable ph range.
     *
     * @param   transformablePhRange_ ph range
     * @throws IllegalArgumentException if ph range is null, or is rejected by the filter.
     */
    public void setTransformablePhRange(final DoubleRange transformablePhRange_)
    {
        // Same validation as setPHRange, so the transformable range can never be set to null
        // through this method.
        if (transformablePhRange_ == null || !CompoundletFilter.accepts((Range) transformablePhRange_)) {
            throw new IllegalArgumentException("can't set bad ph range:" + transformablePhRange_);
        }
        this.transformablePhRange = transformablePhRange_;
    }

    /**
     * Set the library's transformable ph range, using a String.
     *
     * @throws IllegalArgumentException if a String can't be parsed as a double
     * @throws IllegalArgumentException if the resulting range is rejected by the filter
     */
    public void setTransformablePhRange(final String phMin, final String phMax)
    {
        try {
            final double min = Double.parseDouble(phMin);
            final double max = Double.parseDouble(phMax);
            setTransformablePhRange(new DoubleRange(min, max));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("can't parse transformable ph values: " + phMin + " to " + phMax);
        }
    }


    /**
     * Gets the library acquisition time.
     *
     * @return  the library acquisition time (in seconds)
     */
    public double getAcquisitionTime()
    {
        return acquisitionTime;
    }

    /**
     * Sets the acquisition time.
     *
     * @param   acquisitionTime acquisition time, >= 0
     *
     * @throws IllegalArgumentException if acquisitionTime is NaN, infinite, or negative
     */
    public void setAcquisitionTime(final double acquisitionTime)
    {
        // 0 is accepted and still counts as set, since isValid() only flags <= -1.
        if (acquisitionTime < 0.0 ||
                Double.isInfinite(acquisitionTime) || Double.isNaN(acquisitionTime)) {
            throw new IllegalArgumentException("got bad acquisition time: " + acquisitionTime);
        }
        this.acquisitionTime = acquisitionTime;
    }

    /**
     * Sets the acquisition time of the library, using a String, in seconds.
     * Should only be used if you're initializing the library.
     *
     * @param   acquisitionTimeString   the acquisition time in seconds
     *
     * @throws IllegalArgumentException if the string can't be parsed,
     *      or if value is NaN, infinite, or negative time
     */
    public void setAcquisitionTime(final String acquisitionTimeString)
    {
        try {
            setAcquisitionTime(Double.parseDouble(acquisitionTimeString));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("couldn't parse acquisition time: " + acquisitionTimeString);
        }
    }

    /**
     * Gets the value of the preacquisition delay in seconds.
     *
     * @return preacquisitionDelay
     */
    public double getPreacquisitionDelay()
    {
        return preacquisitionDelay;
    }

    /**
     * Sets the preacquisition delay in seconds, of the library.
     *
     * @param   preacquisitionDelay The preacquisitionDelay
     *
     * @throws IllegalArgumentException If preacquisition is NaN, infinite, or negative
     */
    public void setPreacquisitionDelay(final double preacquisitionDelay)
    {
        // Same rules as setAcquisitionTime: zero is allowed, NaN is caught explicitly.
        if (preacquisitionDelay < 0.0 ||
                Double.isInfinite(preacquisitionDelay) || Double.isNaN(preacquisitionDelay)) {
            throw new IllegalArgumentException("got bad preacq delay: " + preacquisitionDelay);
        }
        this.preacquisitionDelay = preacquisitionDelay;
    }

    /**
     * Sets the preacquisition delay of the library, using a String, in seconds.
     * Should only be used if you're initializing the library.
     *
     * @param   preacquisitionDelayString   the preacquisition delay in seconds
     *
     * @throws IllegalArgumentException if the string can't be parsed,
     *      or if value is NaN, infinite, or negative time
     */
    public void setPreacquisitionDelay(final String preacquisitionDelayString)
    {
        try {
            setPreacquisitionDelay(Double.parseDouble(preacquisitionDelayString));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("couldn't parse preacquisition delay: " + preacquisitionDelayString);
        }
    }

    /**
     * Gets the comment for this library.
     *
     * @return the comment
     */
    public String getComment()
    {
        return comment;
    }

    /**
     * Sets the comment for this library.
     *
     * @param   comment_ The comment
     *
     * @throws  IllegalArgumentException if the comment is <code>null</code>
     */
    public void setComment(final String comment_)
    {
        // Keeps getComment non-null; the field defaults to "".
        if (comment_ == null) throw new IllegalArgumentException("received null parameter");
        this.comment = comment_;
    }


    /**
     * Returns a String representation of this library data; not guaranteed
     * to be pretty, or to contain any particular information.
     *
     * @return The String representation.
     */
    public String toString()
    {
        return Strings.format("[libraryData: %s (%d) ]",
                     getDisplayName(),
                     libraryId);
    }

    /**
     * Returns a String representation of this library data.
     * Not supported for long-term data storage because the format may change.
     *
     * @return The String representation.
     */
    public String toDebugString()
    {
        final StringBuffer ret = new StringBuffer();
        ret.append("\n" + Strings.centerWithDashes(" LIBRARY DATA "));

        ret.append("\nname: " + getDisplayName() + " (id: " + libraryId + ")\n");
        ret.append("build date: " + getBuildDate()+"\n");
        ret.append("pulse sequence: " + getPulseSequence()+"\n");
        ret.append("spec freq: " + getSpectrometerFrequency()+"\n");
        ret.append("ph: " + getPHRange()+"\n");
        ret.append("transformable ph range: " + getTransformablePhRange()+"\n");
        ret.append("temp: " + getTemperatureKelvin()+"\n" );
        // Printed as delay+acquisition time, for example 1.0+1.0.
        ret.append("delay: " + getPreacquisitionDelay()+"+"+getAcquisitionTime()+"\n");
        ret.append("comment: " + getComment()+"\n");

        ret.append(Strings.centerWithDashes(null));
        return ret.toString();
    }
}
