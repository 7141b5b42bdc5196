package bratenia.ccma.a.c.tutorial;

import static bratenia.ccma.dialogs.CommonMessages.plural;
import static bratenia.ccma.dialogs.CommonMessages.pluralize;
import static bratenia.ccma.dialogs.CommonMessages.printf;
import static bratenia.ccma.dialogs.CommonMessages.singular;

import bratenia.ccma.application.AppPaths;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ActivationText;
import bratenia.ccma.application.activation.ActivationDialogAction;
import bratenia.ccma.application.launcher.ModuleLauncher;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.ui.SplashBanner;
import bratenia.ccma.dialog.TextViewerDialog;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.buttondialog.ButtonType;
import bratenia.ccma.ui.swing.ActionButton;
import bratenia.ccma.a.c.window.FrameController;
import bratenia.util.command.BackgroundWorker;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Simple Window that displays some important information (e.g. the version number), details about the JVM and buttons to show the EULA
 * and the activation dialog.  Holding down the control key shows more detailed information.
 */
public final class AboutDialog extends ButtonDialog
{
   /** Button the user activates to read the End User License Agreement. */
   private final JButton eulaButton;

   /** Button the user activates to open the activation dialog. */
   private final JButton activationButton;

   /** Controller of the window which owns this dialog.  May be {@code null}. */
   private final FrameController owner;

   /** A label displaying the name and version of this product. */
   private final JLabel versionLabel = new JLabel("", SwingConstants.CENTER);

   /** A label displaying the build number or build date of this product. */
   private final JLabel buildLabel = new JLabel("", SwingConstants.CENTER);

   /** Displays the website address of the product. */
   private final JLabel warningLabel;

   /** Contains information about the JVM this program is using. */
   private final JLabel jvmLabel = new JLabel("", SwingConstants.CENTER);

   /** Listens for key strokes and modifiers to change the text displayed by versionLabel. */
   private KeyAdapter keyListener;

   /**
    * A string that is shown instead of the eula if it cannot be found.
    */
   static private final String NO_EULA_TEXT = CommonMessages.aboutPaneNoEULADialogText$;

   /**
    * Construct an About dialog in the titled given.
    *
    * @param o The window that owns the new dialog.  May be {@code null}.
    * @param t The dialog's title
    */
   private AboutDialog(final FrameController o, final String t)
   {
      // The base dialog is built without its default setup; initializeDialog below completes it
      // once the buttons exist.
      super(false);
      owner = o;
      // The link shows the website address and uses the same address as its action target.
      warningLabel = new ActionButton (BuildInfo.getWebsiteUrl(), BuildInfo.getWebsiteUrl(), null);
      warningLabel.setHorizontalAlignment(SwingConstants.CENTER);
      addButton(CommonMessages.aboutPaneOKButtonText$, null, ButtonType.OK);
      // Both custom buttons are kept so handleButton can tell them apart by identity.
      activationButton = addButton(ActivationText.activationShowDialogActionName$, null, ButtonType.CUSTOM_LEFT);
      eulaButton = addButton(CommonMessages.aboutPaneEULAButtonText$, null, ButtonType.CUSTOM_LEFT);
      // With no owning controller the dialog is given a null parent frame.
      initializeDialog2(owner == null ? null : owner.createFrame(), false);
      setTitle2(t);
      // The key listener is attached after initializeDialog, because it needs the dialog, the OK
      // button and the EULA button to exist.
      createWindowListener();

      // The labels start in the short form; holding Control switches them to the detailed form.
      updateVersionLabels(false);
   }

   /**
    * Show an About Dialog for the currently active document with the title given.
    *
    * @param o The controller for the current editor.
    * @param t The About dialog's caption.  This is usually the title of the About menu item.
    */
   public static void show(final FrameController o, final String t)
   {
      // Each call builds a fresh dialog, so the labels and listeners belong to that one instance
      // only.
      final AboutDialog dummy = new AboutDialog(o, t);
      dummy.show();
   }

   @Override
   protected void cleanup()
   {
      // The key listeners come off before the base cleanup runs, while the dialog and buttons they
      // were added to can still be reached.
      removeListeners();
      super.cleanup();
   }

   @Override
   protected int getPadding()
   {
      // Zero padding lets the banner image reach the dialog edges.
      return 0;
   }

   @Override
   protected JComponent getInitialFocus()
   {
      return getOkButton();
   }

