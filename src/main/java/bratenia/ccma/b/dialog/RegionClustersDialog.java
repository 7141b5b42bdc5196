/*
 * Edits the bounds of the clusters selected in the controller's navigator. With one cluster, the
 * user edits that cluster's two bound expressions directly. With several, the user moves only a
 * center value, and the shift is applied to every selected range. Two expression fields hold the
 * bounds and a number field holds their center. The shared edit listener keeps them consistent: it
 * rewrites both bounds when the center changes, and recomputes the center and its allowed limits
 * when a bound changes. Every edit or focus change rechecks validity and compares against the
 * values captured in the constructor to decide whether OK is enabled. On OK the dialog value
 * becomes a map from cluster id to a two-element Expression array of new bounds.
 */
package bratenia.ccma.b.dialog;

import bratenia.ccma.a.b.i.a.e.validation.BoundsStatus;
import bratenia.ccma.a.b.i.a.e.validation.Validity;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.ExpressionField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.field.range.ValidatedTextField;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.compound.CompoundVariables;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.compound2.SelectionController;
import bratenia.ccma.customizer.Messages;
import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.model.compound.RegionCompound;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.util.expression.ExpressionParseException;
import bratenia.util.expression.Expression;
import bratenia.util.range.DoubleRange;
import bratenia.util.GuiUtils;

import com.google.common.base.Preconditions;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edit one or more regions of interest (clusters).
 */
public final class RegionClustersDialog extends ButtonDialog
{
   /**
    * Source of the selection, the cluster compound, its variables and the parent frame. Each
    * method asks it for these at call time rather than keeping its own copy of the selection.
    */
   private final CustomizerController controller;
   /**
    * Holds the larger of the two bounds and is placed beside the upper label; highField holds the
    * smaller one.
    */
   private final ExpressionField lowField;
   private final ExpressionField highField;
   /**
    * Center of the two bounds. A new value here shifts both bounds by the same amount, and
    * updateRangeBounds narrows its limits by the current width.
    */
   private final NumberField rangeField;
   /** true when exactly one cluster is selected. */
   private final boolean singleCluster;

   /** The original values, used in {@link #hasChanges} to see if anything changed.
    * { highField value, lowField value, center point } */
   private final Object[] originalValues = new Object[3];

   /**
    * One listener instance is shared by all three fields and kept so uninstallListeners can remove
    * exactly it.
    */
   private EditListener modelListener;
   private FocusListener focusListener;

   /**
    * Create a dialog for the clusters selected in the given controller.
    */
   public RegionClustersDialog( CustomizerController controller )
   {
      Preconditions.checkNotNull( controller );
      this.controller = controller;
      lowField = new ExpressionField( ParameterRanges.ppmSpinner,
         controller.getCompoundNavigator().getClusterCompound().getVariables() );
      highField = new ExpressionField( ParameterRanges.ppmSpinner,
         controller.getCompoundNavigator().getClusterCompound().getVariables() );
      // Reports an empty center as INVALID instead of NULL, from both computeStatus and
      // getValidity, even though null is allowed as a value.
      rangeField = new NumberField( ParameterRanges.ppmSpinner, false )
      {
         @Override
         public BoundsStatus computeStatus()
         {
            BoundsStatus status = super.computeStatus();
            if ( status == BoundsStatus.NULL )
            {
               // an empty center field counts as invalid
               status = BoundsStatus.INVALID;
            }
            return status;
         }

         @Override
         public Validity getValidity()
         {
            return computeStatus();
         }
      };
      rangeField.setNullAllowed( true );

      SelectionController selection = controller.getCompoundNavigator();
      SortedSet<Integer> set = selection.getSelectedClusters();
      RegionCompound regions = selection.getClusterCompound();

      singleCluster = set.size() == 1;

      Expression low, high;
      // For one cluster, the stored expressions are ordered so lowField gets the one that
      // evaluates greater; if either fails to evaluate, isGreater returns true and they are shown
      // as stored. For several clusters the fields show the hull's ends as plain numbers, e.g.
      // clusters [1,2] and [3,4] give 4 and 1.
      if ( singleCluster )
      {
         int id = set.first();
         Expression lower = regions.getLower( id );
         Expression upper = regions.getUpper( id );
         boolean flip = isGreater( lower, upper );
         low = flip ? lower : upper;
         high = flip ? upper : lower;
      }
      else
      {
         DoubleRange r = selectedRange();
         low = Expression.fromNumber( r.getUpper() );
         high = Expression.fromNumber( r.getLower() );
      }
      lowField.setExpression( low );
      // originalValues keeps high at index 0, low at index 1 and the center at index 2, the layout
      // hasChanges compares against.
      originalValues[1] = low;
      highField.setExpression( high );
      originalValues[0] = high;

      Double middle = midpoint();
      originalValues[2] = middle;

      // The center's limits depend on the bound width, so they are computed from the bounds just
      // filled in before the midpoint is set.
      updateRangeBounds();
      rangeField.setNumberValue( middle );

      // createContent reads the three fields and singleCluster, all assigned above this call.
      initializeDialog2( controller.getCustomizerFrame(), true );

      setTitle2( Messages.editRegionClustersDialogTitleText$ );

      // Listeners are added only after the starting values are in place, so filling the fields
      // fires none of this dialog's handlers; updateEnabledState then sets the first OK state,
      // disabled while nothing differs from originalValues.
      installListeners();
      updateEnabledState();
   }


