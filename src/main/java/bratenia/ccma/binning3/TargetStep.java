/*
 * Wizard page for choosing whether binning uses the spectrum or the subtraction line, stored in
 * the wizard's shared BinningSettings. An action from the button group sets the target line. The
 * resulting "bs.target" notification drives updateSelection, which selects the matching button and
 * shows its description. Listeners are attached in the constructor and detached in release.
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

final class TargetStep extends WizardPage {
   private final JRadioButton spectrumButton = new JRadioButton(ProfilerMessages.binningWiz5SpectrumRadioButtonText$);
   private final JRadioButton subtractionButton = new JRadioButton(ProfilerMessages.binningWiz5SubtractionRadioButtonText$);
   /**
    * The group itself is the action source that the radio listener checks for, unlike
    * NormalizationStep, which listens on each button.
    */
   private final ExclusiveButtonGroup buttonGroup = new ExclusiveButtonGroup(spectrumButton, subtractionButton);
   private final JLabel descriptionLabel = new JLabel();
   private ActionListener radioListener;
   private StateListener settingsListener;

   TargetStep(BinningWizard wizard) {
      super("chooseTargetStep", wizard, ProfilerMessages.binningWiz5Title$, ProfilerMessages.binningWiz5Summary$);
      // buildLayout calls updateSelection, so the page shows the stored target line before the
      // listeners are added.
      buildLayout();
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
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets(15, 0, 0, 0);
      buttonPanel.add(spectrumButton, constraints);
      buttonPanel.add(subtractionButton, constraints);
      constraints.anchor = GridBagConstraints.CENTER;
      constraints.insets = new Insets(0, 0, 0, 0);
      add(buttonPanel, constraints);
      constraints.insets = new Insets(30, 0, 0, 0);
      add(new DescriptionPanel(descriptionLabel), constraints);
      updateSelection();
   }

   private void updateSelection() {
      BinningSettings settings = (BinningSettings) getWizard().getResult();

      setFirstPage(true);
      // There is no else branch: the setter rejects null and the enum has only these two
      // constants, so one of the two branches always applies.
      if (BinningSettings.TargetLine.SPECTRUM == settings.getTargetLine()) {
         spectrumButton.setSelected(true);
         descriptionLabel.setText(ProfilerMessages.binningWiz5SpectrumDescText$);
      } else if (BinningSettings.TargetLine.SUBTRACTION == settings.getTargetLine()) {
         subtractionButton.setSelected(true);
         descriptionLabel.setText(ProfilerMessages.binningWiz5SubtractionDescText$);
      }
   }

   private void addListeners() {
      final BinningSettings settings = (BinningSettings) getWizard().getResult();

      settingsListener = new StateListener() {
         @Override
         public void onStateChanged(ObservableState source, String property) {
            if ("bs.target".equals(property)) {
               updateSelection();
            }
         }
      };
      settings.addPropertyListener(settingsListener, "bs.target");

      radioListener = new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            if (e.getSource() == buttonGroup) {
               // Any state other than the spectrum button being selected is read as SUBTRACTION.
               BinningSettings.TargetLine line = buttonGroup.isSelected(spectrumButton) ? BinningSettings.TargetLine.SPECTRUM
                     : BinningSettings.TargetLine.SUBTRACTION;
               settings.setTargetLine(line);
            }
         }
      };
      buttonGroup.addActionListener(radioListener);
   }

   private void removeListeners() {
      ((BinningSettings) getWizard().getResult()).removeListener(settingsListener);
      // Removes the same listener instance that addListeners attached to the group.
      buttonGroup.removeActionListener(radioListener);
   }
}
