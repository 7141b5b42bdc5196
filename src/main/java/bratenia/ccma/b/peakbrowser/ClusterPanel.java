package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.customizer.CompoundPopupMenu;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.swing.LabelCellRenderer;
import bratenia.ccma.swing.SearchableList;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionListener;

// ----------------------------------------------------------------------------
// The list elements are cluster indices (i.e. Integer instances); the cell
// renderer looks up the cluster range (i.e. a DoubleRange instance) for display,
// so changes to the regions are reflected here automatically.
//
final class ClusterPanel extends JPanel implements PeakDetailPane.Refreshable {
    
    // label
    private final JLabel                         label = new JLabel( Messages.regionBrowserPanelClustersLabelText$ );
    
    // package data
    final SearchableList                         clusterList;
    
    // instance data
    private final CustomizerController           app;
    private final PopupMenuBase                  clusterSelection;
            boolean                              updatingSelection = false;
    private       StateListener                  sessionListener;
    private       ListSelectionListener          selectionHandler;
    private       ListDataListener               dataHandler;
    
    // -------------------------------------------------------------------------
    ClusterPanel( CustomizerController app ) {
        
        // sanity check input
        Preconditions.checkNotNull( app );

        // save the controller; create the UI
        this.app = app;
        
        // The list shows a PeakListModel, whose rows the selection code converts to and from
        // cluster indices.
        this.clusterList = new PeakJList( new PeakListModel( app ) );
        this.clusterList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        // The prototype value sets a fixed cell size, so Swing need not measure every row to lay
        // out the list.
        this.clusterList.setPrototypeCellValue( ParameterRanges.ppmRange );
        this.clusterSelection = new CompoundPopupMenu(app, false, false);
        this.clusterList.setPopupMenu(this.clusterSelection );
        
        // build and attach
        buildLayout();
        attachListeners();
    }
    
    @Override
    public void release() {
        // Disposes the model and drops the listeners, so the panel stops tracking the controller
        // after this call.
        clusterSelection.release();
        ((PeakListModel) clusterList.getModel()).dispose();
        detachListeners();
    }
    
    // =========================================================================
    // Private Methods
    // =========================================================================

    // -------------------------------------------------------------------------
    // Build the UI
    //
    private void buildLayout() {
        
        // initialize look
        setBorder( PeakBrowserPanel.DISABLED_BORDER );
        setLayout( new GridBagLayout() );
        
        // create the constraint instance
        GridBagConstraints c = new GridBagConstraints();
        
        // add the label
        c.gridwidth = GridBagConstraints.REMAINDER;             // end the row
        // REMAINDER puts the label on its own row above the list.
        add( label, c );
        
        // add the cluster set
        c.fill      = GridBagConstraints.BOTH;
        c.weightx   = 1.0;
        c.weighty   = 1.0;
        c.insets    = new Insets( 5, 0, 0, 0 );
        // Only the list grows with the panel; the label keeps its preferred size.
        add( new JScrollPane(clusterList), c );

        // attach the custom cell renderer
        clusterList.setCellRenderer( new CellRenderer() );
    }
    
    // -------------------------------------------------------------------------
    // Attach the listeners
    //
    private void attachListeners() {
        
        // get the cluster selection controller
        SelectionController app = this.app.getCompoundNavigator();
        
        // create the session listener
        sessionListener = new StateListener() {
            @Override
            public void onStateChanged( ObservableState source, String property ) {
                // Every watched property triggers a full resync of the enabled state and the
                // selected rows.
                syncSelection();
            }
        };
        
        // attach to the selection controller
        app.addPropertyListener( sessionListener, "user_input" );
        // Selection is pushed from controller to list here, and SelectionHandler pushes it back;
        // updatingSelection stops that loop.
        app.addPropertyListener( sessionListener, "sel_clusters" );
        
        // create listener for selection events
        PeakListModel model = (PeakListModel)clusterList.getModel();
        selectionHandler = new SelectionHandler( this, model, app );
        clusterList.addListSelectionListener( selectionHandler );
        
        // create a data handler
        dataHandler = new DataHandler( this );
        // Any row change in the model queues a selection resync, because row indices shift when
        // rows are rebuilt or resorted.
        clusterList.getModel().addListDataListener( dataHandler );
    }
    
    // -------------------------------------------------------------------------
    // Detach listeners
    //
    private void detachListeners() {
        app.getCompoundNavigator().removeListener( sessionListener );
        clusterList.removeListSelectionListener( selectionHandler );
        // Removes exactly the listeners attached above; the fields must still hold those
        // instances.
        clusterList.getModel().removeListDataListener( dataHandler );
    }
    
    // =========================================================================
    // Package methods
    // =========================================================================

