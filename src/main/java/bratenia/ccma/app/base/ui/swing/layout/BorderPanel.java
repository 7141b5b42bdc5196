package bratenia.ccma.app.base.ui.swing.layout;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * Creates a panel that uses a BorderLayout as its layout manager.
 */
public class BorderPanel
extends JPanel 
{

	/**
	 * Creates an instance with components placed in their respective places.
	 */
	public BorderPanel(Component center, Component north, Component east, Component south, Component west) 
	{
		// Null arguments are skipped, leaving that BorderLayout region empty.
		super(new BorderLayout());
		
		if (center != null) add(center, BorderLayout.CENTER);
		if (north != null) add(north, BorderLayout.NORTH);
		if (east  != null) add(east , BorderLayout.EAST );
		if (south != null) add(south, BorderLayout.SOUTH);
		if (west  != null) add(west , BorderLayout.WEST );
		
	}
	
}
