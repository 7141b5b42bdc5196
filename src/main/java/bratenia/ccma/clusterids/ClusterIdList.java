/*
 * Shows a compound's cluster IDs as a single-selection list, backed by a ClusterIdListModel, whose
 * rows can be reordered by dragging. Each row shows its new ID (its position), a description of
 * the cluster read from the source compound, and the old ID if the row has moved. A prototype
 * value sized for wide text fixes the cell width, and the renderer uses that width to centre rows
 * in the visible area. moveCluster reorders the model, then selects the moved row and scrolls to
 * it.
 */
package bratenia.ccma.clusterids;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.swing.SearchableList;
import bratenia.util.range.DoubleRange;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DropMode;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.border.Border;

@SuppressWarnings ("serial")
public class ClusterIdList extends SearchableList
{
  // The compound that the rows describe. The renderer reads each row's midpoint, peak count or
  // range from it.
  private final AbstractCompound source;
  
  public ClusterIdList (AbstractCompound source)
  {
    // One ID per cluster of the source, numbered from 0 in the current order.
    super (new ClusterIdListModel (source.size ()));
    this.source = source;
    
    // The move buttons and the transfer handler both act on the one selected value.
    setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
    
    setDragEnabled (true);
    // INSERT drops report an insertion point between rows, which is the index form that
    // moveCluster expects.
    setDropMode (DropMode.INSERT);
    TransferHandler handler = new ClusterIdTransferHandler (this);
    setTransferHandler (handler);

    setVisibleRowCount (8);
    setCellRenderer (new ClusterIdCellRenderer ());
    
    if (source.isPeak ())
    {
      // The prototype has the shape the renderer's Number[] case expects: an ID, a midpoint shown
      // in ppm, and a peak count. JList sizes its fixed cells by rendering this value.
      Number[] prototype = new Number[]{
        Integer.valueOf (99), Double.valueOf (99.88888), Integer.valueOf (99)};
      setPrototypeCellValue (prototype);
    } // if
    else
    {
      // For regions, the second and third entries are formatted as the upper and lower bounds.
      Number[] prototype = new Number[]{
        Integer.valueOf (99), Double.valueOf (999.8888), Double.valueOf (-999.8888)};
      setPrototypeCellValue (prototype);
    } // else
  } // ClusterIdList

  public ClusterIdListModel getClusterIdModel ()
  {
    return (ClusterIdListModel)super.getModel ();
  } // getClusterIdModel
  
  void moveCluster (int clusterId, int index)
  {
    ClusterIdListModel model = getClusterIdModel ();
    // Read before the move so the selection can follow the row afterwards.
    int oldIndex = model.indexOfClusterId (Integer.valueOf (clusterId));
    
    model.moveCluster (clusterId, index);

    // Repeats the model's adjustment. For example, moving row 1 of four to insertion point 3
    // leaves it at index 2, which is then selected.
    if (index > oldIndex) index--;
    setSelectedIndex (index);
    ensureIndexIsVisible (index);
  } // moveCluster

  // Returns the same model as getClusterIdModel, typed as the base ListModel.
  public ListModel getModel ()
  {
    return getClusterIdModel ();
  } // getModel
  
  private class ClusterIdCellRenderer extends DefaultListCellRenderer
  {
    /**
     * Formats midpoints and range bounds in ppm.
     */
    private NumberFormat numberFormat;
    /**
     * Bold metrics used to measure the ID text when computing the indent.
     */
    private final FontMetrics metrics;
    /**
     * Width of the prototype's ID, recorded when the prototype is rendered and used to right-align
     * shorter IDs.
     */
    private int prototypeWidth;
    /**
     * Left inset applied in setBorder. It keeps its last computed value from one cell to the next.
     */
    private int indent;
    
    public ClusterIdCellRenderer ()
    {
      this.numberFormat = new UnitDecimalFormat (FrequencyUnit.PPM);
      setVerticalAlignment (CENTER);
      setHorizontalAlignment (LEADING);
      Font font = getFont ().deriveFont (Font.BOLD);
      this.metrics = getFontMetrics (font);
    } // ClusterIdCellRenderer
    
