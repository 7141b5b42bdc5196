package bratenia.ccma.b.interaction;

import bratenia.ccma.a.c.b.selection.RegionContextMenu;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.b.peakselect.SelectPpmRangeCommand;
import bratenia.ccma.compound2.SelectionController;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A region context menu with an extra item for selecting a region. Peak
 * compounds get one more item below it.
 */
final class RegionPopupMenu extends RegionContextMenu
{
    private final CustomizerController host;
    private final AcceleratorMenuItem selectRegionItem = new AcceleratorMenuItem(Messages.selectRegionSelectActionName$);
    private final AcceleratorMenuItem secondaryItem;
    private ActionListener selectRegionListener;

    /**
     * The host must be non-null; the super constructor receives it before the check runs.
     */
    RegionPopupMenu(CustomizerController host)
    {
        super(host);
        Preconditions.checkNotNull(host);
        this.host = host;
        this.secondaryItem = new AcceleratorMenuItem(host.getCustomizerActions().generateClusterAction);
        installListener();
    }

    @Override
    protected void onAfterPopulate(Component source, Point point)
    {
        super.onAfterPopulate(source, point);
        addSeparator();
        add(selectRegionItem);
        // Only peak compounds get the second separator and the secondary item.
        if (host.getCompoundNavigator().isPeakCompound())
        {
            addSeparator();
            add(secondaryItem);
        }
    }

    @Override
    public void release()
    {
        // Runs when the view is disposed (Axis.dispose), not before a show: detaches the
        // select-region handler.
        removeListener();
        super.release();
    }

    @Override
    protected void onPopulate(Component source, Point point)
    {
        SelectionController selection = host.getCompoundNavigator();
        Compound compound = selection.getCompound();
        // The item is enabled only with a compound selected and user input free, and stays
        // disabled for a compound with zero entries.
        boolean enable = compound != null && selection.isUserInputEnabled();
        if (compound != null && compound.size() == 0)
        {
            enable = false;
        }
        // The enabled state is set before the base class populates, so the item is already current
        // when onAfterPopulate adds it.
        selectRegionItem.setEnabled(enable);
        super.onPopulate(source, point);
    }

    private void installListener()
    {
        selectRegionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // Reacts only to events from the select-region item, even if this listener is
                // added elsewhere.
                if (event.getSource() == selectRegionItem)
                {
                    SelectPpmRangeCommand command = new SelectPpmRangeCommand(host);
                    host.getTaskRunner().execute(command);
                }
            }
        };
        selectRegionItem.addActionListener(selectRegionListener);
    }

    private void removeListener()
    {
        selectRegionItem.removeActionListener(selectRegionListener);
    }
}
