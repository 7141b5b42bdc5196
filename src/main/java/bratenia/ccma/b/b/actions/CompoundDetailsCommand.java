/*
 * Replaces the navigator's current compound with a new one and records the old one so the change
 * can be undone. The new compound is either chosen in the details dialog or passed in. run takes
 * an operation lock named after the class around all of its work and releases it in a finally
 * block. Before the swap it copies the active compound into snapshot. getInverse builds a command
 * that sets that snapshot back without the dialog, and that command takes its own snapshot of the
 * compound it replaces.
 */
package bratenia.ccma.b.b.actions;

import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.compound.details.CompoundDetailsDialog;
import bratenia.ccma.compound2.SelectionController;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

import java.awt.event.ActionListener;

public final class CompoundDetailsCommand extends SimpleCommand {
    private final CustomizerController document;
    private final boolean reuseMode;
    /**
     * Null until the dialog supplies a compound on the first run; later reruns reuse it without
     * opening the dialog again.
     */
    private AbstractCompound compound = null;
    /**
     * Copy of the replaced compound, taken in run, so getInverse needs a prior run that was not
     * cancelled.
     */
    private AbstractCompound snapshot = null;

    /**
     * With no compound given, run opens the dialog, here with reuse on.
     */
    public CompoundDetailsCommand(CustomizerController document) {
        this(document, null, true, false);
    }

    public CompoundDetailsCommand(CustomizerController document, boolean reuse) {
        this(document, null, reuse, false);
    }

    public CompoundDetailsCommand(CustomizerController document, AbstractCompound compound) {
        this(document, compound, false, false);
    }

    private CompoundDetailsCommand(CustomizerController document, AbstractCompound compound, 
                                   boolean reuse, boolean useLongDescription) {
        super(false, true, useLongDescription);
        Preconditions.checkNotNull(document);

        getInt(Messages.compoundDetailsUndoMenuName$);
        getLong(Messages.compoundDetailsRedoMenuName$);
        this.document = document;
        this.compound = compound;
        this.reuseMode = reuse;
    }

    @Override
    public void run() {
        super.run();
        GraphicsThreads.checkGraphicsThread(false);
        // beginOperation and endOperation receive the same key, the class name, so the two calls
        // pair up.
        final String lock = getClass().getName();
        
        final SelectionController selection = document.getCompoundNavigator();
        
        try {
            selection.beginOperation(lock);
            
            if (compound == null) {
                CompoundDetailsDialog dlg = new CompoundDetailsDialog(document, reuseMode);
                dlg.show();
                // Cancelling the dialog marks the run silent, which skips the swap below and
                // leaves snapshot unset.
                if (dlg.isCancelled()) 
                    setSilent(true);
                else {
                    compound = (AbstractCompound) dlg.getValue();
                     
                    // a compound with a name other than the default no longer forces the details
                    if (!GuiUtils.safeEquals(Compound.defaultName, compound.getName())) 
                        selection.setForceDetails(false);
                }
            }
            
            if (!isSilent()) {
                assert compound != null;
            
                AbstractCompound active = selection.getCompound();
                assert active != null;
            
                // The copy uses the concrete class's copy constructor, so any active compound that
                // is not a peak compound is treated as a region compound.
                if (active.isPeak())
                    snapshot = new PeakCompound((PeakCompound) active);
                else
                    snapshot = new RegionCompound((RegionCompound) active);

                selection.setCompound(compound);
                selection.setModified(true);
            }
        }
        finally {
            selection.endOperation(lock);
        }
    }

    @Override
    public Command getInverse() {
        assert snapshot != null;
        // The inverse gets the snapshot as its compound, so it never shows the dialog.
        return new CompoundDetailsCommand(document, snapshot, reuseMode, !isUseLongDescription());
    }
    
    /** Action wrapper for the compound details command */
    public static class CompoundDetailsAction extends DelegatingAction {
        public CompoundDetailsAction(ActionListener delegate) {
            super(delegate);
            name = Messages.compoundDetailsActionName$;
            actionCommandKey = "compound-details-command";
            iconName = "/graphics/icons/customizer/24x24/compound.details.png";
            applyPending();
        }
    }
}
