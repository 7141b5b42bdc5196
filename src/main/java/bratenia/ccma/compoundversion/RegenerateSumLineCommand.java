/*
 * Swaps the window's meta profile concentrations for a single fixed placeholder compound, then
 * queues a second change on the graphics thread that puts back the concentrations read before the
 * swap. Both changes are wrapped in a profile flag keyed by this class's name. The nested action
 * binds the command to a menu or toolbar entry through its listener.
 */
package bratenia.ccma.compoundversion;

import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.collect.Maps;

import java.awt.event.ActionListener;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

public final class RegenerateSumLineCommand extends SimpleCommand {
    
    private final ProfilerWindow context;
    
    public RegenerateSumLineCommand(ProfilerWindow context) {
        super(true, false);
        // A null window is rejected at construction, so run can use context without checking it.
        if (context == null) {
            throw new IllegalArgumentException();
        }
        this.context = context;
    }
    
    @Override
    public void run() {
        super.run();
        
        final MetaProfile profile = context.getProfileSettings().getMetaProfile();
        // The class name is the owner key for setFlag; every true it sets is followed by a false
        // under the same key.
        final String owner = this.getClass().getName();
        if (profile != null) {
            try {
                // Apply a temporary placeholder compound, then restore the original concentrations later on the graphics thread.
                final SortedMap<CompoundKey,Concentration> original = profile.getConcentrations();
                final Map<CompoundKey,Concentration> updates = Maps.newHashMap();
                updates.put(new CompoundKey(new UUID(1227L, 1337L), 1337L, true, "regen sumline compound"), Concentration.of(1.337));
                profile.setFlag(owner, true);
                profile.setConcentrations(updates);
                profile.setFlag(owner, false);
                // The restore is queued rather than run here, so it happens only after this method
                // has applied the placeholder.
                GraphicsThreads.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            profile.setFlag(owner, true);
                            profile.setConcentrations(original);
                        } finally {
                            profile.setFlag(owner, false);
                        }
                    }
                });
            } finally {
                // Clears the flag even if an exception is thrown before the restore is queued.
                profile.setFlag(owner, false);
            }
        }
    }
    
    public static class RegenerateSumLineAction extends DelegatingAction {
        public RegenerateSumLineAction(ActionListener listener) {
            super(listener);
            name = ProfilerMessages.regenerateSumLineActionName$;
            actionCommandKey = "regenerate-sumline-command";
            iconName = "/graphics/icons/common/24x24/debug.red.png";
            applyPending();
        }
    }

}
