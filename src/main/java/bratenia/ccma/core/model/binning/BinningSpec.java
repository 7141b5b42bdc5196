package bratenia.ccma.core.model.binning;

import bratenia.ccma.binning3.BinningSettings.BinningMethod;
import bratenia.ccma.binning3.BinningSettings.Normalization;
import bratenia.ccma.binning3.BinningSettings.TargetLine;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.UUID;

/**
 * A saved binning configuration: the binning method with the values that method uses, the
 * excluded regions, the line that is binned and the normalization. Immutable.
 */
public final class BinningSpec {
    private final BinningMethod method;
    private final double binSize;
    /**
     * Chooses how binSize is read: 0.04 with false gives bins of 0.04 ppm, while 250 with true
     * gives 250 bins.
     */
    private final boolean numberOfBins;
    private final DoubleRange binningRange;
    private final UUID compoundSet;
    private final Path customBinFile;
    private final DoubleRange[] excludedRegions;
    private final TargetLine targetLine;
    private final Normalization normalization;

    /**
     * Only the factories call this, and each sets just the fields of its own method; the others
     * stay null, or 0.0 and false.
     */
    private BinningSpec(BinningMethod method, double binSize, boolean numberOfBins, DoubleRange binningRange,
            UUID compoundSet, Path customBinFile, DoubleRange[] excludedRegions, TargetLine targetLine,
            Normalization normalization) {
        Preconditions.checkNotNull(method);
        // The array may be empty but not null; its elements are not checked.
        Preconditions.checkNotNull(excludedRegions);
        Preconditions.checkNotNull(targetLine);
        Preconditions.checkNotNull(normalization);
        this.method = method;
        this.binSize = binSize;
        this.numberOfBins = numberOfBins;
        this.binningRange = binningRange;
        this.compoundSet = compoundSet;
        this.customBinFile = customBinFile;
        // Copied on the way in and in the getter, so callers can't change the stored array; the
        // ranges themselves are shared.
        this.excludedRegions = excludedRegions.clone();
        this.targetLine = targetLine;
        this.normalization = normalization;
    }

    /**
     * Standard bins over a range: binSize is the size of a bin in ppm, or the number of bins when
     * numberOfBins is true.
     */
    public static BinningSpec forStandard(double binSize, boolean numberOfBins, DoubleRange binningRange,
            DoubleRange[] excludedRegions, TargetLine targetLine, Normalization normalization) {
        Preconditions.checkNotNull(binningRange);
        return new BinningSpec(BinningMethod.STANDARD, binSize, numberOfBins, binningRange, null, null,
            excludedRegions, targetLine, normalization);
    }

    /** Bins around the clusters of the compounds of a compound set. */
    public static BinningSpec forTargeted(UUID compoundSet, DoubleRange[] excludedRegions, TargetLine targetLine,
            Normalization normalization) {
        Preconditions.checkNotNull(compoundSet);
        // Zero size and false are placeholders, as the method doesn't use them.
        return new BinningSpec(BinningMethod.TARGETED, 0.0, false, null, compoundSet, null, excludedRegions,
            targetLine, normalization);
    }

    /** Bins read from a bin definition file. */
    public static BinningSpec forCustom(Path customBinFile, DoubleRange[] excludedRegions, TargetLine targetLine,
            Normalization normalization) {
        Preconditions.checkNotNull(customBinFile);
        return new BinningSpec(BinningMethod.CUSTOM, 0.0, false, null, null, customBinFile, excludedRegions,
            targetLine, normalization);
    }

    public BinningMethod getMethod() {
        return method;
    }

    public double getBinSize() {
        return binSize;
    }

    public boolean isNumberOfBins() {
        return numberOfBins;
    }

    /** Null unless the method is STANDARD. */
    public DoubleRange getBinningRange() {
        return binningRange;
    }

    /** Null unless the method is TARGETED. */
    public UUID getCompoundSet() {
        return compoundSet;
    }

    /** Null unless the method is CUSTOM. */
    public Path getCustomBinFile() {
        return customBinFile;
    }

    public DoubleRange[] getExcludedRegions() {
        // A fresh copy on every call.
        return excludedRegions.clone();
    }

    public TargetLine getTargetLine() {
        return targetLine;
    }

    public Normalization getNormalization() {
        return normalization;
    }
}
