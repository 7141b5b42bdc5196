package bratenia.ccma.simulator;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.panel.EntryRegistry;
import bratenia.ccma.a.b.panel.LabelStyle;
import bratenia.ccma.a.b.panel.LegendAction;
import bratenia.ccma.a.b.panel.LegendPanel;
import bratenia.ccma.a.b.panel.LegendCategory;
import bratenia.ccma.a.b.panel.LegendEntry;
import bratenia.ccma.a.c.subtraction.FileBoundTracker;
import bratenia.ccma.a.c.subtraction.SubtractionContext;
import bratenia.ccma.a.c.subtraction.SubtractionEntry;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.Strings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.SortedSet;

/**
 * Handles the creation and management of the Legend Panel for the simulator
 *
 */
public final class SimLegendPanel extends SubtractionEntry
{
    /** The group of entries belonging to the Simulator module. */
    public static final LegendCategory SIMULATOR_CATEGORY = new LegendCategory(
            Strings.format(CommonMessages.legendModuleCategoryName$, new Object[]{ModuleId.SIMULATOR.getModuleName()}),
            0,
            LegendCategory.SortOrder.ORDER_ADDED);

    /**
     * The id of the simline entry.
     */
    private int simLineId;

    /**
     * The id of the selection line entry.
     */
    private int selectionLineId;


    /**
     * Listens for changes to the simulation model in order to update the legend.
     */
    private StateListener selectionListener;

    /** The project. */
    private final SimulatorController project;

    /** Whether the legend needs updating or not. */
    private boolean legendDirty = true;

    /** Updates the subtraction indices from the file state and the selection. */
    private final FileBoundTracker visibilityHandler;

    /**
     * Constructs a new SimLegendPanel.
     * 
     * @param project
     */
    public SimLegendPanel(SimulatorController project)
    {
        // The superclass is built before the null check, so a null project fails inside super
        // rather than in checkNotNull.
        super(project);

        Preconditions.checkNotNull(project);
        this.project = project;

        // builds the legend entries on the graphics thread
        GraphicsThreads.runOnGraphicsThread(new Runnable()
        {
            // Deferred to the graphics thread, so the entry ids stay unset until this runs; code
            // reading simLineId or selectionLineId before then sees 0.
            public void run()
            {
                updateButtons();
            }
        });
        
        // Created after the deferred entry build is queued; its callbacks read the simline id,
        // which is only valid once updateButtons has run.
        this.visibilityHandler = new SimLineVisibility(project);

        // Listeners are registered in the constructor, so dispose must be called to remove them
        // from the simulation model.
        registerListeners();
    }

    /**
     * Updates the buttons in the legend panel.
     */
    private void updateButtons()
    {
        SimLegendPanel legend = this;
        LegendCategory cat = SIMULATOR_CATEGORY;
        LegendAction[] catActions = new LegendAction[0];
        // An empty array gives the simulator category no category-level actions.
        addCategoryActions(cat, catActions);
                
        // The simline starts visible or hidden according to the stored preference; its colour
        // comes from the named colour preference.
        simLineId = addEntry(new LabelStyle(
            SimulatorMessages.legendSimLineLabel$,
            "", true,
            Prefs.getBoolean("simulator.show.simline"),
            false,
            "simulator.color.simline"), SIMULATOR_CATEGORY);

        LegendAction[] a={new LegendPanel.ColorAction(legend, simLineId),
            new LegendPanel.SelectAction(legend, simLineId)}; 


        // The simline gets colour and select actions; unlike the selection line it has no hide
        // action.
        addEntryActions(simLineId, a);

        // adds the subtraction entry here
        addSubtractionEntry(SIMULATOR_CATEGORY, 
                    "simulator.show.subline", 
                            "simulator.color.subline");

        // The selection line always starts visible, regardless of preferences.
        selectionLineId = addEntry(new LabelStyle(SimulatorMessages.legendSelectionLineLabel$,
                "", true, true, false,
                        "simulator.color.selectline"), SIMULATOR_CATEGORY);

        LegendAction[] b={new LegendPanel.ColorAction(legend, selectionLineId),
                new LegendPanel.HideAction(legend, selectionLineId)};

        addEntryActions(selectionLineId, b);
        
        // Registers the overlay line colour so it takes part in colour handling even though it has
        // no legend entry.
        setColorName("simulator.color.overlaylines");

        // updates the legend upon building of buttons
        updateLegend();
    }

    @Override
    public void dispose()
    {
        // Listeners are removed before the tracker is released and before the superclass tears
        // down the legend, so no callback runs against a disposed panel.
        unregisterListeners();
        visibilityHandler.release();
        super.dispose();
    }
    
    @Override
    protected void onUserInput()
    {
        super.onUserInput();
        
        // Disabled whenever no spin system exists, even if the superclass would enable it.
        boolean validSim = project.getSimulationModel().getSpinSystem() != null;
        setEnabled(isEnabled() && validSim);
    }

    @Override
    protected boolean handleEntryAction(LegendEntry entry, int id, String action)
    {
        boolean handled;
        // Only visibility changes on the selection line are consumed here; every other action
        // falls through to the superclass.
        if (isSelectionLine(id) && "legend.changed.visibilty".equals(action))
        {
            // clear the selected definitions when the selection line visibility changes
            project.getSimulationModel().setSelectedDefs((Set) null);
            handled = true;
        }
        else
        {
            handled = super.handleEntryAction(entry, id, action);
        }
        return handled;
    }

