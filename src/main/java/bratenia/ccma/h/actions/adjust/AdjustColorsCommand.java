/*
 * Builds and runs undoable color edits on compound annotations in the profile. Static factories
 * turn a single key, a key-to-color map or the current selection into a map from each key to its
 * existing annotation with the color replaced, where null clears it. Each factory creates the
 * command and sets its undo and redo texts through getInt and getLong, choosing clear or change
 * and singular or plural wording. run applies the edit through the parent command and may then
 * offer, once, to show the color column. updateColorState and buildColorMap serve the color picker
 * and selection edits.
 */
package bratenia.ccma.h.actions.adjust;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.colorpicker.ColorPickerMenu;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.lrtable.LrColumn;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

public final class AdjustColorsCommand extends AnnotationEditCommand
{
    /**
     * Requires the graphics thread, a non-null key and a loaded profile. The map holds one entry,
     * so the texts are always singular. For a non-null value they repeat the constructor's
     * defaults; for null they switch to the clear wording.
     */
    public static AnnotationEditCommand createSingleColorCommand(ProfilerWindow profiler,
        final CompoundKey key, final Color value)
    {
        GraphicsThreads.checkGraphicsThread(true);
        Preconditions.checkNotNull(key);
        final ProfileSettings settings = profiler.getSettings();
        final MetaProfile metaProfile = settings.getProfile();
        Preconditions.checkNotNull(metaProfile);
        
        // invoke the color map command
        final Map/*<CompoundKey, Annotations>*/ oneEntry =
            ImmutableMap.of(key, metaProfile.getAnnotation(key).withColor(value));
        final AdjustColorsCommand command =
            new AdjustColorsCommand(profiler, oneEntry, /* redo = */ false, /* longDescription = */ false);
        
        // set the command text
        if (value == null)
        {
            command.getInt(ProfilerMessages.singular(ProfilerMessages.adjustColorUndoClearMenuName$));
            command.getLong(ProfilerMessages.singular(ProfilerMessages.adjustColorRedoClearMenuName$));
        }
        else
        {
            command.getInt(ProfilerMessages.singular(ProfilerMessages.adjustColorUndoChangeMenuName$));
            command.getLong(ProfilerMessages.singular(ProfilerMessages.adjustColorRedoChangeMenuName$));
        }
        return command;
    }
    
    /**
     * value must be non-null and non-empty, and a profile must be loaded. The built map has the
     * same keys as value, and plural wording is used when it holds more than one entry.
     */
    public static AnnotationEditCommand createColorMapCommand(ProfilerWindow profiler,
        final Map/*<CompoundKey, Color>*/ value)
    {
        GraphicsThreads.checkGraphicsThread(true);
        Preconditions.checkArgument((value != null) && !value.isEmpty());
        final ProfileSettings settings = profiler.getSettings();
        final MetaProfile metaProfile = settings.getProfile();
        Preconditions.checkNotNull(metaProfile);
        
        // build a map containing the new annotation for each compound that will be editing
        final Map/*<CompoundKey, Annotations>*/ map = Maps.newHashMapWithExpectedSize(value.size());
        
        // build the annotations
        boolean isClear = true;
        // isClear stays true only if every mapped color is null. For example, {A: red, B: null}
        // gives a plural change text, while {A: null} gives a singular clear text.
        Iterator keys = value.keySet().iterator();
        while (keys.hasNext())
        {
            CompoundKey key = (CompoundKey)keys.next();
            Color color = (Color)value.get(key);
            if (color != null)
            {
                isClear = false;
            }
            final Annotations replacement =
                metaProfile.getAnnotation(key).withColor(color);
            map.put(key, replacement);
        }
        
        // invoke the color map command
        final AdjustColorsCommand command =
            new AdjustColorsCommand(profiler, map, /* redo = */ false, /* longDescription = */ false);
        
        // build the command's display text
        final boolean plural = (map.size() != 1);
        if (isClear)
        {
            command.getInt(
                ProfilerMessages.pluralize(ProfilerMessages.adjustColorUndoClearMenuName$, plural));
            command.getLong(
                ProfilerMessages.pluralize(ProfilerMessages.adjustColorRedoClearMenuName$, plural));
        }
        else
        {
            command.getInt(
                ProfilerMessages.pluralize(ProfilerMessages.adjustColorUndoChangeMenuName$, plural));
            command.getLong(
                ProfilerMessages.pluralize(ProfilerMessages.adjustColorRedoChangeMenuName$, plural));
        }
        return command;
    }
    
