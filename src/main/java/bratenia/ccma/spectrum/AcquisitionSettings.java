package bratenia.ccma.spectrum;

import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.EffectHistory;
import bratenia.math.NumericUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.IntegerRange;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base class for objects that hold the acquisition settings of a spectrum. It is not a DTO (data-transfer object)
 * because it contains behavior in the form of a simple event-notification stack.
 */
public abstract class AcquisitionSettings {
    /**
     * An interface that describes the way to monitor changes to an AcquisitionSettings object.
     */
    public interface Listener {
        void onSettingChanged(AcquisitionSettings caller, String changedValueName);
    }
    
    public static final DoubleRange DEFAULT_RANGE = DoubleRange.FULL_RANGE;
    /**
     * Size of the all-zero readout FID a new settings object starts with; the default constructor
     * uses it.
     */
    private static final int        FID_SIZE      = 16000;

    private String           comment;
    private int              numPoints;
    private String           pulseSeq;
    private int              numTrans;
    private double           temp;
    private double           firstDelay;
    private double           specWidth;
    private DoubleRange      vertSwap;
    private double           specFreq;
    private long             acqDate;
    private long             convDate;
    private PHValue          phase;
    private double           phUncertain;
    private CalibrationPeak  calibPeak;
    private SampleBuffer     readoutFid;
    private EffectHistory effHist;
    private final SortedMap  listeners;

    /**
     * Fields are assigned directly here, so building the defaults sends no notifications.
     * numPoints starts at 1 because 1 is a power of two, which keeps the getNumPoints assertion
     * true.
     */
    AcquisitionSettings() {
        this.comment = "";
        this.numPoints = 1;
        this.pulseSeq = "";
        // This is the same value setNumTrans stores for a non-positive count, so a fresh object
        // and a reset one compare equal.
        this.numTrans = -5001;
        // This is the same value setTemp stores for a negative temperature.
        this.temp = -5003.0;
        // This is the same value setFirstDelay stores for a non-positive delay.
        this.firstDelay = -5004.0;
        this.specWidth = 1;
        this.vertSwap = DEFAULT_RANGE;
        this.specFreq = 1;
        this.acqDate = -5005L;
        this.convDate = -1;
        this.phase = PHValue.DEFAULT;
        this.phUncertain = 0.5;
        this.calibPeak =
                new CalibrationPeak(ChannelType.DEFAULT, Concentration.of(1.0), 0.0, 1.0, 1.0, false);
        this.readoutFid = SampleBuffer.ofLength(FID_SIZE);
        this.effHist=new EffectHistory();
        // Maps a parameter name to the set of listeners for that name. Listeners are never copied
        // to another settings object.
        listeners = Maps.newTreeMap();
    }