    @Override
    protected Set getUsedColors()
    {
        EntryRegistry state = getLegendState();
        // ImmutableSet drops duplicates, so entries sharing a colour count once; a null colour
        // from the registry makes this throw.
        return ImmutableSet.of(
                state.getEntryColor(getSimLineId()),
                state.getEntryColor(getEntryIndex()),
                state.getEntryColor(getSelectionLineId()));
    }

    /**
     * Registers state listeners to update the legend when selection changes occur.
     */
    private void registerListeners()
    {
        selectionListener = new StateListener()
        {

            public void onStateChanged(ObservableState source, String property)
            {
                onSelectionChanged();
            }
        };

        Simulator sim = project.getSimulationModel();
        // All three properties funnel into one handler that coalesces updates, so a burst of
        // changes causes a single refresh.
        sim.addPropertyListener(selectionListener, "sel_defs");
        sim.addPropertyListener(selectionListener, "spctrum");
        sim.addPropertyListener(selectionListener, "sim");
    }

    private void unregisterListeners()
    {
        Simulator sim = project.getSimulationModel();
        // Removes the listener from every property it was registered for.
        sim.removeListener(selectionListener);
    }

    /**
     * Marks the legend as dirty when a selection change occurs at the module state. Legend reset is queued when dirty
     * in order to reduce the number of legend updates.
     */
    private void onSelectionChanged()
    {
        // Must run on the graphics thread; the dirty flag is not synchronised and relies on
        // single-thread access.
        GraphicsThreads.checkGraphicsThread(true);
        
        this.legendDirty = true;
        // Ensure that updates after a selection change happen at the same time.
        GraphicsThreads.invokeLater(new Runnable()
        {
            public void run()
            {
                // Several queued runnables may arrive; only the first one after a change sees the
                // flag set, so later ones do nothing.
                if (legendDirty)
                {
                    updateLegend();
                    legendDirty = false;
                }
            }
        });
    }

    /**
     * Updates the states of legend actions when a change to the module occurs.
     */
    private void updateLegend()
    {
        EntryRegistry legend = getLegendState();

        Simulator sim = project.getSimulationModel();
        ValidatedSpinModel spinSys = sim.getSpinSystem();
        // Without a spin system both entries are disabled and their descriptions are left as they
        // were.
        if (spinSys != null)
        {
            // spin system has been created
            legend.setEntryEnabled(getSimLineId(), true);

            String description = SimulatorMessages.printf(SimulatorMessages.legendSimLineDescriptionText$,
                    spinSys.getSpinCount(-1));
            legend.setEntryDescription(getSimLineId(), description);

            // update the selection description
            {
            	// The selection entry is enabled only while at least one definition is selected.
            	boolean defSelected = sim.getSelectedDefs().size() > 0;
                legend.setEntryEnabled(getSelectionLineId(), defSelected);
                
                SortedSet selDefs = sim.getSelectedDefs();
                int size = selDefs.size();
                final String msg;
                // One selected definition is named directly; zero or several use the plural form
                // with the count, so an empty selection reads as a count of 0.
                if (size == 1)
                {
                    msg = SimulatorMessages.printf(SimulatorMessages.singular(SimulatorMessages.legendSelectionLineDescriptionText$),
                            selDefs.first());
                }
                else
                {
                    msg = SimulatorMessages.printf(SimulatorMessages.plural(SimulatorMessages.legendSelectionLineDescriptionText$),
                            size);
                }
                legend.setEntryDescription(getSelectionLineId(), msg);
            }

        }
        else
        {
            // no spin system has been created
            legend.setEntryEnabled(getSimLineId(), false);
            legend.setEntryEnabled(getSelectionLineId(), false);
        }

        // Re-applies the enabled state, which also depends on the spin system being present.
        onUserInput();
    }


    /**
     * Returns the id of the simline entry.
     */
    public int getSimLineId()
    {
        return simLineId;
    }

    /**
     * Returns the id of the selection line entry.
     */
    public int getSelectionLineId()
    {
        return selectionLineId;
    }
    

    public boolean isSelectionLine(int id)
    {
        return selectionLineId == id;
    }
    
    /**
     * Keeps the subtraction state in step with the file and selection: the simline is subtracted
     * from the selected entry.
     */
    private class SimLineVisibility extends FileBoundTracker
    {
        public SimLineVisibility(SimulatorController window)
        {
            super(window);
        }

        @Override
        public void onFileChanged(boolean hasFile)
        {
            // The subtrahend is the simline while a file is present.
            SubtractionContext ctx = getModel();
            if(hasFile)
            {
                // Uses the simline entry id as the subtrahend, so this must run after the legend
                // entries have been built.
                ctx.getState().setSubtrahendIndex(getSimLineId());
            }
            else
            {
                // -99999 is the value stored when there is no subtrahend.
                ctx.getState().setSubtrahendIndex(-99999);
            }
        }

        @Override
        public void onSelectionChanged(Integer newSelection)
        {
            SubtractionContext ctx = getModel();
            if (newSelection == null)
            {
                // The same -99999 value is stored when nothing is selected.
                ctx.getState().setMinuendIndex(-99999);
            }
            else
            {
                ctx.getState().setMinuendIndex(newSelection.intValue());
            }
        }
    }
}
