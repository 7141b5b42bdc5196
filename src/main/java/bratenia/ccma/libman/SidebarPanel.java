/*
 * Library manager sidebar: passes the width preference keys and pairs the set table tab and the
 * reference entry with their components. The left panel key goes with the set table tab and the
 * right panel key with the reference entry. dispose() detaches the reference panel before the base
 * disposal.
 */
package bratenia.ccma.libman;

import bratenia.ccma.sidebar.SideBarPanel;
import bratenia.ccma.core.ui.compoundset.CompoundSetTable;
import bratenia.ccma.app.ui.refpanel.ReferencePanel;

import com.google.common.collect.Maps;

import java.util.Map;

@SuppressWarnings("serial")
public final class SidebarPanel extends SideBarPanel
{
    private final ReferencePanel selectedCompPanel;

    SidebarPanel(final LibmanModule libMan)
    {
        super(libMan, "libman.sidebar.width.left", "libman.sidebar.width.right");

        selectedCompPanel = new SelectedCompPanel(libMan);

        // Maps each sidebar tab id to the component it shows.
        Map subPanels = Maps.newHashMap();
        subPanels.put(CompoundSetTable.sideBarTab, libMan.getSetTable());
        subPanels.put(ReferencePanel.SIDE_BAR_ENTRY, selectedCompPanel);

        this.initializeSideBars(subPanels, "libman.sidebar.panel.left", CompoundSetTable.sideBarTab, "libman.sidebar.panel.right", ReferencePanel.SIDE_BAR_ENTRY);
    }

    @Override
    public void dispose()
    {
        // allow cleanup, listener's removal, etc
        selectedCompPanel.detach();

        super.dispose();
    }
}
