/*
 * Launch task that opens the profiler: the base ModuleLaunchTask receives ModuleId.PROFILER and
 * any launch arguments, takes frame placement from getWindowBounds and the module from
 * createModule. The module is the profiler package's own ProfilerWindow class, named in full
 * because it shares this class's simple name. ProfilerAction supplies the action's localized name,
 * tooltip, command key and icon.
 */
package bratenia.ccma.application.actions;

import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.a.c.window.PersistentFrame;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.profiler.ProfilerFrame;
import bratenia.ccma.swing.DelegatingAction;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

/**
 * Launch task for the profiler module, taking optional LaunchParams.
 */
public final class ProfilerWindow extends ModuleLaunchTask 
{
	// -------------------------------------------------------------------------
	public ProfilerWindow()
	{
		// Null arguments mean a plain launch without parameters.
		this( null );
	}

	// -------------------------------------------------------------------------
	public ProfilerWindow( LaunchParams arguments )
	{
		super( ModuleId.PROFILER, arguments );
	}

	@Override
	protected Rectangle getWindowBounds() 
	{
		Dimension defaultSize = ProfilerFrame.defaultSize;
		// Saved bounds live under this key, and ProfilerFrame.defaultSize is passed as the default
		// size.
		return PersistentFrame.boundsFor( "profiler.window.bounds", defaultSize );
	}		

	protected FrameController createProfilerModule()
	{
		return new bratenia.ccma.profiler.ProfilerWindow();
	}
	
	public static class ProfilerAction extends DelegatingAction 
	{
		// -------------------------------------------------------------------------
		public ProfilerAction( ActionListener listener )
		{
			super( listener );
	
			// The name and tooltip templates both get the profiler's display name.
			name = ActivationText.printf( ActivationText.startProfilerActionName$, ModuleId.PROFILER.getModuleName() );
			description = ActivationText.printf( ActivationText.startProfilerActionToolTip$, ModuleId.PROFILER.getModuleName() );
			actionCommandKey = "profiler-tool-action";
			iconName = "/graphics/icons/profiler/24x24/profiler.png";
			
			applyPending();
		}
	}

	@Override
	protected LaunchedModule createModule() {
		// Delegates to createProfilerModule, so each call builds a new profiler window.
		return createProfilerModule();
	}
}
