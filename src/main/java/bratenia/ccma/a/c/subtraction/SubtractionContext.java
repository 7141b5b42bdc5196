/*
 * Satisfies each OverlayContext accessor overridden here by returning one of three abstract
 * objects, so a subclass supplies only the state, the controller and the entry. The state serves
 * as stack slider, graph settings, document state, sidebar state and input controller. The
 * controller serves as overlay entries and spectrum view. The entry serves as overlay legend and
 * legend panel.
 */
package bratenia.ccma.a.c.subtraction;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.overlay2.OverlayContext;
import bratenia.ccma.overlay2.OverlayEntries;
import bratenia.ccma.overlay2.OverlayLegend;
import bratenia.ccma.overlay2.StackSlider;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.a.b.panel.LegendPanel;

/**
 * Provides access to the model, view, and panel instances for Subtraction objects.
 */
public abstract class SubtractionContext extends OverlayContext
{
    /** Creates a new context for the module {@code id}. */
    public SubtractionContext(final ModuleId id)
    {
        super(id);
    }

    /**
     * The accessors below cache nothing; each call reaches these getters anew.
     */
    public abstract SubtractionState getState();

    public abstract SubtractionController getController();

    public abstract SubtractionEntry getEntry();

    /**
     * No accessor here checks for null; whatever a getter returns is passed through unchanged.
     */
    @Override
    public OverlayEntries getOverlayEntries()
    {
        return getController();
    }

    @Override
    public OverlayLegend getOverlayModel()
    {
        return getEntry();
    }

    @Override
    public StackSlider getStackSlider()
    {
        return getState();
    }

    @Override
    public GraphSettings getGraphSettings()
    {
        return getState();
    }

    @Override
    public LegendPanel getLegendPanel()
    {
        return getEntry();
    }

    @Override
    public SpectrumView getSpectrumView()
    {
        return getController();
    }

    @Override
    public DocumentState getDocumentState()
    {
        return getState();
    }

    @Override
    public SidebarState getSidebarState()
    {
        return getState();
    }

    @Override
    public InputController getInputController()
    {
        return getState();
    }
}
