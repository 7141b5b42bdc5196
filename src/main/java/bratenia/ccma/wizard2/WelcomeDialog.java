/*
 * Library-manager form of the base welcome dialog. It formats the main welcome text with a support
 * web address and a literal "%s", passes null, and passes the fixed key "libman.welcome.dialog".
 */
package bratenia.ccma.wizard2;

import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;
import bratenia.util.Strings;

public final class WelcomeDialog extends bratenia.ccma.dialog2.WelcomeDialog {

  public WelcomeDialog(final LibmanModule module) {
    super(module, Strings.format( Messages.welcomeDialogMainText$
                                , "http://www.vendor.example/support/suite/7.7/librarymanager"
                                , "%s"),
          null, "libman.welcome.dialog");
  }
}
