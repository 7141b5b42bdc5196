/*
 * Builds and runs the tab that edits a compound's revision number, summary text, pH bounds and id
 * UUID, and shows its last save time read-only; the pH bounds are either one exact value or a
 * range, chosen by two radio buttons. Each value change from the five editable fields is written
 * straight into the dialog's working compound. loadFromModel then re-reads the whole compound into
 * the fields, so the compound stays the one source of what is shown, and the updating flag keeps
 * that reload from feeding its own value events back. The owning dialog calls
 * getValidationMessage, isModified and applyChanges to set its status line and OK button and to
 * commit edits.
 */
package bratenia.ccma.compound.details;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberRangeField;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.field.range.ValidatedTextField;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.customizer.Messages;
import bratenia.util.GuiUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.range.DoubleRange;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

final class AdvancedTab extends CompoundDetailsTab
{

	/**
	 * This and the other component fields carry no initializers on purpose: the superclass
	 * constructor calls buildUi before subclass field initializers run, so an initializer here
	 * would overwrite the component that buildUi created.
	 */
	private NumberField ccidField;

	JRadioButton rangeRadio;

	NumberRangeField phRangeField;

	JRadioButton exactRadio;

	NumberField phValueField;

	private StringField pulseSequenceField;

	private ValidatedTextField uuidField;

	private MinWidthButton generateButton;

	private ValidatedTextField lastSaveField;

	/**
	 * True while loadFromModel pushes compound values into the fields; onValueChanged ignores
	 * events fired during that time, which would otherwise write back and reload in an endless
	 * loop.
	 */
	private boolean updating = false;

	private EditListener valueListener;

	private ActionListener actionListener;

	private MouseListener mouseListener;

	AdvancedTab(CompoundDetailsDialog owner)
	{
		super(owner);
		// Listeners can only be attached here, after super(owner) has run buildUi and created the
		// components.
		createListeners();
		loadFromModel();
	}

	@Override
	public void detach()
	{
		// Listeners are removed before the superclass drops its focus bindings, so a closed tab no
		// longer writes into the shared working compound.
		removeListeners();
		super.detach();
	}

	@Override
	protected String tabTitle()
	{
		return Messages.compoundDetailsAdvancedTabTitleText$;
	}

