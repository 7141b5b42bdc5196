package bratenia.ccma.export.graph;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.swing.ExclusiveButtonGroup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 The third page in the ExportGraphWizard.
 Chooses between the line width to draw the spectrum.
 */
final class LineWidthStep extends GraphExportStep
{
    private final JRadioButton defaultLineRadio = new JRadioButton(CommonMessages.exportGraphWiz3DefaultLineRadioText$);
    private final JRadioButton diagramLineRadio = new JRadioButton(CommonMessages.exportGraphWiz3DiagramLineRadioText$);
    private final ExclusiveButtonGroup lineWidthGroup = new ExclusiveButtonGroup(defaultLineRadio, diagramLineRadio);

    private StateListener formatListener;

    /**
     @param view - the GraphViewBase that contains this graph
     @param wizard - this step's wizard
     */
    
    public LineWidthStep(GraphViewBase view, ExportGraphWizard wizard)
    {
        // Order matters here: the radio buttons are laid out first, then the diagram line width is
        // preselected, before any listener is attached.
        super(view, wizard, "chooseLineWidthStep", CommonMessages.exportGraphWiz3Title$, CommonMessages.exportGraphWiz3Summary$);
        fireTitleChanged();
        setFirstPage(true);
        lineWidthGroup.select(diagramLineRadio);
        
        final GraphExportSettings settings = (GraphExportSettings)getWizard().getResult();

        // Enable/disable Next based on the selected file format
        formatListener = new StateListener()
        {
            @Override
            public void onStateChanged(ObservableState state, String propertyName)
            {
                // Next is enabled only for formats that do not support a line width, so this page
                // offers no way forward for PNG and GIF.
                setNextEnabled(!settings.getFormat().getSupportsLineWidth());
            }
        };
        // The listener reacts only to "ed.format" notifications, which setFormat sends only when
        // the format actually changes.
        settings.addPropertyListener(formatListener, "ed.format");

        // Sets the initial Next state here, since the listener fires only on a later format
        // change.
        setNextEnabled(!settings.getFormat().getSupportsLineWidth());
    }

    @Override
    protected void release()
    {
        // Clear our own listeners
        GraphExportSettings settings = (GraphExportSettings)getWizard().getResult();
        // Detaches the format listener from the shared settings, so this step no longer changes
        // the Next state once the wizard is disposed.
        settings.removeListener(formatListener);
    }


    /**
     * Places the diagram option above the default option, both indented 40 pixels, with a 25 pixel
     * gap between them.
     */
    private void fireTitleChanged()
    {
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, 40, 25, 0);
        buttonPanel.add(diagramLineRadio, constraints);

        constraints.gridy = 1;
        constraints.insets = new Insets(0, 40, 0, 0);
        buttonPanel.add(defaultLineRadio, constraints);

        setLayout(new GridBagLayout());
        add(buttonPanel);
    }

    @Override
    protected void onBack()
    {
        GraphExportSettings settings = (GraphExportSettings) getWizard().getResult();

        // The image size written here depends on the radio button selected when the user leaves
        // the page forward.
        if (lineWidthGroup.isSelected(defaultLineRadio))
        {
            // the default line width was chosen: use the image size provided by the step
            settings.setImageSize(getImageSize());
        }
        else
        {
            // the diagram's line width was chosen: reset back to the default width

            // scale the pre-defined width 
            double ratio = aspectRatio();
            // A fixed width of 300 is kept and the height is derived from the ratio, e.g. a ratio
            // that halves 300 gives a 300 x 150 image; a graph taller than it is wide scales up by
            // the inverse ratio, as scaleDown requires a ratio of at least 1.0.
            double MAX_DEFAULT_WIDTH = 300;
            double newHeight = ratio < 1.0 ? scaleUp(MAX_DEFAULT_WIDTH, 1.0 / ratio) : scaleDown(MAX_DEFAULT_WIDTH, ratio);

            // ImageSize rejects negative, infinite or NaN values, so the scaled height must stay
            // finite and non-negative.
            GraphExportSettings.ImageSize imageSizetoUse = new GraphExportSettings.ImageSize(MAX_DEFAULT_WIDTH, newHeight);
            settings.setImageSize(imageSizetoUse);
        }
    }
}
