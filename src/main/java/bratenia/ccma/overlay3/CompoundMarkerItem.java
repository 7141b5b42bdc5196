package bratenia.ccma.overlay3;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.awt.event.MouseEvent;
import java.util.Set;

/**
 * <code>CompoundMarkerItem</code> controls the rendering of the markings for a single compound.
 * 
 */
final class CompoundMarkerItem extends AbstractCompoundLayer {
    
    // Reference values
    private final CompoundKey compound;
    
    // Event handling
    private ProfileListener profileListener = null;
    
    /**
     * Creates a new CompoundMarkerItem object for the passed window.
     * 
     * @param context The Context controlling the creation of this new CompoundMarkerItem item.
     * @param compound The assigned Compound for this item.
     * @param depth The depth of this item.
     */
    public CompoundMarkerItem(ProfilerWindow context, CompoundKey compound, int depth) {
        // The base layer is built before the compound is checked, so a null compound still fails
        // with the base constructor already run.
        super(context);
        // Validate parameters.
        Preconditions.checkNotNull(compound);

        // Initialize members.
        this.compound = compound;
        setFilled(true);

        bind(
            context.getProfilerLegend(),
            depth
        );
        attachListeners();
    }

    /**
     * Detaches the listeners before disposing.
     */
    @Override
    public void dispose() {
        detachListeners();
        stop();
        super.dispose();
    }

    /**
     * Associate the listeners to this item.
     */
    private void attachListeners() {
        // Detaching first means a repeated call leaves only one listener registered; on the first
        // call profileListener is still null.
        detachListeners();
        
        // Create our listeners.
        profileListener = new NoOpListener() {
            // Repaint the item when a Compound has been flagged or unflagged.
            @Override
            public void onFlagChanged(CompoundKey compound, Concentration before, Concentration after, boolean batch) {
                // Per-compound flag changes inside a batch are skipped; the end-of-batch callback
                // repaints once instead.
                if (!batch && compound.equals(CompoundMarkerItem.this.compound)) {
                    getCanvas().repaint();
                }
            }

            @Override
            public void onBatchChanged(boolean started) {
                // Upon completion, repaint markers
                if (!started) {
                    // Repaints when any batch ends, whichever compounds it touched.
                    getCanvas().repaint();
                }
            }
        };
        getWindow().getSettings().getFilterAdapter().putProfile(profileListener, false);
    }

    /**
     * Detach all the event listeners from this item.
     */
    void detachListeners() {
        getWindow().getSettings().getFilterAdapter().removeProfile(profileListener);
    }

    /**
     * @return the depth of this item
     */
    @Override
    public int getDepth() {
        // The depth passed to the constructor goes only to attachLegend; this method always
        // reports 37.
        return 37;
    }
    
    /**
     * Visible when:
     * <ul>
     * <li>We are not the selected compound.</li>
     * <li>The Metaprofile is not null.</li>
     * <li>If the compound is not flagged.</li> 
     * <li>The super returns true.</li>
     * </ul>
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible() {
        // Retrieve values for evaluation.
        CompoundKey selectedCompound = getSettings().getSelectedCompound();
        MetaProfile profile = getSettings().getMetaProfile();
        
        // Evaluate all conditions that determine if the item is visible.
        return super.isVisible() && !compound.equals(selectedCompound) &&
                profile != null &&
                !profile.containsMember(compound);
    }

    /** {@inheritDoc} */
    @Override
    protected Set getClusterKeys() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected CompoundKey getCompoundKey() {
        assert compound != null;
        return compound;
    }
    
    /**
     * When the item is clicked, sets the selected compound to this compound.
     * 
     * @see AbstractCompoundLayer#mousePressed(java.awt.event.MouseEvent)
     */
    @Override
    public void mousePressed(MouseEvent event) {
        super.mousePressed(event);
        if (UiHelper.hasNoModifiers(event) && UiHelper.isPrimaryButtonClick(event)) {
            // A plain primary click makes this the only selected compound, which also hides this
            // item through isVisible.
            getSettings().setSelectedCompounds(ImmutableSet.of(compound));
            getCanvas().handlePressDeferred(event, this);
        }
    }
}
