/*
 * Lets the user either keep the graph's current pixel size or type a custom width and height, each
 * limited to 1 through 5000, optionally locked to the graph's width:height ratio. Typing in either
 * field goes through syncFields, which, when the lock is on, recomputes the other field later on
 * the graphics thread with GraphExportStep's scaling helpers. It also goes through validateInputs,
 * which reports range errors or a ratio mismatch on the status line. The radio group and the lock
 * box re-sync the fields and toggle the custom controls through updateEnabled. The chosen size
 * reaches the shared GraphExportSettings only in onBack, and the Next button follows whether the
 * selected format supports line width.
 */
package bratenia.ccma.export.graph;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.export.graph.GraphExportSettings.ImageSize;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.a.b.i.a.e.validation.BoundsStatus;
import bratenia.ccma.app.base.ui.swing.layout.BorderPanel;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Allows user to choose to use the current aspect ratio, or else provide custom width/height image size values
 */
final class ChooseImageSizeStep extends GraphExportStep
{

    // Constant data elements
    private static final NumberLimits DEFAULT_RANGE = NumberLimits.ofDoubles(1.0, 5000.0, 0, 0);

    // instance data members
    private final JRadioButton defaultSizeRadio = new JRadioButton(CommonMessages.exportGraphWiz2DefaultSizeRadioText$);
    private final JRadioButton customSizeRadio = new JRadioButton(CommonMessages.exportGraphWiz2CustomSizeRadioText$);
    /**
     * Holds both radios so that selecting one deselects the other; isSelected on this group
     * decides between the default size and the custom fields throughout the class.
     */
    private final ExclusiveButtonGroup sizeRadioGroup = new ExclusiveButtonGroup(this.defaultSizeRadio,
            this.customSizeRadio);

    /**
     * Both fields share DEFAULT_RANGE, so computeStatus and isStatusValid reject values outside
     * 1.0 to 5000.0.
     */
    private final NumberField widthField = new NumberField(DEFAULT_RANGE);
    private final NumberField heightField = new NumberField(DEFAULT_RANGE);
    /**
     * Controls that are enabled only while the custom radio is selected; all of them get the same
     * enabled state, so the set's iteration order does not matter.
     */
    private final Set dependentComponents = Sets.newHashSet();
    private final JCheckBox aspectRatioBox = new JCheckBox(CommonMessages.exportGraphWiz2AspectRatioText$);
    /**
     * The field the user last committed a value in; it starts as the width field, so switching to
     * custom before any edit derives the height from the width.
     */
    private Object lastSource = this.widthField;
    /**
     * While true, syncFields schedules nothing, so a listener call caused by the value set inside
     * the scheduled task does not push the change back to the field it came from.
     */
    private boolean updating = false;
    private ActionListener listener;
    private EditListener fieldListener;
    private StateListener observer;

    /**
     * Constructor
     */
    @SuppressWarnings("boxing")
    public ChooseImageSizeStep(
        final GraphViewBase graphView,
        final ExportGraphWizard exportGraphWizard
    )
    {
        // The superclass records the graph's size at this moment; later aspect ratios and the
        // default size are measured against that snapshot.
        super(graphView, exportGraphWizard, "chooseImageSizeStep", CommonMessages.exportGraphWiz2Title$,
                CommonMessages.exportGraphWiz2Summary$);

        // Build UI, add listeners
        buildLayout();
        registerListeners();

        // The initial selections are made after the listeners are attached.
        this.sizeRadioGroup.select(this.defaultSizeRadio);
        this.aspectRatioBox.setSelected(true);
    }

    @Override
    protected void release()
    {
        unregisterListeners();
    }

    /**
     * Adds listeners to the UI controls for display of the appropriate state
     */
    private void registerListeners()
    {
        final GraphExportSettings settings = (GraphExportSettings) getWizard().getResult();

        // Add GUI listeners
        this.fieldListener = new NoOpEditListener()
        {
            @Override
            public void onEdit(final TextChangeEvent event)
            {
                // The edited field decides the direction of the sync; validation runs on every
                // keystroke so the status line and page validity stay current.
                syncFields(event.getSource() == ChooseImageSizeStep.this.widthField);
                validateInputs();
            }

            @Override
            public void onValueChanged(final Object source)
            {
                syncFields(source == ChooseImageSizeStep.this.widthField);
                // Remembered so that a later switch to custom, or a toggle of the lock box,
                // re-derives from the field the user touched last.
                ChooseImageSizeStep.this.lastSource = source;
            }
        };

        this.widthField.addEditListener(this.fieldListener);
        this.heightField.addEditListener(this.fieldListener);

        // Add button listeners
        this.listener = new ActionListener()
        {
            @Override
            public void actionPerformed(@SuppressWarnings("unused") final ActionEvent e)
            {
                // Fields are only re-synced in custom mode; with the default radio selected the
                // values are ignored by onBack.
                if (ChooseImageSizeStep.this.sizeRadioGroup.isSelected(ChooseImageSizeStep.this.customSizeRadio))
                {
                    syncFields(ChooseImageSizeStep.this.lastSource == ChooseImageSizeStep.this.widthField);
                }

                updateEnabled();
            }
        };

        this.sizeRadioGroup.addActionListener(this.listener);
        this.aspectRatioBox.addActionListener(this.listener);

        // Add model listeners
        this.observer = new StateListener()
        {
            @Override
            public void onStateChanged(@SuppressWarnings("unused") final ObservableState pendingChange,
                    @SuppressWarnings("unused") final String modelProperty)
            {
                // The Next button is enabled only for formats that support line width.
                setNextEnabled(settings.getFormat().getSupportsLineWidth());
            }
        };

        settings.addPropertyListener(this.observer, "ed.format");
        // Sets the starting state, since the observer only runs on later format changes.
        setNextEnabled(settings.getFormat().getSupportsLineWidth());
    }

