/*
 * Builds a popup menu for one graph view, filling it from that graph's action binder. The
 * after-populate hook appends the select, export and clear actions, while the before-populate and
 * populate hooks add nothing. The constructor rejects a null graph, because every population reads
 * its actions through it.
 */
package bratenia.ccma.graph.view;

import bratenia.ccma.ui.popup.PopupMenuBase;

import java.awt.Component;
import java.awt.Point;

public class OverviewPanel extends PopupMenuBase {

    private final GraphViewBase graph;

    public OverviewPanel(GraphViewBase graph) {
        if (graph == null) throw new IllegalArgumentException();
        this.graph = graph;

        initialize();
    }

    @Override
    public void release() {
        // Called when the menu is released, ahead of the superclass release.
        initRegions();

        super.release();
    }

    private void initialize() {

    }

    private void initRegions() {
    }

    @Override
    protected void onBeforePopulate(Component component, Point location) {
        // Do nothing.
    }

    @Override
    protected void onAfterPopulate(Component component, Point location) {
        // Add popup menu options.
        GraphActionBinder actions = graph.getActionBinder();
        // Menu entries appear in this order: select, export, then clear.
        add(actions.selectAction);
        add(actions.exportAction);
        add(actions.clearAction);
    }

    @Override
    protected void onPopulate(Component component, Point location) {
    }
}
