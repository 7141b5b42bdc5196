package bratenia.ccma.export.graph;

import bratenia.ccma.graph.view.GraphViewBase;
import bratenia.ccma.export.graph.GraphExportSettings.ImageSize;
import bratenia.ccma.wizard.WizardPage;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.awt.Dimension;

/**
 * Abstract base class for the various WizardPages used to specify export graphic characteristics
 */
abstract class GraphExportStep extends WizardPage
{
    /** The range of valid image dimension values */
    protected static final DoubleRange RATIO_RANGE = new DoubleRange(1.0, 5000.0);

    /**
     * Captured once at construction from the graph's on-screen size, so later resizes of the view
     * do not change the ratio or the default size this page offers.
     */
    private final ImageSize imageSize;

    /**
     * Constructor
     *
     * @param graphView owning GraphViewBase containing the spectrum graph whose export graphic is being configured
     * @param wizard owning wizard
     * @param pageId unique page identifier
     * @param title page title
     * @param description summary description of the page's goal
     */
    public GraphExportStep(
        final GraphViewBase graphView,
        final ExportGraphWizard wizard,
        final String pageId,
        final String title,
        final String description
    )
    {
        super(pageId, wizard, title, description);

        final Dimension size = graphView.getModel().getSize();
        this.imageSize = new ImageSize(size.getWidth(), size.getHeight());
    }

    /**
     * protected so subclasses can access the aspect ratio
     *
     * @return the width:height aspect ratio
     */
    protected double aspectRatio()
    {
        double ratio = 1.0;

        if (imageSize != null)
        {
            // Each side is floored at 1.0 so a zero-sized graph yields a finite ratio instead of
            // dividing by zero; e.g. 800x400 gives 2.0 and 0x0 gives 1.0.
            ratio = Math.max(imageSize.getWidth(), 1.0) / Math.max(imageSize.getHeight(), 1.0);
        }

        return ratio;
    }

    /**
     * protected so subclasses can access the original graph image size
     *
     * @return the image size
     */
    protected ImageSize getImageSize()
    {
        return imageSize;
    }

    /**
     * Computes the value scaled up by the given ratio and clamped to RATIO_RANGE
     *
     * @param value a value k such that RATIO_RANGE.contains(k)
     * @param ratio a ratio r such that r > 0, presumably retrieved by a call to aspectRatio()
     *
     * @return computed scaled up value
     */
    @SuppressWarnings("boxing")
    protected static double scaleUp(
        final double value,
        final double ratio
    )
    {
        Preconditions.checkArgument(RATIO_RANGE.contains(value));
        Preconditions.checkArgument(ratio > 0.0);

        // The product may leave the range even when value is inside it, so it is clamped; e.g.
        // 3000 scaled by 2.0 gives 5000, not 6000.
        return RATIO_RANGE.clamp(value * ratio);
    }

    /**
     * Computes the value scaled down by the given ratio and clamped to RATIO_RANGE
     *
     * @param value a positive value k such that RATIO_RANGE.contains(k)
     * @param ratio a ratio r such that r >= 1.0, presumably retrieved by a call to aspectRatio()
     *
     * @return computed scaled down value
     */
    @SuppressWarnings("boxing")
    protected static double scaleDown(
        final double value,
        final double ratio
    )
    {
        Preconditions.checkArgument(RATIO_RANGE.contains(value));
        // Requiring a ratio of at least 1.0 means the quotient never exceeds value, so clamping
        // only guards the lower bound; e.g. 1.5 divided by 2.0 becomes 1.0.
        Preconditions.checkArgument(ratio >= 1.0);
        return RATIO_RANGE.clamp(value / ratio);
    }
}
