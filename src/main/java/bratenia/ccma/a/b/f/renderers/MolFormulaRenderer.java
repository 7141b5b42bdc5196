package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.a.b.columns.ConfigurableTable;

import javax.swing.JTable;

/**
 * A Renderer for Molecular Formula table cell values.
 */
public class MolFormulaRenderer extends BaseLabelRenderer
{
	public MolFormulaRenderer()
	{
		super(false);
	}
	
	/**
	 * If the molecular formula is the unknown formula, then return the 
	 * unknown molecular formula text, else return the formula string.
	 */
	@Override protected String formatValue(JTable table, Object value)
	{
		// The unknown formula is recognised by identity, so only the exact shared instance counts,
		// not an equal copy.
		return isUnknownFormula(value)
				? CommonMessages.lrtableUnknownMolForumlaText$
				: value.toString();
	}
	
	@Override
	public String cellText(ConfigurableTable table, Object value, int row, int column) 
	{ 
		// The unknown text is returned even on minimal rows, bypassing the inherited rule that
		// blanks them.
		return isUnknownFormula(value)
				? CommonMessages.lrtableUnknownMolForumlaText$
				: super.cellText(table, value, row, column);
	}
	
	@Override
	protected String tooltipText(ConfigurableTable table, Object value, int row, int column) 
	{ 
		// The unknown text is used as the tooltip even on minimal rows, bypassing the inherited
		// rule that leaves them without one.
		return isUnknownFormula(value)
				? CommonMessages.lrtableUnknownMolForumlaText$
				: super.tooltipText(table, value, row, column);
	}
	
	private boolean isUnknownFormula(Object value) 
	{
		return MetaCompound.UNKNOWN.getFormula() == value;
	}
}
