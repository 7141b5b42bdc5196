/*
 * Selects every compound the profiler table currently shows, replacing the profile settings'
 * selection with the set of compounds behind the table's view rows.
 */
package bratenia.ccma.h.actions;

import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.lrtable.LrTableModel;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.util.Set;

public final class SelectAllCompoundsCommand extends SimpleCommand
{
    private final ProfilerWindow profiler;
        
    public SelectAllCompoundsCommand(ProfilerWindow profiler)
    {
        super(/* absorb = */ true, /* log = */ false);
        Preconditions.checkNotNull(profiler);
        this.profiler = profiler;
    }

    @Override
    public void run()
    {
        super.run();
        // The table and the selection are read and written below, so the graphics-thread check
        // comes before either.
        GraphicsThreads.checkGraphicsThread(true);
        
        // grab the table and its model
        ProfileTable table = profiler.getTableView();
        LrTableModel tableModel = (LrTableModel)table.getModel();

        // select everything
        Set itemsToSelect = Sets.newHashSet();
        // Only view rows are walked, so rows hidden by the filter stay unselected. Each view index
        // is mapped to its model index before the compound is looked up, and the hash set drops
        // duplicates. An empty view gives an empty set, not null.
        for (int i = 0, end = table.getRowCount(); i < end; i++)
        {
            itemsToSelect.add(tableModel.compoundAt(table.convertRowIndexToModel(i)));
        }
        profiler.getSettings().setSelectedCompounds(itemsToSelect);
    }

    // INNER CLASSES
    
    /** the action that causes this command to run */
    public static class SelectAllCompoundsAction extends DelegatingAction
    {   
        public SelectAllCompoundsAction(ActionListener target)
        {
            super(target);
            name = ProfilerMessages.selectAllActionName$;
            actionCommandKey = "select-all-compounds-command";
            // The hot key comes from the message bundle and is turned into a key stroke by
            // GuiUtils.
            acceleratorKey = GuiUtils.getKeyStroke(ProfilerMessages.selectAllActionHotKey$);
            iconName = "/graphics/icons/common/24x24/select.all.png";
            applyPending();
        }
    }
}