    /**
     * Removes listeners from the UI controls
     */
    private void unregisterListeners()
    {
        // Remove GUI listeners
        this.widthField.removeEditListener(this.fieldListener);
        this.heightField.removeEditListener(this.fieldListener);
        this.sizeRadioGroup.removeActionListener(this.listener);
        this.aspectRatioBox.removeActionListener(this.listener);

        // Remove model listeners
        ((GraphExportSettings) getWizard().getResult()).removeListener(this.observer);
    }

    /**
     * Creates the initial UI layout
     */
    private void buildLayout()
    {
        // Row 0 holds the custom radio across three columns, rows 1 and 2 hold the width and
        // height labels with their fields and pixel units, and row 3 holds the lock box indented
        // under the labels.
        final JPanel customPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = 3;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(25, 0, 15, 0);
        customPanel.add(this.customSizeRadio, gbc);

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 60, 10, 0);
        gbc.gridx = 0;
        gbc.gridy = 1;

        final JLabel widthLabel = new JLabel(CommonMessages.exportGraphWiz2WidthText$);
        customPanel.add(widthLabel, gbc);

        gbc.gridy = 2;

        final JLabel heightLabel = new JLabel(CommonMessages.exportGraphWiz2HeightText$);
        customPanel.add(heightLabel, gbc);

        gbc.gridy = 3;
        gbc.gridwidth = 2;
        customPanel.add(this.aspectRatioBox, gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(0, 10, 10, 0);

        final JLabel widthUnits = new JLabel(CommonMessages.exportGraphWiz2PixelsText$);
        widthUnits.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        customPanel.add(new BorderPanel(null, null, widthUnits, null, this.widthField), gbc);

        final JLabel heightUnits = new JLabel(CommonMessages.exportGraphWiz2PixelsText$);
        heightUnits.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        gbc.gridy = 2;
        customPanel.add(new BorderPanel(null, null, heightUnits, null, this.heightField), gbc);

        this.dependentComponents.add(widthLabel);
        this.dependentComponents.add(this.widthField);
        this.dependentComponents.add(heightLabel);
        this.dependentComponents.add(this.heightField);
        this.dependentComponents.add(this.aspectRatioBox);
        this.dependentComponents.add(widthUnits);
        this.dependentComponents.add(heightUnits);

        // Initialize to the current size
        this.widthField.setNumberValue(getImageSize().getWidth());
        // Both fields start at the graph's current size, so switching to custom without editing
        // keeps the existing dimensions.
        this.heightField.setNumberValue(getImageSize().getHeight());

        // Add components to control panel
        final JPanel content = new JPanel(new BorderLayout());
        content.add(this.defaultSizeRadio, BorderLayout.NORTH);
        content.add(customPanel, BorderLayout.SOUTH);
        setLayout(new GridBagLayout());
        add(content);

        // Ensure state matches the UI
        updateEnabled();
    }

    /**
     * Updates the enable status of dependent components
     */
    @SuppressWarnings("null")
    private void updateEnabled()
    {
        final boolean custom = this.sizeRadioGroup.isSelected(this.customSizeRadio);
        final Iterator it = this.dependentComponents.iterator();

        while (it.hasNext())
        {
            final Component comp = (Component) it.next();
            // A component is enabled only if this page itself is enabled and custom mode is on.
            comp.setEnabled(isEnabled() && custom);
        }

        // Revalidates because enabling or disabling the fields can change which status should
        // show.
        validateInputs();
    }

