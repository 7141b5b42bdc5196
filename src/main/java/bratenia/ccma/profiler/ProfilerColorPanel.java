package bratenia.ccma.profiler;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.colorpicker.ColorPickerMenu;
import bratenia.ccma.ui.popup.ColumnMenu;
import bratenia.ccma.h.actions.adjust.AdjustColorsCommand;
import bratenia.ccma.profiler.settings.ProfileSettings;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu for choosing the color of the selected compounds.
 */
class ProfilerColorPanel extends ColumnMenu
{
    //--------------------------------------------------------------
    // Class Variables
    //--------------------------------------------------------------

    /** Last color picked by the user */
    private static Color selectedColor = Color.BLACK;

    //--------------------------------------------------------------
    // Instance Variables
    //--------------------------------------------------------------

    private final ProfilerWindow owner;
    /**
     * Supplies the menu items and the picked color; actionListener reads its choice.
     */
    private final ColorPickerMenu selectionHandler = new ColorPickerMenu();
    private StateListener compoundsListener;
    private ProfileListener rangeListener;
    private ActionListener actionListener;

    //--------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------

    /**
     * Construct ColorsPanel
     *
     * @param host The parent window, needed for listening to various UI changes.
     */
    ProfilerColorPanel(ProfilerWindow host)
    {
        // The menu is bound to the same assignColorsAction that a pick triggers.
        super(host.getActionEnabler().assignColorsAction);
        owner = host;

        // Add the color picker items to this menu
        selectionHandler.addItemsTo(this);
        // The picker is allowed to offer a null choice.
        selectionHandler.setNullAllowed(true);
        registerListeners();
    }

    //--------------------------------------------------------------
    // Public-scope Methods
    //--------------------------------------------------------------

    /**
     * Remove all items and unregister listeners.
     */
    public void release()
    {
        // Items are removed before the listeners are detached.
        removeAll();
        unregisterListeners();
    }

    //--------------------------------------------------------------
    // Package-scope Methods
    //--------------------------------------------------------------

    /**
     * Return the last color picked by the user.
     *
     * @return The color to use.
     */
    static Color getSelectedColor()
    {
        return selectedColor;
    }

    //--------------------------------------------------------------
    // Private-scope Methods
    //--------------------------------------------------------------

    /**
     * Register listener
     */
    private void registerListeners()
    {
        // Registration must happen only once per panel.
        assert (compoundsListener == null);

        final ProfileSettings state = owner.getProfileSettings();

        // Update the state every time the selected compounds are updated
        compoundsListener = new StateListener()
        {
            @Override public void onStateChanged(ObservableState obj, String id)
            {
                updateSelection();
            }
        };
        // Only changes of the compound selection property refresh the picker.
        state.addPropertyListener(compoundsListener, "selcmpds");

        // Update the selection every time the annotations change
        rangeListener = new NoOpListener()
        {
            @Override public void onAnnotationChanged(CompoundKey key, Annotations ann, Annotations newAnn, boolean u)
            {
                // Changes where u is set are ignored; only those with u false refresh the picker.
                if (!u)
                {
                    updateSelection();
                }
            }

            @Override public void onBatchChanged(boolean u)
            {
                if (!u)
                {
                    updateSelection();
                }
            }
        };
        // The annotation listener goes through the filter adapter, so it must be removed there
        // too.
        state.getFilterAdapter().putProfile(rangeListener, false);

        // Remember the picked color and update the color action
        actionListener = new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent event)
            {
                // Stored in a static field before the action runs so the action can read it
                // through getSelectedColor(); the last pick in any panel wins.
                selectedColor = selectionHandler.getSelectedColor();

                owner.getActionEnabler().assignColorsAction.performAction();
            }
        };
        selectionHandler.addActionListener(actionListener);
    }

    /**
     * Unregister listener
     */
    private void unregisterListeners()
    {
        final ProfileSettings state = owner.getProfileSettings();
        state.removeListener(compoundsListener);
        state.getFilterAdapter().removeProfile(rangeListener);

        selectionHandler.removeActionListener(actionListener);
    }

    /**
     * Update the color picker from the selected compounds
     */
    private void updateSelection()
    {
        // Picker state comes from the selected compounds in the profile settings.
        AdjustColorsCommand.updateColorState(owner.getProfileSettings(), selectionHandler);
    }
}