   @Override
   protected JComponent createContent()
   {
      // Displays all the important tidbits of about information below the splash banner
      final JPanel bottom = new JPanel(new GridBagLayout());
      {
         final GridBagConstraints c = new GridBagConstraints();
         // Each label sits 10 pixels from its neighbours on top and at the sides, with no bottom
         // inset.
         c.insets = new Insets(10,  10,  0,  10);
         bottom.add(versionLabel, c);
         // REMAINDER ends the row, so the labels form two rows: version and build, then JVM and
         // website.
         c.gridwidth = GridBagConstraints.REMAINDER;
         bottom.add(buildLabel, c);
         c.gridwidth = 1;
         bottom.add(jvmLabel, c);
         warningLabel.setForeground(Color.blue);
         c.gridwidth = GridBagConstraints.REMAINDER;
         bottom.add(warningLabel, c);
      }

      final JPanel panel = new JPanel(new BorderLayout());
      final JLabel label = new JLabel();
      label.setBorder(null);
      Image img = SplashBanner.createBanner();
      if (img != null)
      {
         // -- adjust the image size
         final BufferedImage cropped = new BufferedImage(img.getWidth(null)-2, img.getHeight(null)-1, BufferedImage.TYPE_INT_ARGB);
         final Graphics g = cropped.getGraphics();
         g.drawImage(img, -1, -1, null);
         label.setIcon(new ImageIcon(cropped));
      }
      else
      {
         // With no banner, a blank transparent 436x280 image holds the dialog at the same size it
         // would have with a cropped banner.
         img = new BufferedImage(436, 280, BufferedImage.TYPE_INT_ARGB);
         label.setIcon(new ImageIcon(img));
      }

      panel.add(label, BorderLayout.NORTH);
      panel.add(bottom, BorderLayout.SOUTH);
      // The banner takes the place of the standard header, so the header is hidden.
      getHeaderLabel().setVisible(false);

      return panel;
   }

   /**
    * Handle pressing the EULA button by showing the EULA, and the activation button by closing this dialog and showing the activation dialog.
    *
    * @see ButtonDialog#handleButton(javax.swing.AbstractButton)
    */
   @Override
   protected void handleButton(final AbstractButton b)
   {
      if (b == eulaButton)
      {
         // Despite its name, this call reads and shows the EULA in the background.
         removeEscapeKey();
      }
      else if (b == activationButton)
      {
         // This dialog closes before the activation dialog is scheduled, so the two are never open
         // together.
         close(false);
         final FrameController frameController = owner;
         ActivationDialogAction action = ActivationDialogAction.create(owner);
         if (frameController != null)
         {
            // With an owner, the activation action runs through that window's controller; with
            // none, it goes to the module launcher.
            frameController.submit(action, false);
         }
         else
         {
            ModuleLauncher.setTaskScheduled(action, false);
         }
      }

      // The base class still handles every button, including the two custom ones, after the
      // branches above.
      super.handleButton(b);
   }

   /**
    * Create a KeyListener to get information about the keyboard state to determine what information to show.  At this time we don't know what
    * on the dialog has keyboard focus, so keep adding KeyListeners.
    */
   private void createWindowListener()
   {
      // Control toggles between the two forms. Key events only reach the focused component, so the
      // same listener goes on every component that can take focus.
      keyListener = new KeyAdapter()
                        {
                           @Override
                           public void keyPressed(final KeyEvent o)
                           {
                              if (o.getKeyCode() == KeyEvent.VK_CONTROL)
                              {
                                 updateVersionLabels(true);
                              }
                           }

                           @Override
                           public void keyReleased(final KeyEvent o)
                           {
                              if (o.getKeyCode() == KeyEvent.VK_CONTROL)
                              {
                                 updateVersionLabels(false);
                              }
                           }
                        };
      getDialog().addKeyListener(keyListener);
      getOkButton().addKeyListener(keyListener);
      // The activation button never gets the listener; pressing Control while it has focus does
      // not switch the labels.
      eulaButton.addKeyListener(keyListener);
   }

   /**
    * Simply remove all the listeners created by createWindowListener.
    */
   private void removeListeners()
   {
      // This must remove the listener from exactly the components createWindowListener added it
      // to.
      getDialog().removeKeyListener(keyListener);
      getOkButton().removeKeyListener(keyListener);
      eulaButton.removeKeyListener(keyListener);
   }

