package bratenia.ccma.a.b.panel;

import bratenia.ccma.ui.swing.ExpandCollapseCheckBox;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Single-row category header panel holding a check-box that toggles the active state of its model.
 * <p/>
 * <strong>Note:</strong> This class is barely a panel at all but used to hide various implementation details in CategoryPanel.
 */
@SuppressWarnings("serial")
final class OptionCheckBoxRow extends ActionToolBar {
  private final JCheckBox checkBox = new ExpandCollapseCheckBox();
  private ActionListener listener;

  /**
   * Construct a new {@code OptionCheckBoxRow}.
   *
   * @param category the category to display.
   * @param panel    the category panel to bind to.
   * @param actions  the action to create the row with, provide {@code null} instead of an array to indicate none.
   */
  public OptionCheckBoxRow(final LegendCategory category, final CategoryPanel panel, final LegendAction... actions) {
    super(panel);
    if (panel == null || category == null) {
      throw new IllegalArgumentException();
    }

    // Treat a missing array as no actions
    final LegendAction[] actions2 = (actions == null) ? new LegendAction.CategoryAction[0] : actions;

    // Configure check-box
    final Font font = this.checkBox.getFont();
    this.checkBox.setFont(font.deriveFont(font.getSize2D() + 2));
    this.checkBox.setText(category.getName());
    // Only a starting state; syncWithModel later sets the selection to the inverse of the model's
    // active flag.
    this.checkBox.setSelected(true);
    this.checkBox.setFocusable(false);

    // Configure rows
    addComponent(this.checkBox, 0, 0);
    setExpandedComponent(this.checkBox);

    // Add passed-in options
    for (final LegendAction action : actions2) {
      addAction(action);
    }

    // The listener is attached before the first refresh, so clicks are never missed once the row
    // is shown.
    listenToModel();
    scheduleRefresh();
  }

  /**
   * Override to stop listening before resetting.
   */
  @Override
  public void reset() {
    // listenToModel is called only from the constructor, so after a reset the check-box no longer
    // updates the model.
    stopListening();
    super.reset();
  }

  /**
   * Mutator Method - Convenience method which simply passes along the given {@code action}.
   *
   * @param action the action to add to the menu.
   */
  protected void addOption(final LegendAction action) {
    // Unlike the constructor, which accepts a null array, a null action here is rejected.
    if (action == null) {
      throw new IllegalArgumentException();
    }
    this.addAction(action);
  }

  /**
   * Mutator Method - Convenience method which simply passes along the given {@code action}.
   *
   * @param action the action to remove to the menu.
   */
  protected void removeOption(final LegendAction action) {
    if (action == null) {
      throw new IllegalArgumentException();
    }
    this.removeAction(action);
  }

  /**
   * Synchronize the components of this panel with the model. You shouldn't really need to call this method manually.
   */
  @Override
  protected void syncWithModel() {
    super.syncWithModel();
    final boolean enabled = isEnabled();
    final boolean active = getCategoryPanel().isCollapsed();
    // Inverted: a selected check-box means an inactive model, matching the inverse written back in
    // the action listener.
    this.checkBox.setSelected(!active);
    this.checkBox.setEnabled(enabled);
    // Rollover is recomputed from the real pointer position, since getMousePosition returns null
    // when the pointer is outside the check-box.
    this.checkBox.getModel().setRollover(this.checkBox.getMousePosition() != null);
  }

  /**
   * Listen to changes to the checkbox
   */
  private void listenToModel() {
    this.listener = new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent ev) {
        getCategoryPanel().setCollapsed(!checkBox.isSelected());
      }
    };
    this.checkBox.addActionListener(this.listener);
  }

  /**
   * Remove the action listener from the check-box.
   */
  private void stopListening() {
    this.checkBox.removeActionListener(this.listener);
  }
}
