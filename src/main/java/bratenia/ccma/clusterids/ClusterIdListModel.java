/*
 * Keeps the order of cluster IDs as a list of Integers, starting with each ID at its own index
 * from 0 to size - 1. moveCluster moves one ID to an insertion point and notifies listeners.
 * getClusterIds returns a copy of the current order.
 */
package bratenia.ccma.clusterids;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

@SuppressWarnings ("serial")
class ClusterIdListModel extends AbstractListModel
{
  private final List clusterIds = Lists.newLinkedList ();
  
  public ClusterIdListModel (int size)
  {
    for (int i = 0; i < size; i++)
      this.clusterIds.add (Integer.valueOf (i));
  } // ClusterIdListModel

  public Object getElementAt (int index)
  {
    return this.clusterIds.get (index);
  } // getElementAt

  public int getSize ()
  {
    return this.clusterIds.size ();
  } // getSize
  
  // Linear search for the ID's position. An ID that is not in the list raises
  // IllegalArgumentException.
  int indexOfClusterId (Integer clusterId)
  {
    for (int i = 0; i < this.clusterIds.size (); i++)
    {
      if (clusterId.equals (this.clusterIds.get (i)))
        return i;
    } // for i
    throw new IllegalArgumentException ("unknown cluster ID: " + clusterId);
  } // indexOfClusterId

  void moveCluster (int clusterId, int newIndex)
  {
    int oldIndex = indexOfClusterId (Integer.valueOf (clusterId));
    this.clusterIds.remove (oldIndex);
    // newIndex is an insertion point in the list before the removal
    if (newIndex > oldIndex || newIndex > this.clusterIds.size ())
      newIndex--;
    this.clusterIds.add (newIndex, Integer.valueOf (clusterId));
    // Reports a change from the lower of the two positions onward, which covers every row whose ID
    // shifted.
    fireContentsChanged (this, Math.min (newIndex, oldIndex), getSize ());
  } // moveCluster
  
  List getClusterIds ()
  {
    // Callers get a copy, so changing it does not alter the model.
    return new ArrayList (this.clusterIds);
  } // getClusterIds

} // ClusterIdListModel
