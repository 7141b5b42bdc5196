/*
 * Lets the user reorder the cluster IDs of a compound and, when OK is pressed, stores the new
 * order as the dialog's value. A ClusterIdList shows one row per ID. Rows move either by drag and
 * drop or with the up and down buttons, and both paths end in ClusterIdList.moveCluster. Selection
 * and model listeners call updateButtons, which enables the arrows from the selected row and
 * enables OK only when the order differs from the starting order. The constructor attaches the
 * listeners and cleanup removes them.
 */
package bratenia.ccma.clusterids;

import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings ("serial")
public final class ClusterIdDialog extends ButtonDialog
{
  // Holds the order being edited. Its model starts as IDs 0 to n - 1 for the n clusters of the
  // source.
  private final ClusterIdList list;
  // The arrow buttons move the selected row by one place. updateButtons disables each one wherever
  // its move would leave the list.
  private final JButton upButton = new MinWidthButton (IconLoader.load (
    "/graphics/icons/common/16x16/up.arrow.png"));
  private final JButton downButton = new MinWidthButton (IconLoader.load (
    "/graphics/icons/common/16x16/down.arrow.png"));

  // These are kept in fields so detachListeners can remove the same instances that attachListeners
  // added.
  private ActionListener moveButtonListener;
  private ListSelectionListener selectionListener;
  private ListDataListener dataListener;
  
  public ClusterIdDialog (Window owner, AbstractCompound source)
  {
    super ();
    // The null check runs before the list is built, because building it reads the source's size.
    if (source == null) throw new IllegalArgumentException ();

    this.list = new ClusterIdList (source);
    initializeDialog2 (owner, true);
    setTitle2 (Messages.manageClusterIDsDialogTitle$);
    // Runs before any listener exists to set the starting state: with nothing selected both arrows
    // are off, and the identity order leaves OK disabled.
    updateButtons ();
    attachListeners ();
} // ClusterIdDialog
  
  protected void cleanup ()
  {
    // Removes the listeners added in the constructor before handing over to the base cleanup.
    detachListeners ();
    super.cleanup ();
  } // cleanup
  
  @Override
  protected String describeValue ()
  {
    // Text form of the current order, for example [1, 0, 2] after the first two rows are swapped.
    String newIds = this.list.getClusterIdModel ().getClusterIds ().toString ();
    newIds = Strings.wrapText (newIds, 80 - 16, 5);
    return "  New IDs: " + newIds;
  } // describeValue
  
  @Override
  protected JComponent createContent ()
  {
    JPanel panel = new JPanel (new GridBagLayout ());
    GridBagConstraints gbc = new GridBagConstraints ();

    JLabel label = new JLabel (Messages.manageClusterIDsDialogLabelText$);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    // The label takes a whole row, with a 25-pixel gap beneath it.
    gbc.insets = new Insets (5, 5, 25, 5);
    panel.add (label, gbc);
    
    JScrollPane pane = new JScrollPane (this.list);
    gbc.insets = new Insets (0, 0, 0, 0);
    gbc.gridwidth = 1;
    // The list stretches across the width it is given, while the button column beside it keeps its
    // natural size.
    gbc.weightx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    panel.add (pane, gbc);
    
    JPanel panel2 = new JPanel (new GridBagLayout ());
    gbc.weightx = 0;
    gbc.fill = GridBagConstraints.NONE;
    // Pins the button column to the top of its cell rather than centring it beside the taller
    // list.
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.insets = new Insets (0, 0, 0, 0);
    panel.add (panel2, gbc);

    Insets insets = new Insets (2, 4, 2, 4);
    ((MinWidthButton)this.upButton).setEnforceMinWidth (false);
    ((MinWidthButton)this.downButton).setEnforceMinWidth (false);
    this.upButton.setMargin (insets);
    // Client property read by the Quaqua look and feel to choose its placard button style.
    this.upButton.putClientProperty ("Quaqua.Button.style", "placard");
    this.downButton.setMargin (insets);
    this.downButton.putClientProperty ("Quaqua.Button.style", "placard");
    
    GridBagConstraints buttonConstraints = new GridBagConstraints ();
    buttonConstraints.insets = new Insets (0, 5, 5, 0);

    // REMAINDER ends each row, so the two buttons stack vertically.
    buttonConstraints.gridwidth = GridBagConstraints.REMAINDER;
    panel2.add (this.upButton, buttonConstraints);
    panel2.add (this.downButton, buttonConstraints);
    
    return panel;
  } // createContent

