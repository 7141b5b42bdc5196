/*
 * Renders a table cell as a padded label whose text, font and enabled state follow the style set
 * that the table gives for the cell's model row. Subclasses change how a value becomes text by
 * overriding formatValue; cellText, tooltipText and the rendered label all use the same rule for
 * when that text is blank. Fonts for bold, italic and both are derived from the table font on
 * first use and then reused.
 */
package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.a.b.columns.ConfigurableTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Basic label renderer supporting a set of common attributes: alignment, font style, insets. 
 */
public class BaseLabelRenderer extends TooltipTableCellRenderer
{
	/**
	 * Row styles returned by the table; a row may carry several at once.
	 */
	public static enum CellStyle { DISABLED, ITALICIZED, BOLD, MINIMAL };

	private final JLabel label = new JLabel();
	/**
	 * When false, rows styled MINIMAL render with empty text and no tooltip.
	 */
	private final boolean showMinimal;
	/**
	 * Created lazily from the font of the first table that needs them and never reset afterwards.
	 */
	private Font italicFont=null;
	private Font boldFont=null;
	private Font boldItalicFont=null;
	
	public BaseLabelRenderer(boolean showWhenMinimal)
	{
		setLayout(new BorderLayout());
		setPadding(12);
		add(label, BorderLayout.CENTER);
		this.showMinimal = showWhenMinimal;
	}
	
	@Override
	public String cellText(ConfigurableTable table, Object value, int row, int column)
	{		
		// Styles are looked up by model row, so the view row is converted first; without it,
		// sorted or filtered views would use another row's styles.
		int modelRow = table.convertRowIndexToModel(row);
		Set<CellStyle> styles = table.getRowStyles(modelRow);
		boolean minimal = styles.contains(CellStyle.MINIMAL);
		// Blank when the value is null, or the row is MINIMAL and this renderer was built with
		// showWhenMinimal false. With showWhenMinimal true, a MINIMAL row with value 5 still shows
		// formatValue's text.
		boolean nullOrMinimal = (value == null || (minimal && !showMinimal)) ? true : false;
		String text = !nullOrMinimal
				? formatValue(table, value) 
				: ""; 
		return text;
	}
	
	@Override
	protected String tooltipText(ConfigurableTable table, Object value, int row, int column)
	{		
		int modelRow = table.convertRowIndexToModel(row);
		Set<CellStyle> styles = table.getRowStyles(modelRow);
		boolean minimal = styles.contains(CellStyle.MINIMAL);
		boolean nullOrMinimal = (value == null || (minimal && !showMinimal)) ? true : false;
		String tooltip = !nullOrMinimal
				? formatValue(table, value) 
				: null; 
		return tooltip;
	}
	
	protected void setPadding(int padding)
	{
		// Negative padding becomes 0; the default of 12 gives a left and right inset of 12 pixels,
		// with none above or below.
		padding = Math.max(0, padding);
		label.setBorder(BorderFactory.createEmptyBorder(0, padding, 0, padding));
	}

	protected void setAlignment(int alignment)
	{
		label.setHorizontalAlignment(alignment);
	}
	
	/**
	 * Called only for non-null values in this class.
	 */
	protected String formatValue(JTable table, Object value)
	{
		return value.toString();
	}
	
	@Override public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The renderer panel and then the inner label are both prepared, so the panel and the
		// label carry the selection state.
		applyFocusBorder(table, isSelected, hasFocus, row, column);
		prepareRenderer(this, table, isSelected, row, column);
		prepareRenderer(label, table, isSelected, row, column);
		
		final int modelRow = table.convertRowIndexToModel(row);
		// Casts the table to ConfigurableTable, so this renderer requires that table type.
		final Set<CellStyle> styles = ((ConfigurableTable)table).getRowStyles(modelRow);
		// The label should be disabled if the table is disabled or the style is disabled:
		label.setEnabled(table.isEnabled() && !styles.contains(CellStyle.DISABLED));

		boolean bold = styles.contains(CellStyle.BOLD),
				italic = styles.contains(CellStyle.ITALICIZED);
		// Bold and italic together get the combined font; rows with neither leave the label font
		// unchanged by this method.
		if (bold && italic)
		{
			if (boldItalicFont == null)
				boldItalicFont = table.getFont().deriveFont(Font.BOLD | Font.ITALIC);
			label.setFont(boldItalicFont);
		}
		else if (bold)
		{
			if (boldFont == null)
				boldFont = table.getFont().deriveFont(Font.BOLD);
			label.setFont(boldFont);
		}
		else if (italic)
		{
			if (italicFont == null)
				italicFont = table.getFont().deriveFont(Font.ITALIC);
			label.setFont(italicFont);
		}

		boolean minimal = styles.contains(CellStyle.MINIMAL);
		boolean nullOrMinimal = (value == null || (minimal && !showMinimal)) ? true : false;
		String text = nullOrMinimal
				? "" 
				: formatValue(table, value);
		// Set on every call because one label is reused for all cells.
		label.setText(text);
		
		// tooltip
		updateTooltip(table, value, row, column);

		return this;
	}
}
