/*
 * Builds the profiler's left and right side bars from four panels taken from the window, each
 * stored under its section id. The superclass receives preference keys for the width of each side,
 * and initializeSideBars receives the panel map with a preference key and a section id for each
 * side.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.core.ui.compoundset.CompoundSetTable;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.app.ui.refpanel.ReferencePanel;
import bratenia.ccma.a.c.projectfiles.AbstractProjectPanel;
import bratenia.ccma.sidebar.SideBarPanel;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Side bars of the profiler window
 */
public final class SidebarWidthPersister extends SideBarPanel
{
    //--------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------

    /**
     * SidebarWidthPersister
     *
     * @param aOwner Parent window to use for persisting sidebar width.
     */
    SidebarWidthPersister(ProfilerWindow aOwner)
    {
        super(aOwner,
              "profiler.sidebar.width.left", "profiler.sidebar.width.right");
        // Raw map from section id to the window's panel; each side's section id passed below must
        // be one of these keys.
        Map panels = Maps.newHashMap();

        panels.put(LegendPanel.SIDEBAR_SECTION, aOwner.getProfilerLegend());
        panels.put(CompoundSetTable.sideBarTab, aOwner.getSelectionTable());
        panels.put(ReferencePanel.SIDE_BAR_ENTRY, aOwner.getCompoundController());
        panels.put(AbstractProjectPanel.SIDE_BAR_ITEM, aOwner.getProjectModel());

        initializeSideBars(
            panels, "profiler.sidebar.panel.left",
            LegendPanel.SIDEBAR_SECTION, "profiler.sidebar.panel.right",
            ReferencePanel.SIDE_BAR_ENTRY);
    }
}