  @Override
  protected void handleButton (AbstractButton button)
  {
    // The value is taken from the list before the base class handles the button, so it holds the
    // order the user confirmed.
    if (button == getOkButton ())
      setValue (this.list.getClusterIdModel ().getClusterIds ());
    
    super.handleButton (button);
  } // handleButton
  
  private void attachListeners ()
  {
    this.moveButtonListener = new ActionListener ()
    {
      public void actionPerformed (ActionEvent event)
      {
        Integer clusterId = (Integer)list.getSelectedValue ();
        int index = list.getSelectedIndex ();
        if (event.getSource () == upButton)
        {
          // This holds because updateButtons enables the up button only when index > 0.
          assert clusterId != null && clusterId.intValue () >= 0 && index > 0;
          // Insertion point index - 1 places the row above its upper neighbour. For example, row 1
          // of [0, 1, 2, 3] goes to insertion point 0, giving [1, 0, 2, 3].
          list.moveCluster (clusterId.intValue (), index - 1);
        } // if
        else if (event.getSource () == downButton)
        {
          // This holds because the down button is enabled only when the selected row is not the
          // last one.
          assert clusterId != null && clusterId.intValue () >= 0
            && index < list.getClusterIdModel ().getSize () - 1;
          // the insertion point counts the moved entry itself, hence + 2
          list.moveCluster (clusterId.intValue (), index + 2);
        } // else if
        // Called directly here as well as through the selection and data listeners that the move
        // fires.
        updateButtons ();
      } // actionPerformed
    };
    this.upButton.addActionListener (this.moveButtonListener);
    this.downButton.addActionListener (this.moveButtonListener);
    
    this.selectionListener = new ListSelectionListener ()
    {
      public void valueChanged (ListSelectionEvent event)
      {
        // Skips intermediate events while a selection is still being dragged, and updates once it
        // settles.
        if (event.getValueIsAdjusting () == false)
          updateButtons ();
      } // valueChanged
    };
    this.list.addListSelectionListener (this.selectionListener);
    
    // Any model change, including one made by a drop, can change the arrow states and whether the
    // order differs from the start.
    this.dataListener = new ListDataListener ()
    {
      public void intervalRemoved (ListDataEvent event)
      {
        updateButtons ();
      } // intervalRemoved
      
      public void intervalAdded (ListDataEvent event)
      {
        updateButtons ();
      } // intervalAdded
      
      public void contentsChanged (ListDataEvent event)
      {
        updateButtons ();
      } // contentsChanged
    };
    this.list.getClusterIdModel ().addListDataListener (this.dataListener);
  } // attachListeners
  
  private void detachListeners ()
  {
    this.upButton.removeActionListener (this.moveButtonListener);
    this.downButton.removeActionListener (this.moveButtonListener);
    
    this.list.removeListSelectionListener (this.selectionListener);
    
    this.list.getClusterIdModel ().removeListDataListener (this.dataListener);
  } // detachListeners
  
  private void updateButtons ()
  {
    // The index is -1 when nothing is selected, which disables both arrows.
    int index = this.list.getSelectedIndex ();
    ClusterIdListModel model = this.list.getClusterIdModel ();
    
    this.upButton.setEnabled (index > 0);
    // With 4 rows, down is enabled for indexes 0 to 2 only.
    this.downButton.setEnabled (index >= 0 && index < model.getSize () - 1);
    
    // the OK button is only enabled once some cluster ID has left its original position
    boolean newTransfers = false;
    List clusterIds = this.list.getClusterIdModel ().getClusterIds ();
    for (Iterator it = clusterIds.iterator (); it.hasNext ();)
    {
      Integer clusterId = (Integer)it.next ();
      // Compares each ID with the entry at the position equal to that ID. Because the list is a
      // permutation of 0..n-1, any mismatch means the order is no longer the identity. For [1, 0,
      // 2], ID 1 finds get(1) = 0.
      if (clusterId.equals (clusterIds.get (clusterId.intValue ())) == false)
      {
        newTransfers = true;
        break;
      } // if
    } // for it
    
    getOkButton ().setEnabled (newTransfers);
  } // updateButtons

} // ClusterIdDialog
