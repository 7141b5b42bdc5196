package bratenia.ccma.application.os;

import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.BuildInfo;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * The small window shown while the program quits from the Mac application menu; once it is on
 * screen, its {@link MacQuitWindowListener} runs the quit task.
 */
class QuitWindow extends JWindow {

    QuitWindow() {
        final JLabel label = new JLabel(ActivationText.printf(ActivationText.quitOddjobDelayDialogText$,
                BuildInfo.getMarketingName()));
        label.setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
        getContentPane().add(label, BorderLayout.CENTER);
        // The window is packed before centring, so setLocationRelativeTo(null) centres it at its
        // final size.
        pack();
        setLocationRelativeTo(null);
        // The listener is given this window, so the quit task starts only once the window is on
        // screen.
        addWindowListener(new MacQuitWindowListener(this));
    }
}
