/*
 * Lets the user choose, for one cluster of a PeakCompound, between no window and a window given by
 * two bound expressions. The constructor fills the fields from the cluster's current range. After
 * that, every field edit or radio click runs validateFields. It checks both bounds, requires the
 * window to contain the cluster midpoint when neither bound uses variables, and enables OK only
 * when something differs from the starting state. The result, read through getValue or getRange,
 * is one of three things: an ordered pair of bound expressions, an infinite pair for no window, or
 * null if the dialog was cancelled.
 */
package bratenia.ccma.b.dialog;

import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.cluster.AbstractPeakCompound;
import bratenia.ccma.compound.CompoundVariables;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.edit.undo.TransformEdit;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.field.range.ExpressionField;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.util.expression.ExpressionParseException;
import bratenia.util.expression.Expression;
import bratenia.util.log.Log;
import bratenia.util.range.DoubleRange;
import bratenia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

/**
 * Edit the window limits of a cluster's transform.
 */
public final class TransformWindowDialog extends ButtonDialog
{
   /**
    * Clamps the default window offered for a cluster that currently has none.
    */
   private static final DoubleRange ppmRange = ParameterRanges.ppmRange;
   /**
    * Limits for both bound fields; its formatter also rounds values to the displayed precision in
    * validateFields.
    */
   private static final NumberLimits fullRange = ParameterRanges.ppmSpinner;
   private final PeakCompound model;
   /**
    * Cluster position within model, checked only for being non-negative.
    */
   private final int index;

   private JRadioButton noWindowRadio;
   private JRadioButton limitRadio;
   private ExpressionField lowField;
   private ExpressionField highField;

   // The initial values, used to see if anything changed.
   private Expression lowValue = null;
   /**
    * Starting expressions compared with the fields to detect a change; for a cluster without a
    * window these are the suggested default bounds.
    */
   private Expression highValue = null;

   private EditListener fieldListener;
   private ActionListener radioListener;

   /** Construct for the given cluster of the compound. */
   public TransformWindowDialog( CustomizerController controller, PeakCompound compound, int index )
   {
      super( true );
      if ( compound == null || index < 0 )
      {
         throw new IllegalArgumentException();
      }

      model = compound;
      this.index = index;

      // The radio buttons and bound fields used by the next steps are created in createContent,
      // not in the constructor.
      initializeDialog2( controller.getCustomizerFrame(), true );

      setTitle2( Messages.transformWindowDialogTitleText$ );

      initializeValues();
      updateFieldStates();
      // Listeners are added last, so setting the starting expressions does not reach
      // validateFields through them; updateFieldStates has already run it once.
      installListeners();
   }


   @Override
   protected JComponent createContent()
   {
      JPanel panel = new JPanel( new GridBagLayout() );
      // The header shows the cluster midpoint formatted in ppm, followed by the ppm symbol.
      double value = model.midpoint( index );
      NumberFormat numberFormat = new UnitDecimalFormat( ( FrequencyUnit.PPM ) );
      String ppm = numberFormat.format( value );
      String text = Messages.printf( Messages.transformWindowDialogCenterText$, ppm );
      JLabel mainLabel = new JLabel( text + " " + FrequencyUnit.PPM.getSymbol() );
      mainLabel.setFont( mainLabel.getFont().deriveFont( Font.BOLD ) );

      noWindowRadio = new JRadioButton( Messages.transformWindowDialogNoWindowLabelText$ );
      limitRadio = new JRadioButton( Messages.transformWindowDialogLimitLabelText$ );
      ExclusiveButtonGroup group = new ExclusiveButtonGroup();
      group.add( noWindowRadio );
      group.add( limitRadio );
      // Default selection only; initializeValues replaces it according to the cluster's range.
      noWindowRadio.setSelected( true );

      GridBagConstraints con = new GridBagConstraints();
      // REMAINDER puts each added component on its own row.
      con.gridwidth = GridBagConstraints.REMAINDER;

      // main label
      con.insets = new Insets( 10, 10, 10, 10 );
      panel.add( mainLabel, con );
      con.insets = new Insets( 0, 10, 5, 10 );
      con.anchor = GridBagConstraints.WEST;
      con.fill = GridBagConstraints.HORIZONTAL;
      // first radio button
      con.weightx = 1.;
      panel.add( noWindowRadio, con );
      panel.add( limitRadio, con );

      // range sub-panel; includes fields and such beyond the radio button
      JComponent rangePanel = createRangePanel();
      // The range panel is added without fill; its own left border indents the fields beneath the
      // radio buttons.
      con.insets = new Insets( 0, 0, 0, 0 );
      con.fill = GridBagConstraints.NONE;
      con.weightx = 1.;
      panel.add( rangePanel, con );

      return panel;
   }


