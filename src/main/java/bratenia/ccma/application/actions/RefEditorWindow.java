/*
 * Launch task for the reference editor, using ModuleId.REFEDITOR with optional arguments.
 * createModule builds a new RefEditor directly, with no separate factory method, and window bounds
 * come from their own preference key with no default size. RefEditorAction is the matching action,
 * with a localized name and tooltip, a command key and the library manager's icon.
 */
package bratenia.ccma.application.actions;

import bratenia.ccma.a.c.window.PersistentFrame;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.launcher.LaunchedModule;
import bratenia.ccma.application.launcher.ModuleLaunchTask;
import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.compound3.RefEditor;
import bratenia.ccma.swing.DelegatingAction;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

/**
 * Launch task for the reference editor, taking optional LaunchParams.
 */
public final class RefEditorWindow extends ModuleLaunchTask 
{
	// -------------------------------------------------------------------------
	public RefEditorWindow()
	{
		// Chains with null, meaning a launch without arguments.
		this( null );
	}
	
	// -------------------------------------------------------------------------
	public RefEditorWindow( LaunchParams arguments )
	{
		super( ModuleId.REFEDITOR, arguments );
	}

	@Override
	protected LaunchedModule createModule() 
	{
		return new RefEditor();
	}

	@Override
	protected Rectangle getWindowBounds() 
	{
		Dimension defaultSize = null;
		// Passes null as the default size.
		return PersistentFrame.boundsFor( "refeditor.window.bounds", defaultSize );
	}	
	
	public static class RefEditorAction extends DelegatingAction 
	{	
		// -------------------------------------------------------------------------
		public RefEditorAction( ActionListener listener )
		{
			super( listener );
	
			// Both templates are filled with the reference editor's display name.
			name = ActivationText.printf( ActivationText.startRefEditorActionName$, ModuleId.REFEDITOR.getModuleName() );
			description = ActivationText.printf( ActivationText.startRefEditorActionToolTip$, ModuleId.REFEDITOR.getModuleName() );
			actionCommandKey = "refeditor-command";
			iconName = "/graphics/icons/libman/24x24/libman.png";
			
			applyPending();
		}
	}
}
