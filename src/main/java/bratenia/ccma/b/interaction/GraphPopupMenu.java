/*
 * Popup menu for the graph view that offers adding a peak or a region cluster at the clicked
 * point. Before population, the point is converted to data coordinates, and its x value is
 * converted to ppm and written into the item that matches the compound type. onPopulate enables an
 * item only while user input is enabled and the compound type matches, and onAfterPopulate adds
 * one of the two items plus a separator. Choosing an item converts the menu's anchor to data
 * coordinates and submits an AddPeakCommand with a ppm position and a non-negative intensity, or
 * an AddRegionClusterCommand with the raw data x.
 */
package bratenia.ccma.b.interaction;

import bratenia.ccma.graph.view.OverviewPanel;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.IntensityUnit;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.b.b.actions.AddPeakCommand;
import bratenia.ccma.b.b.actions.AddRegionClusterCommand;
import bratenia.ccma.compound2.SelectionController;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

/**
 * Popup menu for adding a peak or a region cluster at the clicked position.
 */
final class GraphPopupMenu extends OverviewPanel {

    private final CustomizerController             document;
    /**
     * Starts out with the message template as its text; onBeforePopulate replaces it with the
     * formatted text when the compound is a peak compound.
     */
    private final AcceleratorMenuItem                 addPeakItem     = new AcceleratorMenuItem(Messages.graphPopupMenuAddPeakItemName$);
    /**
     * Has no text until onBeforePopulate sees a region compound.
     */
    private final AcceleratorMenuItem                 addRegionItem   = new AcceleratorMenuItem();

    /**
     * Kept in a field so uninstallListeners removes the same instance from both items.
     */
    private ActionListener           actionListener;

    /**
     * Constructs an instance.
     *
     * @param document Must be non-null.
     */
    GraphPopupMenu(final CustomizerController document) {
        // The superclass call has to come before the null check, as Java requires.
        super(document);

        if (document == null) {
            throw new IllegalArgumentException();
        }

        // set the icons
        addPeakItem.setIcon(IconLoader.loadIcon("/graphics/icons/customizer/24x24/add.peak.png"));
        addRegionItem.setIcon(IconLoader.loadIcon("/graphics/icons/customizer/24x24/add.region.cluster.png"));

        this.document = document;
        initialize();
    }

    @Override
    public void release() {
        // The item listeners are removed before the superclass release.
        uninstallListeners();
        super.release();
    }

    @Override
    protected void onBeforePopulate(final Component source, final Point point) {
        super.onBeforePopulate(source, point);

        final SelectionController model = document.getCompoundNavigator();
        final AbstractCompound extension = model.getCompound();

        final Axis view = document.getDataView();
        // The popup point is copied into a Point2D.Double, so point itself stays unchanged for the
        // superclass.
        final Point2D mousePosition = new Point2D.Double(point.x, point.y);
        // The popup point is converted to data coordinates before the label is computed.
        view.screenToData(mousePosition);

        final FourierSpectrum comds = model.getSpectrum();
        // A spectrum must be selected whenever the menu opens.
        assert comds != null;

        //text

        final double p = comds.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, mousePosition.getX());
        final String ppmText = new UnitDecimalFormat(FrequencyUnit.PPM).format(p);
        // With no compound selected, neither item's text is updated.
        if (extension != null && extension.isPeak()) {
            // insert the text
            final String message = Messages.printf(Messages.graphPopupMenuAddPeakItemName$, ppmText);
            addPeakItem.setText(message);
        } else if (extension != null && extension.isRegion()) {
            // insert the text
            final String message = Messages.printf(Messages.graphPopupMenyAddRegionClusterItemName$, ppmText);
            addRegionItem.setText(message);
        }
    }

    @Override
    protected void onAfterPopulate(final Component source, final Point point) {
        final SelectionController model = document.getCompoundNavigator();
        // Chosen by isPeakCompound. With no compound the region item is added, but onPopulate
        // disables it, because the compound is then null.
        if (model.isPeakCompound()) {
            add(addPeakItem);
            addSeparator();
        } else {
            add(addRegionItem);
            addSeparator();
        }

        super.onAfterPopulate(source, point);
    }

    @Override
    protected void onPopulate(final Component source, final Point point) {
        super.onPopulate(source, point);

        final SelectionController model = document.getCompoundNavigator();
        // While user input is disabled both items are disabled; otherwise each is enabled only for
        // its compound type.
        final boolean active = model.isUserInputEnabled();

        final AbstractCompound extension = model.getCompound();
        addPeakItem.setEnabled(active && extension != null && extension.isPeak());
        addRegionItem.setEnabled(active && extension != null && extension.isRegion());
    }

    private void initialize() {
        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final Object source = e.getSource();
                final SelectionController model = document.getCompoundNavigator();
                final AbstractCompound extension = model.getCompound();
                final Axis view = document.getDataView();

                // The anchor stored by the menu is converted to data coordinates in place, and
                // nothing happens without an anchor or a compound.
                final Point anchor = getAnchor();
                if (anchor != null)
                    view.screenToData(anchor);
                if (extension != null && anchor != null) {
                    // dispatch request to appropriate methods
                    if (extension.isPeak()) {

                        final FourierSpectrum comds = model.getSpectrum();
                        assert comds != null;

                        final double x = comds.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, anchor.getX());
                        // Negative intensities are clamped, so a converted -3.5 becomes 0.0.
                        final double y = Math.max(0.0, comds.convertUnit(IntensityUnit.PTS, IntensityUnit.SI, anchor.getY()));

                        // build command and send to controller
                        AddPeakCommand command = null;
                        // Only the add-peak item builds a command; for a peak compound any other
                        // source submits nothing.
                        if (source == addPeakItem) {
                            command = new AddPeakCommand(document, -1, x, y);
                        }

                        if (command != null) {
                            document.submit(command, false);
                        }
                    } else if (source == addRegionItem) {
                        final AddRegionClusterCommand command = new AddRegionClusterCommand(document, anchor.getX(), false);
                        document.submit(command, false);
                    }
                }
            }
        };

        // install the listeners
        addPeakItem.addActionListener(actionListener);
        // One listener serves both items and tells them apart by the event source.
        addRegionItem.addActionListener(actionListener);

    }

    private void uninstallListeners() {
        // remove listener
        addPeakItem.removeActionListener(actionListener);
        addRegionItem.removeActionListener(actionListener);
    }

}
