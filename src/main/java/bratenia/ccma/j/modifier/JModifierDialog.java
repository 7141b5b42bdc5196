package bratenia.ccma.j.modifier;

import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.swing.LabelCellRenderer;
import bratenia.ccma.swing.SearchComboBox;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.simulator.SimulatorConstants;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.commands.SimulationWarningCommand;
import bratenia.ccma.j.jmodifier.command.AddJModifierCommand;
import bratenia.ccma.j.jmodifier.command.EditJModifierCommand;
import bratenia.ccma.j.coupling.Simulator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedSet;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Dialog for permitting user to modify a single j-modifier. The modifier can represent either a j-coupling or a split.
 * If a split, then the same spin definition is split into multiple pieces. If a coupling, then the selected spin
 * definition is linked with some other spin definition in the same spin system.
 * <p>
 * The user is allowed to break a spin into many splits or to connect the selected spin to another spin definition
 * through a coupling. If editing, then the existing j-modifier is passed in as an argument to the factory method.
 */
public final class JModifierDialog  extends ButtonDialog
{
	/**
	 * Simulator window, having an associated simulation model, a spin system model and with a selected spin.
	 */
	private final SimulatorController simulatorWindow;
	
	/**
	 * Simulation model in the context of the simulator.
	 */
	private final Simulator simulator;
	
	/**
	 * Contains spin systems, spins, spin definitions and other pertinent data.
	 */
	private final ValidatedSpinModel spinModel;
	
	/**
	 * Convenience field representing the current selected spin.
	 */
	private final int selectedSpin;
	
	/**
	 * The current selected spin definition index in the context of the selected spin within the spin system.
	 */
	private final int definitionIndex;
	
	/**
	 * J-modifier being edited, or a default split when adding.
	 */
	private final JModifier modifier;
	
	/**
	 * User interface fields:
	 * 
	 * jValueField: accepts a number value representing the j-coupling value for a specific split or between coupled
	 *              spins. The value is expected to be some positive number.
	 * 
	 * splitCountCombo: written by the user to indicate that the selected spin is to be split into some
	 *                  integer number of identical spins.
	 * 
	 * toLabel: describes what kind of data should appear in the toCombo.
	 * 
	 * toCombo: written by the user to indicate the spin definition to which the current spin is coupled.
	 * 
	 * usingLabel: describes what kind of data should appear in the usingCombo.
	 * 
	 * usingCombo: written by the user to indicate the specific split of another spin to which the current spin is
	 *             coupled.
	 */
	private NumberField jValueField;
	private SearchComboBox splitCountCombo;
	private JLabel toLabel;
	private SearchComboBox toCombo;
	private JLabel usingLabel;
	private SearchComboBox usingCombo;
	
	/**
	 * User interface fields:
	 *
	 * uncoupledButton: selects a split of the current spin definition. The current value of the splitCountCombo is
	 *                  used as the split factor.
	 * 
	 * coupledButton: selects a coupling of the current spin definition to another spin definition within the selected
	 *                spin's spin system.
	 */ 
	private JRadioButton uncoupledButton;
	private JRadioButton coupledButton;
	
	/**
	 * Event listeners for field changes and buttons clicked.
	 */
	private EditListener valueListener;
	private ActionListener actionListener;
	private ItemListener itemListener;
	
	/**
	 * Important dialog-specific flags controlling some behaviour and user interface.
	 * @see #setUsingSelection(Integer)
	 */
	private boolean resetUsingSelection = true;
	private boolean editing = false;
	private boolean hasSplits = false;
	
	/**
	 * Cached usingCombo models, keyed by the spin definition index offered in the toCombo.
	 */
	private final Map usingModels;

	/**
	 * Factory method.
	 * 
	 * @param simulatorWindow = runtime simulator
	 * @param definitionIndex = selected spin definition within the selected spin in the current spin system
	 * @return new dialog
	 */
	public static JModifierDialog create( SimulatorController simulatorWindow,
	                                      int definitionIndex )
	{
		String title = SimulatorMessages.printf( SimulatorMessages.jModifierDialogAddTitle$, definitionIndex );
		return new JModifierDialog( simulatorWindow, title, definitionIndex, null, false );
	}
	
