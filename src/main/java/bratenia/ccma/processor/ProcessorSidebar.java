package bratenia.ccma.processor;

import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.a.c.projectfiles.AbstractProjectPanel;
import bratenia.ccma.sidebar.SideBarPanel;
import bratenia.ccma.effecthistory.HistoryPanel;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Side bar panel for Processor.
 */
public final class ProcessorSidebar extends SideBarPanel {

    /**
     * The sidebar is fixed to three panels: history and project files can be chosen on the left,
     * and the legend on the right.
     */
    private final Processor processor;
    private final HistoryPanel detailsPanel;

    /**
     * Constructs this sidebar for the given processor.
     * @param arguments the owning processor
     * @param detailsPanel the history panel shown in the left side bar
     */
    ProcessorSidebar(Processor arguments, HistoryPanel detailsPanel) {

        // These preference keys store the width of each side bar between sessions.
        super(arguments, "processor.sidebar.width.left", "processor.sidebar.width.right");

        Preconditions.checkNotNull(detailsPanel);

        this.processor = arguments;
        this.detailsPanel = detailsPanel;

        Map modulePanels = Maps.newHashMap();
        modulePanels.put(HistoryPanel.SIDEBAR_ITEM, this.detailsPanel);
        modulePanels.put(LegendPanel.SIDEBAR_SECTION, processor.getLegendPanel());
        modulePanels.put(AbstractProjectPanel.SIDE_BAR_ITEM, arguments.getProjectModel());

        // The history panel is the default on the left and the legend on the right, and the keys
        // passed here must match keys in modulePanels.
        this.initializeSideBars(modulePanels, "processor.sidebar.panel.left", HistoryPanel.SIDEBAR_ITEM,
                                "processor.sidebar.panel.right", LegendPanel.SIDEBAR_SECTION);
    }

    /**
     * Disposes the history panel before the side bar itself.
     */
    @Override
    public void dispose() {

        // The history panel is passed in by the caller but disposed here, so the caller must not
        // dispose it a second time.
        this.detailsPanel.release();
        super.dispose();
    }
}