   /**
    * Display the product version, build number, and extra information depending on whether <code>detailedMode</code> is set.  Detailed mode displays the
    * full version number, the build number and the JVM vendor and location; otherwise the build date and the JVM version and architecture are shown.
    *
    * @param detailedMode Whether to show extended information or not.
    */
   private void updateVersionLabels(final boolean detailedMode)
   {
      // -- version
      final BuildInfo.ReleaseType releaseType = BuildInfo.getReleaseType();

      final String mn;
      if (detailedMode)
      {
         // In detailed mode a release candidate shows its full formatted version, and any other
         // release shows its marketing number.
         mn = releaseType == BuildInfo.ReleaseType.RELEASE_CANDIDATE
               ? BuildInfo.formatVersion(false)
               : BuildInfo.formatMarketingNumber(false);

         versionLabel.setText(printf(CommonMessages.aboutPaneVersionText$, mn));
      }
      else
      {
         versionLabel.setText(printf(CommonMessages.aboutPaneVersionText$, BuildInfo.getVersionString()));
      }

      // -- build
      if (detailedMode)
      {
         // The plural and singular forms of the same message carry two different templates: the
         // build number in detailed mode and the build date otherwise.
         buildLabel.setText(
            printf(plural(CommonMessages.aboutPaneBuildNumberText$), BuildInfo.getBuildNumber()));
      }
      else
      {
         buildLabel.setText(
            printf(singular(CommonMessages.aboutPaneBuildNumberText$), BuildInfo.getBuildDate()));
      }

      // -- JVM

      final String jvmVersion = System.getProperty("java.version");
      final String jvmArch = System.getProperty("os.arch");
      final boolean usedDefaultJvm = !BuildInfo.isBundledJvm();
      // The location text depends on whether the bundled JVM or the system default JVM is in use.
      final String jvmLocation = pluralize(CommonMessages.aboutPaneJVMLocationText$, usedDefaultJvm);
      final String vendor = System.getProperty("java.vendor");
      final String detailedDetails = vendor + " " + jvmLocation;
      final String verboseDetails = jvmVersion + " (" + jvmArch + ")";
      final String jvmDetails = detailedMode ? detailedDetails : verboseDetails;
      jvmLabel.setText(printf(CommonMessages.aboutPaneJVMDetailsText$, jvmDetails));
   }

   /**
    * Reads the EULA file in the background and displays it in a TextViewerDialog.
    * If the EULA can't be read, NO_EULA_TEXT is displayed instead.
    */
   private void removeEscapeKey()
   {
      final BackgroundWorker readEula = new BackgroundWorker()
                                          {
                                             public String readEula()
                                             {
                                                String eulaText = null;

                                                try (BufferedReader eula =
                                                    PathUtil.openReader(AppPaths.getProgramDir().resolve("eula.txt"), StandardCharsets.UTF_8))
                                                {
                                                   // If the reader has nothing ready at first, eulaText
                                                   // stays null and the fallback text is shown.
                                                   if (eula.ready())
                                                   {
                                                      final StringBuffer b = new StringBuffer();
                                                      String line;
                                                      while ( (line = eula.readLine()) != null)
                                                      {
                                                         b.append(line);
                                                         // Each line is ended with '\n' whatever the file's
                                                         // original line endings were.
                                                         b.append('\n');
                                                      }

                                                      eulaText = b.toString();
                                                   }
                                                }

                                                catch (final IOException o)
                                                {
                                                   // Any read failure falls back to the no-EULA text
                                                   // instead of showing partial content.
                                                   eulaText = null;
                                                   Log.logWithCause("Problem reading EULA: ", o);
                                                }

                                                return eulaText;
                                             }

                                             public void showEula(final String t)
                                             {
                                                String text = t;

                                                // -- sanity checking
                                                if (text == null)
                                                {
                                                   text = NO_EULA_TEXT;
                                                   Log.log("Couldn't find a EULA to display");
                                                }

                                                TextViewerDialog.show(
                                                   AboutDialog.this.getDialog(),
                                                   text,
                                                   CommonMessages.aboutPaneEULADialogTitle$,
                                                   false);
                                             }

                                             @Override
                                             public void applyResult(final Object result)
                                             {
                                                // The result comes from computeResult, which returns
                                                // only a String or null.
                                                showEula((String)result);
                                             }

                                             @Override
                                             public Object computeResult()
                                             {
                                                // The file is read off the UI thread so a slow disk
                                                // does not freeze the dialog.
                                                return readEula();
                                             }
                                          };
      readEula.start();
   }

}
