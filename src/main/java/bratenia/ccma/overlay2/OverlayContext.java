/*
 * Abstract graph view for overlays whose subclasses supply four components: the actions, the stack
 * slider, the overlay legend model and the overlay entries. Every base-class accessor overridden
 * here returns one of these, so the StackSlider also serves as graph settings, document state,
 * sidebar state and input controller, and OverlayActions serves five roles. findMenuAction maps
 * four menu keys to newly created overlay commands and passes any other key to the base class.
 */
package bratenia.ccma.overlay2;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.graph.view.GraphActionBinder;
import bratenia.ccma.graph.view.GraphSettings;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.graph.view.SpectrumView;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.overlay.command.StackOverlaysTask;
import bratenia.ccma.overlay.command.ToggleStackSliderTask;
import bratenia.ccma.a.c.prefman.PrefManToolItem;
import bratenia.ccma.a.c.projectfiles.ProjectNavPanel;
import bratenia.ccma.sidebar.SidebarActionSet;
import bratenia.ccma.sidebar.SidebarState;
import bratenia.ccma.a.c.tutorial.HelpActions;
import bratenia.util.command.Command;

public abstract class OverlayContext extends GraphViewBase
{
    public OverlayContext(ModuleId moduleId)
    {
        super(moduleId);
    }

    public abstract OverlayActions getOverlayActions();

    // Overlay functionality
    public abstract StackSlider getStackSlider();
    public abstract OverlayLegend getOverlayModel();
    public abstract OverlayEntries getOverlayEntries();


    /**
     * A new command object is built on each lookup, so no command state carries over between menu
     * uses; the key is compared with equals, so a null key throws NullPointerException.
     */
    @Override protected Command findMenuAction(String actionKey)
    {
        Command result;
        if (actionKey.equals("add-overlays-command")) result = new OverlayAction(this);
        else if (actionKey.equals("remove-overlays-command")) result = new RemoveOverlaysCommand(this);
        else if (actionKey.equals("stack-overlays-command")) result = new StackOverlaysTask(this);
        else if (actionKey.equals("toggle-stack-slider-command")) result = new ToggleStackSliderTask(this);
        else result = super.findMenuAction(actionKey);
        return result;
    }
    /**
     * The subclass's StackSlider must therefore also be a DocumentState, SidebarState and
     * InputController, as these overrides require.
     */
    @Override public GraphSettings getGraphSettings() { return getStackSlider(); }
    @Override public LegendPanel getDataSet() { return getOverlayModel(); }
    @Override public SpectrumView getModel() { return getOverlayEntries(); }
    /**
     * One OverlayActions instance answers all five of these accessors.
     */
    @Override public GraphActionBinder getActionBinder() { return getOverlayActions(); }
    @Override public ProjectNavPanel getProjectNavPanel() { return getOverlayActions(); }
    @Override public DocumentState getDocumentState() { return getStackSlider(); }
    @Override public SidebarState getSidebarState() { return getStackSlider(); }
    @Override public SidebarActionSet getSidebarActions() { return getOverlayActions(); }
    @Override public PrefManToolItem getPrefManToolItem() { return getOverlayActions(); }
    @Override public HelpActions getHelpActions() { return getOverlayActions(); }
    @Override public InputController getInputController() { return getStackSlider(); }
}
