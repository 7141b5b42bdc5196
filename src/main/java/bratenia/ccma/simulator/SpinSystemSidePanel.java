package bratenia.ccma.simulator;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.graph.mirror.ZoomBoxTool;
import bratenia.ccma.overlay2.OverlayWatcher;
import bratenia.ccma.j.coupling.CacheListener;
import bratenia.ccma.j.coupling.Simulator;

/**
 * Side panel holding the spin system list.
 *
 */
final class SpinSystemSidePanel extends OverlayWatcher
{
    private final SimulatorController project;

    private StateListener spinsysListener;
    private ZoomBoxTool spinSystemList;
    private CacheListener spinsysModelListener;

    /** Constructor. */
    public SpinSystemSidePanel(SimulatorController project)
    {
        // Layout and listeners are set up in the constructor after super, so the base panel is
        // ready first.
        super(project);
        this.project = project;

        this.initMirror();        
        this.attachListeners();
    }

    @Override
    public void initMirror()
    {
        super.initMirror();
        // Puts the mirror on drawing layer 10, below the spin system list.
        this.getMirror().setLayer(10);

        this.spinSystemList = new ZoomBoxTool(this);
        // Puts the list on drawing layer 90, above the mirror.
        this.spinSystemList.setLayer(90);

        this.addItem(spinSystemList);
    }

    @Override
    public void dispose()
    {
        // Listeners are removed first so no refresh is queued for a list that is being disposed.
        this.detachListeners();
        super.dispose();
        
        this.spinSystemList.dispose();
    }

    private void attachListeners()
    {
        // Removing any earlier registration first keeps a repeat call from adding the listeners
        // twice; on the first call both fields are still null.
        this.detachListeners();
        
        Simulator sim = project.getSimulationModel();
        spinsysListener = new StateListener()
        {
            public void onStateChanged(ObservableState source, String id)
            {
                // Any spin system, selection or simulation change schedules a mirror update,
                // which then redraws the list.
                getMirror().scheduleUpdate(false);
            }
        };

        sim.addPropertyListener(spinsysListener, "spinsys");
        sim.addPropertyListener(spinsysListener, "sel_defs");
        sim.addPropertyListener(spinsysListener, "sim");
        
        spinsysModelListener = new CacheListener()
        {
            public void onInvalidated(int index)
            {
                getMirror().scheduleUpdate(false);
            }

            public void onInvalidatedAll()
            {
                getMirror().scheduleUpdate(false);
            }
        };
        
        // Cache invalidations on the spin tracker also schedule an update, whether one index or
        // all of them is invalidated.
        sim.getSpinTracker().addListener(spinsysModelListener);
    }
    
    private void detachListeners()
    {
        Simulator sim = project.getSimulationModel();
        sim.removeListener(spinsysListener);
        sim.getSpinTracker().removeListener(spinsysModelListener);
    }
}
