/*
 * Wizard page where the user picks total-area or standardized-area normalization in the wizard's
 * shared BinningSettings. Clicking a radio button calls setNormalization. When the settings then
 * announce "bs.normalization", updateSelection selects the matching button and swaps in its
 * description text. Both listeners are created in the constructor and removed in release, so the
 * settings stop calling back into the page once it is released.
 */
package bratenia.ccma.binning3;

import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.profiler.ProfilerMessages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

final class NormalizationStep extends WizardPage {
   private final JRadioButton totalAreaButton = new JRadioButton(ProfilerMessages.binningWiz6TotalAreaRadioButtonText$);
   private final JRadioButton standardizedButton = new JRadioButton(ProfilerMessages.binningWiz6StandardizedRadioButtonText$); 
   private final JLabel descriptionLabel = new JLabel();
   private StateListener settingsListener;
   private ActionListener radioListener;

   NormalizationStep(BinningWizard wizard) {
      super("chooseNormalizationStep", wizard, ProfilerMessages.binningWiz6Title$, ProfilerMessages.binningWiz6Summary$);
      new ExclusiveButtonGroup().addAll(totalAreaButton, standardizedButton);
      buildLayout();
      // buildLayout runs first because it calls updateSelection, which gives the buttons and label
      // their initial state from the settings before any listener is attached.
      addListeners();
   }
   
   @Override
   protected void release() {
      removeListeners();
   }

   private void buildLayout() {
      setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      JPanel buttonPanel = new JPanel(new GridBagLayout());
      constraints.anchor = GridBagConstraints.WEST;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.insets = new Insets(15, 0, 0, 0);
      buttonPanel.add(standardizedButton, constraints);
      buttonPanel.add(totalAreaButton, constraints);
      constraints.anchor = GridBagConstraints.CENTER;
      constraints.insets = new Insets(0, 0, 0, 0);
      add(buttonPanel, constraints);
      constraints.insets = new Insets(30, 0, 0, 0);
      add(new DescriptionPanel(descriptionLabel), constraints);
      updateSelection();
   }

   private void updateSelection() {
      // The wizard's result is cast to BinningSettings; every method of this page reads the
      // settings this way.
      BinningSettings settings = (BinningSettings) getWizard().getResult();

      setFirstPage(true);
      // The stored normalization is never null, because the setter rejects null, and the enum has
      // only these two constants, so the final else is not reached with the shown enum.
      if (settings.getNormalization() == BinningSettings.Normalization.TOTAL_AREA) {
         totalAreaButton.setSelected(true);
         descriptionLabel.setText(ProfilerMessages.binningWiz6TotalAreaDescText$);
      } else if (settings.getNormalization() == BinningSettings.Normalization.STANDARDIZED_AREA) {
         standardizedButton.setSelected(true);
         descriptionLabel.setText(ProfilerMessages.binningWiz6StandardizedDescText$);
      } else {
         throw new IllegalStateException("Illegal normalization");
      }
   }

   private void addListeners() {
      final BinningSettings settings = (BinningSettings) getWizard().getResult();
      settingsListener = new StateListener() {
         @Override
         public void onStateChanged(ObservableState source, String property) {
            // The listener is registered for "bs.normalization" only, but the property name is
            // still checked before refreshing.
            if ("bs.normalization".equals(property)) {
               updateSelection();
            }
         }
      };
      settings.addPropertyListener(settingsListener, "bs.normalization");
      radioListener = new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // One listener serves both buttons and tells them apart by event source. The setter
            // notifies only on a real change, so clicking the already-selected button causes no
            // refresh.
            if (e.getSource() == totalAreaButton) {
               settings.setNormalization(BinningSettings.Normalization.TOTAL_AREA);
            } else if (e.getSource() == standardizedButton) {
               settings.setNormalization(BinningSettings.Normalization.STANDARDIZED_AREA);
            }
         }
      };
      totalAreaButton.addActionListener(radioListener);
      standardizedButton.addActionListener(radioListener);
   }

   private void removeListeners() {
      ((BinningSettings) getWizard().getResult()).removeListener(settingsListener);
      totalAreaButton.removeActionListener(radioListener);
      standardizedButton.removeActionListener(radioListener);
   }
}