	@Override
	protected void buildUi()
	{
		setOpaque(false);
		setLayout(new BorderLayout());

		// Top panel controls
		final JLabel ccidLabel = new JLabel(Messages.compoundDetailsCCIDLabelText$);
		ccidField = new NumberField(ParameterRanges.countSpinner);
		ccidField.setNullAllowed(true);
		final JLabel phRangeLabel = new JLabel(Messages.compoundDetailsPHRangeLabelText$);
		rangeRadio = new JRadioButton();
		exactRadio = new JRadioButton();
		rangeRadio.setOpaque(false);
		exactRadio.setOpaque(false);
		new ExclusiveButtonGroup(rangeRadio, exactRadio);
		// A zero-length bounds range means a single pH value, so exact mode is chosen; for
		// example, bounds of [7.0, 7.0] select exactRadio. This is only the starting choice, and
		// later switches come from the radio buttons.
		final boolean exact = getCompound().getBounds().length() == 0;
		exactRadio.setSelected(exact);
		rangeRadio.setSelected(!exact);

		phRangeField = new NumberRangeField(ParameterRanges.pHSpinner, 0.0);
		phValueField = new NumberField(ParameterRanges.pHSpinner);
		phRangeField.setOpaque(false);
		// Pinning the current preferred size as the minimum keeps GridBagLayout from collapsing
		// the range field when the tab is narrow.
		final Dimension preferredSize = phRangeField.getPreferredSize();
		phRangeField.setPreferredSize(preferredSize);
		phRangeField.setMinimumSize(preferredSize);
		phValueField.setColumns(6);

		final JLabel pulseSequenceLabel = new JLabel(Messages.compoundDetailsPulseSequenceLabelText$);

		pulseSequenceField = new StringField();
		pulseSequenceField.setColumns(OperatingSystem.isMac() ? 18 : 20);
		pulseSequenceField.setMinimumSize(pulseSequenceField.getPreferredSize());

		final GridBagConstraints labels = new GridBagConstraints();
		labels.insets = new Insets(0, 0, 6, 12);
		labels.anchor = GridBagConstraints.WEST;
		labels.fill = GridBagConstraints.HORIZONTAL;
		labels.weightx = 1;

		final GridBagConstraints fields = new GridBagConstraints();
		fields.gridwidth = GridBagConstraints.REMAINDER;
		fields.fill = GridBagConstraints.HORIZONTAL;
		fields.insets = new Insets(0, 0, 6, 0);

		final JPanel detailsPanel = new JPanel(new GridBagLayout());
		detailsPanel.setOpaque(false);

		// Labels span two columns and fields take the REMAINDER, so each label and field pair
		// forms one row of the details grid.
		labels.gridwidth = 2;
		detailsPanel.add(ccidLabel, labels);
		detailsPanel.add(ccidField, fields);

		detailsPanel.add(pulseSequenceLabel, labels);
		detailsPanel.add(pulseSequenceField, fields);

		labels.gridwidth = 2;
		labels.insets = new Insets(5, 0, 6, 12);
		detailsPanel.add(phRangeLabel, labels);

		// The filler fills the rest of the pH label's row, which pushes the radio and value
		// controls onto their own full-width row beneath it.
		final JPanel filler = new JPanel();
		filler.setOpaque(false);
		detailsPanel.add(filler, fields);

		final JPanel rangeControls = new JPanel(new GridBagLayout());
		rangeControls.setOpaque(false);
		final GridBagConstraints rc = new GridBagConstraints();
		rangeControls.add(exactRadio, rc);
		rangeControls.add(phValueField, rc);
		rc.insets = new Insets(0, 12, 0, 0);
		rangeControls.add(rangeRadio, rc);
		rc.insets = new Insets(0, 0, 0, 0);
		rangeControls.add(phRangeField, rc);

		detailsPanel.add(rangeControls, fields);

		final JPanel gridPanel = new JPanel(new GridBagLayout());
		gridPanel.setOpaque(false);
		final GridBagConstraints outer = new GridBagConstraints();
		outer.gridwidth = GridBagConstraints.REMAINDER;
		outer.fill = GridBagConstraints.HORIZONTAL;
		outer.weightx = 1.0;
		outer.insets = new Insets(20, 20, 3, 20);
		gridPanel.add(detailsPanel, outer);

		// Last save and UUID panels
		final JLabel lastSaveLabel = new JLabel(Messages.compoundDetailsLastSaveLabelText$);
		lastSaveField = new ValidatedTextField(new SimpleDateFormat(Messages.compoundDetailsLastSaveDateFormat$));
		lastSaveField.setEditable(false);

		fields.insets = new Insets(12, 0, 3, 0);
		labels.insets = new Insets(12, 0, 3, 12);
		// These rows go into detailsPanel rather than gridPanel, so the last save time lines up
		// with the other label and field pairs even though detailsPanel was already placed.
		detailsPanel.add(lastSaveLabel, labels);
		detailsPanel.add(lastSaveField, fields);

		final JPanel idPanel = new JPanel(new GridBagLayout());
		idPanel.setOpaque(false);
		final GridBagConstraints id = new GridBagConstraints();

		final JLabel label = new JLabel(Messages.compoundDetailsUUIDLabelText$);
		id.fill = GridBagConstraints.HORIZONTAL;
		id.weightx = 1.0;
		id.anchor = GridBagConstraints.WEST;
		idPanel.add(label, id);
		uuidField = new ValidatedTextField(new UuidFormatter());
		uuidField.setColumns(30);
		id.weightx = 0.0;
		id.gridwidth = GridBagConstraints.REMAINDER;
		idPanel.add(uuidField, id);
		id.insets = new Insets(3, 20, 3, 20);
		gridPanel.add(idPanel, id);

		// Button panel
		generateButton = new MinWidthButton(Messages.compoundDetailsGenerateButtonText$);
		// The id constraints are reused with NONE fill and EAST anchor, so the generate button
		// sits on its own row, right-aligned under the UUID field.
		id.insets = new Insets(3, 20, 3, 20);
		id.fill = GridBagConstraints.NONE;
		id.anchor = GridBagConstraints.EAST;
		gridPanel.add(generateButton, id);

		// Description panel
		outer.weighty = 0;
		outer.fill = GridBagConstraints.HORIZONTAL;
		outer.insets = new Insets(12, 20, 9, 20);
		gridPanel.add(createDescriptionPanel(), outer);

		add(gridPanel, BorderLayout.NORTH);

		// Add control descriptions
		bindDescription(ccidField, Messages.compoundDetailsCCIDDescription$);

		// All four pH controls share one description, so the help text stays the same whichever of
		// them has focus.
		bindDescription(rangeRadio, Messages.compoundDetailsValidPHDescription$);
		bindDescription(phRangeField, Messages.compoundDetailsValidPHDescription$);
		bindDescription(exactRadio, Messages.compoundDetailsValidPHDescription$);
		bindDescription(phValueField, Messages.compoundDetailsValidPHDescription$);

		bindDescription(pulseSequenceField, Messages.compoundDetailsPulseSequenceDescription$);

		bindDescription(lastSaveField, Messages.compoundDetailsLastSaveDescription$);
		bindDescription(uuidField, Messages.compoundDetailsUUIDDescription$);
		bindDescription(generateButton, Messages.compoundDetailsUUIDDescription$);

	}