    /**
     * Colors every selected compound; the selection must be non-null and non-empty and a profile
     * loaded. Plural wording follows the selection size, and a null color picks the clear texts.
     */
    public static AnnotationEditCommand createSelectedColorCommand(ProfilerWindow profiler,
        Color color)
    {
        GraphicsThreads.checkGraphicsThread(true);
        final ProfileSettings settings = profiler.getSettings();
        final Set selectedCompounds = settings.getSelectedCompounds();
        Preconditions.checkNotNull(selectedCompounds);
        Preconditions.checkArgument(!selectedCompounds.isEmpty());
        final MetaProfile metaProfile = settings.getProfile();
        Preconditions.checkNotNull(metaProfile);
        
        // build a map containing the new annotation for each compound that will be editing
        final Map/*<CompoundKey, Annotations>*/ map = buildColorMap(metaProfile, selectedCompounds, color);
        
        // invoke the color map command
        final AdjustColorsCommand command =
            new AdjustColorsCommand(profiler, map, /* redo = */ false, /* longDescription = */ false);
        
        // set the command text
        final boolean plural = (selectedCompounds.size() != 1);
        if (color == null)
        {
            command.getInt(
                ProfilerMessages.pluralize(ProfilerMessages.adjustColorUndoClearMenuName$, plural));
            command.getLong(
                ProfilerMessages.pluralize(ProfilerMessages.adjustColorRedoClearMenuName$, plural));
        }
        else
        {
            command.getInt(
                ProfilerMessages.pluralize(ProfilerMessages.adjustColorUndoChangeMenuName$, plural));
            command.getLong(
                ProfilerMessages.pluralize(ProfilerMessages.adjustColorRedoChangeMenuName$, plural));
        }
        return command;
    }

    /**
     * Clears the color of every selected compound and always uses the clear texts. The non-empty
     * selection is only asserted here, not checked with Preconditions.
     */
    public static AnnotationEditCommand createClearSelectedColorsCommand(ProfilerWindow profiler)
    {
        GraphicsThreads.checkGraphicsThread(true);
        final ProfileSettings settings = profiler.getSettings();
        final Set selectedCompounds = settings.getSelectedCompounds();
        assert !selectedCompounds.isEmpty();
        final MetaProfile metaProfile = settings.getProfile();
        Preconditions.checkNotNull(metaProfile);
        
        // build a map containing the new annotation for each compound that will be editing
        final Map map = buildColorMap(metaProfile, selectedCompounds, /* color = */ null);
        
        // invoke the color map command
        final AdjustColorsCommand command =
            new AdjustColorsCommand(profiler, map, /* redo = */ false, /* longDescription = */ false);
        
        // set the command text
        final boolean plural = (selectedCompounds.size() != 1);
        command.getInt(
            ProfilerMessages.pluralize(ProfilerMessages.adjustColorUndoClearMenuName$, plural));
        command.getLong(
            ProfilerMessages.pluralize(ProfilerMessages.adjustColorRedoClearMenuName$, plural));
        return command;
    }
    
    /**
     * Sets singular change texts as defaults; each factory overwrites them after construction.
     */
    protected AdjustColorsCommand(ProfilerWindow profiler,
        Map/*<CompoundKey, Annotations>*/ newValues, boolean redo, boolean longDescription)
    {
        super(profiler, newValues, redo, longDescription);
        getInt(ProfilerMessages.singular(ProfilerMessages.adjustColorUndoChangeMenuName$));
        getLong(ProfilerMessages.singular(ProfilerMessages.adjustColorRedoChangeMenuName$));
    }
    
    // over ride command to create copies of this command type
    @Override
    protected AnnotationEditCommand createCopy(ProfilerWindow target,
        Map/*<CompoundKey, Annotations>*/ annotations, boolean redoVariant, boolean longDesc)
    {
        // Returning this subclass keeps copies made by the parent, such as the inverse built in
        // getInverse, as color commands, so their run also goes through the override below.
        return new AdjustColorsCommand(target, annotations, redoVariant, longDesc);
    }
    
