/*
 * Asks for a pack name under which a set of compounds is exported, and on OK stores the entered
 * name as the dialog value. The compound keys are copied at construction. When the dialog becomes
 * showing, the field is filled with the default name, an edit listener is attached and a status
 * check runs. Each later edit re-runs updateStatus, which checks the copied keys against the
 * compound library index, shows a header message and enables OK unless that message is an error.
 * Cleanup detaches the edit listener.
 */
package bratenia.ccma.dialog;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.util.Strings;

import com.google.common.collect.Sets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog asking for a pack name when exporting compounds.
 */

public final class ExportCompDialog extends ButtonDialog
{
  private final StringField                       exportComps;
  /**
   * Holds a copy of the caller's keys, so later changes to the caller's set do not change the
   * counts shown here.
   */
  private final Set<CompoundKey>                  selectedComps = Sets.newHashSet();
  private EditListener                            listListener;


  //-- Create/Initialize


  /**
   * Create a new dialog.
   *
   * @param frameController a non-{@code null} frame controller
   * @param defaultName     a non-{@code null} string for the default pack name in the dialog
   * @param compounds       a non-{@code null} set of compounds
   *
   * @throws IllegalArgumentException if any argument is {@code null}
   */

  public ExportCompDialog(FrameController frameController, final String defaultName, Set<CompoundKey> compounds)
  {
    if (defaultName == null || frameController == null || compounds == null)
      throw new IllegalArgumentException();

    exportComps = new StringField();

    selectedComps.addAll(compounds);

    // The dialog's owner is a new frame obtained from the frame controller.
    initializeDialog2(frameController.createFrame(), false);
    setTitle2(CommonMessages.exportCompDialogTitle$);

    // Filling the field and listening are deferred until the dialog is showing; the name is set
    // before the listener is attached, so that assignment does not trigger a check of its own, and
    // updateStatus is called explicitly after it.
    getDialog().addHierarchyListener(new HierarchyListener()
    {
      public void hierarchyChanged(HierarchyEvent event)
      {
        // show was called?
        if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && getDialog().isShowing())
        {
          exportComps.setStringValue(defaultName);
          attachListeners();
          updateStatus();
        }
      }
    });

  }


  //-- Cleanup


  @Override
  protected void cleanup() {
    detachListeners();
    super.cleanup();
  }


  //-- Content Management


  @Override
  protected JComponent createContent()
  {
    // labelGap is a pixel inset around the label and field; textGap is the field's width in
    // columns.
    final int labelGap = 10;
    final int textGap = 25;

    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();

    JLabel packNameLabel = new JLabel(CommonMessages.exportCompDialogPackNameLabelText$);

    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(labelGap, labelGap, 0, 0);
    // The label takes one cell without stretching; the field then takes the rest of the row,
    // stretches horizontally and also gets a right inset.
    constraints.gridwidth = 1;
    panel.add(packNameLabel, constraints);

    exportComps.setColumns(textGap);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(labelGap, labelGap, 0, labelGap);
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    panel.add(exportComps, constraints);

    return panel;
  }


  @Override
  protected void handleButton(AbstractButton button)
  {
    // The value is the field's current text, which may differ from the default name.
    if (button == getOkButton())
      setValue(exportComps.getStringValue());

    super.handleButton(button);
  }


  @Override
  protected String describeValue() {
    return "  Dialog Value: [ " + exportComps.getStringValue() + " ]";
  }


  //-- Disable Buttons Listener


  private void attachListeners()
  {
    listListener = new NoOpEditListener() {
      public void onEdit(TextChangeEvent event) {
        updateStatus();
      }
    };
    exportComps.addEditListener(listListener);
  }


  private void detachListeners() {
    exportComps.removeEditListener(listListener);
  }


  //-- Helper Methods


  private void updateStatus()
  {
    // count is the number of selected compounds absent from the library index, and exportable is
    // the rest. Checks go in priority order: nothing exportable is an error even if the name is
    // also blank; then a blank name is an error; then missing compounds give a warning; otherwise
    // the status is OK. Example: 5 selected with 2 absent gives count 2 and exportable 3, and the
    // warning uses its plural form with 2 and 3 as arguments. An empty selection gives exportable
    // 0 and an error.
    String statusMsg = null;
    Severity sev = null;
    CompoundIndex index = CompoundLibrary.getIndex();
    int count = 0;
    for (CompoundKey compound: selectedComps)
    {
      if (!index.containsKey(compound))
        ++ count;
    }

    int exportable = selectedComps.size() - count;

    if (exportable == 0)
    {
      statusMsg = CommonMessages.exportCompDialogNoCompsStatusMsg$;
      sev = Severity.ERR;
    }
    else
      if (Strings.isBlank(exportComps.getStringValue()))
      {
        statusMsg = CommonMessages.exportCompDialogEmptyNameStatusMsg$;
        sev = Severity.ERR;
      }
      else
        if (count > 0)
        {
          statusMsg = CommonMessages.printf(CommonMessages.pluralize(CommonMessages.exportCompDialogMissingWarnStatusMsg$, count > 1), count, exportable);
          sev = Severity.WARN;
        }
        else
        {
          statusMsg = CommonMessages.printf(CommonMessages.pluralize(CommonMessages.exportCompDialogOKStatusMsg$, exportable > 1), exportable);
          sev = Severity.OK;
        }

    if (statusMsg != null)
    {
      assert sev != null;
      getHeaderLabel().setMessage(statusMsg, sev);
    }
    else
      getHeaderLabel().clear();

    // Only an error disables OK, so a warning about missing compounds still lets the export go
    // ahead.
    getOkButton().setEnabled(sev != Severity.ERR);
  }
}