    @Override
    public Component getListCellRendererComponent ( 
      JList list, Object value, int index, boolean selected, boolean focused )
    {
      if (value instanceof Integer)
      {
        int clusterId = ((Integer)value).intValue ();
        // A row's position is its new ID, because the model started with each ID at its own index.
        int newClusterId = index;
        
        String wasText;
        // Rows that have not moved get no "was" note.
        if (clusterId == newClusterId)
          wasText = "";
        else
          wasText = Messages.printf (Messages.manageClusterIDsListCellWasText$, clusterId);
 
        String descriptionText = "";
        
        // Compounds that are neither peak nor region compounds get an empty description.
        if (ClusterIdList.this.source instanceof PeakCompound)
        {
          PeakCompound compound = (PeakCompound)ClusterIdList.this.source;
          String clusterText = this.numberFormat.format (compound.midpoint (clusterId ));
          int numberOfPeaks = ((AbstractPeakCompound)compound).getPeakCount (clusterId);
          descriptionText = Messages.printf (Messages.manageClusterIDsListCellPeakText$, clusterText,
            numberOfPeaks);
        } // if
        else if (ClusterIdList.this.source instanceof RegionCompound)
        {
          RegionCompound compound = (RegionCompound)ClusterIdList.this.source;
          DoubleRange range = compound.rangeAt (clusterId);

          descriptionText = Messages.printf (Messages.manageClusterIDsListCellRegionText$,
            this.numberFormat.format (range.getUpper ()), this.numberFormat.format (range.getLower ()));
        } // else if
        
        value = Messages.printf (Messages.manageClusterIDsListCellText$, newClusterId,
          descriptionText, wasText);

        // centre the fixed-width cell text within the visible list width
        Rectangle bounds = list.getVisibleRect ();
        int listWidth = bounds.width;
        // A zero width, as before the list is laid out, leaves the previous indent in place.
        if (listWidth > 0)
        {
          int cellWidth = list.getFixedCellWidth ();
          if (listWidth > cellWidth)
          {
            // The indent is half the spare width plus the amount the ID text is narrower than the
            // prototype's. For example, with a visible width of 300, a fixed cell of 200, "99" at
            // 14 px and "5" at 7 px, the indent is 50 + 7 = 57.
            this.indent = (listWidth - cellWidth) / 2;
            String preindentText = "" + newClusterId;
            int preindentWidth = this.metrics.stringWidth (preindentText);
            this.indent += (this.prototypeWidth - preindentWidth);
          } // if
        } // if
      } // if
      else if (value instanceof Number[])
      {
        Number[] values = (Number[])value;
        // Rendering the prototype records the width of its ID, which later rows compare against.
        this.prototypeWidth = this.metrics.stringWidth ("" + values[0]);
        
        String descriptionText;
        if (source.isPeak ())
        {
          descriptionText = Messages.printf (Messages.manageClusterIDsListCellPeakText$,
            this.numberFormat.format (values[1]), values[2].intValue ());
        } // if
        else
        {
          descriptionText = Messages.printf (Messages.manageClusterIDsListCellRegionText$,
            this.numberFormat.format (values[1]), this.numberFormat.format (values[2]));
        } // else
        value =  Messages.printf (Messages.manageClusterIDsListCellText$, values[0].intValue (),
          descriptionText, "&nbsp;&nbsp;");
      } // else if
      
      // DefaultListCellRenderer sets the border during this call, so the indent computed above
      // reaches setBorder.
      return super.getListCellRendererComponent (list, value, index, selected, focused);
    } // getListCellRendererComponent
    
    @Override
    public void setBorder (Border border)
    {
      // Wraps whatever border Swing supplies, such as the focus border, with an empty left inset
      // equal to the current indent.
      Border emptyBorder = BorderFactory.createEmptyBorder (0, this.indent, 0, 0);
      if (border != null)
        border = BorderFactory.createCompoundBorder (border, emptyBorder);
      else
        border = emptyBorder;
      super.setBorder (border);
    } // setBorder
    
    @Override
    public Dimension getPreferredSize ()
    {
      if(isPreferredSizeSet() == false)
      {
        Dimension size = super.getPreferredSize ();
        // Adds 4 pixels of height to each row unless a preferred size was set explicitly.
        size.height += 4;
        return size;
      } // if
      return super.getPreferredSize ();
    } // getPreferredSize

  } // ClusterIdCellRenderer

} // ClusterIdList
