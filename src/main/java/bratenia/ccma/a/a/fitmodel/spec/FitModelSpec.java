package bratenia.ccma.a.a.fitmodel.spec;

import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.util.log.Log;
import bratenia.util.output.XmlFormat;
import bratenia.util.output.XmlWriter;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * A fit model: the effect terms (broadening, phase, baseline knots, region deletions, satellite
 * corrections) and the reference peaks that a fit applies, as read from a fit model file. The
 * file is read only; each element's text goes to the setter of the spec it belongs to.
 */
public final class FitModelSpec extends XmlFormat {

    /**
     * Holds FitComponent specs. The digester fills it through addComponent, in file order, and
     * buildEffects keeps that order.
     */
    private final List components = Lists.newArrayList();
    /**
     * Holds ReferenceCsiSpec specs, filled through addReference in file order.
     */
    private final List references = Lists.newArrayList();

    /** Constructs an empty fit model, also used as the file format. */
    public FitModelSpec() { }

    public void addComponent(final FitComponent component) {
        components.add(component);
    }

    public void addReference(final ReferenceCsiSpec reference) {
        references.add(reference);
    }

    /** True when the model holds at least one term or reference and all of them are valid. */
    public boolean isValid() {
        // An empty model is invalid, although the loops alone would leave it true. The
        // non-short-circuit &= runs every isValid, so each bad term logs its own problem instead
        // of only the first.
        boolean result = !components.isEmpty() || !references.isEmpty();
        for (final Iterator it = components.iterator(); it.hasNext();) {
            result &= ((FitComponent) it.next()).isValid();
        }
        for (final Iterator it = references.iterator(); it.hasNext();) {
            result &= ((ReferenceCsiSpec) it.next()).isValid();
        }
        return result;
    }

    /** The effects of the terms, in file order, for a spectrum with the given settings. */
    public List buildEffects(final AcquisitionSettings context) {
        // ImmutableList rejects null elements, so a buildEffect that returns null ends in a
        // NullPointerException here. The caller can't change the returned list.
        final ImmutableList.Builder result = ImmutableList.builder();
        for (final Iterator it = components.iterator(); it.hasNext();) {
            final Effect effect = ((FitComponent) it.next()).buildEffect(context);
            result.add(effect);
        }
        return result.build();
    }

    /** The reference peaks, in file order. */
    public List buildReferences() {
        // As with the effects, a null from build throws, and the result can't be modified.
        final ImmutableList.Builder result = ImmutableList.builder();
        for (final Iterator it = references.iterator(); it.hasNext();) {
            final CsiExpression reference = ((ReferenceCsiSpec) it.next()).build();
            result.add(reference);
        }
        return result.build();
    }

    /** Returns the fit model read from the input, or null if it can't be read or is not valid. */
    @Override
    public Object readValue(final Object input) {
        // The file is read into a fresh model, not into this format object. A failed or invalid
        // parse then leaves no partly filled model behind.
        final FitModelSpec model = new FitModelSpec();
        FitModelSpec result = null;
        if (parse(input, model, new FitModelRuleSet())) {
            if (model.isValid()) {
                result = model;
            } else {
                Log.log("Invalid fit model");
            }
        }
        return result;
    }

    /**
     * Any attempt to save a fit model through this format throws.
     */
    @Override
    public void writeValue(final XmlWriter output, final Object value) {
        throw new UnsupportedOperationException("fit models are read only");
    }

    /** Rules that build the specs of a fit model file onto a FitModelSpec. */
    private static final class FitModelRuleSet extends RuleSetBase {
        @Override
        public void addRuleInstances(final Digester digester) {
            // Each spec is created when its element opens, and the nested setters act on it while
            // it is on top of the stack. When the element closes, it is handed to the FitModelSpec
            // below it.
            addComponent(digester, "fitmodel/broadening", BroadeningSpec.class, "addComponent");
            // A call rule with zero parameters passes the element's body text as a single String,
            // so the spec setters take strings.
            digester.addCallMethod("fitmodel/broadening/constantHz", "setBroadeningConstantHz", 0);

            addComponent(digester, "fitmodel/phase", PhaseSpec.class, "addComponent");
            digester.addCallMethod("fitmodel/phase/zeroRad", "setZeroPhaseRad", 0);
            digester.addCallMethod("fitmodel/phase/firstRad", "setFirstPhaseRad", 0);

            addComponent(digester, "fitmodel/baseline", KnotBaselineSpec.class, "addComponent");
            // The x and y attributes become the two String arguments, and the call runs when the
            // knot element ends.
            digester.addCallMethod("fitmodel/baseline/knot", "addKnot", 2);
            digester.addCallParam("fitmodel/baseline/knot", 0, "x");
            digester.addCallParam("fitmodel/baseline/knot", 1, "y");

            addComponent(digester, "fitmodel/regionDeletion", RegionDeletionSpec.class, "addComponent");
            // These rules share the creation pattern. Begin rules fire in registration order, so
            // the spec exists before the call. End rules fire in reverse order, so setRangePts
            // runs before the spec is handed on.
            digester.addCallMethod("fitmodel/regionDeletion", "setRangePts", 2);
            digester.addCallParam("fitmodel/regionDeletion", 0, "lowPts");
            digester.addCallParam("fitmodel/regionDeletion", 1, "highPts");

            addComponent(digester, "fitmodel/satelliteCorrection", SatelliteCorrectionSpec.class, "addComponent");
            // The version attribute is set once per satelliteCorrection element, before the spec
            // is passed to addComponent.
            digester.addCallMethod("fitmodel/satelliteCorrection", "setVersion", 1);
            digester.addCallParam("fitmodel/satelliteCorrection", 0, "version");
            digester.addCallMethod("fitmodel/satelliteCorrection/centerPts", "setCenterPts", 0);
            digester.addCallMethod("fitmodel/satelliteCorrection/regionOffsetPts", "setRegionOffsetPts", 0);
            digester.addCallMethod("fitmodel/satelliteCorrection/heightPts", "setHeightPts", 0);
            digester.addCallMethod("fitmodel/satelliteCorrection/widthPts", "setWidthPts", 0);
            digester.addCallMethod("fitmodel/satelliteCorrection/useSatellites", "setUseSatellites", 0);
            digester.addCallMethod("fitmodel/satelliteCorrection/satelliteOffsetPts", "setSatelliteOffsetPts", 0);
            digester.addCallMethod("fitmodel/satelliteCorrection/satelliteHeightRatio", "setSatelliteHeightRatio", 0);

            addComponent(digester, "fitmodel/reference", ReferenceCsiSpec.class, "addReference");
            digester.addCallMethod("fitmodel/reference/name", "setName", 0);
            digester.addCallMethod("fitmodel/reference/concentrationMM", "setDefiningConcentrationMM", 0);
            digester.addCallMethod("fitmodel/reference/ppm", "setMainPeakPPMLocation", 0);
            digester.addCallMethod("fitmodel/reference/heightSi", "setMainPeakHeightSi", 0);
            digester.addCallMethod("fitmodel/reference/widthSw", "setMainPeakWidthSw", 0);
            // With no parameter count, setImaginary is called with no arguments. The mere presence
            // of the element marks the reference.
            digester.addCallMethod("fitmodel/reference/imaginary", "setImaginary");
        }

        private static void addComponent(final Digester digester, final String pattern, final Class type,
                                         final String addMethod) {
            digester.addObjectCreate(pattern, type);
            digester.addSetNext(pattern, addMethod);
        }
    }
}
