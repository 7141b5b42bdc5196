package bratenia.ccma.overlay3;

import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.awt.event.MouseEvent;

/**
 * <code>CompoundRangeItem</code> is in charge of painting per-compound range markings.
 */
final class CompoundRangeItem extends HighlightOverlay {

    // Property values
    private final CompoundKey compound;
    
    // Event handling
    private ProfileListener profileListener = null;
    
    /**
     * Creates a new CompoundRangeItem with the passed context, compound and depth.
     * 
     * @param context The Context holding the CompoundRangeItem's model data.
     * @param compound The exclusive per-compound data that this item must paint.
     * @param depth The depth of this new CompoundRangeItem.
     */
    public CompoundRangeItem(ProfilerWindow context, CompoundKey compound, int depth) {
        super(context);
        
        // Validate values.
        Preconditions.checkNotNull(compound);

        // Initialize attributes
        this.compound = compound;
        this.setShowShape(true);

        bind(
            context.getProfilerLegend(), 
            depth
        );
        attachListeners();
        // Computes ranges once here; later transform changes only repaint.
        markDirty();
    }

    /**
     * {@inheritDoc}
     * When the Range Item is disposed, it shuts down the Listeners.
     */
    @Override
    public void dispose() {
        detachListeners();
        unbind();
        super.dispose();
    }
    
    /**
     * Associates this item with its listeners.
     */
    private void attachListeners() {
        // Detaching first keeps a single listener even if this runs twice.
        detachListeners();
        // Create event listeners.
        profileListener = new NoOpListener() {
            @Override
            public void onXformChanged(CompoundKey compound, boolean direct, boolean batch) {
                // Ignore intermediate changes occurring during a batch.
                if (!batch && compound.equals(CompoundRangeItem.this.compound)) {
                    getCanvas().repaint();
                }
            }

            @Override
            public void onBatchChanged(boolean started) {
                // Upon completion, repaint ranges
                if (!started) {
                    getCanvas().repaint();
                }
            }
        };
        getHost().getProfileSettings().getFilterAdapter().putProfile(profileListener, false);
    }

    /**
     * Stops listening to profile values.
     */
    void detachListeners() {
        getHost().getProfileSettings().getFilterAdapter().removeProfile(profileListener);
    }

    /**
     * @return the depth of this item
     */
    @Override
    public int getDepth() {
        // Always 37, regardless of the depth given to the constructor.
        return 37;
    }

    /**
     * The Range Item is visible when:
     * <ul>
     * <li>The Compound is not selected.</li>
     * <li>The meta-profile is not null.</li>
     * <li>The super class tells us it's visible.</li>
     * <li>The compound is touched.</li>
     * </ul>
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible() {
        // Retrieve values for evaluation.
        CompoundKey selectedCompound = getProfileSettings().getSelectedCompound();
        MetaProfile profile = getProfileSettings().getMetaProfile();
        
        // Evaluate all conditions that determine if the item is visible.
        return super.isVisible() && !compound.equals(selectedCompound) &&
                profile != null &&
                profile.containsMember(compound);
    }

    /** {@inheritDoc} */
    @Override
    protected CompoundKey getKey() {
        assert compound != null;
        return compound;
    }
    
    /**
     * When the range item is clicked, it sets this compound as 
     * selected compound for the entire window.
     * 
     * @see HighlightOverlay#mousePressed(java.awt.event.MouseEvent)
     */
    @Override
    public void mousePressed(MouseEvent event) {
        super.mousePressed(event);
        if (UiHelper.hasNoModifiers(event) && UiHelper.isPrimaryButtonClick(event)) {
            // Replaces the whole selection with this compound only when no modifier keys are held.
            getProfileSettings().setSelectedCompounds(ImmutableSet.of(compound));
            getCanvas().handlePressDeferred(event, this);
        }
    }
}
