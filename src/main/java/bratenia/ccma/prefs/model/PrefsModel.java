package bratenia.ccma.prefs.model;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.a.c.window.InputController;
import bratenia.ccma.state.FlagSet;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.modes.PrefManager;
import bratenia.ccma.modes.PrefMode;
import bratenia.util.GuiUtils;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Model for the Edit Preferences scene graph.
 *
 */
public final class PrefsModel extends InputController {

    // The current PrefMode
    private PrefMode mode = PrefMode.GENERAL;

    // Flag that indicates that at least one requester reported unsaved changes.
    private boolean dirty = false;

    // Cumulative IDs of the panels which believe that the PREFS REQUIRE
    // UPDATING! In other words, when this set is empty, the PREFS ARE CLEAN.
    private Set requesterIds = Sets.newHashSet();

    // Tracks the requesters that currently block the OK button.
    private final FlagSet okBlocker = new FlagSet() {
        // This fires whenever the set of blocking flags changes, and it must run on the graphics
        // thread.
        @Override
        public void onFlagsChanged(final boolean blocked) {
            GraphicsThreads.checkGraphicsThread(true);
            PrefsModel.this.notifyListeners("ok_blocked");
        }
    };

    // Padding override text, which may be manually edited in the
    // Advanced Edit Preferences mode.
    private String paddingOverride = Prefs.getFileContents();

    // Commands to run when the edit prefs window is closed with OK.
    private List closeOkCommands = Lists.newLinkedList();

    // Message indicating the current error (or any condition) identified within
    // the edit preferences dialog.
    private StatusLabel.StatusMessage condition = null;

    /**
     * Constructor
     *
     * @param owner The PrefManager that owns this model
     */
    public PrefsModel(final PrefManager owner) {
        super(owner);
        initDefaults();
        initListeners();
    }

    @Override
    public void dispose() {
        clearCloseOkCommands();
        // initCommands is still an empty stub, so this call has no effect.
        initCommands();
        super.dispose();
    }

    private void initDefaults() {
        // EMPTY STUB
    }

    private void initListeners() {
        // EMPTY STUB
    }

    private void initCommands() {
        // EMPTY STUB
    }

    /**
     * Accessor to the PrefMode.
     */
    public final PrefMode getMode() {
        assert mode != null;
        return mode;
    }

    /**
     * Mutator of the PrefMode.
     */
    public final void setMode(final PrefMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("received null mode!");
        }
        // The null check happens on the caller's thread. The assignment and notification run on
        // the UI thread and are skipped when the mode is unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mode.equals(PrefsModel.this.mode)) {
                    PrefsModel.this.mode = mode;
                    notifyListeners("pref-mode");
                }
            }
        });
    }

    /**
     * @return the override contents (unsaved-to-file edit preference
     * overrides)
     */
    public final String getPaddingOverride() {
        return paddingOverride;
    }

    /**
     * Setter of the padding override value
     *
     * @param override the override value
     */
    public final void setPaddingOverride(final String override) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // safeEquals is used because the override may be null.
                if (!GuiUtils.safeEquals(override, paddingOverride)) {
                    paddingOverride = override;
                    notifyListeners("pdng-ovrd");
                }
            }
        });
    }

    /**
     * @return The current error status, if any.
     */
    public final StatusLabel.StatusMessage getCondition() {
        return condition;
    }

    /**
     * Setter of the edit prefs mode feedback condition.
     *
     * @param condition The condtion details to restore the edit preferences
     * window to
     */
    public final void setCondition(final StatusLabel.StatusMessage condition) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!GuiUtils.safeEquals(condition, PrefsModel.this.condition)) {
                    PrefsModel.this.condition = condition;
                    notifyListeners("cndtn");
                }
            }
        });
    }

    /**
     * @return a COPY of the command pre-queue for OK specific processing
     */
    public final List getCloseOkCommands() {
        // A copy is returned so callers cannot change the queue; changing the model's list has to
        // go through this class.
        return new LinkedList(closeOkCommands);
    }

    /**
     * Clear the current post-Ok commands.
     *
     */
    public final void clearCloseOkCommands() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (closeOkCommands.size() != 0) {
                    closeOkCommands.clear();
                    notifyListeners("close-ok-cmds");
                }
            }
        });
        // This holds only if runOnUiThread ran the clear synchronously.
        assert closeOkCommands.size() == 0;
    }

    /**
     * @return True if the preferences were indicated to be dirty, and that
     * edits must be saved when the user exits Edit Preferences mode.
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Manipulate cumulative set of requesterIds and use this set to update
     * the dirty flag state.
     *
     * @param update indicates whether or not the supplied requesterId have
     * unavailed (unsaved) changes.
     */
    public final void updateRequester(final boolean update,
                                      final String requesterId) {

        // An empty id is rejected, just like a null one.
        if (requesterId == null || "".equals(requesterId)) {
            throw new IllegalArgumentException("cannot have a null or empty"
                                               + "requesterId string!");
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (update) {
                    requesterIds.add(requesterId);
                } else {
                    requesterIds.remove(requesterId);
                }

                // Listeners are notified only when the flag flips. For example, adding a second id
                // while already dirty sends no event.
                final boolean isDirty = !requesterIds.isEmpty();
                if (isDirty != dirty) {
                    dirty = isDirty;
                    notifyListeners("prefs_chged");
                }
            }
        });
    }

    /**
     * @return the okBlocked flag used to determine whether the OK button is enabled.
     */
    public boolean isOkBlocked() {
        return okBlocker.hasFlags();
    }

    /**
     * Set/update the okBlocked flag which is used to control the
     * enabled stater of the ok button.
     *
     * @param ok value to assign in the context of the requesterId
     * @param requesterId the identifier of the submiting panel
     */
    public void setOkBlockedBy(final boolean ok,
                               final String requesterId) {
        // The parameter named ok means "block": true adds the requester's flag and false removes
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    okBlocker.addFlag(requesterId);
                } else {
                    okBlocker.removeFlag(requesterId);
                }
            }
        });
    }
}
