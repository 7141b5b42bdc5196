/*
 * Pops up a radio menu for choosing a QuickFilterField's filter type. The constructor copies the
 * field's types and builds one radio item per type in the same order, so the two lists stay
 * index-aligned and each lookup maps an entry of one to the other by position. Choosing an item
 * maps the selected button back to its type and sends each registered listener an ActionEvent
 * whose source is that type. Showing the menu first selects the item for the field's current type.
 */
package bratenia.ccma.a.b.i.quickfilter;

import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.ccma.ui.popup.RadioMenuItem;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JRadioButtonMenuItem;

final class FilterTypeMenu extends PopupMenuBase {

    /**
     * A set, so adding the same listener twice keeps one copy, and notification order is not
     * defined.
     */
    private final Set listeners = Sets.newHashSet();
    private final QuickFilterField field;
    private final ArrayList filterTypes = Lists.newArrayList();
    private final ArrayList menuItems = Lists.newArrayList();
    private ActionListener actionListener;

    FilterTypeMenu(QuickFilterField field) {
        // Sanity check...
        if (null == field) {
            throw new IllegalArgumentException("received null field");
        }
        
        this.field = field;
        
        // Gather the legal FilterTypes for this field...
        this.filterTypes.addAll(field.getFilterTypes());
        
        // initialize needs filterTypes filled first, since it creates one item per entry.
        initialize();
    }
    
    @Override
    public void release() {
        // Detaches the shared listener from each item and forgets all registered listeners before
        // the base release.
        for (JRadioButtonMenuItem menuItem : (ArrayList<JRadioButtonMenuItem>) menuItems) {
            menuItem.removeActionListener(actionListener);
        }
        
        this.listeners.clear();
        
        super.release();
    }
    
    /**
     * Displays the <code>FilterTypeMenu</code> at position <code>x,y</code> in the coordinate space of the
     * component <code>invoker</code>, with the field's current filter type selected.
     * 
     */
    @Override
    public void show(Component invoker, int x, int y) {
        // The field's type must be in filterTypes, otherwise indexOf gives -1 and get throws;
        // setFilterType accepts only listed types, so this holds once the field is built.
        JRadioButtonMenuItem menuItem = menuItemFor(field.getFilterType());
        menuItem.setSelected(true);

        super.show(invoker, x, y);
    }
    
    public void addActionListener(ActionListener actionListener) {
        if (actionListener != null) {
            listeners.add(actionListener);
        }
    }

    public void removeActionListener(ActionListener actionListener) {
        if (actionListener != null) {
            listeners.remove(actionListener);
        }
    }
    
    @Override
    protected void onAfterPopulate(Component invoker, Point pt) {
        // Adds the items built in initialize, in type order, rather than creating new ones.
        for (FilterType filterType : (ArrayList<FilterType>) filterTypes) {
            JRadioButtonMenuItem menuItem = menuItemFor(filterType);
            
            add(menuItem);
        }
    }

    @Override
    protected void onPopulate(Component invoker, Point pt) {}

    @Override
    protected void onBeforePopulate(Component invoker, Point pt) {}

    private void initialize() {
        ExclusiveButtonGroup bg = new ExclusiveButtonGroup();
        // Kept in a field so release can detach this same listener later.
        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                FilterType filterType = filterTypeFor(bg.getSelectedButton());

                notifyListeners(filterType); 
            }
        };

        bg.addActionListener(actionListener);
        
        // Create a menu item for each FilterType, all in the same button group...
        menuItems.clear();
        for (FilterType filterType : (ArrayList<FilterType>) filterTypes) {
            JRadioButtonMenuItem menuItem = new RadioMenuItem(filterType.getLabel());
            menuItems.add(menuItem);

            bg.add(menuItem);
        }
    }
    
    private JRadioButtonMenuItem menuItemFor(FilterType filterType) {
        // Relies on FilterType.equals comparing classes, so any instance of a listed type finds
        // its item.
        int index = filterTypes.indexOf(filterType);

        return (JRadioButtonMenuItem) menuItems.get(index);
    }

    private FilterType filterTypeFor(AbstractButton abstractButton) {
        int menuBarIndex = menuItems.indexOf(abstractButton);
        
        return (FilterType) filterTypes.get(menuBarIndex);
    }

    private void notifyListeners(FilterType filterType) {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            ActionListener listener = (ActionListener) iterator.next();
            // The id -1 and empty command carry nothing; QuickFilterField reads only the source,
            // the chosen type.
            ActionEvent event = new ActionEvent(filterType, -1, "");

            listener.actionPerformed(event);
        }
    }
}
