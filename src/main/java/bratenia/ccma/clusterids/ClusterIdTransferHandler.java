/*
 * Moves cluster IDs within a ClusterIdList by drag and drop. A drag exports the selected ID in a
 * flavor built from the list's hash code, and only drops offering that flavor are accepted. On a
 * drop, the ID and the drop's insertion index go to ClusterIdList.moveCluster, which reorders the
 * model and reselects the row.
 */
package bratenia.ccma.clusterids;

import bratenia.ccma.swing.SearchableList;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

class ClusterIdTransferHandler extends TransferHandler
{
  private final DataFlavor clusterIdFlavor;

  public ClusterIdTransferHandler (ClusterIdList list)
  {
    // the flavor is unique to the given list, so only its own cluster IDs can be dropped on it
    int clusterIdHashCode = list.hashCode ();
    // The class parameter makes the transfer data a java.lang.Integer.
    this.clusterIdFlavor = new DataFlavor(
      "application/x-java-" + clusterIdHashCode + "-cluster-id;class=java.lang.Integer", null);
  } // ClusterIdTransferHandler

  @Override
  public boolean canImport (TransferSupport support)
  {
    // Only drops are accepted, so pasting into the list is refused.
    return support.isDrop () && support.isDataFlavorSupported (this.clusterIdFlavor);
  } // canImport

  @Override
  public int getSourceActions (JComponent component)
  {
    // Rows can only be moved, never copied.
    return MOVE;
  } // getSourceActions

  @Override
  protected Transferable createTransferable (JComponent component)
  {
    SearchableList list = (SearchableList)component;
    
    Integer clusterId = (Integer)list.getSelectedValue ();
    // With nothing selected, no transferable is created, so Swing has nothing to drag.
    if (clusterId == null || clusterId.intValue () < 0)
      return null;
      
    return new ClusterIdTransferable (clusterId);
  } // createTransferable

  @Override
  public boolean importData (TransferSupport support)
  {
    if (support.isDrop ())
    {
      ClusterIdList list = (ClusterIdList)support.getComponent ();
      JList.DropLocation dropLocation = (JList.DropLocation)support.getDropLocation ();
      // This is an insertion point between rows, because the list uses DropMode.INSERT.
      int index = dropLocation.getIndex ();
      try
      {
        Integer clusterId = (Integer)support.getTransferable ().getTransferData (this.clusterIdFlavor);
        list.moveCluster (clusterId.intValue (), index);
      } // try
      catch (Exception e)
      {
        return false;
      } // catch
    } // if
    return false;
  } // importData

  /**
   * An inner class, so it can use the handler's own flavor instance.
   */
  private class ClusterIdTransferable implements Transferable
  {
    private final Integer clusterId;

    public ClusterIdTransferable (Integer clusterId)
    {
      if (clusterId == null) throw new IllegalArgumentException ();
      this.clusterId = clusterId;
    } // ClusterIdTransferable

    public Integer getClusterId (DataFlavor flavor)
      throws UnsupportedFlavorException
    {
      // The flavor is compared by identity, so only the handler's own flavor object is served. Any
      // other flavor raises UnsupportedFlavorException.
      if (isDataFlavorSupported (flavor) == false) throw new UnsupportedFlavorException (flavor);
      return this.clusterId;
    } // getClusterId

    public DataFlavor[] getTransferDataFlavors ()
    {
      return new DataFlavor[] { clusterIdFlavor };
    } // getTransferDataFlavors

    public boolean isDataFlavorSupported (DataFlavor flavor)
    {
      return flavor == clusterIdFlavor;
    } // isDataFlavorSupported

    public Object getTransferData (DataFlavor flavor)
      throws UnsupportedFlavorException
    {
      return getClusterId (flavor);
    } // getTransferData

  } // ClusterIdTransferable

} // ClusterIdTransferHandler
