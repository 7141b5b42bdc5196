package bratenia.ccma.refeditor.state.edit;

import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.compound3.RefEditor;
import bratenia.ccma.metacompound.model.MetaCompoundModel;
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
        if ("ccid".equals(property))
        {
            previous = model.getCcid();
            model.setCcid(value == null ? null : Long.valueOf(((Number) value).longValue()));
        } else if ("com_name".equals(property))
        {
            previous = model.getName();
            model.setName((String) value);
        } else if ("mol_formula".equals(property))
        {
            previous = model.getFormula();
            model.setFormula((String) value);
        } else if ("mol_weight".equals(property))
        {
            previous = model.getWeightType();
            model.setWeightType((MolecularWeight) value);
        } else if ("opt_fields".equals(property))
        {
            previous = model.getOptFields();
            model.setOptFields((Map) value);
        } else
            throw new IllegalArgumentException("unknown property: " + property);
        model.setModified(true);
    }

    @Override
    public Command getInverse()
    {
        return new PropertyEdit(host, property, previous);
    }
}
