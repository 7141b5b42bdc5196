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

    private final JMenuItem showItem;
    private final JMenuItem deleteItem;
    private final JMenuItem editItem;
    private final JMenuItem duplicateItem;
    private final JMenuItem renameItem;
    private final JMenuItem lockItem;
    private final JMenuItem attachItem;
    private final JMenuItem detachItem;

    private final ProfilerColorPanel colorPanel;
    private final JMenuItem compactNavigatorItem;

    private final JMenuItem openItem;
    private final ProfilerWindow profilerWindow;
    private final boolean showPopup;

    public CompoundPopupMenu(ProfilerWindow window, boolean showPopup)
    {
        Preconditions.checkNotNull(window);

        profilerWindow = window;
        this.showPopup = showPopup;

        ActionEnabler registry = profilerWindow.getActionEnabler();

        openItem = new AcceleratorMenuItem(registry.autofitAction);
        deleteItem = new AcceleratorMenuItem(registry.starSelectedAction);
        renameItem = new AcceleratorMenuItem(registry.addPinAction);
        showItem = new AcceleratorMenuItem(registry.scaleConcentrationsAction);

        editItem = new AcceleratorMenuItem(registry.clearFitAction);
        duplicateItem = new AcceleratorMenuItem(registry.clearColorsAction);
        detachItem = new AcceleratorMenuItem(registry.unstarAction);
        attachItem = new AcceleratorMenuItem(registry.unpinAction);
        lockItem = new AcceleratorMenuItem(registry.resetCompoundAction);
        colorPanel = new ProfilerColorPanel(window);

        compactNavigatorItem = new AcceleratorMenuItem(registry.chooseColorsAction);
    }

    @Override
    public void release()
    {
        openItem.setAction(null);
        deleteItem.setAction(null);
        renameItem.setAction(null);
        showItem.setAction(null);

        editItem.setAction(null);
        duplicateItem.setAction(null);
        detachItem.setAction(null);
        attachItem.setAction(null);
        lockItem.setAction(null);

        if (colorPanel != null)
            colorPanel.setAction(null);
        compactNavigatorItem.setAction(null);
        colorPanel.relayout();

        super.release();
    }

    @Override
    protected void onAfterPopulate(Component component, Point point)
    {
        add(openItem);
        add(deleteItem);
        add(renameItem);
        add(OperatingSystem.isMac() ? compactNavigatorItem : colorPanel);
        add(showItem);

        ColumnMenu submenu = new ColumnMenu(
                ProfilerMessages.menuBarCompoundsMenuClearSubmenuName$);

        submenu.add(lockItem);
        submenu.addSeparator();
        submenu.add(editItem);
        submenu.add(duplicateItem);
        submenu.add(attachItem);
        submenu.add(detachItem);
        addSeparator();
        add(submenu);

        if (showPopup)
            super.onAfterPopulate(component, point);
    }

}
