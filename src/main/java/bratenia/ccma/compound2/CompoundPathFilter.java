package bratenia.ccma.compound2;

import bratenia.ccma.application.cache.PathStorer;
import bratenia.ccma.compounds.CompoundsHandler;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.customizer.CustomizerController;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * CompoundPathFilter is a PathStorer that stores a copy of the customizer's current compound to a path.
 */
public final class CompoundPathFilter implements PathStorer {

    private final Compound compound;

    /**
     * Creates a new CompoundPathFilter.
     * 
     * @param customizer the CustomizerController whose current compound is stored by this instance.
     */
    public CompoundPathFilter(CustomizerController customizer) {
        super();

        // The customizer must have both a spectrum and a document loaded; otherwise there is no
        // meaningful compound to copy and construction fails with IllegalStateException.
        Preconditions.checkNotNull(customizer);
        SelectionController selectionController = customizer.getCompoundNavigator();
        if (selectionController.getSpectrum() == null || selectionController.getCompound() == null) {
            throw new IllegalStateException();
        }

        // Create our own copy of the current compound.
        Compound tmp = selectionController.getCompound();
        // The copy is taken now so later edits in the customizer do not change what gets stored;
        // anything that is not a peak compound is assumed to be a region compound and the cast
        // fails otherwise.
        if (tmp.isPeak()) {
            this.compound = new PeakCompound((PeakCompound) tmp);
        } else {
            this.compound = new RegionCompound((RegionCompound) tmp);
        }
    }

    @Override
    public boolean store(Path path) {
        // A new handler is created for every store call; the return value is whatever the handler
        // reports for the save.
        return new CompoundsHandler().save(compound, path);
    }

}
