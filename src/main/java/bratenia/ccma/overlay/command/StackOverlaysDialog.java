/*
 * Asks the user for a new stack total through a single number field shown in SI intensity units,
 * while the stack model keeps its total in data points. createContent builds the field, caps it at
 * 90% of the base bounds' top converted to SI, and fills it with the current total. An edit
 * listener re-runs updateState on every edit, so OK is enabled only for a valid value that differs
 * from the current total. handleButton stores the chosen value, or null, as the dialog result for
 * the caller to read.
 */
package bratenia.ccma.overlay.command;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.overlay2.OverlayContext;
import bratenia.ccma.overlay2.StackSlider;
import bratenia.util.ImageUtils;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * "Stack overlays" dialog
 * 
 */
public final class StackOverlaysDialog extends ButtonDialog
    {
    private final OverlayContext context;

    private NumberField valueField = null;
    /**
     * Kept so cleanup can detach the same listener instance that addFieldListener attached.
     */
    private EditListener fieldListener;

    /**
     * Creates the "Stack Overlays" dialog.
     * 
     * @param ctx the OverlayContext reference
     */
    public StackOverlaysDialog(OverlayContext ctx)
        {
        super(true);

        Preconditions.checkNotNull(ctx);
        // Requires at least one overlay in the stack; StackOverlaysTask checks the same thing
        // before it builds this dialog.
        Preconditions.checkArgument(ctx.getStackSlider().getStack().size() > 0);
        this.context = ctx;

        this.initializeDialog2(ctx.getFrame(), true);
        this.setTitle2(CommonMessages.stackOverlaysDialogTitleText$);

        // Attaching the listener and the first updateState both read valueField, which is assigned
        // only in createContent, so the content must already exist by this point.
        this.addFieldListener();
        
        updateState();
        }

    @Override
    protected void cleanup()
        {
        // Detaches the field listener before the base cleanup, so later edits to the field no
        // longer reach updateState.
        removeFieldListener();
        super.cleanup();
        }

    private void addFieldListener()
        {
        fieldListener = new EditListener()
            {
            @Override
            public void onEdit(TextChangeEvent event)
                {
                updateState();
                }

            @Override
            public void onValueChanged(Object value)
                {
                updateState();
                }
            };

        this.valueField.addEditListener(fieldListener);
        }

    private void removeFieldListener()
        {
        this.valueField.removeEditListener(fieldListener);
        }

    @Override
    protected JComponent createContent()
        {
        // determine the data extents
        final FourierSpectrum spectrum = this.context.getStackSlider().getSpectrum();
        Rectangle2D extents = this.context.getOverlayEntries().getBaseBounds();
        // The upper limit is 90% of the top of the base bounds after conversion from points to SI;
        // a top that converts to 10.0 gives a limit of 9.0.
        double maxValue = 0.9 * spectrum.convertUnit(IntensityUnit.PTS, IntensityUnit.SI,
                extents.getMaxY());

        this.valueField = new NumberField(NumberLimits.ofDoubles(0, maxValue, 5, 5));
        this.valueField.setColumns(6);

        double total = this.context.getStackSlider().getStackHandler().getTotal();
        double siTotal = spectrum.convertUnit(IntensityUnit.PTS, IntensityUnit.SI, total);
        // Fills the field with the current total in SI, capped at the field's limit so it starts
        // in range: with a limit of 9.0 and a total that converts to 12.0, the field shows 9.0.
        this.valueField.setNumberValue(Double.valueOf(Math.min(maxValue, siTotal)));

        // stack value entry
        final JPanel sheetPanel = new JPanel();

        final JLabel totalLabel = new JLabel(CommonMessages.stackOverlaysDialogStackText$);
        sheetPanel.add(totalLabel);
        sheetPanel.add(this.valueField);
        sheetPanel.add(new JLabel(IntensityUnit.SI.getSymbol()));
        sheetPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));

        // description
        JLabel descriptionLabel = new JLabel(CommonMessages.stackOverlaysDialogDescText$);
        descriptionLabel.setBorder(BorderFactory.createCompoundBorder(ImageUtils
                .createTitledBorder(""), BorderFactory.createEmptyBorder(10, 10, 10, 10)));

        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(sheetPanel, BorderLayout.NORTH);
        panel.add(descriptionLabel, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        return panel;
        }

    @Override
    protected void handleButton(AbstractButton button)
        {
        if (button == this.getOkButton())
            {
            // OK stores the field's number as a Double, which StackOverlaysTask unboxes after
            // checking the dialog was not cancelled; any other button stores null.
            this.setValue(Double.valueOf(this.valueField.getNumberValue().doubleValue()));
            }
        else
            {
            this.setValue(null);
            }

        super.handleButton(button);
        }

    /**
     * Updates the status line and the action button's state from the field's value.
     */
    private void updateState()
        {
        StatusLabel statusLine = this.getHeaderLabel();

        // An invalid entry shows the field's own status text as an error and disables OK.
        if (this.valueField.isStatusValid())
            {
            statusLine.clear();

            final StackSlider stackSlider = this.context.getStackSlider();
            double stackTotal = stackSlider.getStackHandler().getTotal();
            double siTotal = stackSlider.getSpectrum().convertUnit(IntensityUnit.PTS,
                    IntensityUnit.SI, stackTotal);
            // Compares exactly with the current total converted to SI, so OK stays disabled while
            // the field still holds that number. This is the case right after opening whenever the
            // total was within the limit.
            this.getOkButton().setEnabled(null != this.valueField.getNumberValue()
                    && this.valueField.getNumberValue().doubleValue() != siTotal);
            }
        else
            {
            statusLine.setMessage(valueField.getStatusText(false), StatusLabel.Severity.ERR);
            this.getOkButton().setEnabled(false);
            }
        }
    }