   @Override
   protected void cleanup()
   {
      uninstallListeners();
      super.cleanup();
   }


   @Override
   protected JComponent getInitialFocus()
   {
      // With several clusters the bound fields are read-only, so focus starts on the center field,
      // the only one that can change anything.
      if ( !singleCluster )
      {
         return rangeField;
      }

      return super.getInitialFocus();
   }

   /** {@inheritDoc} */
   @Override
   protected JComponent createContent()
   {
      SelectionController selection = controller.getCompoundNavigator();
      JPanel panel = new JPanel( new GridBagLayout() );
      GridBagConstraints con = new GridBagConstraints();
      Insets insets2 = new Insets( 3, 30, 0, 20 );
      Insets insets4 = new Insets( 3, 0, 0, 30 );

      // the big label
      JLabel label = new JLabel();
      int n = selection.getSelectedClusters().size();
      // One cluster gets the singular label; several get the plural form with the selection count
      // n filled in.
      if ( singleCluster )
      // editing one cluster uses the singular form of the label
      {
         label.setText(
            Messages.singular( Messages.editRegionClustersDialogSelectionLabel$ ) );
      }
      else
      {
         label.setText( Messages.plural(
            Messages.printf( Messages.editRegionClustersDialogSelectionLabel$, n ) ) );
      }
      label.setFont( label.getFont().deriveFont( Font.BOLD ) );
      con.insets = new Insets( 3, 30, 30, 30 );
      con.gridwidth = GridBagConstraints.REMAINDER;
      con.gridwidth = GridBagConstraints.REMAINDER;
      panel.add( label, con );


      // upper label and field
      con.anchor = GridBagConstraints.WEST;
      con.insets = insets2;
      con.gridwidth = 1;
      panel.add( new JLabel( Messages.editRegionClustersDialogUpperLabel$ ), con );
      con.insets = insets4;
      con.gridwidth = GridBagConstraints.REMAINDER;
      lowField.setColumns( 12 );
      // Bounds are editable only for a single cluster; with several, they change only through the
      // center field.
      lowField.setEditable( singleCluster );
      panel.add( lowField, con );

      // lower label and field
      con.insets = insets2;
      con.gridwidth = 1;
      panel.add( new JLabel( Messages.editRegionClustersDialogLowerLabel$ ), con );
      con.insets = insets4;
      con.gridwidth = GridBagConstraints.REMAINDER;
      highField.setColumns( 12 );
      highField.setEditable( singleCluster );
      panel.add( highField, con );

      // center field
      con.insets = insets2;
      con.gridwidth = 1;
      panel.add( new JLabel( Messages.editRegionClustersDialogCenterLabel$ ), con );
      con.insets = insets4;
      con.gridwidth = GridBagConstraints.REMAINDER;
      // Horizontal fill is set last, so only the center field stretches.
      con.fill = GridBagConstraints.HORIZONTAL;
      panel.add( rangeField, con );

      return panel;
   }


   /**
    * Handle button events.
    */
   @Override
   protected void handleButton( AbstractButton button )
   {
      if ( button == getOkButton() )
      {
         SelectionController selection = controller.getCompoundNavigator();
         RegionCompound regions = selection.getClusterCompound();
         SortedSet<Integer> set = selection.getSelectedClusters();
         Map<Integer, Object[]> values = new HashMap<>();
         // The pair is ordered by value: when both evaluate, element 0 is the smaller and element
         // 1 the larger; if either fails, isGreater returns true and element 0 is highField's
         // expression.
         if ( singleCluster )
         {
            boolean flip = isGreater( lowField.getExpression(), highField.getExpression() );
            Expression floor = flip ? lowField.getExpression() :
               highField.getExpression();
            Expression ceiling = flip ? highField.getExpression() :
               lowField.getExpression();
            values.put( set.first(), new Expression[] { ceiling, floor } );
         }
         else
         {
            // Every selected cluster moves by the shift of the hull's upper end: d is lowField's
            // value minus the original hull upper. E.g. a hull of [1,4] with lowField now at 5
            // gives d = 1, so cluster [1,2] becomes [2,3]. checkNotNull throws if lowField no
            // longer evaluates.
            DoubleRange original = selectedRange();
            Double newValue = readValue( lowField );
            Preconditions.checkNotNull( newValue );
            double d = newValue - original.getUpper();
            for ( Integer n : set )
            {
               DoubleRange range = regions.rangeAt( n.intValue() );
               values.put( n, new Expression[] {
                  Expression.fromNumber(
                     Double.valueOf( range.getLower().doubleValue() + d ) ),
                  Expression.fromNumber(
                     Double.valueOf( range.getUpper().doubleValue() + d ) )
               } );
            }
         }
         setValue( values );
      } // ok button logic

      // Runs for every button, and for OK only after the value map has been set.
      super.handleButton( button );
   }


