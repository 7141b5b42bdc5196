/*
 * Turns a BinningSpec into an XML document and back. writeValue emits a binning element holding
 * the method, the values only that method uses, each excluded region, the target line and the
 * normalization. readValue lets the digester rules of BinningSpecRuleSet feed element text or
 * attributes into a SpecBuilder, which then checks the values and builds the spec. The element
 * names written here and the patterns registered in the rule set must match, or a saved file loads
 * back as null.
 */
package bratenia.ccma.core.model.binning;

import bratenia.ccma.binning3.BinningSettings.BinningMethod;
import bratenia.ccma.binning3.BinningSettings.Normalization;
import bratenia.ccma.binning3.BinningSettings.TargetLine;
import bratenia.util.log.Log;
import bratenia.util.output.XmlFileHandler;
import bratenia.util.output.XmlFormat;
import bratenia.util.output.XmlWriter;
import bratenia.util.range.DoubleRange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Saves and loads {@link BinningSpec}s as binning configuration files (XML).
 */
public final class BinningSpecLoader extends XmlFileHandler {

    public BinningSpecLoader() {
        super(BinningSpecFormat.class);
    }

    /** The file format of a binning configuration. */
    public static final class BinningSpecFormat extends XmlFormat {

        public BinningSpecFormat() { }

        /** Returns the spec of the document, or null if it can't be read or is incomplete. */
        @Override
        public Object readValue(final Object input) {
            // A new builder per call keeps the values of one file from leaking into the next;
            // build runs only when parse reports success.
            final SpecBuilder builder = new SpecBuilder();
            return parse(input, builder, new BinningSpecRuleSet()) ? builder.build() : null;
        }

        @Override
        public void writeValue(final XmlWriter output, final Object value) {
            // The value must be a BinningSpec or the cast throws; the method-specific getters are
            // read only in the branch for their method, where the factory methods have made them
            // non-null.
            final BinningSpec spec = (BinningSpec) value;
            output.writeDeclaration();
            output.startTag("binning");
            output.writeNewline();
            output.writeElement("method", null, spec.getMethod().name());
            // The switch has no default: a method without a branch gets only the common elements,
            // and build would then return null for it.
            switch (spec.getMethod()) {
            case STANDARD:
                // Double.toString writes text that parses back to the same double, so a bin size
                // of 0.04 is stored as 0.04 and reloads exactly.
                output.writeElement("binSize", null, Double.toString(spec.getBinSize()));
                output.writeElement("numberOfBins", null, Boolean.toString(spec.isNumberOfBins()));
                output.writeElement("range", rangeAttributes(spec.getBinningRange()), null);
                break;
            case TARGETED:
                output.writeElement("compoundSet", null, spec.getCompoundSet().toString());
                break;
            case CUSTOM:
                output.writeElement("customBinFile", null, spec.getCustomBinFile().toString());
                break;
            }
            // Regions are written in array order and addExcludedRegion appends them in document
            // order, so their order survives a save and load.
            for (final DoubleRange region : spec.getExcludedRegions()) {
                output.writeElement("excludedRegion", rangeAttributes(region), null);
            }
            output.writeElement("targetLine", null, spec.getTargetLine().getUid());
            output.writeElement("normalization", null, spec.getNormalization().getUid());
            output.endTag("binning");
        }

        /**
         * The attributes are handed over in low, high order; their values are the bounds' own
         * toString text, which toRange parses back.
         */
        private static Map rangeAttributes(final DoubleRange range) {
            final Map attributes = Maps.newLinkedHashMap();
            attributes.put("low", range.getLower().toString());
            attributes.put("high", range.getUpper().toString());
            return attributes;
        }
    }

