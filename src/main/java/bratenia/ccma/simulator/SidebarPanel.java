/*
 * Builds the simulator window's two side bars from three components: the controller's legend
 * panel, a SimPanel created here, and the controller's project panel. The constructor passes them
 * to initializeSideBars together with preference keys for the bar widths and panel choice. It then
 * gives both bars the same platform-dependent preferred size. dispose releases the SimPanel it
 * owns before the base class.
 */
package bratenia.ccma.simulator;

import bratenia.ccma.a.c.projectfiles.AbstractProjectPanel;
import bratenia.ccma.sidebar.SideBarPanel;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.j.definition.SimPanel;
import bratenia.util.OperatingSystem;

import com.google.common.collect.Maps;

import java.awt.Dimension;
import java.util.Map;

/**
 * SidebarPanel holds the side panel elements
 */
public final class SidebarPanel extends SideBarPanel
{
    /** Default widths, in pixels, per platform. */
    private static final Dimension sidebarSize;

    /**
     * Chosen once when the class loads: 325 on Linux, 300 on Mac and 290 on any other system, each
     * with a height of 0.
     */
    static
    {
        if (OperatingSystem.isLinux())
        {
            sidebarSize = new Dimension(325, 0);
        }
        else if (OperatingSystem.isMac())
        {
            sidebarSize = new Dimension(300, 0);
        }
        else
        {
            sidebarSize = new Dimension(290, 0);
        }
    }

    private final SimPanel sidebarContent;

    SidebarPanel(SimulatorController window)
    {
        super(window, "simulator.sidebar.width.left", "simulator.sidebar.width.right");

        // Created and owned here, so dispose must release it; the legend and project panels come
        // from the controller and are left to it.
        sidebarContent = new SimPanel(window);

        Map leftEntries = Maps.newHashMap();
        leftEntries.put(LegendPanel.SIDEBAR_SECTION, window.getSimLegendPanel());
        leftEntries.put(SimPanel.sideBarEntry, sidebarContent);
        leftEntries.put(AbstractProjectPanel.SIDE_BAR_ITEM, window.getProjectModel());
        // Each section constant in the raw map is keyed to its component, and each side's
        // preference key is followed by the section constant passed with it: SimPanel's for the
        // left, the legend's for the right.
        initializeSideBars(leftEntries, "simulator.sidebar.panel.left", SimPanel.sideBarEntry, "simulator.sidebar.panel.right", LegendPanel.SIDEBAR_SECTION);

        this.getLeftSideBar().setPreferredSize(sidebarSize);
        this.getRightSideBar().setPreferredSize(sidebarSize);
    }

    @Override
    public void dispose()
    {
        sidebarContent.dispose();
        super.dispose();
    }
}
