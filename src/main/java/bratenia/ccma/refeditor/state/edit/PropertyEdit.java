/*
 * Applies one named property value to the host's model and remembers the value it replaced, so the
 * inverse edit can put that value back. Running the inverse in turn records the value it replaces,
 * so undo and redo alternate through fresh PropertyEdit instances.
 */
package bratenia.ccma.refeditor.state.edit;

import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.compound3.RefEditor;
import bratenia.ccma.metacompound.model.MetaCompoundModel;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.SimpleCommand;

import java.util.Map;

/**
 * Undoable edit of one property of the reference card being edited: "ccid", "com_name",
 * "mol_formula", "mol_weight" or "opt_fields".
 */
public final class PropertyEdit extends SimpleCommand
{
    private final RefEditor host;
    private final String property;
    private final Object value;
    /**
     * Set only by run, so getInverse must be called after run; before that, the inverse would
     * carry null.
     */
    private Object previous = null;

    public PropertyEdit(RefEditor host, String property, Object value)
    {
        super(true, true);
        this.host = host;
        this.property = property;
        this.value = value;
    }

    @Override
    public void run()
    {
        super.run();
        final MetaCompoundModel model = host.getModel();
        final Object now;
        if ("ccid".equals(property))
        {
            previous = model.getCcid();
            // A ccid may arrive as any Number; for example, an Integer 42 becomes Long 42, and
            // null clears it.
            model.setCcid(value == null ? null : Long.valueOf(((Number) value).longValue()));
            // now is read back from the model rather than taken from value, so the change test
            // below compares what the model actually holds.
            now = model.getCcid();
        } else if ("com_name".equals(property))
        {
            previous = model.getName();
            model.setName((String) value);
            now = model.getName();
        } else if ("mol_formula".equals(property))
        {
            previous = model.getFormula();
            model.setFormula((String) value);
            now = model.getFormula();
        } else if ("mol_weight".equals(property))
        {
            previous = model.getWeightType();
            model.setWeightType((MolecularWeight) value);
            now = model.getWeightType();
        } else if ("opt_fields".equals(property))
        {
            previous = model.getOptFields();
            model.setOptFields((Map) value);
            now = model.getOptFields();
        } else
            throw new IllegalArgumentException("unknown property: " + property);
        // A field that loses focus submits its value even when unchanged; only a change marks
        // the card modified.
        if (!GuiUtils.safeEquals(previous, now))
            model.setModified(true);
    }

    @Override
    public Command getInverse()
    {
        // Carries the value captured by the last run.
        return new PropertyEdit(host, property, previous);
    }
}
