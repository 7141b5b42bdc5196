/*
 * Sets up the Customizer's left and right sidebars from three panels: the navigator panel, a
 * region panel and the project model. Each is registered under its section id. Disposal detaches
 * the region panel before the base class cleans up.
 */
package bratenia.ccma.customizer;

import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.app.ui.refpanel.ReferencePanel;
import bratenia.ccma.a.c.projectfiles.AbstractProjectPanel;
import bratenia.ccma.sidebar.SideBarPanel;

import com.google.common.collect.Maps;

import java.util.Map;

/** Customizer sidebars controller */
public final class SidebarManager extends SideBarPanel {

    private final ReferencePanel panelAdapter;

    /** Constructs the sidebars controller
     * @param controller the Customizer controller
     */
    SidebarManager(CustomizerController controller) {
        // The two keys name the preference entries that hold the left and right sidebar widths.
        super(controller, "customizer.sidebar.width.left", "customizer.sidebar.width.right");
        panelAdapter = new RegionPanelController(controller);

        // Panels are keyed by section id, so initializeSideBars can resolve the ids passed for
        // each side to panels in this map.
        Map models = Maps.newHashMap();
        models.put(LegendPanel.SIDEBAR_SECTION, controller.getNavigatorPanel());
        models.put(ReferencePanel.SIDE_BAR_ENTRY, panelAdapter);
        models.put(AbstractProjectPanel.SIDE_BAR_ITEM, controller.getProjectModel());

        String left = "customizer.sidebar.panel.left";
        String right = "customizer.sidebar.panel.right";

        // Each side gets a preference key and a default section: the reference entry on the left
        // and the legend section on the right.
        initializeSideBars(models, left, ReferencePanel.SIDE_BAR_ENTRY, right, LegendPanel.SIDEBAR_SECTION);
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        // The region panel is owned here, so it is detached before the base disposal runs.
        panelAdapter.detach();
        super.dispose();
    }

}