    // -------------------------------------------------------------------------
    // Synchronize the model with the current selection
    //
    final void syncSelection() {
        
        // get the cluster selector app
        SelectionController app = this.app.getCompoundNavigator();
        
        // enable it
        boolean active = app.isUserInputEnabled();
        label.setEnabled( active );
        // Disabled while the controller is inactive so the user cannot change a selection the
        // controller would ignore.
        clusterList.setEnabled( active );
        
    	// synchronize with selected clusters
        PeakListModel model = (PeakListModel)clusterList.getModel();
    	Set<Integer> selectedClusters = app.getSelectedClusters();
    	int[] selectedClusterArray = new int[selectedClusters.size()];
    	int i = 0;
    	int scrollIndex = -1;
    	for( Integer c : selectedClusters ) {
    		// Cluster indices from the controller are mapped to row positions in the model.
    		selectedClusterArray[i] = model.indexOfPeak( c );
    		// Starting from -1, min stays at -1 or lower, so this value never becomes a row index
    		// and is not read afterwards.
    		scrollIndex = Math.min(scrollIndex,selectedClusterArray[i]);
    		i++;
    	}
    	// Guards the setSelectedIndices call so SelectionHandler does not write this programmatic
    	// selection back to the controller.
    	updatingSelection = true;
    	clusterList.setSelectedIndices( selectedClusterArray );
    	updatingSelection = false;
    }
    
    // =========================================================================
    // Private Static Classes
    // =========================================================================

    // -------------------------------------------------------------------------
    // CellBorder class
    //
    private static class CellBorder extends EmptyBorder {
        public CellBorder() {
            super( 0, 0, 0, 0 );
        }
        private void setLeft( int left ) {
            // Kept mutable so one border instance can have its left inset set again for each
            // rendered cell.
            this.left = left;
        }
    }
    
    // -------------------------------------------------------------------------
    // CellRenderer class
    //
    private class CellRenderer extends LabelCellRenderer {
        
        // instance data
        private final NumberFormat   format = new UnitDecimalFormat( FrequencyUnit.PPM );
        /**
         * Shared across all cells, so the left inset must be set on every render call before
         * painting.
         */
        private final CellBorder     cellBorder = new CellBorder();
        
        // -------------------------------------------------------------------------
        @Override
        public Component getListCellRendererComponent(
                JList   list,
                Object  value,
                int     index,
                boolean isSelected,
                boolean cellHasFocus
        ) {

            // setup text
            String latText = "";
            
            // check for integer instance, indicating a cluster index
            if ( value instanceof Integer ) {
                Integer cluster = (Integer)value;
                // A cluster index is resolved to its current range at paint time, so region edits
                // show without rebuilding the model.
                value = app.getCompoundNavigator().getClusterCompound().rangeAt( cluster );
            }
            
            // check for valid DoubleRange instance
            if ( value instanceof DoubleRange ) {
                // format for display
                DoubleRange  range = (DoubleRange)value;
                // Upper bound printed first, then lower.
                latText = Messages.printf( Messages.regionBrowserPanelClusterCellText$, format.format(range.getUpper()), format.format(range.getLower()) );
            }
            
            // setup the label
            Component c = super.getListCellRendererComponent( list, latText, index, isSelected, cellHasFocus );
            
            // merge the cell border with any UI border
            Border         including = getBorder();
            AbstractBorder border;
            // The cell border is reused as is when it is the only border, so it is not wrapped
            // inside itself again on repeat renders.
            if ( including == null || including instanceof CellBorder ) {
                border = cellBorder;
            }
            else {
                border = BorderFactory.createCompoundBorder( including, cellBorder );
            }
            
            // setup left inset
            cellBorder.setLeft( cellOffset( latText, index ) );
            
            // set the border for the label
            setBorder( border );
            
            return c;
        }
        
        // -------------------------------------------------------------------------
        // Determine the left inset for the specified cell such that the divider in the
        // cell ends up at the middle of the cell
        //
        private int cellOffset( String cellText, int index ) {
            
            // default to zero offset
            int       offset = 0;
            
            // pick an arbitrary spot to test for the character separator
            int       testIndex = Messages.regionBrowserPanelClusterCellText$.length() / 2;
            // The middle character of the format text is taken as the divider the rows are aligned
            // on.
            String    divider   = Messages.regionBrowserPanelClusterCellText$.substring( testIndex, testIndex + 1 );
            
            // get font metrics so we can calculate offsets
            FontMetrics    metrics = getFontMetrics( getFont() );
            
            // see if we can align this item
            int            location = cellText.indexOf( divider );
            if ( location >= 0 ) {
                // got the divider...calculate offset
                int        preWidth = metrics.stringWidth( cellText.substring( 0, location ) );
                int        divWidth = metrics.stringWidth( divider );
                
                // get element bounds
                Rectangle  cellBounds = clusterList.getCellBounds( index, index );
                // getCellBounds returns null for an index outside the list; the offset then stays
                // 0.
                if ( cellBounds != null ) {
                    // got the extents; calculate offset such that the divider
                    // ends up centered within the cell
                    double center = ((double)cellBounds.width) / 2.0;
                    // Example: cell width 200, text before the divider 60 px, divider 6 px gives
                    // 100 - 60 - 6 = 34. A negative result is kept as is.
                    offset = (int)(center - (double)preWidth - (double)divWidth);
                }
            }
            
            return offset;
        }
    }
}
