/*
 * Base dialog for subclasses that embed a path chooser set up with a preference key, a
 * remembered-directory type, a file filter and an optional title and approve text. On OK the
 * chosen paths become the value; on Cancel the value is null. pathChooser is assigned only in
 * createContent, and updateOkButton and addListeners read it right after initializeDialog2, so
 * every setting the chooser reads is stored before that call. A selection listener re-runs
 * updateOkButton, keeping OK enabled only while the chooser returns non-null paths.
 */
package bratenia.ccma.dialog;

import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.swing.chooser.RememberedDirectory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * This class is a generic file chooser dialog, with standard JFileChooser functionality used by subclasses.
 */

public class FileChooserDialog extends ButtonDialog
{
  private String prefKey;
  private PathChooser pathChooser;
  private PatternFileFilter fileFilter;
  private RememberedDirectory fileType;
  private String dialogTitle;
  private String approveButtonText;
  private ActionListener actionListener;


  protected FileChooserDialog(JFrame win, String title, String key, String chooserTitle,
                              String okButtonText, PatternFileFilter filter, RememberedDirectory type)
  {
    super(true);

    prefKey = key;
    fileFilter = filter;
    fileType = type;
    dialogTitle = chooserTitle;
    approveButtonText = okButtonText;
    initializeDialog2(win, true);
    setTitle2(title);
    // OK starts disabled unless the chooser already has a selection.
    updateOkButton();
    addListeners();
  }


  //-- Cleanup


  @Override
  protected void cleanup() {
    removeListeners();
    super.cleanup();
  }


  //-- Content Management


  @Override
  protected JComponent createContent()
  {
    JPanel panel = new JPanel();
    panel.add(pathChooser = new PathChooser());
    return panel;
  }


  private void addListeners()
  {
    actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // Only events whose source is the embedded chooser update the OK button.
        if (event.getSource() == pathChooser)
          updateOkButton();
      }
    };

    pathChooser.addSelectionListener(actionListener);
  }


  private void removeListeners() {
    pathChooser.removeSelectionListener(actionListener);
  }


  /**
   * This override closes the dialog itself without the base handling; any button other than OK
   * counts as Cancel and sets a null value.
   */
  @Override
  protected void handleButton(AbstractButton button)
  {
    if (button == getOkButton())
    {
      setValue(pathChooser.getPaths());
      close(false);
    }
    else
    {
      setValue(null);
      close(true);
    }
  }


  protected void updateOkButton() {
    getOkButton().setEnabled(pathChooser.getPaths() != null);
  }


  //-- Overridable methods


  protected FileChooser getFileChooser() {
    // Gives subclasses access to the embedded chooser created in createContent.
    return pathChooser;
  }


  //-- Path Chooser Class


  private class PathChooser
          extends FileChooser
  {
    public PathChooser() {
      // The chooser opens in OPEN mode, keyed by the stored preference key and
      // remembered-directory type.
      super(prefKey, fileType, Mode.OPEN);
    }


    @Override
    protected void configureChooser(ConfirmingFileChooser chooser, Path[] defaultSelection) {
      super.configureChooser(chooser, defaultSelection);

      // The filter is both added to the choosable list and made the active filter; the cast throws
      // ClassCastException if the chooser passed in is not a PathFileChooser.
      chooser.addChoosableFilter(fileFilter);
      ((PathFileChooser) chooser).setFilter(fileFilter);

      // A null title or approve text leaves the chooser's defaults in place.
      if (dialogTitle != null)
        chooser.setDialogTitle(dialogTitle);

      if (approveButtonText != null)
        chooser.setApproveButtonText(approveButtonText);
    }
  }
}
