package bratenia.ccma.profiler.cache.actions.adjust;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

/**
 * Resets the selected compounds: clears their color, concentrations and transforms, annotations
 * and member flag in the meta profile. The snapshots taken while clearing are what the inverse
 * restores.
 */
public final class ClearSelectedCompounds extends SimpleCommand
{
    private final ProfilerWindow profiler;
    private final List keys;
    /** Snapshots taken by a clearing run, or the ones to restore for the inverse. */
    private final List snapshots;
    /** True for the inverse, which restores the snapshots instead of clearing. */
    private final boolean restore;

    public static ClearSelectedCompounds create(ProfilerWindow profiler)
    {
        Preconditions.checkNotNull(profiler);
        // The selection is copied now, so later selection changes do not alter which compounds
        // this command and its inverses act on.
        return new ClearSelectedCompounds(profiler,
            ImmutableList.copyOf(profiler.getSettings().getSelectedCompounds()), Lists.newArrayList(), false, false);
    }

    private ClearSelectedCompounds(ProfilerWindow profiler, List keys, List snapshots, boolean restore,
        boolean longDescription)
    {
        // Tracked in undo. The long-description flag flips with each inverse.
        super(/* graphicsSafe = */ true, /* trackInUndo = */ true, longDescription);
        this.profiler = profiler;
        this.keys = keys;
        this.snapshots = snapshots;
        this.restore = restore;
        getInt(ProfilerMessages.resetCompoundUndoMenuName$);
        getLong(ProfilerMessages.resetCompoundRedoMenuName$);
    }

    @Override
    public void run()
    {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);

        ProfileSettings settings = profiler.getSettings();
        MetaProfile meta = settings.getMetaProfile();
        // A missing meta profile fails here with NullPointerException before anything is cleared.
        Preconditions.checkNotNull(meta);

        if (!restore)
        {
            // Emptied first so a redo does not append to the snapshots of an earlier run.
            snapshots.clear();
            for (Iterator it = keys.iterator(); it.hasNext();)
            {
                // A compound that is not active gives no snapshot and is left as it is.
                Object snapshot = meta.snapshot((CompoundKey)it.next());
                if (snapshot != null)
                {
                    snapshots.add(snapshot);
                }
            }
        }
        else
        {
            for (Iterator it = snapshots.iterator(); it.hasNext();)
            {
                meta.restore(it.next());
            }
        }

        // With no snapshots taken or restored (empty selection, or no active compound), the run is
        // silent and the settings stay clean.
        if (snapshots.isEmpty())
        {
            setSilent(true);
        }
        else
        {
            settings.setDirty(true);
        }
    }

    @Override
    public Command getInverse()
    {
        // The inverse restores what this run cleared; its own inverse clears the same compounds.
        return new ClearSelectedCompounds(profiler, keys, restore ? Lists.newArrayList() : Lists.newArrayList(snapshots),
            !restore, !isUseLongDescription());
    }

    /** action that resets the selected compounds */
    public static class ResetCompoundAction extends DelegatingAction
    {
        public ResetCompoundAction(ActionListener target)
        {
            super(target);
            name = ProfilerMessages.resetCompoundActionName$;
            actionCommandKey = "clear-selected-compounds-command";
            acceleratorKey = GuiUtils.getKeyStroke(ProfilerMessages.resetCompoundActionHotkey$);
            iconName = "/graphics/icons/profiler/24x24/reset.compound.png";
            applyPending();
        }
    }
}