    /**
     * Validates the user inputs and provides error messages as appropriate
     */
    private void validateInputs()
    {
        // Only one message is shown: a width error first, then a height error, and otherwise the
        // ratio warning or nothing.
        final BoundsStatus wStatus = this.widthField.computeStatus();
        final BoundsStatus hStatus = this.heightField.computeStatus();
        // Leaving the page stores the size, which must be valid.
        setFirstPage(wStatus.isValid() && hStatus.isValid());

        if (!wStatus.isValid())
        {
            setStatusText(this.widthField.getStatusText(false), StatusLabel.Severity.ERR);
        }
        else if (!hStatus.isValid())
        {
            setStatusText(this.heightField.getStatusText(false), StatusLabel.Severity.ERR);
        }
        else
        {
            // The ratio check compares typed width over height with the graph's ratio; for an 800
            // by 400 graph (ratio 2.0), entering 1000 by 400 gives 2.5 and shows the warning,
            // while 1200 by 600 gives 2.0 and shows none.
            boolean shownWarning = false;

            // See if aspect ratio changed.  Use doubles and allow a small margin of error.
            if (this.aspectRatioBox.isSelected() && (Math.abs(this.widthField.getNumberValue().doubleValue()
                    / this.heightField.getNumberValue().doubleValue() - aspectRatio()) > 0.0001d))
            {
                shownWarning = true;
            }

            if (shownWarning)
            {
                setStatusText(CommonMessages.exportGraphWiz2BadAspectRatioText$, StatusLabel.Severity.WARN);
            }
            else
            {
                setStatus((StatusLabel.StatusMessage) null);
            }
        }
    }

    /**
     * Updates the fields depending on whether the lock aspect ratio field is selected
     *
     * @param widthChanged whether the width was changed (else the height was changed)
     */
    private void syncFields(final boolean widthChanged)
    {
        // Nothing happens when the lock is off, or when this call comes from a value set by a sync
        // already in progress.
        if (this.aspectRatioBox.isSelected() && !this.updating)
        {
            // Ensure update on edit thread
            final double ratio = aspectRatio();

            // The update is deferred onto the graphics thread so it runs after the current edit
            // event is handled.
            GraphicsThreads.invokeLater(new Runnable()
            {
                @SuppressWarnings("boxing")
                @Override
                public void run()
                {
                    ChooseImageSizeStep.this.updating = true;

                    // Update the other value
                    if (widthChanged)
                    {
                        // An invalid width is left alone rather than used to derive the height,
                        // since the scaling helpers reject values outside RATIO_RANGE.
                        if (ChooseImageSizeStep.this.widthField.isStatusValid())
                        {
                            // Height is width divided by the width:height ratio; e.g. 1200 at
                            // ratio 2.0 gives 600. scaleDown requires a ratio of at least 1.0, so
                            // a graph taller than it is wide scales up by the inverse ratio instead.
                            final double h = ratio < 1.0
                                    ? GraphExportStep.scaleUp(ChooseImageSizeStep.this.widthField.getNumberValue()
                                            .doubleValue(), 1.0 / ratio)
                                    : GraphExportStep.scaleDown(ChooseImageSizeStep.this.widthField.getNumberValue()
                                            .doubleValue(), ratio);

                            // The value is rewritten only when it differs, which avoids replacing
                            // an equal value and re-selecting its text.
                            if (ChooseImageSizeStep.this.heightField.getNumberValue().doubleValue() != h)
                            {
                                ChooseImageSizeStep.this.heightField.setNumberValue(h);
                                ChooseImageSizeStep.this.heightField.selectAll();
                            }
                        }
                    }
                    else
                    {
                        if (ChooseImageSizeStep.this.heightField.isStatusValid())
                        {
                            // Width is height times the ratio, clamped to 1 through 5000; for
                            // example, a height of 600 at ratio 2.0 gives 1200, and a height of
                            // 3000 gives 6000, which clamps to 5000.
                            final double w = GraphExportStep.scaleUp(ChooseImageSizeStep.this.heightField.getNumberValue()
                                    .doubleValue(), ratio);

                            if (ChooseImageSizeStep.this.widthField.getNumberValue().doubleValue() != w)
                            {
                                ChooseImageSizeStep.this.widthField.setNumberValue(w);
                                ChooseImageSizeStep.this.widthField.selectAll();
                            }
                        }
                    }

                    // The flag is cleared only after both fields have settled, so later user edits
                    // sync again.
                    ChooseImageSizeStep.this.updating = false;
                }
            });
        }
    }

    @Override
    protected void onBack()
    {
        // Store the chosen image size in the settings
        if (!this.widthField.isStatusValid() || !this.heightField.isStatusValid())
        {
            // Raised when either field holds an out-of-range value; validateInputs marks the page
            // invalid in that case.
            throw new IllegalStateException();
        }

        final GraphExportSettings settings = (GraphExportSettings) getWizard().getResult();

        if (this.sizeRadioGroup.isSelected(this.defaultSizeRadio))
        {
            // In default mode the graph's size captured at construction is stored and the typed
            // values are ignored.
            settings.setImageSize(getImageSize());
        }
        else
        {
            // In custom mode the two field values are stored exactly as typed, even if they do not
            // match the locked ratio.
            settings.setImageSize(new ImageSize(this.widthField.getNumberValue().doubleValue(),
                    this.heightField.getNumberValue().doubleValue()));
        }
    }

}
