/*
 * Undoable command that sets the starred state in compound annotations, for one compound or for
 * all selected compounds. Each factory maps keys to annotations copied with the wanted starred
 * state, builds the command with no snapshot and the short description, and then passes the undo
 * text to getInt and the redo text to getLong. AnnotationEditCommand does the applying and
 * reverting. run adds a one-time offer, controlled by a preference, to show the starred column.
 */
package bratenia.ccma.h.actions.adjust;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.lrtable.LrColumn;
import bratenia.ccma.lrtable.ProfileTable;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

public final class StarAdjust extends AnnotationEditCommand {

    // ----- Factories -----

    public static AnnotationEditCommand createForCompound(ProfilerWindow profiler, CompoundKey key, boolean star) {
        // Only this key is edited; its other annotation fields come from its current annotation
        // through withStarred.
        Preconditions.checkNotNull(key);

        MetaProfile annotations = profiler.getProfileSettings().getMetaProfile();
        Preconditions.checkNotNull(annotations);

        Annotations annotation = annotations.getAnnotation(key).withStarred(star);
        StarAdjust sa = new StarAdjust(profiler, ImmutableMap.of(key, annotation), false, false);

        // star true is labelled as adding a star and false as unstarring, in the singular form
        // because only one compound is involved.
        if (star) {
            sa.getInt(ProfilerMessages.singular(ProfilerMessages.adjustStarsUndoAddStarMenuName$));
            sa.getLong(ProfilerMessages.singular(ProfilerMessages.adjustStarsRedoAddStarMenuName$));
        } else {
            sa.getInt(ProfilerMessages.singular(ProfilerMessages.adjustStarsUndoUnstarMenuName$));
            sa.getLong(ProfilerMessages.singular(ProfilerMessages.adjustStarsRedoUnstarMenuName$));
        }

        return sa;
    }

    public static AnnotationEditCommand createStarSelected(ProfilerWindow profiler) {
        ProfileSettings settings = profiler.getProfileSettings();

        MetaProfile annotations = settings.getMetaProfile();
        Preconditions.checkNotNull(annotations);

        // Never create a star command that applies to no compounds
        Set keys = settings.getSelectedCompounds();
        // An empty selection makes checkState throw IllegalStateException rather than return a
        // command.
        Preconditions.checkState(!keys.isEmpty());

        // Every selected key gets an entry, including keys that are already starred.
        Map stars = starMap(annotations, keys, true);

        StarAdjust sa = new StarAdjust(profiler, stars, false, false);

        // Exactly one key gives the singular menu text; any other count gives the plural.
        boolean plural = keys.size() != 1;
        sa.getInt(ProfilerMessages.pluralize(ProfilerMessages.adjustStarsUndoAddStarMenuName$, plural));
        sa.getLong(ProfilerMessages.pluralize(ProfilerMessages.adjustStarsRedoAddStarMenuName$, plural));

        return sa;
    }

    public static AnnotationEditCommand createUnstarSelected(ProfilerWindow profiler) {
        ProfileSettings settings = profiler.getProfileSettings();

        MetaProfile annotations = settings.getMetaProfile();
        Preconditions.checkNotNull(annotations);

        // Never create a star command that applies to no compounds
        Set keys = settings.getSelectedCompounds();
        Preconditions.checkState(!keys.isEmpty());

        Map stars = starMap(annotations, keys, false);

        StarAdjust sa = new StarAdjust(profiler, stars, false, false);

        boolean plural = keys.size() != 1;
        sa.getInt(ProfilerMessages.pluralize(ProfilerMessages.adjustStarsUndoUnstarMenuName$, plural));
        sa.getLong(ProfilerMessages.pluralize(ProfilerMessages.adjustStarsRedoUnstarMenuName$, plural));

        return sa;
    }

    // ----- Construction -----

    protected StarAdjust(ProfilerWindow profiler, Map annotations, boolean useSnapshot, boolean useLongDescription) {
        // Unlike PinAdjust, no default menu texts are set here, so only the factories provide
        // them.
        super(profiler, annotations, useSnapshot, useLongDescription);
    }

    @Override
    protected AnnotationEditCommand createCopy(ProfilerWindow profiler, Map annotations, boolean useSnapshot,
            boolean useLongDescription) {
        // Copies made through this hook remain StarAdjust, so their run keeps the starred-column
        // offer.
        return new StarAdjust(profiler, annotations, useSnapshot, useLongDescription);
    }

    @Override
    public void run() {
        super.run();

        // The offer is only considered when the command changed something and the preference is
        // still true.
        if (!isSilent() && Prefs.getBoolean("profiler.introduce.stars")) {
            // The preference is cleared before the dialog is shown, so the offer is made at most
            // once, even when it is declined.
            Prefs.setBoolean("profiler.introduce.stars", false);

            ProfileTable table = getProfiler().getTableView();
            // The dialog is shown only when the starred column is not visible, and a Yes answer
            // shows that column.
            if (!Iterables.contains(Arrays.asList(table.getVisibleIdentifiers()), LrColumn.STARRED)) {
                if (LoggedOptionPane.confirmWithIcon(getProfiler().getMainFrame(), ProfilerMessages.printf(
                        ProfilerMessages.adjustStarsIntroduceText$, LrColumn.STARRED.getHeader(false)),
                        ProfilerMessages.adjustStarsIntroduceTitle$, JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, IconLoader.load("/graphics/icons/profiler/24x24/dialog.star.png")) == JOptionPane.YES_OPTION) {
                    table.showColumn(LrColumn.STARRED);
                }
            }
        }
    }

    // ----- Utility -----

    public static Map starMap(MetaProfile annotations, Set keys, boolean isStarred) {
        // Maps each key to its current annotation with only the starred value replaced; an empty
        // key set gives an empty map.
        Preconditions.checkNotNull(annotations);
        Preconditions.checkNotNull(keys);

        Map stars = Maps.newHashMap();

        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            CompoundKey key = (CompoundKey) iter.next();

            Annotations annotation = annotations.getAnnotation(key);
            stars.put(key, annotation.withStarred(isStarred));
        }

        return stars;
    }

    // ----- Actions -----

    public static class StarSelectedAction extends DelegatingAction {
        public StarSelectedAction(ActionListener listener) {
            super(listener);
            // The message name is used as it is, with no singular or plural form applied.
            name = ProfilerMessages.adjustStarsAddStarActionName$;
            actionCommandKey = "star-selected-command";
            iconName = "/graphics/icons/profiler/24x24/add.star.png";
            applyPending();
        }
    }

    public static class UnstarAction extends DelegatingAction {
        public UnstarAction(ActionListener listener) {
            super(listener);
            name = ProfilerMessages.adjustStarsUnstarActionName$;
            actionCommandKey = "unstar-selected-command";
            iconName = "/graphics/icons/profiler/24x24/clear.star.png";
            applyPending();
        }
    }
}
