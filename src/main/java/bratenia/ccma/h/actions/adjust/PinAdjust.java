/*
 * Undoable command that sets the pinned state in compound annotations. Factories cover one
 * compound, pinning or unpinning the current selection, and unpinning every pinned compound in the
 * active set. Each factory maps keys to annotations copied with the wanted pinned state, builds
 * the command with no snapshot and the short description, and then passes the undo text to getInt
 * and the redo text to getLong. Applying and reverting are left to AnnotationEditCommand, while
 * run adds a one-time offer, controlled by a preference, to show the pinned column.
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

public final class PinAdjust extends AnnotationEditCommand {

    // ----- Factories -----

    public static AnnotationEditCommand createForCompound(ProfilerWindow profiler, CompoundKey key, boolean pin) {
        // Only this key is edited; its other annotation fields come from its current annotation
        // through withPinned.
        Preconditions.checkNotNull(key);

        MetaProfile annotations = profiler.getProfileSettings().getMetaProfile();
        Preconditions.checkNotNull(annotations);

        Annotations annotation = annotations.getAnnotation(key).withPinned(pin);
        PinAdjust pa = new PinAdjust(profiler, ImmutableMap.of(key, annotation), false, false);

        // pin true is labelled as adding a pin and false as unpinning, in the singular form
        // because only one compound is involved.
        if (pin) {
            pa.getInt(ProfilerMessages.singular(ProfilerMessages.adjustPinsUndoAddPinMenuName$));
            pa.getLong(ProfilerMessages.singular(ProfilerMessages.adjustPinsRedoAddPinMenuName$));
        } else {
            pa.getInt(ProfilerMessages.singular(ProfilerMessages.adjustPinsUndoUnpinMenuName$));
            pa.getLong(ProfilerMessages.singular(ProfilerMessages.adjustPinsRedoUnpinMenuName$));
        }

        return pa;
    }

    public static AnnotationEditCommand createPinSelected(ProfilerWindow profiler) {
        ProfileSettings settings = profiler.getProfileSettings();

        MetaProfile annotations = settings.getMetaProfile();
        Preconditions.checkNotNull(annotations);

        // Never create a pin command that applies to no compounds
        Set keys = settings.getSelectedCompounds();
        // An empty selection makes checkState throw IllegalStateException rather than return a
        // command.
        Preconditions.checkState(!keys.isEmpty());

        // Every selected key gets an entry, including keys that are already pinned.
        Map pins = pinMap(annotations, keys, true);

        AnnotationEditCommand pa = new PinAdjust(profiler, pins, false, false);

        // Exactly one key gives the singular menu text; any other count gives the plural.
        boolean plural = keys.size() != 1;
        pa.getInt(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsUndoAddPinMenuName$, plural));
        pa.getLong(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsRedoAddPinMenuName$, plural));

        return pa;
    }

    public static AnnotationEditCommand createUnpinSelected(ProfilerWindow profiler) {
        ProfileSettings settings = profiler.getProfileSettings();

        MetaProfile annotations = settings.getMetaProfile();
        Preconditions.checkNotNull(annotations);

        // Never create a pin command that applies to no compounds
        Set keys = settings.getSelectedCompounds();
        Preconditions.checkState(!keys.isEmpty());

        // Every selected key gets an unpinned annotation, even keys that are not currently pinned.
        Map pins = pinMap(annotations, keys, false);

        AnnotationEditCommand pa = new PinAdjust(profiler, pins, false, false);

        boolean plural = keys.size() != 1;
        pa.getInt(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsUndoUnpinMenuName$, plural));
        pa.getLong(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsRedoUnpinMenuName$, plural));

        return pa;
    }

    public static AnnotationEditCommand createUnpinAll(ProfilerWindow profiler) {
        MetaProfile annotations = profiler.getProfileSettings().getMetaProfile();
        Preconditions.checkNotNull(annotations);

        // Keys come from the active set rather than the selection, and an empty set still fails
        // with IllegalStateException.
        Set keys = annotations.getActiveSet();
        Preconditions.checkState(!keys.isEmpty());

        Map pins = Maps.newHashMap();

        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            CompoundKey key = (CompoundKey) iter.next();

            Annotations annotation = annotations.getAnnotation(key);

            // Only compounds that are pinned now get an entry, so the map is empty when none are
            // pinned, even though the active set is not.
            if (annotation.isPinned()) {
                pins.put(key, annotation.withPinned(false));
            }
        }

        AnnotationEditCommand pa = new PinAdjust(profiler, pins, false, false);

        // The wording follows the size of the active set, not of the pins map: one pinned compound
        // among three active ones gets the plural text.
        boolean plural = keys.size() != 1;
        pa.getInt(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsUndoUnpinMenuName$, plural));
        pa.getLong(ProfilerMessages.pluralize(ProfilerMessages.adjustPinsRedoUnpinMenuName$, plural));

        return pa;
    }

    // ----- Construction -----

    protected PinAdjust(ProfilerWindow profiler, Map annotations, boolean useSnapshot,
            boolean useLongDescription) {
        // Default add-pin texts, in neither singular nor plural form, are set here; each factory
        // calls getInt and getLong again afterwards.
        super(profiler, annotations, useSnapshot, useLongDescription);

        getInt(ProfilerMessages.adjustPinsUndoAddPinMenuName$);
        getLong(ProfilerMessages.adjustPinsRedoAddPinMenuName$);
    }

    @Override
    protected AnnotationEditCommand createCopy(ProfilerWindow profiler, Map annotations, boolean useSnapshot,
            boolean useLongDescription) {
        // Copies made through this hook remain PinAdjust, so their run keeps the pinned-column
        // offer.
        return new PinAdjust(profiler, annotations, useSnapshot, useLongDescription);
    }

    @Override
    public void run() {
        super.run();

        // The offer is only considered when the command changed something and the preference is
        // still true.
        if (!isSilent() && Prefs.getBoolean("profiler.introduce.pins")) {
            // The preference is cleared before the dialog is shown, so the offer is made at most
            // once, even when it is declined or the column is already visible.
            Prefs.setBoolean("profiler.introduce.pins", false);

            ProfileTable table = getProfiler().getTableView();
            // The dialog is shown only when the pinned column is not among the visible
            // identifiers, and a Yes answer shows that column.
            if (!Iterables.contains(Arrays.asList(table.getVisibleIdentifiers()), LrColumn.PINNED)) {
                if (LoggedOptionPane.confirmWithIcon(getProfiler().getMainFrame(), ProfilerMessages.printf(
                        ProfilerMessages.adjustPinsIntroduceText$, LrColumn.PINNED.getHeader(false)),
                        ProfilerMessages.adjustPinsIntroduceTitle$, JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, IconLoader.load("/graphics/icons/profiler/24x24/dialog.pin.png")) == JOptionPane.YES_OPTION) {
                    table.showColumn(LrColumn.PINNED);
                }
            }
        }
    }

    // ----- Utility -----

    public static Map pinMap(MetaProfile annotations, Set keys, boolean isPinned) {
        // Maps each key to its current annotation with only the pinned value replaced; every key
        // gets an entry whatever its current state, and an empty key set gives an empty map.
        Preconditions.checkNotNull(annotations);
        Preconditions.checkNotNull(keys);

        Map pins = Maps.newHashMap();

        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            CompoundKey key = (CompoundKey) iter.next();

            Annotations annotation = annotations.getAnnotation(key);
            pins.put(key, annotation.withPinned(isPinned));
        }

        return pins;
    }

    // ----- Actions -----

    public static class AddPinAction extends DelegatingAction {
        public AddPinAction(ActionListener listener) {
            super(listener);
            // Uses the plural message form; all fields are set before applyPending is called.
            name = ProfilerMessages.plural(ProfilerMessages.adjustPinsAddPinActionName$);
            actionCommandKey = "pin-selected-command";
            iconName = "/graphics/icons/profiler/24x24/add.pin.png";
            applyPending();
        }
    }

    public static class UnpinAction extends DelegatingAction {
        public UnpinAction(ActionListener listener) {
            super(listener);
            // Uses the plural message form, like the add-pin action.
            name = ProfilerMessages.plural(ProfilerMessages.adjustPinsUnpinActionName$);
            actionCommandKey = "unpin-selected-command";
            iconName = "/graphics/icons/profiler/24x24/clear.pin.png";
            applyPending();
        }
    }
}
