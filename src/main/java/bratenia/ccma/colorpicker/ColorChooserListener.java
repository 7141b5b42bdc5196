/*
 * Runs the color chooser dialog as a BackgroundWorker task. computeResult shows the dialog and
 * returns its value as a Color, or null when cancelled. applyResult hands that result to
 * onColorChosen, which updates the shared menu and notifies its listeners.
 */
package bratenia.ccma.colorpicker;

import bratenia.ccma.dialog.ColorChooserDialog;
import bratenia.util.command.BackgroundWorker;

import java.awt.Color;

class ColorChooserListener extends BackgroundWorker {
	final ColorChooserDialog dialog;
	final Color initialColor;
	final ColorPickerActionListener owner;
	
	ColorChooserListener( ColorPickerActionListener owner, ColorChooserDialog dialog, Color initialColor ){ 
		this.owner = owner;
		this.dialog = dialog;
		this.initialColor = initialColor;
	}
	
	public Color getResult(){	
		dialog.show();
		if( !dialog.isCancelled() ){ 
			return Color.class.cast(dialog.getValue());
		}
		return null;
	}
	
	public void onColorChosen( Color c ){
		// fire this event only when changing a current color to a different color
		if (c!=null && !c.equals(initialColor)) {
			owner.menu.setSelectedColor(c);
			owner.menu.fireActionPerformed();
		}
	}

	@Override
	public void applyResult(Object result) {
		onColorChosen(Color.class.cast(result)); 
	}
	
	@Override
	public Object computeResult() {
		return getResult();
	}
	
}