    /** Collects the values of a configuration file; the digester calls its setters. */
    public static final class SpecBuilder {
        /**
         * Fields hold raw element text, unparsed, so a bad value only shows up in build; a later
         * element of the same name overwrites an earlier one, except excluded regions, which
         * accumulate.
         */
        private String method;
        private String binSize;
        private String numberOfBins;
        private DoubleRange range;
        private String compoundSet;
        private String customBinFile;
        private final List regions = Lists.newArrayList();
        private String targetLine;
        private String normalization;

        public void setMethod(final String text) { method = text; }
        public void setBinSize(final String text) { binSize = text; }
        public void setNumberOfBins(final String text) { numberOfBins = text; }
        public void setRange(final String low, final String high) { range = toRange(low, high); }
        public void setCompoundSet(final String text) { compoundSet = text; }
        public void setCustomBinFile(final String text) { customBinFile = text; }
        public void addExcludedRegion(final String low, final String high) { regions.add(toRange(low, high)); }
        public void setTargetLine(final String text) { targetLine = text; }
        public void setNormalization(final String text) { normalization = text; }

        private static DoubleRange toRange(final String low, final String high) {
            // Whitespace around an attribute is trimmed; a non-numeric bound makes
            // Double.parseDouble throw here, while parsing, outside build's catch.
            return new DoubleRange(Double.parseDouble(low.trim()), Double.parseDouble(high.trim()));
        }

        /** The spec, or null if a value its method needs is missing or bad. */
        BinningSpec build() {
            BinningSpec spec = null;
            try {
                final DoubleRange[] excluded = (DoubleRange[]) regions.toArray(new DoubleRange[regions.size()]);
                // If either lookup yields null the result is null with no warning; a missing
                // method, an unknown method name, or a missing value its method needs throws and
                // is logged instead. For example, a STANDARD file without binSize fails at
                // binSize.trim(), and one without range fails the null check in forStandard.
                final TargetLine line = TargetLine.fromUid(targetLine);
                final Normalization norm = Normalization.fromUid(normalization);
                if (line != null && norm != null) {
                    switch (BinningMethod.valueOf(method.trim())) {
                    case STANDARD:
                        spec = BinningSpec.forStandard(Double.parseDouble(binSize.trim()),
                            Boolean.parseBoolean(numberOfBins.trim()), range, excluded, line, norm);
                        break;
                    case TARGETED:
                        spec = BinningSpec.forTargeted(UUID.fromString(compoundSet.trim()), excluded, line, norm);
                        break;
                    case CUSTOM:
                        spec = BinningSpec.forCustom(Paths.get(customBinFile.trim()), excluded, line, norm);
                        break;
                    }
                }
            } catch (final RuntimeException ex) {
                Log.logWithCause("WARNING: invalid binning configuration", ex);
                spec = null;
            }
            return spec;
        }
    }

    private static final class BinningSpecRuleSet extends RuleSetBase {
        @Override
        public void addRuleInstances(final Digester digester) {
            // A call-method rule with zero parameters passes the element's body text to the
            // setter; the two-parameter rules for range and excludedRegion take the low and high
            // attributes as arguments 0 and 1.
            digester.addCallMethod("binning/method", "setMethod", 0);
            digester.addCallMethod("binning/binSize", "setBinSize", 0);
            digester.addCallMethod("binning/numberOfBins", "setNumberOfBins", 0);
            digester.addCallMethod("binning/range", "setRange", 2);
            digester.addCallParam("binning/range", 0, "low");
            digester.addCallParam("binning/range", 1, "high");
            digester.addCallMethod("binning/compoundSet", "setCompoundSet", 0);
            digester.addCallMethod("binning/customBinFile", "setCustomBinFile", 0);
            digester.addCallMethod("binning/excludedRegion", "addExcludedRegion", 2);
            digester.addCallParam("binning/excludedRegion", 0, "low");
            digester.addCallParam("binning/excludedRegion", 1, "high");
            digester.addCallMethod("binning/targetLine", "setTargetLine", 0);
            digester.addCallMethod("binning/normalization", "setNormalization", 0);
        }
    }
}
