/*
 * Handles actions from the menu's custom item, swatch grid and clear item, all sharing one
 * ColorPickerMenu. The custom item opens a chooser dialog seeded with the current color, or black
 * when there is none, and passes it to a ColorChooserListener. Grid and clear actions update the
 * menu and notify its listeners only when the color actually changes.
 */
package bratenia.ccma.colorpicker;

import bratenia.ccma.dialog.ColorChooserDialog;
import bratenia.ccma.dialogs.CommonMessages;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ColorPickerActionListener implements ActionListener {
	final ColorPickerMenu menu;

	ColorPickerActionListener(ColorPickerMenu menu){
		this.menu = menu; // a shared ColorPickerMenu
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Read before any branch changes the selection, so each branch can compare against it and
		// skip notifying when nothing changed.
		Color oldDrawingColor = menu.getSelectedColor();

		if( source==menu.customItem ){ 
			Color oldColor = menu.selectedColor==null? ColorPickerMenu.defaultColor : menu.selectedColor;
			assert menu.ownerWindow!=null;
			ColorChooserDialog dialog = new ColorChooserDialog(menu.ownerWindow, CommonMessages.colorPickerChooserDialogTitle$, oldColor);
			dialog.setRecentColors(menu.recentColors);
			new ColorChooserListener(this, dialog, oldDrawingColor).start();
			
		} else if( source==menu.swatchGrid ){
			Color newColor = menu.swatchGrid.getSelectedColor();
			if (newColor!=null && !newColor.equals(oldDrawingColor) ) {
				menu.setSelectedColor(newColor);
				menu.fireActionPerformed();
			}
		} else if( source==menu.clearItem ){
			assert menu.nullAllowed;			
			if( oldDrawingColor!=null ){
				menu.setSelectedColor(null);
				menu.fireActionPerformed();
			}
		}
	}
}