    // command override to do processing on the results
    @Override
    public void run()
    {
        // roll out the edit
        super.run();
        
        // try to introduce color if the command is not silent and the setting is set
        if (!isSilent() && Prefs.getBoolean("profiler.introduce.colors"))
        {
            // disable the introduction
            Prefs.setBoolean("profiler.introduce.colors", false);
            
            // make the column visible if it is not already and the user accepts
            ProfileTable table = getProfiler().getTableView();
            // The column counts as hidden when COLOR is not among the table's visible identifiers.
            // Only then is the prompt shown, and only a result of 0, JOptionPane's YES_OPTION
            // value, shows the column. The preference was already switched off above, so the offer
            // is made at most once, whether or not the column was hidden or the user agreed.
            final boolean isHidden =
                    !Iterables.contains(Arrays.asList(table.getVisibleIdentifiers()), LrColumn.COLOR);
            if (isHidden && LoggedOptionPane.confirmWithIcon(getProfiler().getMainFrame(),
                ProfilerMessages.printf(ProfilerMessages.adjustColorsIntroduceText$,
                    LrColumn.COLOR.getHeader(/* isModel = */ false)),
                ProfilerMessages.adjustColorsIntroduceTitle$,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                IconLoader.load("/graphics/icons/profiler/24x24/dialog.colors.png")) == 0)
            {
                table.showColumn(LrColumn.COLOR);
            }
        }
    }
    
    // HELPERS
    
    /**
     * update color related selected and recents in the color picker menu
     * @param settings current state of the profile settings
     * @param tool tool bar to update
     */
    public static void updateColorState(ProfileSettings settings, ColorPickerMenu tool)
    {
        final Set selectedCompounds = settings.getSelectedCompounds();
        final MetaProfile metaProfile = settings.getProfile();
        // With no profile loaded, the picker is reset to no selected color and an empty recent
        // set.
        if (metaProfile != null)
        {
            // update the selected color on the tool bar
            Set colors = Sets.newHashSet();
            // Collects the distinct colors of the selected compounds, stopping once two are seen,
            // and the picker shows a color only when exactly one was found. For example, red and
            // red give red, red and unassigned give none, and an empty selection gives none.
            Iterator compounds = selectedCompounds.iterator();
            while (compounds.hasNext())
            {
                Annotations next = metaProfile.getAnnotation((CompoundKey)compounds.next());
                // Null is kept, so a mix of colored and uncolored compounds counts as two values.
                colors.add(next.getColor()); // may add null
                if (colors.size() > 1)
                {
                    break;
                }
            }
            tool.setSelectedColor((colors.size() == 1) ? (Color)Iterables.get(colors, 0) : null);
            
            // update the recents on the tool bar
            Set/*<Color>*/ recents = Sets.newHashSet();
            // Recent colors are every non-null color assigned anywhere in the profile snapshot,
            // not only in the selection; the hash set removes repeats.
            Iterator annotations = metaProfile.snapshot().values().iterator();
            while (annotations.hasNext())
            {
                final Color nextColor = ((Annotations)annotations.next()).getColor();
                if (nextColor != null)
                {
                    recents.add(nextColor);
                }
            }
            tool.setRecentColors(recents);
        }
        else
        {
            tool.setSelectedColor((Color)null);
            tool.setRecentColors(new HashSet());
        }
    }
    
    /**
     * Maps each selected key to its current annotation with the given color, where null means
     * cleared; an empty selection gives an empty map. The two selection factories above build
     * their edits with it.
     */
    public static Map buildColorMap(final MetaProfile metaProfile,
        final Set/*<CompoundKey>*/ selectedCompounds, final Color color)
    {
        Preconditions.checkNotNull(metaProfile);
        Preconditions.checkNotNull(selectedCompounds);
        final Map/*<CompoundKey, Annotations>*/ map = Maps.newHashMap();
        Iterator compounds = selectedCompounds.iterator();
        while (compounds.hasNext())
        {
            final CompoundKey nextKey = (CompoundKey)compounds.next();
            final Annotations replacement = metaProfile.getAnnotation(nextKey).withColor(color);
            map.put(nextKey, replacement);
        }
        return map;
    }
    
    // INNER CLASS
    
    /** action that assigns a custom color to the selected compounds */
    public static class AssignColorsAction extends DelegatingAction
    {   
        public AssignColorsAction(ActionListener target)
        {
            super(target);
            name = ProfilerMessages.adjustColorsAssignActionName$;
            actionCommandKey = "assign-selected-colors-command";
            iconName = "/graphics/icons/profiler/24x24/custom.color.png";
            applyPending();
        }
    }
    
    /** action that removes any assigned color from the selected compounds */
    public static class ClearColorsAction extends DelegatingAction
    {   
        public ClearColorsAction(ActionListener target)
        {
            super(target);
            name = ProfilerMessages.adjustColorsClearActionName$;
            actionCommandKey = "clear-selected-colors-command";
            iconName = "/graphics/icons/profiler/24x24/clear.custom.color.png";
            applyPending();
        }
    }
}
