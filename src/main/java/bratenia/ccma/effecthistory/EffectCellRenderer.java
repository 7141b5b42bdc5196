package bratenia.ccma.effecthistory;

import bratenia.ccma.effects.Effect;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.VisibleEffect;
import bratenia.util.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jdesktop.swingx.util.OS;

/**
 * A {@link javax.swing.ListCellRenderer} for the {@link EffectList} of the {@link HistoryPanel}. Generates elements
 * labelled with their position in the list and the name of the effect.
 *
 * Supports a disabled state for illustrating disabled or future elements of the list.
 */
final class EffectCellRenderer extends DefaultListCellRenderer
{
  // ---------- Private Constant Fields ------------------------------------------------------------------------- \\

  /** The panel that displays the cell renderer. */
  private final CellPanel panel = new CellPanel();


  // ---------- Public Methods ---------------------------------------------------------------------------------- \\

  @Override
  public Component getListCellRendererComponent(
      JList list,
      Object value,
      int index,
      boolean isSelected,
      boolean hasFocus)
  {
    // Build the component off the super method, which essentially gives a 'label' and sets the background and
    // foreground for us.
    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);

    String text;
    Icon icon;

    if (value instanceof PreProcessingItem)
    {
      PreProcessingItem preItem = (PreProcessingItem) value;
      text = ProcessorMessages.histPanelPreProcEffectText$;
      icon = preItem.getIcon();
    }
    else
    {
      VisibleEffect key = VisibleEffect.fromEffect((Effect) value);

      text = key.getKey();
      icon = key.getIcon();
    }
    // The list index is zero based and shown one based, so row 0 reads as item 1.
    text = ProcessorMessages.printf(ProcessorMessages.effectListCellRendererText$, (index + 1), text);

    // Apply the icon and set the text.
    label.setText(text);
    label.setIcon(icon);
    label.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
    label.setIconTextGap(5);

    // Get a reference to the history panel.
    Component parent = list.getParent();
    // The renderer may be reached from any depth inside the history panel, so parents are walked
    // until one is found; with none, no row is marked current or future.
    while (parent != null && !(parent instanceof HistoryPanel))
    {
      parent = parent.getParent();
    }
    HistoryPanel historyPanel = (HistoryPanel) parent;

    boolean isCurrent = false;
    boolean isFuture = false;
    if (historyPanel != null)
    {
      int current = historyPanel.getPrimaryIndex();
      // A negative primary index means no effect is being edited, so no row is current or future.
      isCurrent = (current >= 0) && (index == historyPanel.getPrimaryIndex());
      // Rows after the edited effect count as future and are drawn disabled.
      isFuture = (current >= 0) && (index > historyPanel.getPrimaryIndex());
    }

    // The current element gets a gray background unless it is selected.
    // LAF manages the color of the selected item, so we leave that to the super function.
    if ((!isSelected) && (isCurrent))
    {
      label.setBackground(Color.LIGHT_GRAY);
    }

    // The list element is disabled if it comes after the selected index, or if it is a future element.
    int selected = list.getSelectedIndex();
    // With no selection every row counts as passed; otherwise only rows up to the selected one do.
    boolean isPassedOrSelected = (selected < 0) || (index <= selected);

    label.setEnabled(isPassedOrSelected && !isFuture);

    // Set the label within the panel.
    this.panel.setContent(label);
    // The same panel instance is returned for every cell, as list renderers are used only to
    // paint.
    return this.panel;
  }


  // ---------- Private Classes --------------------------------------------------------------------------------- \\

  /**
   * Illustrates the implementation of this effect cell. The main difference from the super is that this
   * component changes the opacity of the label when it is disabled.
   */
  private static class CellPanel extends JPanel
  {
    // ---------- Constants ------------------------------------------------------------------------------------- \\

    /** The alpha component of the disabled overlay color. */
    private static final float disabledAlpha = OS.isLinux() ? 0.4f : 0.6f;


    // ---------- Private Fields -------------------------------------------------------------------------------- \\

    /** The color used to overlay on top of the label when it is disabled. */
    private Color overlayColor = null;


    // ---------- Constructors ---------------------------------------------------------------------------------- \\

    /**
     * Initialize a new cell panel, which is a panel with a single content component,
     * and a background overlay which reflects the content's disabled status.
     */
    public CellPanel()
    {
      super(new BorderLayout());
    }


    // ---------- Public Methods -------------------------------------------------------------------------------- \\

    /**
     * Replaces the label displayed in the cell panel with the specified label, removing
     * it if {@code panelComp} is {@code null}.
     *
     * @param panelComp
     *          the component to display in the panel
     */
    public void setContent(JComponent panelComp)
    {
      // The content is rebuilt only when a different label is passed, and the overlay colour is
      // taken from that label's background when it is added.
      if (this.getComponentCount() != 1 || this.getComponent(0) != panelComp)
      {
        this.removeAll();
        this.overlayColor = null;

        if (panelComp != null)
        {
          this.add(panelComp, BorderLayout.CENTER);
          // The overlay takes its colour from the label's background at the moment it is added.
          this.overlayColor = ImageUtils.withOpacity(panelComp.getBackground(), disabledAlpha);
        }
      }

      // Enabled is not painted as such, but still needs to match the content's status.
      this.setEnabled(panelComp.isEnabled());
    }

    @Override
    public void paint(Graphics graphics)
    {
      super.paint(graphics);
      Graphics2D g2 = (Graphics2D) graphics;

      // The overlay is painted over the children only while disabled, which fades the row.
      if (this.overlayColor != null && !this.isEnabled())
      {
        graphics.setColor(this.overlayColor);
        g2.fill(graphics.getClipBounds());
      }
    }
  }
}
