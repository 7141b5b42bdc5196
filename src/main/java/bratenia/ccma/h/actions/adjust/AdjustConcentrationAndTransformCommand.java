/*
 * Runs a concentration adjustment and a selection drag as one undoable step: run checks the
 * graphics thread, then runs the concentration part before the transform part. Merging hands each
 * part to its matching subcommand, so a later combined, concentration-only or drag-only command
 * can fold into this one. The inverse is a new combined command built from both parts' inverses.
 */
package bratenia.ccma.h.actions.adjust;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;

import com.google.common.base.Preconditions;

/**
 * <code>AdjustConcentrationAndTransformCommand</code><br>
 * This command combines a <code>ConcentrationAdjust</code> and a
 * <code>SelectionDrag</code> into a single command.
 */
public final class AdjustConcentrationAndTransformCommand extends SimpleCommand
{
    /**
     * Kept only so getInverse can pass it to the new combined command.
     */
    private final ProfilerWindow profiler;
    private final ConcentrationAdjust concentrationCommand;
    private final SelectionDrag transformCommand;
    
    public AdjustConcentrationAndTransformCommand(ProfilerWindow profiler,
        ConcentrationAdjust concentrationCommand, SelectionDrag transformCommand)
    {
        this(profiler, concentrationCommand, transformCommand, false);
    }
    
    private AdjustConcentrationAndTransformCommand(ProfilerWindow profiler,
        ConcentrationAdjust newConcentrations, SelectionDrag transform, boolean longDescription)
    {
        // Absorb and log are both on. The undo and redo texts are set through getInt and getLong
        // before the parts are stored.
        super(/* absorb = */ true, /* log = */ true, longDescription);
        Preconditions.checkNotNull(profiler);
        Preconditions.checkNotNull(newConcentrations);
        Preconditions.checkNotNull(transform);
        getInt(ProfilerMessages.adjustConcAndXformUndoMenuName$);
        getLong(ProfilerMessages.adjustConcAndXformRedoMenuName$);

        // store copies of the references
        this.profiler = profiler;
        concentrationCommand = newConcentrations;
        transformCommand = transform;
    }
    
    @Override
    public void run()
    {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);
        concentrationCommand.run();
        transformCommand.run();
    }
    
    @Override
    public boolean mergeWith(Command target)
    {
        boolean merged = false;
        
        // if the other command is a combined command as well, 
        if (target instanceof AdjustConcentrationAndTransformCommand)
        {
            AdjustConcentrationAndTransformCommand other = (AdjustConcentrationAndTransformCommand)target;
            
            // merge the two
            boolean mergedAdjust = concentrationCommand.mergeWith(other.concentrationCommand);
            boolean mergedTransform = transformCommand.mergeWith(other.transformCommand);
            // Both parts' mergeWith are called before the results are compared, so each has
            // already tried to absorb its counterpart by the time a mismatch throws.
            if (mergedAdjust != mergedTransform)
            {
                throw new IllegalStateException("both absorb, or neither do");
            }
            merged = mergedAdjust;
        }
        else if (target instanceof ConcentrationAdjust)
        {
            ConcentrationAdjust other = (ConcentrationAdjust)target;
            merged = concentrationCommand.mergeWith(other);
        }
        else if (target instanceof SelectionDrag)
        {
            SelectionDrag other = (SelectionDrag)target;
            merged = transformCommand.mergeWith(other);
        }
        // Any other command type leaves this false. A lone part merges only into the matching
        // subcommand, leaving the other one unchanged.
        return merged;
    }
        
    /**
     * get the reverse of this command
     * @return the reverse of this command
     */
    @Override
    public Command getInverse()
    {
        // The casts rely on each part's getInverse returning its own type. The long-description
        // flag is flipped, as AnnotationEditCommand also does for its inverse.
        Command reverse = null;
        
        // invert our subcommands and create a new one for them
        reverse = new AdjustConcentrationAndTransformCommand(profiler,
            (ConcentrationAdjust)concentrationCommand.getInverse(),
            (SelectionDrag)transformCommand.getInverse(),
            !isUseLongDescription());
        
        return reverse;
    }
}