	/**
	 * Factory method.
	 * 
	 * @param simulatorWindow = runtime simulator
	 * @param definitionIndex = selected spin definition within the selected spin in the current spin system
	 * @param modifier = existing editable modifier
	 * @return new dialog
	 */
	public static JModifierDialog edit( SimulatorController simulatorWindow, int definitionIndex, JModifier modifier )
	{
		String title = SimulatorMessages.printf( SimulatorMessages.jModifierDialogEditTitle$, definitionIndex );
		return new JModifierDialog( simulatorWindow, title, definitionIndex, modifier, true );
	}
	
	private JModifierDialog( SimulatorController simulatorWindow, String title, int definitionIndex,
	                         JModifier modifier, boolean editing )
	{
		super( true );
		
		if( simulatorWindow == null || title == null || definitionIndex < 0 )
		{
			throw new IllegalArgumentException( "received null/invalid argument" );
		}
		// Later code casts every modifier that is not a JSplit to JCoupling, so any other
		// implementation has to be rejected here.
		if( modifier != null && !( modifier instanceof JSplit ) && !( modifier instanceof JCoupling ) )
		{
			throw new IllegalStateException( "invalid JModifier" );
		}
		
		this.simulatorWindow = simulatorWindow;
		simulator = simulatorWindow.getSimulationModel();
		spinModel = simulator.getSpinSystem();
		selectedSpin = simulator.getSelectedSpin();
		this.definitionIndex = definitionIndex;
		if( modifier == null )
		{
			// When adding, the dialog starts as an unsplit split with 10 Hz, that is, split factor
			// 1.
			this.modifier = new JSplit( 10.0, 1 );
		}
		else
		{
			this.modifier = modifier;
		}
		
		// Fields must be assigned before initializeDialog2, which presumably calls createContent,
		// and before initFromModifier reads them.
		this.editing = editing;
		// A TreeMap keyed by the to-index; setUsingSelection looks models up with the Integer
		// selected in toCombo.
		usingModels = Maps.newTreeMap();
		
		// Mandatory code: set up dialog for ButtonDialog
		
		initializeDialog2( this.simulatorWindow.getSimulatorFrame(), true );
		
		// Initialize dialog.
		
		initFromModifier();
		// initFromModifier must run before refresh, because refresh reads the selections and
		// hasSplits that it sets up.
		setTitle2( title );
		refresh();
		
		// Use this last so that events don't occur whilst refresh() is running.
		
		addListeners();
	}
	
	@Override
    protected void cleanup()
	{
	    // Listeners are removed before the superclass cleanup so that no refresh or validation
	    // runs on a dialog that is being torn down.
	    removeListeners();
	    super.cleanup();
	}