    /**
     * this() runs before the null check, so a null source builds a default object and then throws.
     * Each setter below fires a notification, but the new object has no listeners yet, so nothing
     * is delivered.
     */
    AcquisitionSettings(AcquisitionSettings src) {
        this();
        if (src == null) {
            throw new IllegalArgumentException();
        }
        this.setSpecFreq(src.getSpecFreq());
        this.setSpecWidth(src.getSpecWidth());
        this.setVertSwap(src.getVertSwap());
        this.setCalibPeak(src.getCalibPeak());
        this.setAcqDate(src.getAcqDate());
        this.setConvDate(src.getConvDate());
        this.setPhase(src.getPhase());
        this.setPhUncertain(src.getPhUncertain());
        this.setComment(src.getComment());
        this.setNumPoints(src.getNumPoints());
        this.setPulseSeq(src.getPulseSeq());
        this.setNumTrans(src.getNumTrans());
        this.setTemp(src.getTemp());
        this.setFirstDelay(src.getFirstDelay());
        // The effect history is copied through its copy constructor so the two objects don't share
        // one. The readout FID and calibration peak on the next lines are shared by reference.
        this.setEffHist(new EffectHistory(src.getEffHist()));
        this.setReadoutFid(src.getReadoutFid());
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(String cmt) {
        if (cmt == null) {
            throw new IllegalArgumentException("Can't take null argument");
        }
        // A listener hears about a change only when the text differs. The stored string is
        // interned.
        if (!cmt.equals(this.comment)) {
            this.comment = cmt.intern();
            this.notifyListeners("cmt");
        }
    }

    public int getNumPoints() {
        assert NumericUtils.isPowerOfTwo(this.numPoints) : "not a power of 2"; //$NON-NLS-1$
        return this.numPoints;
    }

    public void setNumPoints(int numPoints) {
        // Zero and negative values are rejected before the power-of-two test. For example, 8192 is
        // accepted and 6000 throws.
        if (numPoints <= 0 || !NumericUtils.isPowerOfTwo(numPoints)) {
            throw new IllegalArgumentException(
                    "numPoints must be a power of 2 that is greater than 0"); //$NON-NLS-1$
        }
        if (numPoints != this.numPoints) {
            this.numPoints = numPoints;
            this.notifyListeners("dpts");
        }
    }

    public String getPulseSeq() {
        return this.pulseSeq;
    }

    public void setPulseSeq(String pulseSeq) {
        if (pulseSeq == null) {
            throw new IllegalArgumentException();
        }
        if (!pulseSeq.equals(this.pulseSeq)) {
            this.pulseSeq = pulseSeq.intern();
            this.notifyListeners("pulseseq");
        }
    }

    public int getNumTrans() {
        return this.numTrans;
    }

    public void setNumTrans(int numTrans) {
        // A non-positive count is stored as -5001 instead of throwing. Setting 0 when the count is
        // already -5001 sends no notification.
        if (numTrans <= 0) {
            numTrans = -5001;
        }
        if (numTrans != this.numTrans) {
            this.numTrans = numTrans;
            this.notifyListeners("numtrans");
        }
    }

    public double getTemp() {
        return this.temp;
    }

    public void setTemp(double celsius) {
        // Only negative values are replaced, so 0 °C is kept as is.
        if (celsius < 0) {
        	celsius = -5003.0;
        }
        if (this.temp != celsius) {
            this.temp = celsius;
            this.notifyListeners("temp");
        }
    }

    public double getFirstDelay() {
        return this.firstDelay;
    }

    public void setFirstDelay(double firstDelay) {
        // Zero is replaced as well as negative values.
        if (firstDelay <= 0) {
        	firstDelay = -5004.0;
        }
        if (firstDelay != this.firstDelay) {
            this.firstDelay = firstDelay;
            this.notifyListeners("firstdelay");
        }
    }

    /**
     * Returns the width of the spectrum.
     */
    public double getSpecWidth() {
        return this.specWidth;
    }

    /**
     * Returns the spectral width divided by the spectral frequency.
     */
    public double getResolution() {
        // For example, a width of 6000 and a frequency of 600 give 10. specFreq is always above
        // zero, so this never divides by zero.
        return this.getSpecWidth() / this.getSpecFreq();
    }

    /**
     * Sets the width of the spectrum.
     *
     * @param specWidth This must always be greater than 0.
     */
    public void setSpecWidth(double specWidth) {
        if (specWidth <= 0) {
            throw new IllegalArgumentException();
        }
        if (specWidth != this.specWidth) {
            this.specWidth = specWidth;
            this.notifyListeners("specwidth");
        }
    }

    /**
     * Returns the vertical range of the spectrum.
     */
    public DoubleRange getVertSwap() {
        assert this.vertSwap != null;
        return this.vertSwap;
    }

    /**
     * Sets the vertical range of the spectrum.
     *
     * @param vertSwap Must not be null.
     */
    protected void setVertSwap(DoubleRange vertSwap) {
        if (vertSwap == null) {
            throw new IllegalArgumentException();
        }
        if (!vertSwap.equals(this.vertSwap)) {
            this.vertSwap = vertSwap;
            this.notifyListeners("vertswp");
        }
    }

    /**
     * Returns a closed integer range that represents valid point offsets for the <code>AcquisitionSettings</code>
     * object.
     */
    public IntegerRange getPointRange() {
        // Closed range, so 8192 points give [0, 8191].
        return new IntegerRange(0, this.getNumPoints() - 1);
    }

    /**
     * Returns the base spectral frequency of this spectrum.
     * 
     * @return Defaults to 1.
     */
    public double getSpecFreq() {
        return this.specFreq;
    }

    /**
     * Sets the base spectral frequency of this spectrum.
     * 
     * @param specFreq This must always be greater than 0.
     */
    public void setSpecFreq(double specFreq) {
        if (specFreq <= 0) {
            throw new IllegalArgumentException();
        }
        if (this.specFreq != specFreq) {
            this.specFreq = specFreq;
            this.notifyListeners("specfreq");
        }
    }

    /**
     * Returns the acquisition date for the spectrum
     */
    public long getAcqDate() {
        return this.acqDate;
    }

    /**
     * Sets the acquisition date for the spectrum
     */
    public void setAcqDate(long acqDate) {
        if (acqDate != this.acqDate) {
            this.acqDate = acqDate;
            this.notifyListeners("acqdate");
        }
    }

    /**
     * Returns the conversion date for the spectrum
     */
    public long getConvDate() {
        return this.convDate;
    }

    /**
     * Sets the conversion date for the spectrum
     */
    public void setConvDate(long convDate) {
        if (convDate != this.convDate) {
            this.convDate = convDate;
            this.notifyListeners("convdate");
        }
    }

    public PHValue getPhase() {
        return this.phase;
    }

    public void setPhase(PHValue phase) {
        if (phase == null) {
            throw new IllegalArgumentException();
        }
        if (!phase.equals(this.phase)) {
            this.phase = phase;
            this.notifyListeners("ph");
        }
    }

    public double getPhUncertain() {
        return this.phUncertain;
    }

    public void setPhUncertain(double phUncertain) {
        if (phUncertain < 0) {
            throw new IllegalArgumentException();
        }
        if (this.phUncertain != phUncertain) {
            this.phUncertain = phUncertain;
            this.notifyListeners("ph_uncertain");
        }
    }

    /**
     * Returns the spectrum's calibration peak
     * @see CalibrationPeak
     */
    public CalibrationPeak getCalibPeak() {
        return this.calibPeak;
    }

    /**
     * Sets the spectrum's calibration peak
     * @see CalibrationPeak
     */
    public void setCalibPeak(CalibrationPeak calibPeak) {
        Preconditions.checkNotNull(calibPeak);
        if (!calibPeak.equals(this.calibPeak)) {
            this.calibPeak = calibPeak;
            this.notifyListeners("calibpeak");
        }
    }

    public EffectHistory getEffHist() {
        assert this.effHist != null;
        return this.effHist;
    }

    /**
     * Sets the settings object's effect history. A null history is replaced by an empty one.
     */
    public void setEffHist(EffectHistory effHist) {
        if (effHist == null) {
            effHist = new EffectHistory();
        }
        // The comparison uses equals, so an equal but distinct history is not stored and sends no
        // notification.
        if (!this.effHist.equals(effHist)) {
            this.effHist = effHist;
            this.notifyListeners("effhist");
        }
    }

    /** Same as {@link #getEffHist()}. */
    public EffectHistory getEffectHistory() {
        return getEffHist();
    }

    /** Same as {@link #setEffHist(EffectHistory)}. */
    public void setEffectHistory(EffectHistory effHist) {
        setEffHist(effHist);
    }

    /** The effects of the history, in order. */
    public List<Effect> getEffects() {
        return getEffHist().getEffects();
    }

    /** Same as {@link #getPhase()}. */
    public PHValue getPh() {
        return getPhase();
    }

    /** Same as {@link #setPhase(PHValue)}. */
    public void setPh(PHValue ph) {
        setPhase(ph);
    }

    /** Same as {@link #setPhase(PHValue)}. */
    public void setPH(PHValue ph) {
        setPhase(ph);
    }

    /** Same as {@link #getPhUncertain()}. */
    public double getPhValue() {
        return getPhUncertain();
    }

    /** Same as {@link #setPhUncertain(double)}. */
    public void setPhValue(double phUncertain) {
        setPhUncertain(phUncertain);
    }

    /** Same as {@link #getPhUncertain()}. */
    public double getPhTolerance() {
        return getPhUncertain();
    }

    /** Same as {@link #setPhUncertain(double)}. */
    public void setPhTolerance(double tolerance) {
        setPhUncertain(tolerance);
    }

    /** Same as {@link #getTemp()}. */
    public double getTemperature() {
        return getTemp();
    }

    /** Same as {@link #getSpecWidth()}. */
    public double getSweepWidth() {
        return getSpecWidth();
    }

    /**
     * The sweep width in Hz, the base that line broadening widths are measured against; same as
     * {@link #getSpecWidth()}.
     */
    public double getBaseFrequency() {
        return getSpecWidth();
    }

    /** Same as {@link #getNumPoints()}. */
    public int getPointCount() {
        return getNumPoints();
    }

    /** Same as {@link #getNumPoints()}. */
    public int getSize() {
        return getNumPoints();
    }
    
    public SampleBuffer getReadoutFid() {
        return this.readoutFid;
    }

    public void setReadoutFid(SampleBuffer readoutFid) {
        if (readoutFid == null) {
            throw new IllegalArgumentException();
        }
        // The buffers are compared by reference. A different buffer with the same content still
        // replaces the old one and notifies listeners.
        if (this.readoutFid != readoutFid) {
            this.readoutFid = readoutFid;
            this.notifyListeners("ro_fid");
        }
    }

    /** Same as {@link #setReadoutFid(SampleBuffer)}. */
    public void setTimeBuffer(SampleBuffer readoutFid) {
        setReadoutFid(readoutFid);
    }

    /** Same as {@link #setReadoutFid(SampleBuffer)}. */
    public void setSampleBuffer(SampleBuffer readoutFid) {
        setReadoutFid(readoutFid);
    }

    /**
     * A null listener or name is ignored without error. Because a set is used, registering the
     * same listener twice for one name has no extra effect.
     */
    public final void addListener(Listener l, String paramName) {
        if (l != null && paramName != null) {
            Set listenerSet = (Set) this.listeners.get(paramName);
            if (listenerSet == null) {
                listenerSet = new CopyOnWriteArraySet();
                this.listeners.put(paramName, listenerSet);
            }
            listenerSet.add(l);
        }
    }

    public final void removeListener(Listener l, String paramName) {
        if (l != null) {
            if (paramName == null) {
                // The recursive call only changes the per-name sets and never the map, so
                // iterating the key set here is not disturbed.
                for (Object key : this.listeners.keySet()) {
                    this.removeListener(l, (String) key);
                }
            } else {
                Set listenerSet = (Set) this.listeners.get(paramName);
                if (listenerSet != null) {
                    listenerSet.remove(l);
                }
            }
        }
    }

    /**
     * Notifies the listeners registered for the given parameter on the graphics thread.
     */
    protected void notifyListeners(final String paramName) {
        if (paramName == null) {
            throw new IllegalArgumentException();
        }

        // The set is looked up now but read later on the graphics thread. Listeners added to this
        // set before the task runs are still called. A name with no set yet is not checked again.
        final Set listenerSet = (Set) this.listeners.get(paramName);

        // A task is posted on every change, even when nobody listens for this name.
        GraphicsThreads.runOnGraphicsThread(new Runnable() {
            public void run() {
                if (listenerSet != null) {
                    for (Object item : listenerSet) {
                        Listener listener = (Listener) item;
                        listener.onSettingChanged(AcquisitionSettings.this, paramName);
                    }
                }
            }
        });
    }
}