   /** Set up dialog listeners. */
   private void installListeners()
   {
      // Error text is shown only for the focused field, so each focus change re-runs the check to
      // move or clear the message.
      focusListener = new FocusListener()
      {
         @Override
         public void focusLost( FocusEvent e )
         {
            updateEnabledState();
         }

         @Override
         public void focusGained( FocusEvent e )
         {
            updateEnabledState();
         }
      };
      lowField.addFocusListener( focusListener );
      highField.addFocusListener( focusListener );
      rangeField.addFocusListener( focusListener );

      modelListener = new EditListener()
      {
         @Override
         public void onEdit( TextChangeEvent event )
         {
            updateEnabledState();
         }

         @Override
         public void onValueChanged( Object event )
         {
            // A center change shifts both bounds; a change to either bound recomputes the center's
            // limits and value instead.
            if ( event == rangeField )
            {
               Double low = readValue( lowField );
               Double high = readValue( highField );
               // Missing bounds are filled in to give a width of 0.05: with neither, the window is
               // [-0.025, 0.025] around 0; with only high = 1, low becomes 1.05.
               if ( low == null && high == null )
               {
                  // neither field has a value; use a small default range
                  low = 0.025;
                  high = -low;
               }
               else if ( low == null ) low = high + .05;
               else if ( high == null ) high = low -.05;
               // original is the current center, e.g. low 3 and high 1 give 2; typing 4 then gives
               // d = 2 and the bounds become 5 and 3.
               double original = ( low - high ) / 2 + high;
               Double newValue = (Double) rangeField.getEditedValue();
               if ( newValue != null )
               {
                  double d = newValue - original;
                  // Skipping a zero shift leaves the bound fields exactly as typed, so expressions
                  // using variables are not replaced by plain numbers when the center only repeats
                  // the current midpoint.
                  if ( d != 0. )
                  {
                     lowField.setExpression(
                        Expression.fromNumber( Double.valueOf( low.doubleValue() + d ) ) );
                     highField.setExpression(
                        Expression.fromNumber( Double.valueOf( high.doubleValue() + d ) ) );
                  }
               }
            }
            else
            {
               // A bound changed, so the allowed center range, which depends on the width, is
               // updated before the new midpoint is filled in.
               updateRangeBounds();
               rangeField.setNumberValue( midpoint() );
            }
            updateEnabledState();
         }
      };
      lowField.addEditListener( modelListener );
      highField.addEditListener( modelListener );
      rangeField.addEditListener( modelListener );
   }


   /** Remove various listeners. */
   private void uninstallListeners()
   {
      lowField.removeFocusListener( focusListener );
      highField.removeFocusListener( focusListener );
      rangeField.removeFocusListener( focusListener );
      lowField.removeEditListener( modelListener );
      highField.removeEditListener( modelListener );
      rangeField.removeEditListener( modelListener );
   }


   /**
    * The range of values selected.
    *
    * @return the hull of the ranges of all selected clusters.
    */
   private DoubleRange selectedRange()
   {
      SelectionController selection = controller.getCompoundNavigator();
      SortedSet<Integer> set = selection.getSelectedClusters();
      RegionCompound regions = selection.getClusterCompound();
      Set<DoubleRange> ranges = new HashSet<>();
      for ( Integer i : set )
      {
         ranges.add( regions.rangeAt( i.intValue() ) );
      }
      // The selected ranges are collected in a set and combined by hull into one range covering
      // them all; equal ranges collapse in the set without changing the hull.
      return DoubleRange.hull( ranges );
   }


