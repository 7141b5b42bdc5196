/*
 * Launch task that opens the simulator: the base ModuleLaunchTask receives ModuleId.SIMULATOR and
 * any launch arguments, then calls getWindowBounds for placement and createModule for the
 * instance, which is always a new SimulatorController. Bounds are read from their own preference
 * key, with SimulatorFrame.defaultSize as the default. SimulatorAction gives the launch its
 * localized name, tooltip, command key and icon.
 */
package bratenia.ccma.application.actions;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.PersistentFrame;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.simulator.SimulatorFrame;
import bratenia.ccma.swing.DelegatingAction;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

/**
 * Launch task for the simulator module, taking optional LaunchParams.
 */
public final class SimulatorWindow extends ModuleLaunchTask 
{
	// -------------------------------------------------------------------------
	public SimulatorWindow()
	{
		// Null means launching without arguments.
		this( null );
	}
	
	// -------------------------------------------------------------------------
	public SimulatorWindow( LaunchParams arguments )
	{
		super( ModuleId.SIMULATOR, arguments );
	}

	@Override
	protected Rectangle getWindowBounds()
	{
		Dimension defaultSize = SimulatorFrame.defaultSize;
		return PersistentFrame.boundsFor( "simulator.window.bounds", defaultSize );
	}
	
	protected FrameController createSimulatorModule()
	{
		return new SimulatorController();
	}
	
	public static class SimulatorAction extends DelegatingAction 
	{
		// -------------------------------------------------------------------------
		public SimulatorAction( ActionListener listener )
		{
			super( listener );
	
			// Both templates are filled with the simulator's display name.
			name = ActivationText.printf( ActivationText.startSimulatorActionName$, ModuleId.SIMULATOR.getModuleName() );
			description = ActivationText.printf( ActivationText.startSimulatorActionToolTip$, ModuleId.SIMULATOR.getModuleName() );
			actionCommandKey = "simulator-tool-action";
			iconName = "/graphics/icons/simulator/24x24/simulator.png";
			
			// Runs only after every field above has been assigned.
			applyPending();
		}
	}

	@Override
	protected LaunchedModule createModule() {
		// Delegates to createSimulatorModule, so each call gets its own controller.
		return createSimulatorModule();
	}			
}