   /**
    * Create the sub-panel holding the low and high fields.
    * @return the range panel.
    */
   private JComponent createRangePanel()
   {
      CompoundVariables v = model.getVariables( );
      // Both fields use fullRange limits and resolve variable names against the compound's
      // variables.
      lowField = new ExpressionField( fullRange, v );
      lowField.setColumns( 10 );
      highField = new ExpressionField( fullRange, v );
      highField.setColumns( 10 );
      JLabel andLabel = new JLabel( Messages.transformWindowDialogAndText$ );
      JLabel ppmLabel = new JLabel( FrequencyUnit.PPM.getSymbol() );
      Border margin = BorderFactory.createEmptyBorder( 0, 4, 0, 4 );
      andLabel.setBorder( margin );
      ppmLabel.setBorder( margin );
      JPanel fieldsPanel = new JPanel( new BorderLayout() );
      fieldsPanel.add( lowField, BorderLayout.WEST );
      fieldsPanel.add( highField, BorderLayout.EAST );
      fieldsPanel.add( andLabel, BorderLayout.CENTER );
      JPanel outerPanel = new JPanel( new BorderLayout() );
      outerPanel.add( ppmLabel, BorderLayout.EAST );
      outerPanel.add( fieldsPanel, BorderLayout.CENTER );
      outerPanel.setBorder( BorderFactory.createEmptyBorder( 0, 35, 0, 10 ) );
      return outerPanel;
   }


   /** Set up the initial state of fields and etc. */
   private void initializeValues()
   {
      Expression lowExpr;
      Expression highExpr;
      // A cluster with an infinite range has no window. Its fields are still prefilled with
      // TransformEdit.tolerance on each side of the midpoint, clamped to ppmRange, so switching to
      // limits starts from a usable window, e.g. a midpoint of 2 gives [2 - tolerance, 2 +
      // tolerance].
      if ( model.rangeAt( index ).isInfinite() )
      {
         noWindowRadio.setSelected( true );
         double value = model.midpoint( index );
         double low = ppmRange.clamp( value - TransformEdit.tolerance );
         double high = ppmRange.clamp( value + TransformEdit.tolerance );
         lowExpr = Expression.parse( "" + low );
         highExpr = Expression.parse( "" + high );
      }
      else
      {
         limitRadio.setSelected( true );
         // A finite range shows its stored floor and ceiling expressions, which requires model to
         // be an AbstractPeakCompound.
         lowExpr = ( ( AbstractPeakCompound )model ).getClusterFloor( index );
         highExpr = ( ( AbstractPeakCompound )model ).getClusterCeiling( index );
      }

      lowField.setExpression( lowExpr );
      // The values set here are recorded, so the suggested defaults count as unchanged.
      lowValue = lowExpr;
      highField.setExpression( highExpr );
      highValue = highExpr;
   }


   /**
    * Obtain the range in the user interface.
    *
    * @return the array of this peak's range, lower first; may be <tt>null</tt>.
    */
   public Expression[] getRange()
   {
      Expression[] result = new Expression[ 2 ];
      // The result is ordered lower first whatever order the fields hold; a null result occurs
      // only when the dialog was cancelled.
      if ( isCancelled() )
      {
         result = null;
      }
      else if ( noWindowRadio.isSelected() )
      {
         result[ 0 ] = Expression.NEGATIVE_INFINITY;
         result[ 1 ] = Expression.POSITIVE_INFINITY;
      }
      else
      {
         CompoundVariables v = model.getVariables( );
         try
         {
            // Ordered by evaluated value, so fields holding 5 and 3 return the 3 expression first;
            // equal values keep the field order.
            if ( lowField.getExpression().evaluateWith( v )
               <= highField.getExpression().evaluateWith( v ) )
            {
               result[ 0 ] = lowField.getExpression();
               result[ 1 ] = highField.getExpression();
            }
            else
            {
               result[ 0 ] = highField.getExpression();
               result[ 1 ] = lowField.getExpression();
            }
         }
         catch ( Exception exp2 )
         {
            // If evaluation fails, the result falls back to the infinite pair, the same as
            // choosing no window.
            Log.logWithCause( "This shouldn't happen!", exp2 );
            result[ 0 ] = Expression.NEGATIVE_INFINITY;
            result[ 1 ] = Expression.POSITIVE_INFINITY;
         }
         assert result[ 0 ] != null;
         assert result[ 1 ] != null;
      }
      return result;
   }

   /** Clean up all held resources in preparation to shut down and release this dialog. */
   @Override
   protected void cleanup()
   {
      uninstallListeners();
      super.cleanup();
   }


