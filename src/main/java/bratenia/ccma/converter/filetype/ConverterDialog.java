/*
 * Builds an import dialog for one known file type around a ProcessingOptionsPanel that holds the
 * editable conversion settings and their owning import settings. The panel's top and bottom parts
 * are stacked in a grid. Each change or clear on the panel calls updateState, which refreshes the
 * header status. It enables OK only when the panel yields settings, and Reset only when those
 * settings differ from the owner's defaults. OK saves through the owner and returns the settings
 * as the dialog value, Reset loads the owner's defaults into the panel, and any other button
 * returns null.
 */
package bratenia.ccma.converter.filetype;

import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.conversion.ConverterMessages;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.util.ImageUtils;

import com.google.common.base.Preconditions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Dialog to import a "raw" data set file
 */
public final class ConverterDialog extends ButtonDialog {

   public ConverterDialog(final Window parent, final FileType fileType) {
      super();

      Preconditions.checkNotNull(fileType);
      Preconditions.checkArgument(fileType != FileType.UNKNOWN);

      // Assigned before any dialog setup, because createContent, handleButton and the listener all
      // read it.
      settings = ProcessingOptionsPanel.create(fileType);

      final String title;
      switch (fileType) {
      case AGILENT_FID:
         title = ConverterMessages.agilentFIDConverterDialogTitle$;
         break;
      case AGILENT_PHASEFILE:
         title = ConverterMessages.agilentPDConverterDialogTitle$;
         break;
      case BRUKER_FID:
         title = ConverterMessages.brukerFIDConverterDialogTitle$;
         break;
      case BRUKER_1R:
         title = ConverterMessages.bruker1rdConverterDialogTitle$;
         break;
      case JCAMP:
         title = ConverterMessages.jcampConverterDialogTitle$;
         break;
      case JCAMP_FID:
         title = ConverterMessages.jcampFIDConverterDialogTitle$;
         break;
      case JEOL_FID:
         title = ConverterMessages.jeolFIDConverterDialogTitle$;
         break;
      case JEOL_PROC:
         title = ConverterMessages.jeolProcConverterDialogTitle$;
         break;
      case NMRPIPE_FID:
         title = ConverterMessages.nmrPipeFIDConverterDialogTitle$;
         break;
      case NMRPIPE_FT2:
         title = ConverterMessages.nmrPipeFTConverterDialogTitle$;
         break;
      case MNOVA:
         title = ConverterMessages.mnovaConverterDialogTitle$;
         break;
      // Every type except UNKNOWN has a case above, and the precondition rejects UNKNOWN, so this
      // branch is not reached for the current types.
      default:
         title = null;
         break;
      }

      resetButton = addButton(ConverterMessages.convViewResetButtonText$, ConverterMessages.convViewResetButtonTooltip$,
            ButtonType.CUSTOM_LEFT);

      initializeDialog2(parent, /* resizable = */true);
      setTitle2(title);
      // Registered last, after the reset button exists, since updateState enables and disables
      // both OK and reset.
      addListeners();
   }

   @Override
   protected void cleanup() {
      // Unregisters before detaching, so the panel no longer calls back into a dialog that is
      // being torn down.
      removeListeners();
      settings.detach();
      super.cleanup();
   }

   @Override
   protected JComponent createContent() {
      GridBagConstraints c = new GridBagConstraints();
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.WEST;
      c.weightx = 1.0;
      c.insets = new Insets(0, 0, 10, 0);

      JPanel panel = new JPanel(new GridBagLayout());

      JPanel full = settings.getTopPanel();
      full.setBorder(ImageUtils.createTitledBorder(ConverterMessages.convViewCalibrationTitle$));
      panel.add(full, c);

      full = settings.getBottomPanel();

      c.fill = GridBagConstraints.HORIZONTAL;
      // For the bottom panel only the insets change: the 10-pixel bottom gap used under the top
      // panel is dropped for the last row.
      c.insets = new Insets(0, 0, 0, 0);

      full.setBorder(BorderFactory.createCompoundBorder(
            ImageUtils.createTitledBorder(ConverterMessages.convViewProcessingTitle$),
            BorderFactory.createEmptyBorder(5, 5, 10, 5)));
      panel.add(full, c);

      return panel;
   }

   @Override
   protected void handleButton(final AbstractButton b) {
      final AbstractImportSettings source = settings.getOwner();

      if (b == getOkButton()) {
         final ConversionConditions conds = settings.getSettings();
         // updateState enables OK only when the panel yields settings, so this check fails fast if
         // the two get out of step.
         Preconditions.checkState(conds != null);

         source.saveSettings(conds);
         setValue(conds);

         close(false);
      } else if (b == resetButton) {
         settings.setSettings(source.getDefaultSettings());
      } else {
         // Any button other than OK and Reset ends the dialog with a null value.
         setValue((Object) null);
         close(true);
      }
   }

   private void addListeners() {
      listener = new ConverterListener() {
         @Override
         public void onChanged() {
            updateState();
         }

         @Override
         public void onCleared() {
            updateState();
         }
      };

      settings.addListener(listener);
   }

   private void removeListeners() {
      settings.removeListener(listener);
   }

   private void updateState() {
      final ConversionConditions conds = settings.getSettings();
      final boolean ready = (conds != null);
      // With null settings, equals returns false under the Object contract, so Reset stays enabled
      // while the panel has no complete settings.
      final boolean defaults = (settings.getOwner().getDefaultSettings().equals(conds));

      // The status for true takes precedence. The one for false is shown only when the first is
      // null, and with neither the header is cleared.
      StatusLabel.StatusMessage status = settings.statusFor(true);
      if (status == null) {
         status = settings.statusFor(false);
      }

      if (status == null) {
         getHeaderLabel().clear();
      } else {
         getHeaderLabel().setMessage(status);
      }

      getOkButton().setEnabled(ready);
      resetButton.setEnabled(!defaults);
   }

   // Attributes

   private final ProcessingOptionsPanel settings;

   private final JButton resetButton;

   private ConverterListener listener;
}
