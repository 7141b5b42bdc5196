package bratenia.ccma.h.actions.adjust;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.dialogs.ErrorDialogs;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

/**
 * Undoable edit of per-compound annotations. When redo is true, run snapshots the whole profile
 * and then replaces every annotation. When redo is false, run sets only the listed keys and
 * records their previous values. The inverse swaps the old and new maps.
 */
public class AnnotationEditCommand extends SimpleCommand
{
    private final ProfilerWindow profiler;
    private final Map/*<CompoundKey, Annotations>*/ newValues = Maps.newHashMap();
    private final Map/*<CompoundKey, Annotations>*/ oldValues = Maps.newHashMap();
    private final boolean redo;
    
    protected AnnotationEditCommand(ProfilerWindow profiler,
            Map/*<CompoundKey, Annotations>*/ newValues,
            boolean redo, boolean longDescription)
    {        
        super(/* absorb = */ true, /* log = */ true, longDescription);
        Preconditions.checkNotNull(profiler);
        Preconditions.checkNotNull(newValues);
        this.profiler = profiler;
        this.redo = redo;
        
        // copy using the annotation default in case of nulls
        Iterator keys = newValues.keySet().iterator();
        while (keys.hasNext())
        {
            CompoundKey key = (CompoundKey)keys.next();
            assert key != null;
            Annotations value = (Annotations)newValues.get(key);
            if (value == null)
            {
                value = Annotations.DEFAULT;
            }
            this.newValues.put(key, value);
        }
    }
    
    protected AnnotationEditCommand createCopy(ProfilerWindow target,
            Map/*<CompoundKey, Annotations>*/ annotations,
            boolean redoVariant, boolean longDesc)
    {
        return new AnnotationEditCommand(target, annotations, redoVariant, longDesc);
    }
    
    protected final ProfilerWindow getProfiler()
    {
        return profiler;
    }
    
    @Override
    public void run()
    {
        super.run();
        GraphicsThreads.checkGraphicsThread(true);
        
        // flag the profile while editing more than one entry
        ProfileSettings settings = profiler.getSettings();
        MetaProfile metaProfile = settings.getProfile();
        Preconditions.checkNotNull(metaProfile);
        // The flag marks multi-entry edits while they are in progress. The finally block always
        // clears it, even after an out-of-memory error.
        if (newValues.size() > 1)
        {
            metaProfile.setFlag(AnnotationEditCommand.class.getName(), true);
        }
        
        try
        {
            // update annotations
            if (redo)
            {
                applyNewValues();
            }
            else
            {
                restoreOldValues();
            }
        }
        catch (OutOfMemoryError ooe)
        {
            Log.logWithCause("Out of memory while modifying annotations:", ooe);
            profiler.getTaskRunner().getUndoHistory().snapshot();
            setSilent(true);
            
            ErrorDialogs.showError(profiler,
                CommonMessages.outOfMemoryDialogText$,
                CommonMessages.outOfMemoryDialogTitleText$, true);
        }
        finally
        {       
            // clear the flag
            metaProfile.setFlag(AnnotationEditCommand.class.getName(), false);
        }
        
        // nop out the command if the old and new values are the same
        if (oldValues.equals(newValues))
        {
            setSilent(true);
        }
        else
        {
            settings.setModified(true);
        }
    }
    
    private void applyNewValues()
    {
        GraphicsThreads.checkGraphicsThread(true);
        ProfileSettings settings = profiler.getSettings();
        MetaProfile metaProfile = settings.getProfile();
        Preconditions.checkNotNull(metaProfile);
    
        // record the old values for this command
        assert newValues != null;
        // Here oldValues captures the entire profile, not just the edited keys, so undoing
        // restores every entry.
        oldValues.putAll(metaProfile.snapshot());
                
        // push the annotations into the profile
        metaProfile.setAllAnnotations(newValues);
        
        // verify that the metaprofile now holds as many entries as the new annotations
        assert metaProfile.entryCount() == newValues.size();
    }
    
    private void restoreOldValues()
    {
        GraphicsThreads.checkGraphicsThread(true);
        ProfileSettings settings = profiler.getSettings();
        MetaProfile metaProfile = settings.getProfile();
        Preconditions.checkNotNull(metaProfile);
        
        // record each old value and push the new annotation into the profile
        Iterator keys = newValues.keySet().iterator();
        // Records each key's prior annotation into oldValues, which the inverse then uses as its
        // new values.
        while (keys.hasNext())
        {
            final CompoundKey key = (CompoundKey)keys.next();
            Annotations value = metaProfile.getAnnotation(key);
            oldValues.put(key, value);
            metaProfile.setAnnotation(key, (Annotations)newValues.get(key));
        }
    }
        
    // COMMAND INTERFACE
    
    @Override
    public Command getInverse()
    {
        // reconstruct the command with the old values as the new ones,
        // toggling the long description setting
        AnnotationEditCommand command
            = createCopy(profiler, oldValues, redo, !isUseLongDescription());
        // The copy's text is taken from this command so that undo and redo labels stay consistent
        // across inversions.
        command.getInt(getLongDescription());
        command.getLong(getShortDescription());
        return command;
    }
}