	@Override
	protected StatusMessage getValidationMessage()
	{
		StatusMessage result = null;
		// The CCID value is read up front but is used only by the last check, which runs once
		// every field is valid.
		final Number value = ccidField.getNumberValue();
		// The checks run in a fixed order, and the first failure is the only one reported. The pH
		// check looks only at the control for the selected mode, so an invalid value in the
		// disabled control does not block.
		if (!ccidField.isStatusValid())
		{
			result = new StatusMessage(ccidField.getStatusText(false), Severity.ERR);
		}
		else if (!uuidField.isStatusValid())
		{
			result = new StatusMessage(Messages.compoundDetailsBadUUIDText$, Severity.ERR);
		}
		else if (exactRadio.isSelected() && !phValueField.isStatusValid())
		{
			result = new StatusMessage(phValueField.getStatusText(false), Severity.ERR);
		}
		else if (!exactRadio.isSelected() && !phRangeField.hasValidStatus())
		{
			result = new StatusMessage(phRangeField.getRangeStatusText(false), Severity.ERR);
		}
		else if (value != null && value.longValue() < 100000L && !getCompound().hasDescription())
		{
			result =
					new StatusMessage(Messages.printf(Messages.compoundDetailsBrateniaIDStatus$, 100000L),
							Severity.WARN);
		}
		return result;
	}

	@Override
	protected boolean isModified(AbstractCompound working)
	{
		boolean result = false;
		final Long id = (Long)ccidField.getNumberValue();
		// An empty CCID stands for revision -1, matching loadFromModel and applyChanges; an empty
		// field against -1, or 5 against 5, is unchanged.
		if (id != null && working.getRevision() != id.longValue())
			result = true;
		if (id == null && working.getRevision() != -1)
			result = true;

		final DoubleRange range = currentPhRange();
		// A null range, which can come from the range field, is not counted as a change.
		result |= range != null && !working.getBounds().equals(range);
		result |= !GuiUtils.safeEquals(pulseSequenceField.getStringValue(), working.getSummary());
		result |= !GuiUtils.safeEquals(uuidField.getEditedValue(), working.getId());
		return result;
	}

	@Override
	protected void applyChanges()
	{
		Long id = (Long)ccidField.getNumberValue();
		// -1 is stored for an empty CCID, the same sentinel that loadFromModel turns back into an
		// empty field.
		if (id == null)
			id = -1L;
		getCompound().setRevision(id.longValue());
		getCompound().setBounds(currentPhRange());
		getCompound().setSummary(pulseSequenceField.getStringValue());
		getCompound().setId((UUID)uuidField.getEditedValue());
	}

	@Override
	protected void loadFromModel()
	{
		updating = true;
		uuidField.setCommittedValue(getCompound().getId());
		lastSaveField.setCommittedValue(new Date(getCompound().getTime()));

		final long revision = getCompound().getRevision();
		if (revision == -1)
		{
			ccidField.setNumberValue((Number)null);
		}
		else
		{
			ccidField.setNumberValue(revision);
		}
		final DoubleRange range = getCompound().getBounds();
		// In exact mode the value field shows the lower bound and may not be empty. In range mode
		// the value field is cleared and allows null, so its stale number cannot make the tab
		// invalid, and the range field shows the bounds.
		if (exactRadio.isSelected())
		{
			phValueField.setNumberValue(range.getLower());
			phValueField.setNullAllowed(false);
			phRangeField.setActive(true);
			phRangeField.setRange((DoubleRange)null);
		}
		else
		{
			phValueField.setNullAllowed(true);
			phValueField.setNumberValue((Number)null);
			phRangeField.setRange(range);
			phRangeField.setActive(false);
		}
		// Only the control for the selected mode is enabled; the mouse listener reopens the other
		// one on a click.
		phValueField.setEnabled(exactRadio.isSelected());
		phRangeField.setEnabled(rangeRadio.isSelected());

		pulseSequenceField.setStringValue(getCompound().getSummary());
		updating = false;
		// Status is refreshed once, after updating is cleared, rather than for each field set
		// above.
		getOwner().updateStatus();
	}

	private DoubleRange currentPhRange()
	{
		final DoubleRange result;
		// An exact value v becomes the zero-length range [v, v], which is what buildUi tests for.
		// If exact mode has no value yet, the range field's range is used instead, and it may be
		// null.
		if (exactRadio.isSelected() && phValueField.getNumberValue() != null)
		{
			final double v = phValueField.getNumberValue().doubleValue();
			result = new DoubleRange(v, v);
		}
		else
		{
			result = phRangeField.getRange();
		}
		return result;
	}

