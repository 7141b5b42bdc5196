/*
 * Reacts to model property changes for CompoundInfoPanel. A "user_input" change commits the
 * focused field, submits the text areas if one has focus, refreshes the status and stops there. An
 * "opt_fields" change may start an OverrideFileCheck, and after it, like any other property, the
 * panel is reloaded from the model.
 */
package bratenia.ccma.compound3;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.field.range.EnhancedTextField;
import bratenia.ccma.metacompound.model.MetaCompoundModel;
import bratenia.util.GuiUtils;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

/**
 * Responds to changes in the compound model by refreshing the panel's fields and status.
 */
class FieldChangeListener implements StateListener {
    final CompoundInfoPanel owner;

    /** Reference of the model being viewed/edited. */
    final MetaCompoundModel compound;

    private String lastStructure;

    FieldChangeListener(CompoundInfoPanel owner, MetaCompoundModel model) {
        this.owner = owner;
        compound = model;
        lastStructure = null;
    }

    @Override
    public void onStateChanged(ObservableState state, String propertyName) {
        // Returns early without refreshFromModel, so whatever the user typed stays in the fields.
        if (propertyName.equals("user_input")) {
            EnhancedTextField.commitOrRevertFocusedField(owner.host.getEditorFrame(), false);
            Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if (focused == owner.inchiArea || focused == owner.smilesArea) {
                owner.host.submit(owner.collectFields(), true);
            }
            owner.updateStatus();
            return;
        }

        if ("opt_fields".equals(propertyName)) {
            String path = (String) compound.getOptFields().get(MetaCompoundModel.IdentifierKind.STRUCTURE);
            // A check starts only for a non-null path that differs from the last one seen;
            // clearing the path resets structureMissing, and lastStructure is updated in every
            // case.
            if (path != null && !GuiUtils.safeEquals(lastStructure, path)) {
                new OverrideFileCheck(this, path).start();
            } else if (path == null) {
                owner.structureMissing = false;
            }

            lastStructure = path;
        }

        // For fields not originating from the user.
        owner.refreshFromModel();
    }

}
