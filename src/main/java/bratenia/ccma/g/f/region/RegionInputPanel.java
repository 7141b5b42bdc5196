/*
 * Provides typed-entry controls for a region deletion: a ppm range field that converts to and from
 * the point-based region of the RegionDelTool's target. Typing only revalidates, updating the
 * status message and the OK button. A committed value, or focus entering the field, converts the
 * range from ppm to points and applies a new RegionDeletion to the owner. updateFromTarget
 * converts the other way and runs after construction, on every enable change and from
 * RegionDelTool.onTargetChanged; listeners are attached in the constructor and removed in release.
 */
package bratenia.ccma.g.f.region;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberRangeField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.ccma.processor3.ProcessorPipeline;
import bratenia.util.range.DoubleRange;

import static com.google.common.base.Preconditions.checkNotNull;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class RegionInputPanel extends ModuletControls
{
    private NumberRangeField spinnerModel = new LimitedSpinnerModel( );
    private final RegionDelTool owner;
    /**
     * Used only to convert between ppm and points.
     */
    private final FourierSpectrum units;
    private /*@Nullable*/ EditListener spinnerListener;
    private /*@Nullable*/ FocusListener focusListener;

    public RegionInputPanel ( final RegionDelTool owner, final FourierSpectrum units )
    {
        super(owner);

        checkNotNull(owner);
        checkNotNull(units);

        this.owner = owner;
        this.units = units;

        this.setContent(buildPanel( ));

        // Runs before attachListeners, so filling the field from the target here cannot trigger
        // onValueChanged.
        updateFromTarget( );

        attachListeners( );

        showHelpText( );
    }

    @Override
    public void release ( )
    {
        detachListeners( );
        super.release( );
    }

    @Override
    public void setEnabled ( final boolean enabled )
    {
        // Re-reading the target also recomputes the OK button through refreshState with the new
        // enabled flag.
        super.setEnabled(enabled);
        this.spinnerModel.setEnabled(enabled);

        updateFromTarget( );
    }

    private JPanel buildPanel ( )
    {
        final GridBagConstraints gbc = new GridBagConstraints( );

        final JPanel p0 = new JPanel(new GridBagLayout( ));
        p0.add(new JLabel(ProcessorMessages.rdTabLabelText$), gbc);

        final JPanel p0d = new JPanel( );
        this.spinnerModel.setFieldColumns(7);

        this.spinnerModel.setSidesSwapped(true);

        p0d.add(this.spinnerModel);
        p0d.add(new JLabel(FrequencyUnit.PPM.getLabel( )));
        p0d.add(new JPanel( ));

        gbc.gridy = 1;
        gbc.insets = new Insets(10,0,0,0);
        p0.add(p0d, gbc);

        return p0;
    }

    private void attachListeners ( )
    {
        this.spinnerListener = new NoOpEditListener( )
        {
            @Override
            public void onEdit ( final TextChangeEvent event )
            {
                // Edits only revalidate; nothing reaches the owner until the field reports a value
                // change.
                RegionInputPanel.this.refreshState( );
            }

            @Override
            public void onValueChanged ( final Object value )
            {
                final DoubleRange ppmRange = RegionInputPanel.this.spinnerModel.getRange( );

                DoubleRange bucketRange = null;
                // When getRange returns null, nothing is applied. Otherwise each end is converted
                // from ppm to points on its own.
                if (ppmRange != null)
                {
                    bucketRange = new DoubleRange(
                            RegionInputPanel.this.units.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppmRange.getLower( )),
                            RegionInputPanel.this.units.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppmRange.getUpper( )));

                    // true fills the slot RangeOverlay names updateUndo, so each committed value
                    // requests its own undo step.
                    RegionInputPanel.this.owner.applyChange(new RegionDeletion(bucketRange), true);
                }
            }
        };
        this.spinnerModel.addEditListener(this.spinnerListener);

        this.focusListener = new FocusAdapter( )
        {
            @Override
            public void focusGained ( final FocusEvent event )
            {
                // Gaining focus reapplies the field's current range, bringing the target back in
                // line with the field.
                final DoubleRange ppmRange = RegionInputPanel.this.spinnerModel.getRange( );

                DoubleRange bucketRange = null;
                if (ppmRange != null)
                {
                    bucketRange = new DoubleRange(
                            RegionInputPanel.this.units.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppmRange.getLower( )),
                            RegionInputPanel.this.units.convertScale(FrequencyUnit.PPM, FrequencyUnit.PTS, ppmRange.getUpper( )));

                    RegionInputPanel.this.owner.applyChange(new RegionDeletion(bucketRange), true);
                }
            }
        };
        this.spinnerModel.addInternalFocusListener(this.focusListener);

    }

    private void detachListeners ( )
    {
        this.spinnerModel.removeEditListener(this.spinnerListener);
        this.spinnerModel.removeFocusListener(this.focusListener);
    }

    /**
     * Shows the help text when the field is valid, or its range-status text as an error otherwise.
     * OK is then enabled only when the panel is enabled, the field is valid and the range is
     * non-null with non-zero length; for example, 4.70..4.70 ppm keeps OK disabled.
     */
    private void refreshState ( )
    {
        final boolean isValid = this.spinnerModel.computeStatus( ).isValid( );

        if (isValid)
        {
            showHelpText( );
        }
        else
        {
            final String message = this.spinnerModel.getRangeStatusText(false);
            getMessagePanel( ).setMessage(message, StatusLabel.Severity.ERR);
        }

        final DoubleRange range = this.spinnerModel.getRange( );
        final boolean zeroWidthRange = range == null || range.length( ) == 0.0;

        // enabled only for a valid, non-empty range
        getOkButton( ).setEnabled(this.isEnabled( ) && isValid && ! zeroWidthRange);
    }

    void updateFromTarget ( )
    {
        // The target's region must be non-null here; both ends are converted from points to ppm
        // before the field is set.
        final DoubleRange bucketRange = ( (RegionDeletion) this.owner.getTarget( ) ).getRegion( );
        final DoubleRange ppmRange = new DoubleRange(

                this.units.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, bucketRange.getLower( )),
                this.units.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, bucketRange.getUpper( )));

        this.spinnerModel.setRange(ppmRange);

        refreshState( );
    }

    /**
     * Range field bounded by ProcessorDefaults.ppmLimits. Focus may leave it only for a
     * ProcessorPipeline whose hovered item is the RegionColorChooser band; any other component is
     * refused.
     */
    private static class LimitedSpinnerModel extends NumberRangeField
    {
        public LimitedSpinnerModel ( )
        {
            super(ProcessorDefaults.ppmLimits, 0.0001);
        }

        @Override
        protected boolean isFocusChangeAllowed ( final Component focusOwner )
        {
            if (focusOwner instanceof ProcessorPipeline)
            {
                final ProcessorPipeline plot = (ProcessorPipeline) focusOwner;
                return plot.getHoveredItem( ) instanceof RegionColorChooser;
            }

            return false;
        }
    }
}