	/**
	 * Converts text in the UUID field to a UUID and back, so the validated field can tell
	 * malformed input from a valid id.
	 */
	private static final class UuidFormatter extends JFormattedTextField.AbstractFormatter
	{

		@Override
		public Object stringToValue(String text) throws ParseException
		{
			try
			{
				return UUID.fromString(text);
			}
			catch (IllegalArgumentException ex)
			{
				// The parse error is reported at offset 0 because UUID.fromString gives no
				// position for the bad character.
				throw new ParseException(ex.getMessage(), 0);
			}
		}

		@Override
		public String valueToString(Object value) throws ParseException
		{
			if (value == null)
			{
				// A compound without an id shows as an empty field instead of failing to format.
				return "";
			}
			else if (value instanceof UUID)
			{
				return ((UUID)value).toString();
			}
			else
			{
				throw new ParseException("Non UUID value", 0);
			}
		}

	}

	private final void createListeners()
	{
		valueListener = new EditListener()
		{

			@Override
			public void onEdit(TextChangeEvent event)
			{
				getOwner().updateStatus();
			}

			@Override
			public void onValueChanged(Object source)
			{
				if (!updating)
				{
					if (source == phRangeField || source == phValueField)
					{
						// Either pH control rebuilds the bounds from whichever mode is selected,
						// so the compound never holds the disabled control's value.
						getCompound().setBounds(currentPhRange());
					}
					else if (source == ccidField)
					{
						Long id = (Long)ccidField.getNumberValue();
						if (id == null)
							id = -1L;
						getCompound().setRevision(id.longValue());
					}
					else if (source == pulseSequenceField)
					{
						getCompound().setSummary(pulseSequenceField.getStringValue());
					}
					else if (source == uuidField)
					{
						getCompound().setId((UUID)uuidField.getEditedValue());
					}
					// The reload re-applies the compound to every field, which normalizes the
					// just-edited value and refreshes status. The updating flag stops the events
					// this fires.
					loadFromModel();
				}
			}
		};

		ccidField.addEditListener(valueListener);
		phValueField.addEditListener(valueListener);
		phRangeField.addEditListener(valueListener);
		pulseSequenceField.addEditListener(valueListener);
		uuidField.addEditListener(valueListener);

		actionListener = new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (e.getSource() == generateButton)
				{
					getCompound().setId(UUID.randomUUID());
				}
				else
				{
					// When a radio switches mode, the bounds are rebuilt before the reload. For
					// example, switching from range 4.0–7.0 to exact while the value field is
					// empty falls back to the range, stores [4.0, 7.0], and the reload then shows
					// 4.0 as the exact value.
					final DoubleRange range = currentPhRange();
					if (range != null)
					{
						getCompound().setBounds(range);
					}
				}
				loadFromModel();
			}
		};
		rangeRadio.addActionListener(actionListener);
		exactRadio.addActionListener(actionListener);
		generateButton.addActionListener(actionListener);

		// Clicking a disabled field selects its radio button and then focuses the field
		mouseListener = new MouseAdapter()
		{

			@Override
			public void mousePressed(MouseEvent e)
			{
				final Object source = e.getSource();
				if (source == phValueField && !exactRadio.isSelected())
				{
					exactRadio.requestFocusInWindow();
					GraphicsThreads.invokeLater(new Runnable()
					{

						@Override
						public void run()
						{
							// doClick fires actionListener, which stores the bounds and reruns
							// loadFromModel to enable this field before it is given focus.
							exactRadio.doClick();
							phValueField.requestFocusInWindow();
						}
					});
				}
				else if (source == phRangeField && !rangeRadio.isSelected())
				{
					rangeRadio.requestFocusInWindow();
					GraphicsThreads.invokeLater(new Runnable()
					{

						@Override
						public void run()
						{
							rangeRadio.doClick();
							phRangeField.requestFocusInWindow();
						}
					});
				}
			}
		};
		phValueField.addMouseListener(mouseListener);
		phRangeField.addMouseListener(mouseListener);
	}

	private final void removeListeners()
	{
		// Each listener added in createListeners is removed here: the edit listener from five
		// fields, the action listener from three buttons and the mouse listener from two fields.
		ccidField.removeEditListener(valueListener);
		phValueField.removeEditListener(valueListener);
		phRangeField.removeEditListener(valueListener);
		pulseSequenceField.removeEditListener(valueListener);
		rangeRadio.removeActionListener(actionListener);
		exactRadio.removeActionListener(actionListener);
		phValueField.removeMouseListener(mouseListener);
		phRangeField.removeMouseListener(mouseListener);
		uuidField.removeEditListener(valueListener);
		generateButton.removeActionListener(actionListener);
	}

}