	private void addListeners()
	{
		valueListener = new NoOpEditListener() {
			@Override
			public void onEdit( TextChangeEvent event )
			{
				validateState();
			}
		};
		jValueField.addEditListener( valueListener );
		
		actionListener = new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e )
			{
				refresh();
			}
		};
		uncoupledButton.addActionListener( actionListener );
		coupledButton.addActionListener( actionListener );
		
		itemListener = new ItemListener() {
			@Override
			public void itemStateChanged( ItemEvent e )
			{
				// Only the SELECTED half of a selection change is handled, so each change triggers
				// a single refresh instead of two.
				if( e.getStateChange() == ItemEvent.SELECTED )
				{
					if( e.getSource() == toCombo )
					{
						// A new target spin definition needs that target's cached using model, so
						// refresh reloads usingCombo.
						resetUsingSelection = true;
					}
					refresh();
				}
			}
		};
		splitCountCombo.addItemListener( itemListener );
		toCombo.addItemListener( itemListener );
		usingCombo.addItemListener( itemListener );
	}
	
	private void removeListeners()
	{
		jValueField.removeEditListener( valueListener );
		uncoupledButton.removeActionListener( actionListener );
		coupledButton.removeActionListener( actionListener );
		splitCountCombo.removeItemListener( itemListener );
		toCombo.removeItemListener( itemListener );
		usingCombo.removeItemListener( itemListener );
	}

	@Override
	protected JComponent createContent()
	{
		final JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( BorderFactory.createEmptyBorder( 0, 30, 0, 30 ) );
		
		GridBagConstraints gbc1 = new GridBagConstraints();
		final Insets topInsets = new Insets( 10, 0, 0, 0 );
		final Insets checkInsets = new Insets( 0, 5, 0, 0 );
		final Insets indentInsets = new Insets( 0, 30, 0, 0 );
		
		/*
		 * Radio buttons for choosing between a split and a coupling.
		 */
		
		uncoupledButton = new JRadioButton( SimulatorMessages.jModifierDialogUncoupledRadioButtonText$ );
		// The proton count picks the singular or plural form of the coupled button text.
		int protons = spinModel.getProtons( selectedSpin, definitionIndex );
		String coupledText = SimulatorMessages.printf(
			SimulatorMessages.pluralize( SimulatorMessages.jModifierDialogCoupledRadioButtonText$, protons > 1 ),
			protons );
		coupledButton = new JRadioButton( coupledText );
		new ExclusiveButtonGroup().addAll( uncoupledButton, coupledButton );
		
		/*
		 * Series of fields for editing the j-coupling value
		 */
		
		JLabel jValueLabel = new JLabel( SimulatorMessages.jModifierDialogJValueLabelText$ );
		gbc1.anchor = GridBagConstraints.WEST;
		gbc1.insets = new Insets( 10, 0, 10, 0 );
		panel.add( jValueLabel, gbc1 );
		// The j-value field uses SimulatorConstants.shiftRange; validateState reports values
		// outside that range.
		jValueField = new NumberField( SimulatorConstants.shiftRange );
		jValueField.setColumns( 6 );
		gbc1.gridx = 1;
		gbc1.insets = checkInsets;
		panel.add( jValueField, gbc1 );
		
		/*
		 * User interface components for split management.
		 */
		
		gbc1 = new GridBagConstraints();
		gbc1.gridy = 1;
		gbc1.anchor = GridBagConstraints.WEST;
		gbc1.insets = topInsets;
		panel.add( uncoupledButton, gbc1 );
		JLabel splitCountLabel = new JLabel( SimulatorMessages.jModifierDialogSplitCountLabelText$ );
		// Offers split factors 1..10, the same range the JSplit constructor accepts.
		Integer[] splitCountData = new Integer[10];
		for( int i = 0; i < splitCountData.length; i++ )
		{
			splitCountData[i] = i + 1;
		}
		splitCountCombo = new SearchComboBox( splitCountData );
		// Prototype values only size the combo width; the renderers show -99 using placeholder
		// text.
		splitCountCombo.setPrototypeDisplayValue( 999 );
		gbc1.gridy = 2;
		gbc1.insets = indentInsets;
		panel.add( splitCountLabel, gbc1 );
		gbc1.gridx = 1;
		gbc1.gridy = 2;
		gbc1.insets = checkInsets;
		panel.add( splitCountCombo, gbc1 );
		
		/*
		 * User interface components for coupling management.
		 */
		
		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.gridy = 3;
		gbc2.anchor = GridBagConstraints.WEST;
		gbc2.insets = topInsets;
		panel.add( coupledButton, gbc2 );
		
		toLabel = new JLabel( SimulatorMessages.jModifierDialogToLabelText$ );
		toCombo = new SearchComboBox();
		toCombo.setRenderer( new ToRenderer() );
		toCombo.setPrototypeDisplayValue( -99 );
		gbc2.gridx = 0;
		gbc2.gridy = 4;
		gbc2.insets = indentInsets;
		panel.add( toLabel, gbc2 );
		gbc2.gridx = 1;
		gbc2.insets = checkInsets;
		panel.add( toCombo, gbc2 );
		
		usingLabel = new JLabel( SimulatorMessages.jModifierDialogUsingLabelText$ );
		usingCombo = new SearchComboBox();
		usingCombo.setRenderer( new UsingRenderer() );
		usingCombo.setPrototypeDisplayValue( -99 );
		gbc2.gridx = 0;
		gbc2.gridy = 5;
		gbc2.insets = indentInsets;
		panel.add( usingLabel, gbc2 );
		gbc2.gridx = 1;
		gbc2.insets = checkInsets;
		panel.add( usingCombo, gbc2 );
		
		return panel;
	}
	
	/**
	 * Specifies the dialog's specific behaviour given current state data.
	 */
	private void refresh()
	{
		/*
		 * Reload the using model for the current to-selection when requested.
		 */
		
		if( hasSplits && resetUsingSelection )
		{
			setUsingSelection( null );
		}
		
		/*
		 * Fetch current using selection, one of the following:
		 * 
		 *    (1) an existing split index
		 *    (2) the special EDIT index
		 *    (3) the special NEW index
		 * 
		 * This will be one of the above no matter what happens afterward.
		 */
		
		Integer using = (Integer)usingCombo.getSelectedItem();
		
		/*
		 * When coupling is selected, show the j-value of the selected split (or of the coupling being edited)
		 * in the j-value field.
		 */
		
		if( coupledButton.isSelected() )
		{
			Integer to = (Integer)toCombo.getSelectedItem();
			// -2 only appears when editing a JCoupling, so this cast cannot fail.
			if( using == -2  )
			{
				JCoupling coupling = (JCoupling)modifier;
				jValueField.setNumberValue( coupling.getJValue() );
			}
			else if( using != -1 )
			{
				// With an existing split chosen, its stored j-value is shown and the field is
				// disabled below, so the coupling inherits that value.
				double splitJValueHz = spinModel.getSplitJValueHz( selectedSpin, to, using );
				jValueField.setNumberValue( splitJValueHz );
			}
		}
		
		/*
		 * Center of the action. The j-value is editable for a split and for a NEW or EDIT coupling; an existing
		 * split supplies its own value.
		 */
		
		boolean editingNew = uncoupledButton.isSelected() ||
		                     coupledButton.isSelected() && ( using == -1 || using == -2 );
		jValueField.setEnabled( editingNew );
		
		/*
		 * Other field updates.
		 */
		
		splitCountCombo.setEnabled( uncoupledButton.isSelected() );
		// Coupling controls stay disabled when no spin definition is available to couple to.
		coupledButton.setEnabled( hasSplits );
		toLabel.setEnabled( hasSplits );
		toCombo.setEnabled( coupledButton.isSelected() );
		usingLabel.setEnabled( hasSplits );
		usingCombo.setEnabled( coupledButton.isSelected() );
		
		/*
		 * Validate state of the dialog fields including command run.
		 */
		
		validateState();
	}
	
	private void validateState()
	{
		// Only a value that passes range validation is turned into a modifier, because
		// buildJModifier needs an edited value.
		boolean isValid = jValueField.computeStatus().isValid();
		if( isValid )
		{
			getHeaderLabel().clear();
		}
		else
		{
			String message = jValueField.getStatusText( false );
			getHeaderLabel().setMessage( message, StatusLabel.Severity.ERR );
		}

		// Disable OK when the command cannot be run for the built j-modifier.
		
		boolean commandValid = true;
		if( isValid )
		{
			JModifier modifier = buildJModifier();
			assert modifier != null;
			// The command is tried as a dry run on every change so OK is disabled ahead of time
			// when applying would fail.
			boolean commandRun = editing ? EditJModifierCommand.tryEditJModifier( simulatorWindow, modifier )
			                             : AddJModifierCommand.addJModifier( simulatorWindow, modifier );
			if( !commandRun )
			{
				commandValid = false;
				getHeaderLabel().setMessage( SimulationWarningCommand.getWarningShortText(),
				                             StatusLabel.Severity.ERR );
			}
		}
		
		/*
		 * OK is disabled when the state is valid but the modifier is
		 *  effectively the same (no changes submitted by the user). This
		 *  situation is only relevant when editing of course.
		 */
		
		boolean dirty = true;
		if( isValid && editing )
		{
			JModifier candidate = buildJModifier();
			// When editing, OK stays disabled until the built modifier differs from the original
			// by equals.
			if( modifier.equals( candidate ) ) dirty = false;
		}
		
		/*
		 * All together now! Valid, command run, and editing with differences.
		 */
		
		getOkButton().setEnabled( isValid && commandValid && dirty );
	}
	
	/**
	 * Builds a j-modifier from the user's selections as a basis for further dialog-processing.
	 * 
	 * @return j-modifier, or null when no j-value is entered
	 */
	private JModifier buildJModifier()
	{
		JModifier modifier = null;
		Number jValue = (Number) jValueField.getEditedValue();
		if( jValue != null )
		{
			if( uncoupledButton.isSelected() )
			{
				// The combo holds only Integers 1..10, so the cast and the JSplit range check both
				// hold.
				int splitFactor = (Integer)splitCountCombo.getSelectedItem();
				modifier = new JSplit( jValue.doubleValue(), splitFactor );
			}
			else if( coupledButton.isSelected() )
			{
				int spinDefinitionIndex = (Integer)toCombo.getSelectedItem();
				// usingCombo may carry -1 or -2 here; JCoupling accepts both as special indices.
				int splitIndex = (Integer)usingCombo.getSelectedItem();
				modifier = new JCoupling( jValue.doubleValue(), spinDefinitionIndex, splitIndex );
			}
			else throw new IllegalStateException();
		}
		return modifier;
	}
	
	/**
	 * Determines how the dialog will be initialized from the fetched j-modifier.
	 */
	private void initFromModifier()
	{
		if( modifier instanceof JSplit )
		{
			initFromSplit( (JSplit)modifier );
		}
		else
		{
			initFromCoupling( (JCoupling)modifier );
		}
	}
	
	/**
	 * Fetches split definition data for initializing dialog fields and buttons.
	 */
	private void initFromSplit( JSplit split )
	{
		jValueField.setNumberValue( split.getJValue() );
		uncoupledButton.setSelected( true );
		splitCountCombo.setSelectedItem( split.getSplitFactor() );
		populateToCombo();
		populateUsingModels();
		selectInitialValues();
	}
	
	private void initFromCoupling( JCoupling coupling )
	{
		jValueField.setNumberValue( coupling.getJValue() );
		// Syncs the split combo to the target's proton count, so switching to split mode starts
		// from a matching factor.
		int splitFactor = spinModel.getProtons( selectedSpin, coupling.getSpinDefinitionIndex() );
		splitCountCombo.setSelectedItem( splitFactor );
		coupledButton.setSelected( true );
		populateToCombo();
		populateUsingModels();
		selectInitialValues();
	}
	
	private void populateToCombo()
	{
		int splitCount = spinModel.getSpinDefinitionCount( selectedSpin );
		int[] array = spinModel.getCoupledSpinIndices( selectedSpin, definitionIndex );
		ArrayList coupledSpinIndices = Lists.newArrayList();
		for( int i : array )
		{
			coupledSpinIndices.add( i );
		}

		/*
		 * Don't include current spin definition index as a possible coupling. An already coupled spin definition is
		 * only offered when it is the one of the coupling being edited. When editing a split, only spin definitions
		 * whose protons equal the split factor are offered; otherwise every uncoupled spin definition is offered.
		 */
		
		SortedSet data = Sets.newTreeSet();
		for( int i = 0; i < splitCount; i++ )
		{
			if( i != definitionIndex) // not self
			{
				boolean add;
				// Targets that are already coupled are excluded except the one being edited, so a
				// pair cannot be coupled twice.
				if( coupledSpinIndices.contains( i ) )
				{
					add = this.modifier instanceof JCoupling
					      && i == ( (JCoupling)this.modifier ).getSpinDefinitionIndex();
				}
				else if( editing && this.modifier instanceof JSplit )
				{
					JSplit split = (JSplit)this.modifier;
					int protons = spinModel.getProtons( selectedSpin, i );
					// When editing a split, only targets whose proton count equals the split
					// factor are offered.
					add = protons == split.getSplitFactor();
				}
				else
				{
					add = true;
				}
				
				/*
				 * Throw into the combobox.
				 */
				
				if( add )
				{
					data.add( i );
				}
			}
		}
		
		/*
		 * Finished adding to the combo; couplings are only possible when it isn't empty.
		 */
		
		DefaultComboBoxModel model = new DefaultComboBoxModel( data.toArray() );
		toCombo.setModel( model );
		if( model.getSize() > 0 )
		{
			// hasSplits is only ever set, never cleared; this method runs once per dialog, from
			// the init path.
			hasSplits = true;
		}
    }
	
	/**
	 * For all items in toCombo populate usingCombo and save the ComboBoxModel as a cache.
	 */
	private void populateUsingModels()
	{
		ComboBoxModel toModel = toCombo.getModel();
		for( int i = 0; i < toModel.getSize(); i++ )
		{
			// Caches one using model per target so changing the target only swaps models instead
			// of rebuilding them.
			int to = (Integer)toModel.getElementAt( i );
			SortedSet data = usingOptions( to );
			DefaultComboBoxModel model = new DefaultComboBoxModel( data.toArray() );
			usingModels.put( to, model );
		}
	}
	
	/**
	 * Builds the using options for a target spin definition: EDIT (-2) when editing the coupling to that target,
	 * otherwise NEW (-1), followed by the target's splits whose split factor equals the protons of the current spin
	 * definition.
	 * 
	 * @param to = target spin definition index
	 * @return
	 * An integer set describing either NEW, EDIT or real splits.
	 */
	private SortedSet usingOptions( int to )
	{
		int splitCount = spinModel.getSplitCount( selectedSpin, to );
		SortedSet data = Sets.newTreeSet();
		
		// A target gets exactly one special entry, EDIT (-2) for the coupling being edited and NEW
		// (-1) otherwise; sorted first, it becomes the default selection at index 0.
		if( editing && modifier instanceof JCoupling && ( (JCoupling)modifier ).getSpinDefinitionIndex() == to )
		{
			data.add( -2 );
		}
		else
		{
			data.add( -1 );
		}
		int protons = spinModel.getProtons( selectedSpin, definitionIndex );
		for( int i = 0; i < splitCount; i++ )
		{
			int splitFactor = spinModel.getSplitFactor( selectedSpin, to, i );
			// A split can only be reused when its split factor equals this definition's protons;
			// for example, 2 protons only match splits with factor 2.
			if( splitFactor == protons )
			{
				data.add( i );
			}
		}
		return data;
	}
	
	/**
	 * Establishes the properly selected items in both comboboxes, based on
	 * whether or not we are adding or editing.
	 */
	private void selectInitialValues()
	{
		if( hasSplits )
		{
			if( !editing )
			{
				toCombo.setSelectedIndex( 0 );
				setUsingSelection( null );
			}
			else // editing
			{
				if( modifier instanceof JCoupling )
				{
					JCoupling coupling = (JCoupling)modifier;
					// Selecting the target fires no listener here, because listeners are only
					// added after construction.
					toCombo.setSelectedItem( coupling.getSpinDefinitionIndex() );
					setUsingSelection( -2 );
				}
				else // editing but it's a JSplit
				{
					JSplit split = (JSplit)modifier;
					int protons = spinModel.getProtons( selectedSpin, definitionIndex );
					ComboBoxModel toModel = toCombo.getModel();
					int value = 0;
					int usingValue = 0;
					boolean found = false;
					// Looks for an existing split on some target whose j-value and factor match
					// the edited split, then preselects it; the first match in ascending order
					// wins.
					for( int i = 0; i < toModel.getSize(); i++ )
					{
						Integer to = (Integer)toModel.getElementAt( i );
						ComboBoxModel usingModel = (ComboBoxModel)usingModels.get( to );
						for( int j = 0; j < usingModel.getSize(); j++ )
						{
							Integer u = (Integer)usingModel.getElementAt( j );
							if( u > -1 ) // splits only
							{
								double jValue = spinModel.getSplitJValueHz( selectedSpin, to, u );
								// An exact double comparison; a value that has been rounded will
								// not match, and the first target is used instead.
								if( jValue == split.getJValue() &&
								    protons == spinModel.getSplitFactor( selectedSpin, to, u ) )
								{
									found = true;
									value = to;
									usingValue = u;
									break;
								}
							}
						}
						if( found )
						{
							break;
						}
					}
					if( found )
					{
						toCombo.setSelectedItem( value );
						setUsingSelection( usingValue );
					}
					else
					{
						toCombo.setSelectedIndex( 0 );
						setUsingSelection( null );
					}
				}
			}
		}
	}
	
	private void setUsingSelection( Integer value )
	{
		// The lookup key is the selected Integer; with nothing selected the lookup gives null and
		// the combo receives a null model.
		usingCombo.setModel( (ComboBoxModel)usingModels.get( toCombo.getSelectedItem() ) );
		if( usingCombo.getModel().getSize() > 0 )
		{
			if( value != null )
			{
				usingCombo.setSelectedItem( value );
			}
			else
			{
				usingCombo.setSelectedIndex( 0 );
			}
		}
		else
		{
			usingCombo.setSelectedIndex( -1 );
		}
		// Clearing the flag stops later refreshes from resetting a user's using choice until the
		// target changes.
		resetUsingSelection = false;
    }

	/*
	 * (non-Javadoc)
	 * @see bratenia.ccma.buttondialog.ButtonDialog#handleButton
	 */
	@Override
    protected void handleButton( AbstractButton button )
    {
	    if( button == getOkButton() )
	    {
	    	// OK is enabled only when the state is valid, so the built modifier is not null.
	    	JModifier modifier = buildJModifier();
	    	this.setValue( modifier );
	    	close( false );
	    }
	    else
	    {
	    	this.setValue( null );
	    	close( true );
	    }
    }

	/*
	 * (non-Javadoc)
	 * @see bratenia.ccma.buttondialog.ButtonDialog#getInitialFocus
	 */
	@Override
    protected JComponent getInitialFocus()
    {
	    return getCancelButton();
    }
	
	/**
	 * Marker interface.
	 */
	public static interface JModifier
	{
	}
	
	private class ToRenderer  extends LabelCellRenderer
	{

		/*
		 * (non-Javadoc)
		 * @see
		 * javax.swing.DefaultListCellRenderer#getListCellRendererComponent
		 */
		@Override
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus )
		{
			Integer toIndex = (Integer)value;
			String toValue;
			if( toIndex == null )
			{
				toValue = "";
			}
			else if( toIndex == -99 )
			{
				toValue = SimulatorMessages.printf( SimulatorMessages.jModifierDialogToComboBoxRendererText$, 999);
			}
			else
			{
				toValue = SimulatorMessages.printf( SimulatorMessages.jModifierDialogToComboBoxRendererText$, toIndex );
			}
			return super.getListCellRendererComponent( list, toValue, index, isSelected, cellHasFocus );
		}
	}
	
	private class UsingRenderer extends LabelCellRenderer
	{
		/*
		 * (non-Javadoc)
		 * @see
		 * javax.swing.DefaultListCellRenderer#getListCellRendererComponent
		 */
		@Override
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus )
		{
			Integer usingIndex = (Integer)value;
			Integer toIndex = (Integer)JModifierDialog.this.toCombo.getSelectedItem();
			String usingString;
			// Checked before the null test because the prototype is rendered with no target
			// selected.
			if( usingIndex != null && usingIndex == -99 )
			{
				usingString = SimulatorMessages.printf( SimulatorMessages.jModifierDialogUsingComboBoxCurrentSplitText$, 999, 9999.99);
			}
			else if( usingIndex == null || toIndex == null )
			{
				usingString = "";
			}
			else // there is a toIndex that truly identifies a spin definition
			{
				if( usingIndex == -2 )
				{
					int splitFactor = spinModel.getProtons( selectedSpin, toIndex );
					// For EDIT, the current coupling value between this definition and the target
					// is shown.
					double jValue = spinModel.getCoupling( selectedSpin, definitionIndex, toIndex );
					usingString = SimulatorMessages.printf( SimulatorMessages.jModifierDialogUsingComboBoxCurrentSplitText$, splitFactor,
						jValue );
				}
				else if( usingIndex == -1 )
				{
					usingString = SimulatorMessages.jModifierDialogUsingComboBoxNewSplitText$;
				}
				else
				{
					int splitFactor = spinModel.getSplitFactor( selectedSpin, toIndex, usingIndex);
					double jValue = spinModel.getSplitJValueHz( selectedSpin, toIndex, usingIndex );
					usingString = SimulatorMessages.printf( SimulatorMessages.jModifierDialogUsingComboBoxSplitText$, splitFactor,
						jValue );
				}
			}
			return super.getListCellRendererComponent( list, usingString, index, isSelected, cellHasFocus );
		}
	}
}
