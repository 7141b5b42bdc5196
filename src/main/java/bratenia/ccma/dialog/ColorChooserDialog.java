/*
 * Wraps a Swing color chooser in a button dialog whose value becomes the chosen color when OK is
 * pressed, plus a left-side reset button that puts the chooser back to the starting color. A
 * change listener on the chooser's selection model calls updateResetButton on every color change,
 * so the reset button is enabled only while the current color differs from the initial one.
 * Cleanup removes that listener before base cleanup. setRecentColors reaches into the swatch panel
 * by reflection to fill its recent-colors strip.
 */
package bratenia.ccma.dialog;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A {@link JColorChooser} in a button dialog.
 */

@SuppressWarnings({"rawtypes","unchecked"})
public class ColorChooserDialog extends ButtonDialog
{
  private final JColorChooser                     chooser;
  private final Color                             initialColor;
  private final JButton                           resetButton;
  private ChangeListener                          changeListener;


  //-- Create/Initialize


  /**
   * Create a new dialog.
   *
   * @param owner        a non-{@code null} parent window
   * @param title        the dialog title
   * @param initialColor the initial dialog color
   *
   * @throws NullPointerException if {@code owner} or {@code initialColor} is {@code null}
   */

  public ColorChooserDialog(Window owner, String title, Color initialColor)
  {
    super(true);

    Preconditions.checkNotNull(owner);
    Preconditions.checkNotNull(initialColor);
    GraphicsThreads.checkGraphicsThread(true);

    this.chooser = createChooser(initialColor);
    this.initialColor = initialColor;

    // The reset button is a CUSTOM_LEFT button whose text comes from the message bundle;
    // handleButton recognises it by identity.
    resetButton = addButton(null, null, ButtonType.CUSTOM_LEFT);
    resetButton.setText(CommonMessages.colorChooserDialogResetButtonText$);

    initializeDialog2(owner, true);
    setTitle2(title);

    // The listener is attached before the first update, and that update starts the reset button
    // disabled because the chooser still holds the initial color.
    attachListeners();
    updateResetButton();
  }


  private JColorChooser createChooser(Color initialColor)
  {
    GraphicsThreads.checkGraphicsThread(true);
    return new JColorChooser(initialColor);
  }


  //-- Cleanup


  @Override
  protected void cleanup() {
    // Detaching first stops selection changes during teardown from touching the reset button.
    detachListeners();
    super.cleanup();
  }


  //-- Color Chooser


  /**
   * Set the list of most recently used colors for the color chooser.
   *
   * @param recentColors a non-{@code null} list of colors
   *
   * @throws IllegalArgumentException if {@code recentColors} is {@code null}
   */

  public void setRecentColors(Collection recentColors)
  {
    if (recentColors == null)
      throw new IllegalArgumentException();

    // Only panels whose class name contains "DefaultSwatchChooserPanel" are searched, matching by
    // name substring, so a chooser whose panels use other class names is left unchanged.
    for (AbstractColorChooserPanel pane: chooser.getChooserPanels())
    {
      if (!pane.getClass().getName().contains("DefaultSwatchChooserPanel"))
        continue;

      // The whole component tree of the panel is gathered first; the set removes duplicates and
      // also stops the recursion revisiting a container.
      Set<Component> components = Sets.newHashSet();
      collectComponents(components, pane);
      for (Component component: components)
      {
        Class<?> componentClass = component.getClass();
        if (!componentClass.getName().contains("RecentSwatchPanel"))
          continue;

        try
        {
          // The method is looked up on the component's own class and made accessible, then called
          // once per color in the collection's iteration order.
          Method method = componentClass.getDeclaredMethod("setMostRecentColor", Color.class);
          method.setAccessible(true);
          for (Color color: (Collection<Color>) recentColors)
            method.invoke(component, color);
        }
        catch(Throwable ignored) { }
      }
    }
  }


  // Depth-first walk: each container is added before its children, non-container children are
  // added directly, and the contains check returns at once for a container already visited.
  private void collectComponents(Set collector, Container container)
  {
    if (!collector.contains(container))
    {
      collector.add(container);
      for (int index = 0; index < container.getComponentCount(); ++ index)
      {
        Component component = container.getComponent(index);
        if (component instanceof Container)
          collectComponents(collector, (Container) component);
        else
          collector.add(component);
      }
    }
  }


  //-- ButtonDialog Methods


  @Override
  protected JComponent createContent()
  {
    return chooser;
  }


  @Override
  protected void handleButton(AbstractButton button)
  {
    // OK stores the chooser's current color as the value; reset sets the chooser back to the
    // initial color, which fires the selection listener and disables the reset button again; every
    // button then goes to the base handling.
    if (button == getOkButton())
      setValue(chooser.getColor());

    else if (button == resetButton)
      chooser.setColor(initialColor);

    super.handleButton(button);
  }


  //-- Disable Buttons Listener


  private void attachListeners()
  {
    changeListener = new ChangeListener() {
      public void stateChanged(ChangeEvent event) {
        updateResetButton();
      }
    };

    chooser.getSelectionModel().addChangeListener(changeListener);
  }


  private void detachListeners() {
    chooser.getSelectionModel().removeChangeListener(changeListener);
  }


  //-- Helper Methods


  private void updateResetButton()
  {
    // Color equality compares the packed RGB value including alpha, so a color differing only in
    // transparency still counts as changed.
    boolean isDirty = !chooser.getColor().equals(initialColor);
    resetButton.setEnabled(isDirty);
  }
}
