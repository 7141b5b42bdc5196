package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.application.formats.MolWeightFormat;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.chemistry.MolecularWeight;

import java.text.Format;

import javax.swing.JTable;

/**
 * A Renderer for Molecular Weight table cell values.
 */
public class MolWeightRenderer extends BaseLabelRenderer
{
	private final Format formatter;
	
	public MolWeightRenderer()
	{
		super(false);
		this.formatter = MolWeightFormat.getFormat();
	}
	
	/**
	 * If the {@link MolecularWeight} instance is valid then format the value
	 * with the molecular weight number format. Otherwise return
	 * the unknown molecular weight text.
	 */
	@Override public String formatValue(JTable table, Object value)
	{
		// A null or unknown weight shows the unknown text; any other type fails the cast.
		MolecularWeight molWeight = (MolecularWeight) value;
		return (molWeight == null || molWeight.isUnknown())
				? CommonMessages.lrtableUnknownMolWeightText$
				: formatter.format(molWeight.getValue());
	}
}
