package bratenia.ccma.b.dialog;

import bratenia.ccma.dialog.FileChooserDialog;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.swing.chooser.RememberedDirectory;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.customizer.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The ImportCompoundFileEnvDialog is a FileChooserDialog with a choice between two radio buttons.
 * The first radio button uses the chosen file,
 * and the second radio button uses the default.
 */
public final class ImportCompoundFileEnvDialog extends FileChooserDialog
{
   /**
    * Factory method to build a new {@link ImportCompoundFileEnvDialog}.
    */
   public static ImportCompoundFileEnvDialog create( JFrame parent, String extensionDescription,
                                                     String compoundDescription, String title, String approveButtonText,
                                                     PatternFileFilter filter, RememberedDirectory lastAccessPathRef )
   {
      // Title and button text may be null; all other arguments are required.
      if ( parent == null || extensionDescription == null || compoundDescription == null || filter == null || lastAccessPathRef == null )
      {
         throw new IllegalArgumentException( "received null argument" );
      }

      return new ImportCompoundFileEnvDialog( parent, extensionDescription, compoundDescription, title,
                                              approveButtonText, filter, lastAccessPathRef );
   }


   /**
    * Construct a new {@link ImportCompoundFileEnvDialog}.
    * Make this dialog only by calling {@link #create}.
    */
   private ImportCompoundFileEnvDialog( JFrame parent, String extensionDescription, String compoundDescription,
                                        String title, String approveButtonText, PatternFileFilter filter,
                                        RememberedDirectory lastAccessPathRef )
   {
      // The compound description is not passed to the base constructor; it becomes the text of the
      // top radio button instead.
      super( parent, extensionDescription, null, title, approveButtonText, filter, lastAccessPathRef );

      if ( compoundDescription == null )
      {
         throw new IllegalArgumentException( "received null argument" );
      }

      // compoundRadio is built in createContent, which must therefore run during the base
      // constructor; otherwise this line would throw.
      compoundRadio.setText( compoundDescription );

      // Listeners are attached after the radio buttons exist so that toggling them updates the OK
      // button.
      installListeners();
   }


   /** Release resources utilized by this {@link ImportCompoundFileEnvDialog}.
    * Call this method only after the dialog will no longer be needed. */
   @Override
   protected void cleanup()
   {
      removeListeners();
      super.cleanup();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected JComponent createContent()
   {
      JPanel outer = new JPanel();
      JLabel headerLabel =
         new JLabel( Messages.importCompoundFileEnvDialogText$ );
      JComponent area = super.createContent();
      compoundRadio = new JRadioButton( "" );
      // The chosen-file option is selected by default, so OK starts under the file chooser's own
      // rules.
      compoundRadio.setSelected( true );
      defaultRadio = new JRadioButton( Messages.importCompoundFileEnvDialogDefaultRadioButtonText$ );
      new ExclusiveButtonGroup().addAll( compoundRadio, defaultRadio );

      outer.setLayout( new GridBagLayout() );
      GridBagConstraints con = new GridBagConstraints();
      con.gridx = 0;
      con.gridy = 0;
      con.gridwidth = GridBagConstraints.REMAINDER;
      con.anchor = GridBagConstraints.LINE_START;
      outer.add( headerLabel, con );

      con.gridx = 0;
      con.gridy = 1;
      con.insets = new Insets( 10, 20, 0, 0 );
      outer.add( compoundRadio, con );

      con.gridx = 0;
      con.gridy = 2;
      con.insets = new Insets( 0, 36, 0, 0 );
      outer.add( area, con );

      con.gridx = 0;
      con.gridy = 3;
      con.insets = new Insets( 5, 20, 0, 0 );
      outer.add( defaultRadio, con );

      return outer;
   }

   /** Install required dialog listeners. */
   private void installListeners()
   {
      itemListener = new ItemListener()
      {
         @Override
         public void itemStateChanged( ItemEvent e )
         {
            updateOkButton();
         }
      };

      compoundRadio.addItemListener( itemListener );
      defaultRadio.addItemListener( itemListener );
   }


   /**
    * Remove dialog listeners in preparation for this dialog instance
    * to be garbage collected.
    */
   private void removeListeners()
   {
      compoundRadio.removeItemListener( itemListener );
      defaultRadio.removeItemListener( itemListener );
   }


   /**
    * Handle button events.
    *
    * {@inheritDoc}
    *
    * @param button the button that was clicked.
    */
   @Override
   protected void handleButton( AbstractButton button )
   {
      if ( button == getOkButton() )
      {
         if ( compoundRadio.isSelected() )
         {
            // A null value means "use the default", for both the default radio button and cancel;
            // callers tell them apart only by how the dialog closed.
            setValue( getFileChooser().getPath() );
         }
         else
         {
            setValue( null );
         }
         // close the dialog
         close( false );
      }
      else
      {
         setValue( null );
         // close the dialog
         close( true );
      }
   }



   /**
    * If the compound radio button is not selected enable ok, otherwise use the base class.
    */
   @Override
   protected void updateOkButton()
   {
      // Choosing the default needs no file, so OK is always enabled for it.
      if ( compoundRadio.isSelected() )
      {
         super.updateOkButton();
      }
      else
      {
         getOkButton().setEnabled( true );
      }
   }

   /** The first (user view: top) radio button. */
   private JRadioButton compoundRadio;
   /** The second (user view: bottom) radio button. */
   private JRadioButton defaultRadio;

   /** Remember this so it can be removed at {@link #removeListeners}. */
   private ItemListener itemListener;
} // end class ImportCompoundFileEnvDialog
