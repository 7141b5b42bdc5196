/*
 * Builds the coupling list's right-click menu after the base population step. In order it adds the
 * add, edit and remove items, then a separator, uncouple, another separator, and finally a group
 * item. Each item wraps an action from the owner's SimulatorActions, so behaviour and accelerators
 * come from those actions, and only the labels are set here.
 */
package bratenia.ccma.j.definition;

import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.simulator.SimulatorActions;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;

import java.awt.Component;
import java.awt.Point;

/**
 * Right-click menu for an item in the coupling list.
 */
class ModifierPopupMenu extends PopupMenuBase
{
    final SimulatorController owner;
    
    public ModifierPopupMenu(SimulatorController owner)
    {
        if(owner == null) 
        {
            throw new IllegalArgumentException();
        }
        
        this.owner = owner;
    }

    @Override
    protected void onAfterPopulate(Component invoker, Point location)
    {
        // The base population runs first, so these items follow whatever the base class adds.
        super.onAfterPopulate(invoker, location);
        SimulatorActions fileSetter = owner.getSimulatorActions();
        
        // Add
        AcceleratorMenuItem addItem = new AcceleratorMenuItem(fileSetter.addJModifierAction);
        String addTemplate = SimulatorMessages.jModifierListPopupAddJModifierText$;
        addItem.setText(addTemplate);
        add(addItem);
        
        // Edit
        AcceleratorMenuItem editItem = new AcceleratorMenuItem(fileSetter.editJModifierAction);
        String editString = SimulatorMessages.jModifierListPopupEditJModifierText$;
        editItem.setText(editString);
        add(editItem);
        
        // Remove
        AcceleratorMenuItem removeItem = new AcceleratorMenuItem(fileSetter.removeJModifierAction);
        String removeString = SimulatorMessages.jModifierListPopupRemoveJModifierText$;
        removeItem.setText(removeString);
        add(removeItem);
        
        addSeparator();
        
        // Uncouple
        AcceleratorMenuItem uncoupleItem = new AcceleratorMenuItem(fileSetter.uncoupleJModifierAction);
        String uncoupleString = SimulatorMessages.jModifierListPopupUncoupleJModifierText$;
        uncoupleItem.setText(uncoupleString);
        add(uncoupleItem);
        
        addSeparator();
        
        // Group or ungroup, depending on the action's current name
        AcceleratorMenuItem groupItem = new AcceleratorMenuItem(fileSetter.groupJModifierAction);
        String groupText;
        // The names are compared by reference, so the ungroup label appears only when the action's
        // name is that same constant string object; otherwise the group label is used.
        if(fileSetter.groupJModifierAction.getActionName() == SimulatorMessages.ungroupJModifierActionName$) 
        {
            groupText = SimulatorMessages.jModifierListPopupUngroupJModifierText$;
        }
        else 
        {
            groupText = SimulatorMessages.jModifierListPopupGroupJModifierText$;
        }
        groupItem.setText(groupText);
        add(groupItem);
    }
    
}
