/*
 * Options panel for Agilent FID imports, bound to the shared AgilentFidDefaults instance. A
 * phasing checkbox with two mutually exclusive radio buttons, one to import the phase from the
 * file and one for automatic phasing, sits above the shared broadening, baseline, water, shim and
 * zero-fill rows. getSettings folds the three controls into the autophase flag and the
 * "agilent.fid.data.import.phasing" extra, on top of the conditions the superclass builds;
 * setSettings spreads them back. A single listener on all three controls refreshes the enabled
 * state; it is attached in the constructor and removed in detach.
 */
package bratenia.ccma.importer.varian;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.ccma.swing.ExclusiveButtonGroup;

import com.google.common.collect.Maps;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Options panel for importing the Agilent FID format.
 */
final class PhasingPanel extends ProcessingOptionsPanel {
	
    // fields
    private final JCheckBox phasingBox = new JCheckBox(ConverterMessages.agilentFIDConvViewPhasingText$);
    private final JRadioButton importButton = new JRadioButton(ConverterMessages.agilentFIDConvViewImportPhasingText$);
    private final JRadioButton autoButton = new JRadioButton(ConverterMessages.agilentFIDConvViewAutoPhasingText$);
    /**
     * Kept in a field so detachListeners removes the same instance that attachListeners added.
     */
    private ActionListener listener;

    PhasingPanel() {
        super( AgilentFidDefaults.getInstance() );
        loadFromOwner();
        // Listeners are added only after the stored settings are loaded.
        attachListeners();
    }

    @Override
    public void detach() {
		// Listeners come off before the superclass detaches.
		detachListeners();
		super.detach();
    }

	@Override
	protected void buildOptions() {
		addToPanel( buildImportPanel() );
		addLineBroadeningRow();
		addBaselineRow();
		addWaterRow();
		addShimRow();
		addZeroFillRow();
		// Runs after the rows exist, so the radio buttons start disabled whenever the checkbox is
		// unchecked.
		updateState();
	}

	 @Override
	 public ConversionConditions getSettings() {
		 // Truth table: box off gives both flags false; box on with import gives phase import
		 // only; box on with auto gives autophase only. The two flags are never both true.
		 final boolean autophase = phasingBox.isSelected() && !importButton.isSelected();
		 final boolean vnmrphasing = phasingBox.isSelected() && importButton.isSelected() ? true : false;
		 
		 final Map<String,String> map = Maps.newHashMap();
		 map.put( "agilent.fid.data.import.phasing", String.valueOf( vnmrphasing ) );
		 
		 // A null result from the superclass is passed on as null.
		 final ConversionConditions prior = super.getSettings();
		 // Copies every other field from the superclass result, replacing only autophase and the
		 // extras map.
		 return ( prior == null ) ? null : new ConversionConditions(
			 prior.getSource(), prior.getConcentration(), prior.getPh(), prior.getPhError(), 
			 prior.getZeroFillFactor(), autophase, prior.getInterpolation(), 
			 prior.getShift(), prior.getTolerance(), prior.isSolventSuppressed(), map
		);
	 }

    @Override
    protected void updateState() {
        super.updateState();
        // Disabling keeps the radio selection, so it comes back when the box is checked again.
        importButton.setEnabled( phasingBox.isSelected() );
        autoButton.setEnabled( phasingBox.isSelected() );
    }
    
    @Override
    protected void setSettings(ConversionConditions settings) {
        super.setSettings(settings);
        // A missing extra parses as false.
        final boolean vnmrphase = Boolean.valueOf( (String)settings.getExtras().get( "agilent.fid.data.import.phasing" ) );
        final boolean selected = vnmrphase || settings.getAutoPhase();
        phasingBox.setSelected( selected );
        importButton.setSelected( vnmrphase );
        // When phase import is off, auto is selected even if autophase is false; the unchecked box
        // then keeps both choices inactive.
        autoButton.setSelected( !vnmrphase );
    }

    private JPanel buildImportPanel() {
        final JPanel panel = new JPanel( new GridBagLayout() );        

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = defaultInsets;
        // The checkbox takes its whole row; the radio buttons then share the next row, with the
        // auto button indented.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;
        UiHelper.updateToolTip( phasingBox, ConverterMessages.agilentFIDConvViewPhasingToolTip$ );
        panel.add( phasingBox, gbc );
        {
            final ExclusiveButtonGroup group = new ExclusiveButtonGroup();
            group.addAll( importButton, autoButton );
        }
        gbc.gridwidth = 1;
        gbc.insets = indentedInsets;
        UiHelper.updateToolTip( autoButton, ConverterMessages.agilentFIDConvViewAutoPhasingTooltip$ );
        panel.add( autoButton, gbc );
        gbc.insets = defaultInsets;
        UiHelper.updateToolTip( importButton, ConverterMessages.agilentFIDConvViewImportPhasingTooltip$ );
        panel.add( importButton, gbc );

        return panel;
    }

    private void attachListeners() {
		listener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				updateState();
			}
		};

		// attach listeners to events
		this.phasingBox.addActionListener( listener );
        this.importButton.addActionListener( listener );
        this.autoButton.addActionListener( listener );
    }

    private void detachListeners() {
        // Removes the listener stored by attachListeners from all three controls.
        phasingBox.removeActionListener( listener );
        importButton.removeActionListener( listener );
        autoButton.removeActionListener( listener );
    }

}