   /** Set up listeners for the dialog's fields. */
   private final void installListeners()
   {
      // Removing first keeps a repeated call from registering the listeners twice.
      uninstallListeners();

      // Both typing and committed value changes re-run validation.
      fieldListener = new NoOpEditListener()
      {
         @Override
         public void onEdit( TextChangeEvent event )
         {
            validateFields();
         }

         @Override
         public void onValueChanged( Object event )
         {
            validateFields();
         }
      };

      lowField.addEditListener( fieldListener );
      highField.addEditListener( fieldListener );

      radioListener = new ActionListener()
      {
         @Override
         public void actionPerformed( ActionEvent e )
         {
            if ( e.getSource() == noWindowRadio
               || e.getSource() == limitRadio )
            {
               updateFieldStates();
            }
         }
      };
      noWindowRadio.addActionListener( radioListener );
      limitRadio.addActionListener( radioListener );
   }


   /** Remove the field and radio button listeners. */
   private final void uninstallListeners()
   {
      lowField.removeEditListener( fieldListener );
      highField.removeEditListener( fieldListener );
      noWindowRadio.removeActionListener( radioListener );
      limitRadio.removeActionListener( radioListener );
   }


   /** Enable the fields unless the no-window radio button is selected. */
   private final void updateFieldStates()
   {
      // The bound fields are usable only while the limit radio is selected; validation follows
      // because the OK state depends on the mode.
      boolean enable = !noWindowRadio.isSelected();
      lowField.setEnabled( enable );
      highField.setEnabled( enable );
      validateFields();
   }


   /** Verify the settings are reasonable. */
   private final void validateFields()
   {
      boolean ok = true;
      String errorMessage = null;
      StatusLabel.Severity severity = null;

      // first checks to see if the from/to are valid
      if ( limitRadio.isSelected() )
      {
         // Low is checked first, so when both bounds are invalid the low field's message is shown.
         if ( !lowField.getStatus().isValid() )
         {
            ok = false;
            errorMessage = lowField.getStatusText( false );
            severity = StatusLabel.Severity.ERR;
         }
         else if ( !highField.getStatus().isValid() )
         {
            ok = false;
            errorMessage = highField.getStatusText( false );
            severity = StatusLabel.Severity.ERR;
         }
         else
         {
            // round the values through the formatter so the containment test
            // matches the displayed precision
            JFormattedTextField.AbstractFormatter formatter = fullRange.createFormatter();
            Expression lowerExpr = lowField.getExpression();
            Expression upperExpr = highField.getExpression();
            assert lowerExpr != null && upperExpr != null;

            // Bounds that use variables skip the containment test; evaluation with a null map
            // happens only when no variable needs resolving.
            boolean hasVariables = lowerExpr.hasVariables() || upperExpr.hasVariables();
            if ( !hasVariables )
            {
               DoubleRange range;
               try
               {
                  // Each bound goes value to text and back through fullRange's formatter, so the
                  // test uses what the field displays. A failure here, after both fields passed
                  // their own checks, is wrapped in an IllegalStateException.
                  Double low = (Double)formatter.stringToValue(
                     formatter.valueToString( lowerExpr.evaluateWith( (Map) null ) ) );
                  Double high = (Double)formatter.stringToValue(
                     formatter.valueToString( upperExpr.evaluateWith( (Map) null ) ) );
                  range = new DoubleRange( low, high );
               }
               catch ( Exception exp )
               {
                  throw new IllegalStateException( exp );
               }
               // The midpoint is rounded the same way, e.g. with two fraction digits a midpoint of
               // 3.004 becomes 3.00 and counts as inside [2.00, 3.00].
               double value = model.midpoint( index );
               try
               {
                  value = ( ( Number )formatter.stringToValue(
                     formatter.valueToString( value ) ) ).doubleValue();
               }
               catch ( ParseException exp )
               {
                  throw new IllegalStateException( exp );
               }
               if ( !range.contains( value ) )
               {
                  ok = false;
                  errorMessage = Messages.transformWindowDialogCenterNotIncludedText$;
                  severity = StatusLabel.Severity.ERR;
               }
            }
         }
      }

      if ( ok )
      {
         // enable OK if anything has changed
         DoubleRange range = model.rangeAt( index );
         Expression low = lowField.getExpression();
         Expression high = highField.getExpression();
         boolean enable = range.isInfinite() != noWindowRadio.isSelected()
            || !GuiUtils.safeEquals( low, lowValue )
            || !GuiUtils.safeEquals( high, highValue );
         getHeaderLabel().clear();
         getOkButton().setEnabled( enable );
      }
      else
      {
         // Invalid input disables OK and shows the first error found in the header.
         getOkButton().setEnabled( false );
         getHeaderLabel().setMessage( errorMessage, severity );
      }
   }


   /** {@inheritDoc} */
   @Override
   public Object getValue()
   {
      // The dialog's value is getRange's result, which is null after a cancel.
      return getRange();
   }
}
