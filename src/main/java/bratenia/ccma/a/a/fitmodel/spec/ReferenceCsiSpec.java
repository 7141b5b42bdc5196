package bratenia.ccma.a.a.fitmodel.spec;

import bratenia.ccma.chemistry.ChannelType;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.util.expression.Expression;
import bratenia.util.log.Log;

/** Specification builder for reference peaks. */
public final class ReferenceCsiSpec {

    /*
     * Fields
     */
    private static final String emptyName = null;
    /**
     * Null sentinels: every required field starts unset, and isValid reports each missing one
     * separately.
     */
    private static final Concentration emptyConcentration = null;
    private static final Expression emptyPeakLocation = null;
    private static final Expression emptyPeakHeight = null;
    private static final Expression emptyPeakWidth = null;

    /** reference peak name. Tested */
    private String name;

    /** Tested */
    private Concentration definingConcentration;

    /** Tested */
    private Expression peakLocation;

    /** Tested */
    private Expression peakHeight;

    /** Tested */
    private Expression peakWidth;

    /** is this a reference to imaginary data? */
    private boolean imaginary;


    /** Constructs a new reference CSI builder */
    public ReferenceCsiSpec() {
        name = emptyName;
        definingConcentration = emptyConcentration;
        peakLocation = emptyPeakLocation;
        peakHeight = emptyPeakHeight;
        peakWidth = emptyPeakWidth;
        imaginary = false;
    }


    /** Returns true if this reference is constructable and valid */
    public boolean isValid() {
        boolean result = true;

        if (name == emptyName) {
            Log.log(" * missing refcsi name");
            result = false;
        }

        if (definingConcentration == emptyConcentration) {
            Log.log(" * bad refcsi defining conc");
            result = false;
        }

        if (peakLocation == emptyPeakLocation) {
            Log.log(" * bad refcsi peak location");
            result = false;
        }

        if (peakHeight == emptyPeakHeight) {
            Log.log(" * bad refcsi peak height");
            result = false;
        }

        if (peakWidth == emptyPeakWidth) {
            Log.log(" * bad refcsi peak width");
            result = false;
        }

        return result;
    }


    /** Sets the name of this reference peak. */
    public final void setName(final String name) {
        this.name = name;
    }

    /** Sets the defining concentration of this reference peak. */
    public final void setDefiningConcentrationMM(final String text) {
        try {
            definingConcentration = Concentration.of(Double.parseDouble(text));

            // Zero and unknown concentrations count as missing, like text that fails to parse.
            if (definingConcentration.isZero() || definingConcentration.isUnknown())
                definingConcentration = emptyConcentration;

        } catch (final Throwable thrown) {
            definingConcentration = emptyConcentration;
        }
    }

    /** set the main peak ppm location of the reference peak. */
    public final void setMainPeakPPMLocation(final String text) {
        // An unparseable expression leaves the field null, which isValid reports.
        this.peakLocation = Expression.parse(text);
        if (peakLocation == null)
            peakLocation = emptyPeakLocation;
    }

    /** set the main peak height (SI) of the reference peak. */
    public final void setMainPeakHeightSi(final String text) {
        this.peakHeight = Expression.parse(text);
        if (peakHeight == null)
            peakHeight = emptyPeakHeight;
    }

    /** set the peak width of the reference peak. */
    public final void setMainPeakWidthSw(final String text) {
        this.peakWidth = Expression.parse(text);
        if (peakWidth == null)
            peakWidth = emptyPeakWidth;
    }

    /** sets this peak to be an imaginary peak*/
    public final void setImaginary() {
        imaginary = true;
    }


    /** Constructs a new reference peak of this information. */
    CsiExpression build() {
        // Callers must check isValid first; the build would otherwise receive null fields.
        assert isValid();
        return ChannelType.create(
            name, definingConcentration, peakLocation, peakHeight, peakWidth, imaginary
        );
    }
}
