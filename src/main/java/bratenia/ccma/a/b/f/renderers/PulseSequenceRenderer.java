package bratenia.ccma.a.b.f.renderers;

import bratenia.ccma.dialogs.CommonMessages;

import javax.swing.JTable;

/**
 * A Renderer for Pulse Sequence table cell values.
 */
public class PulseSequenceRenderer extends BaseLabelRenderer
{
	public PulseSequenceRenderer()
	{
		super(false);
	}
	
	/**
	 * Return the pulse sequence, or the unknown pulse sequence text if it is empty.
	 */
	@Override public String formatValue(JTable table, Object value)
	{
		String pulseSequence = (String)value;
		pulseSequence = "".equals(pulseSequence)
				? CommonMessages.lrtableUnknownPulseSeqText$
				: pulseSequence; 
		return pulseSequence;
	}
}
