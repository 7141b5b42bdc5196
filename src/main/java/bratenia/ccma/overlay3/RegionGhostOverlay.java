/*
 * Restyles the hover overlay for the selected region compound. While a meta profile exists and the
 * key is not starred in it, the range is drawn faint and dashed; otherwise it uses the
 * medium-alpha style with no extra line styles. Listeners for the selected-compound and
 * meta-profile properties, for transform changes of this key and for selection toggles of this key
 * all call updateStyle, which restyles and repaints only when the active state flips. A mouse
 * press while active submits a FlagFitAction for the key before the inherited press handling runs.
 */
package bratenia.ccma.overlay3;

import bratenia.ccma.plot.range.RangeRenderer;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.profiler.gui.actions.fit.FlagFitAction;
import bratenia.ccma.profiler.settings.ProfileSettings;

import java.awt.event.MouseEvent;

/**
 * Draws the selected region compound dashed and faint while it is not starred
 * in the meta profile.
 * 
 * When the user mouses-down, a fit action is submitted for the compound.
 */
public class RegionGhostOverlay extends HoverOverlay {

    /**
     * Only updateStyle changes this flag, and it controls whether a press submits a fit.
     */
    private boolean active = false;
    /**
     * Set when a press has submitted a fit, and cleared on release.
     */
    private boolean pressed = false;

    private StateListener settingsStateListener;
    private ProfileListener transformListener;
    private CacheListener selectionListener;

    RegionGhostOverlay(ProfilerWindow f_) {
        super(f_);
        attachListeners();
    }

    @Override
    public void dispose() {
        detachListeners();
        super.dispose();
    }

    private void attachListeners() {
        detachListeners();
        ProfileSettings settings = getProfileSettings();
        settingsStateListener = new StateListener() {
            @Override
            public void onStateChanged(ObservableState source, String property) {
                if (property.equals("selcmpds"))
                    updateStyle();
                else if ("metaprofile".equals(property))
                    updateStyle();
            }
        };
        settings.addPropertyListener(settingsStateListener, "selcmpds");
        settings.addPropertyListener(settingsStateListener, "metaprofile");

        transformListener = new NoOpListener() {
            @Override
            public void onXformChanged(CompoundKey key, boolean newSelectedState, boolean isDeferred) {
                if (key.equals(getKey())) {
                    updateStyle();
                }
            }
        };
        settings.getFilterAdapter().putProfile(transformListener, false);

        selectionListener = new NoOpCacheListener() {
            @Override
            public void onCompoundToggled(CompoundKey key, boolean added) {
                if (key.equals(getKey())) {
                    updateStyle();
                }
            }
        };
        settings.getSelectionModel().addListener(selectionListener);
    }

    private void detachListeners() {
        ProfileSettings c = getProfileSettings();
        c.removeListener(settingsStateListener);
        c.getFilterAdapter().removeProfile(transformListener);
        c.getSelectionModel().removeListener(selectionListener);
    }

    /**
     * commitSelection runs before the inherited handler, so the fit is submitted before the base
     * class reacts to the press.
     */
    @Override public void mousePressed(MouseEvent e) { commitSelection(); super.mousePressed(e); }
    @Override public void mouseReleased(MouseEvent e) { pressed = false; super.mouseReleased(e); }

    /*
     * If a ghost-compound is defined, updates 'active'
     * and repaints any relevant view-component if parameters change. */
    private void updateStyle() {
        ProfileSettings ps = getHost().getProfileSettings();
        MetaProfile profile = ps.getMetaProfile();
        CompoundKey key = getKey();
        Compound cmpd = (key == null) ? null : ps.getSelectionModel().getCompound(key);
        assert (cmpd == null) || cmpd.isRegion();

        // Example: with a meta profile present and a region compound selected, an unstarred key
        // gives true and the ghost style, while starring the key gives false and restores the
        // plain style.
        boolean wantActive = (key != null) && (profile != null) && (cmpd != null) && ! profile.isStarred(key);
        // Comparing with the current flag keeps repeated events from restyling and repainting when
        // nothing has changed.
        if (active != wantActive) {
            active = wantActive;
            if (active) {
                setAlphaLevel(RangeRenderer.AlphaLevel.LIGHT_ALPHA);
                setStyles(RangeRenderer.LineStyle.DASHED, RangeRenderer.LineStyle.ALPHA);
            } else {
                setAlphaLevel(RangeRenderer.AlphaLevel.MED_ALPHA);
                setStyles();
            }
            markDirty();
        }
    }

    private void commitSelection() {
        if (active) {
            pressed = true;

            ProfilerWindow f_ = getHost();

            CompoundKey key = getKey();
            assert (key != null);

            f_.submit(FlagFitAction.create(f_, key), true);

            // Evaluated again after the submission, so the style follows whatever starred state
            // the fit leaves behind.
            updateStyle();
        }
    }

}