   /**
    * Determine whether the first expression is greater than the second.
    *
    * @return true if the first expression evaluates greater than the second.
    * Null values, or values that cannot be evaluated, are considered to be greater.
    */
   private boolean isGreater( Expression low, Expression high )
   {
      CompoundVariables v =
         controller.getCompoundNavigator().getClusterCompound().getVariables();
      boolean greater = true;
      if ( low != null && high != null )
      {
         try
         {
            greater =
               low.evaluateWith( v ) >
               high.evaluateWith( v );
         }
         catch ( Exception e )
         // assume greater when evaluation fails
         {
            greater = true;
         }
      }

      return greater;
   }


   /**
    * Obtain the value of the given field as a <tt>Double</tt>.
    *
    * @param field a field on this dialog containing an expression.
    *
    * @return a <tt>Double</tt> object, may be <tt>null</tt> if the field is not
    * properly defined.
    */
   private Double readValue( ExpressionField field )
   {
      Double value = null;
      CompoundVariables v =
         controller.getCompoundNavigator().getClusterCompound().getVariables();
      try
      {
         // A field with no expression returns null without evaluating; exceptions other than the
         // parse exception reach the caller.
         Expression exp = field.getExpression();
         if ( exp != null )
         {
            // Only ExpressionParseException is caught; a field that does not evaluate yields null rather
            // than an error.
            value = exp.evaluateChecked( v, false, false, true, true, true );
         }
      }
      catch ( ExpressionParseException exp )
      {
         // No value.
      }
      return value;
   }


   /**
    * Compute the midpoint value between {@link #lowField} and {@link #highField}.
    *
    * @return a <tt>Double</tt> value, or <tt>null</tt> if one of the fields was empty or invalid.
    */
   private Double midpoint()
   {
      CompoundVariables v = controller.getCompoundNavigator().getClusterCompound().getVariables();
      Double value = null;
      try
      {
         // highField holds the smaller bound, so this is the smaller bound plus half the width,
         // e.g. high 1 and low 3 give 1 + (3 - 1) / 2 = 2. A null expression or failed evaluation
         // throws, is caught, and leaves null.
         double upper = highField.getExpression().evaluateWith( v );
         double lower = lowField.getExpression().evaluateWith( v );
         value = Double.valueOf( upper + (lower - upper) / 2 );
      }
      catch ( Exception e )
      {
         // NO-OP; value is null.
      }
      return value;
   }


   /** Ensure the center box does not exceed the overall range of the region as indicated. */
   private void updateRangeBounds()
   {
      NumberLimits limits;
      Double low = readValue( lowField );
      Double high = readValue( highField );
      if ( low != null && high != null )
      {
         // The center may only move so far that neither bound passes ±999: bounds 5 and 3 give
         // halfDelta 1 and center limits [-998, 998]. Fraction digits stay those of ppmSpinner,
         // and with a missing bound the full ppmSpinner limits apply.
         double halfDelta = Math.abs( low - high ) / 2;
         double max = 999. - halfDelta;
         double min = -999. + halfDelta;
         limits = NumberLimits.ofDoubles(
            min, max,
            ParameterRanges.ppmSpinner.getMinFractionDigits(),
            ParameterRanges.ppmSpinner.getMaxFractionDigits() );
      }
      else
      {
         limits = ParameterRanges.ppmSpinner;
      }
      rangeField.setLimits( limits );
      // New limits can make the current center valid or invalid, so the OK state is rechecked.
      updateEnabledState();
   }


   /**
    * Check the fields and enable the OK button as appropriate.
    */
   private void updateEnabledState()
   {
      boolean ok = true;
      StatusLabel.StatusMessage msg = null;
      // low, high or middle field
      for ( ValidatedTextField field : new ValidatedTextField[] { lowField, highField, rangeField } )
      {
         if ( !field.isStatusValid() )
         {
            ok = false;
            if ( field.isFocusOwner() )
            {
               msg = new StatusLabel.StatusMessage( field.getStatusText( false ), StatusLabel.Severity.ERR );
            }
         }
      }
      if ( msg != null )
      {
         getHeaderLabel().setMessage( msg );
      }
      else
      {
         getHeaderLabel().clear();
      }
      // Valid input alone does not enable OK; something must also differ from the values captured
      // in the constructor.
      ok = ok && hasChanges();
      getOkButton().setEnabled( ok );
   }


   /** Test if anything changed in this dialog. */
   private boolean hasChanges()
   {
      // Each field is compared with its slot in originalValues: high at 0, low at 1 and the
      // center's edited value at 2.
      return !GuiUtils.safeEquals( originalValues[0], highField.getExpression() )
         || !GuiUtils.safeEquals( originalValues[1], lowField.getExpression() )
         || !GuiUtils.safeEquals( originalValues[2], rangeField.getEditedValue() );
   }

} // end class RegionClustersDialog
