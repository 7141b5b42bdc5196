/*
 * Swing action that submits an AddModeToggle to the owner's host, but only while the owner's
 * controller reports adding mode and a peak compound.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.b.toggle.AddModeToggle;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RunAction extends AbstractAction
{
	@Override
	public void actionPerformed( final ActionEvent e )
	{
		if ( this.owner.controller.isAddingMode() && this.owner.controller.isPeakCompound() )
		{
			this.owner.tool.host.submit( new AddModeToggle( this.owner.tool.host ), true );
		}
	}

	RunAction( final AdderState owner )
	{
		super();
		this.owner = owner;
	}

	final AdderState owner;
}
