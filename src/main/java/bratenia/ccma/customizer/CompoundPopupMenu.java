package bratenia.ccma.customizer;

import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.ui.popup.PopupMenuBase;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/** Compound popup menu */
public final class CompoundPopupMenu extends PopupMenuBase {

    private final CustomizerController customizer;
    private final boolean peakMode, transformMode;
    private final JMenuItem editItem, removeItem, groupPeaksItem, optimizePeaksItem;
    private final JMenuItem editTransformItem, defaultTransformItem, clearTransformItem;

    /**
     * Creates a new popup menu
     * @param controller the Customizer controller
     * @param peakMode whether to include peak actions (and menu items) or not
     * @param transformMode whether to include transform actions (and menu items) or not - peakMode must also be on.
     */
    public CompoundPopupMenu(CustomizerController controller, boolean peakMode, boolean transformMode) {
        // The controller may not be null; the action set is read from it right away.
        Preconditions.checkNotNull(controller);
        // transformMode needs peakMode: (false, true) throws IllegalArgumentException, while every
        // other pair is accepted.
        Preconditions.checkArgument(peakMode || !transformMode,
                "Transform window menu is not supported for non peak compounds!");
        customizer = controller;
        this.peakMode = peakMode;
        this.transformMode = transformMode;

        CustomizerActions actions = customizer.getCustomizerActions();

        // The first two items edit and remove peaks in peak mode, and region clusters otherwise.
        editItem = new AcceleratorMenuItem(peakMode ? actions.editPeaksAction : actions.editRegionClustersAction);
        removeItem = new AcceleratorMenuItem(peakMode ? actions.removePeaksAction : actions.removeRegionClustersAction);

        if (peakMode) {
            // add additional peak edit actions
            groupPeaksItem = new AcceleratorMenuItem(actions.groupPeaksAction);
            groupPeaksItem.setText(Messages.groupPeaksShortActionName$);
            optimizePeaksItem = new AcceleratorMenuItem(actions.optimizePeaksAction);
            optimizePeaksItem.setText(Messages.optimizePeaksShortActionName$);
        } else {
            // Items outside the active mode stay null; each use below is guarded by the same mode
            // flag.
            groupPeaksItem = null;
            optimizePeaksItem = null;
        }
        if (transformMode) {
            // and add transform window actions
            editTransformItem = new AcceleratorMenuItem(actions.editTransformAction);
            defaultTransformItem = new AcceleratorMenuItem(actions.defaultSelectedTransformAction);
            clearTransformItem = new AcceleratorMenuItem(actions.clearSelectedTransformAction);
        } else {
            editTransformItem = null;
            defaultTransformItem = null;
            clearTransformItem = null;
        }
    }

    /** Clears the actions of all menu items */
    @Override
    public void release() {
        // The actions of all items are cleared before the base class releases the menu; which
        // items exist follows the mode flags, so the null ones are skipped.
        editItem.setAction(null);
        removeItem.setAction(null);
        if (peakMode) {
            groupPeaksItem.setAction(null);
            optimizePeaksItem.setAction(null);
        }
        if (transformMode) {
            editTransformItem.setAction(null);
            defaultTransformItem.setAction(null);
            clearTransformItem.setAction(null);
        }
        super.release();
    }

    /** Adds menu items in order */
    @Override
    protected void onAfterPopulate(Component originator, Point location) {
        // always add first and second
        add(editItem);
        add(removeItem);

        if (peakMode) {
            // Separators split the peak items into groups: the first two edits, then grouping,
            // then optimizing.
            addSeparator();

            add(groupPeaksItem);

            addSeparator();
            add(optimizePeaksItem);
        }
        if (transformMode) {
            addSeparator();
            // The transform actions go into their own submenu placed at the end.
            JMenu alignMenu = new ColumnMenu(Messages.menuBarTransformWindowMenuName$);
            alignMenu.add(editTransformItem);
            alignMenu.add(defaultTransformItem);
            alignMenu.add(clearTransformItem);
            add(alignMenu);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPopulate(Component originator, Point location) {
        // not implemented
    }

    /** {@inheritDoc} */
    @Override
    protected void onBeforePopulate(Component originator, Point location) {
        // not implemented
    }

}
