/*
 * Builds the profiler's compound popup menu from actions owned by the window's ActionEnabler. The
 * constructor wraps each action in an AcceleratorMenuItem once. Each population adds the fit,
 * star, pin, color and scale items, then places the reset and clear actions in a submenu after a
 * separator. The superclass's own population runs only when the menu was built with showPopup.
 * release unbinds every item from its action and releases the color panel before the superclass
 * releases itself.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.a.b.columns.CopyCellMenu;
import bratenia.util.OperatingSystem;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JMenuItem;

/**
 * Popup menu showing compound actions for the profiler.
 */
@SuppressWarnings("serial")
public final class CompoundPopupMenu extends CopyCellMenu
{

    private final JMenuItem scaleConcentrationsItem;
    private final JMenuItem starSelectedItem;
    private final JMenuItem clearFitItem;
    private final JMenuItem clearColorsItem;
    private final JMenuItem addPinItem;
    private final JMenuItem resetCompoundItem;
    private final JMenuItem unpinItem;
    private final JMenuItem unstarItem;

    private final ProfilerColorPanel colorPanel;
    private final JMenuItem chooseColorsItem;

    private final JMenuItem autofitItem;
    private final ProfilerWindow profilerWindow;
    private final boolean showPopup;

    /**
     * window must be non-null because its ActionEnabler supplies every action bound below;
     * showPopup is kept only to decide later whether the superclass adds its items.
     */
    public CompoundPopupMenu(ProfilerWindow window, boolean showPopup)
    {
        Preconditions.checkNotNull(window);

        profilerWindow = window;
        this.showPopup = showPopup;

        // Each item is bound to an action held by the window's enabler, so its enabled state and
        // text follow that shared action rather than anything in this menu.
        ActionEnabler registry = profilerWindow.getActionEnabler();

        autofitItem = new AcceleratorMenuItem(registry.autofitAction);
        starSelectedItem = new AcceleratorMenuItem(registry.starSelectedAction);
        addPinItem = new AcceleratorMenuItem(registry.addPinAction);
        scaleConcentrationsItem = new AcceleratorMenuItem(registry.scaleConcentrationsAction);

        clearFitItem = new AcceleratorMenuItem(registry.clearFitAction);
        clearColorsItem = new AcceleratorMenuItem(registry.clearColorsAction);
        unstarItem = new AcceleratorMenuItem(registry.unstarAction);
        unpinItem = new AcceleratorMenuItem(registry.unpinAction);
        resetCompoundItem = new AcceleratorMenuItem(registry.resetCompoundAction);
        // The color panel is built on every platform, although onAfterPopulate adds it only when
        // OperatingSystem.isMac() is false.
        colorPanel = new ProfilerColorPanel(window);

        chooseColorsItem = new AcceleratorMenuItem(registry.chooseColorsAction);
    }

    @Override
    public void release()
    {
        // Setting each action to null unbinds the items from the window's shared actions, so those
        // actions stop referring to this menu once it is released.
        autofitItem.setAction(null);
        starSelectedItem.setAction(null);
        addPinItem.setAction(null);
        scaleConcentrationsItem.setAction(null);

        clearFitItem.setAction(null);
        clearColorsItem.setAction(null);
        unstarItem.setAction(null);
        unpinItem.setAction(null);
        resetCompoundItem.setAction(null);

        if (colorPanel != null)
            colorPanel.setAction(null);
        chooseColorsItem.setAction(null);
        colorPanel.release();

        // The superclass is released last, after every item and the color panel have been unbound.
        super.release();
    }

    @Override
    protected void onAfterPopulate(Component component, Point point)
    {
        add(autofitItem);
        add(starSelectedItem);
        add(addPinItem);
        // Exactly one color control is added: the chooseColors item on Mac and the inline color
        // panel on other platforms.
        add(OperatingSystem.isMac() ? chooseColorsItem : colorPanel);
        add(scaleConcentrationsItem);

        // A new submenu is created on each population, while its items are the same instances
        // built in the constructor.
        ColumnMenu submenu = new ColumnMenu(
                ProfilerMessages.menuBarCompoundsMenuClearSubmenuName$);

        submenu.add(resetCompoundItem);
        submenu.addSeparator();
        submenu.add(clearFitItem);
        submenu.add(clearColorsItem);
        submenu.add(unpinItem);
        submenu.add(unstarItem);
        addSeparator();
        add(submenu);

        // With showPopup false, only the compound items are added and the superclass's population
        // step is skipped.
        if (showPopup)
            super.onAfterPopulate(component, point);
    }

}
