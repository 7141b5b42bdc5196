/*
 * Maps a search field and operation to the ArgPanel subclass that edits that operation's argument.
 * create switches on the operation first. For IS/IS_NOT, IN_RANGE and the comparison operations it
 * passes the field to a private helper that switches on or tests the field. Each helper returns
 * null when it has no panel for the field, and create turns any null into an
 * IllegalArgumentException naming both the field and the operation. Callers therefore get either a
 * panel or an exception, never null.
 */
package bratenia.ccma.argpanel;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.search.criteria.SearchField;
import bratenia.ccma.search.criteria.SearchOperation;
import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.ccma.field.range.RangeField;
import bratenia.ccma.libman.Messages;

final class ArgPanelFactory
{
    /**
     * The dialog argument is used only by the compound-set operations, whose panel takes its
     * button listener from it.
     */
    static ArgPanel create(
        SearchField      sf,
        SearchOperation  oper,
        SmartCsDialog    dialog)
    {
        ArgPanel argPanel = null;
        switch( oper )
        {
          case CONTAINS:
          case DOES_NOT_CONTAIN:
            // CONTAINS on a string field gets a text panel. On OPTIMAL_PH it gets a single number
            // with the pH limits and no unit label. Any other field leaves argPanel null, which
            // ends in the exception below.
            if( sf.getType() == ValueType.STRING )
                argPanel = new TextRulePanel();
            else if( sf == SearchField.OPTIMAL_PH )
                argPanel = new NumericArgPanel(ParameterRanges.pHSpinner,null);
            break;
      
          case STARTS_WITH:
          case ENDS_WITH:
            // Only string fields support these operations; other fields fall through to the
            // exception.
            if( sf.getType() == ValueType.STRING )
                argPanel = new TextRulePanel();
            break;
            
          case IN_COMPOUND_SET:
          case NOT_IN_COMPOUND_SET:
            argPanel = new CompoundSetArgPanel(dialog);
            break;
            
          case CONTAINS_RANGE:
          case DOES_NOT_CONTAIN_RANGE:
            // Only OPTIMAL_PH has a range panel for the containment operations, and it uses
            // connectorText rather than the and-connector that most IN_RANGE panels use.
            if (sf == SearchField.OPTIMAL_PH)
            {
              argPanel = new NumericRangeArgPanel(ValueType.DOUBLE_RANGE,
                                                  null,
                                                  ParameterRanges.pHSpinner,
                                                  0.,
                                                  RangeField.connectorText);
            }
            break;

          case IN_RANGE:
            argPanel = createRangePanel( sf );
            break;
            
          case IS:
          case IS_NOT:
            argPanel = createForAttribute( sf );
            break;
            
          case IS_AFTER:
          case IS_BEFORE:
            argPanel = new DateArgPanel();
            break;
            
          case IS_GREATER_THAN:
          case IS_LESS_THAN:
            // Example: IS_GREATER_THAN on NAME reaches createComparisonPanel, which returns null
            // for that field, so create throws.
            argPanel = createComparisonPanel( sf );
            break;
            
          case IS_KNOWN:
          case IS_UNKNOWN:
          case IS_UNSPECIFIED:
            argPanel = new EmptyArgPanel();
            break;
            
        // Operations not listed above leave argPanel null and so end in the exception.
        default:
            // No-op
            break;
        }

        if(argPanel == null)
        {
            throw new IllegalArgumentException(
                      "This factory has no ArgPanel for: " + sf +
                      " " + oper);
        }
        return argPanel;
    }
    
    // private utilities

    private static ArgPanel createForAttribute( SearchField sf )
    {
        ArgPanel panel = null;
        
        switch( sf )
        {
        case CCID:
            panel = new NumericArgPanel( ParameterRanges.countSpinner, null );
            break;
        
        case MAGNET_FREQ:
            // MAGNET_FREQ uses the phSpinnerRange limits, with a MHz unit label to the right of
            // the field.
            panel = new NumericArgPanel( ParameterRanges.phSpinnerRange, Messages.argPanelMHzUnitText$ );
            break;
    
        case PULSE_SEQ:
        case AUTHOR:
        case COMMENT:
        case MOLECULAR_FORMULA:
        case NAME:
            panel = new TextRulePanel();
            break;
    
        case VERSION:
            panel = new DateArgPanel();
            break;

        case MOLECULAR_WEIGHT:
            panel = new NumericArgPanel(ParameterRanges.ppmReferenceSpinner, null);
            break;

        case OPTIMAL_PH:
            // Even for IS, OPTIMAL_PH gets a range editor, so its argument is a DOUBLE_RANGE
            // rather than a single number.
            panel = new NumericRangeArgPanel(ValueType.DOUBLE_RANGE,
                                             null,
                                             ParameterRanges.pHSpinner,
                                             0.,
                                             RangeField.connectorText);
            break;

        case TYPE:
            panel = new TypeArgPanel();
            break;
        
        // Fields with no case here return null, which create turns into an exception.
        default:
            break;
        }
        
        return panel;
    }
    
    private static ArgPanel createComparisonPanel( SearchField searchField )
    {
        NumericArgPanel argPanel = null;

        if( searchField == SearchField.CCID )
        {
            argPanel = new NumericArgPanel( ParameterRanges.countSpinner, null );
        }
        else if( searchField == SearchField.MAGNET_FREQ )
        {
            argPanel = new NumericArgPanel( ParameterRanges.phSpinnerRange, Messages.argPanelMHzUnitText$ );
        }
        else if(searchField == SearchField.MOLECULAR_WEIGHT) {
            argPanel = new NumericArgPanel(ParameterRanges.ppmReferenceSpinner, null);
        }

        // Only CCID, MAGNET_FREQ and MOLECULAR_WEIGHT get a panel; any other field returns null.
        return argPanel;
    }
    
    private static ArgPanel createRangePanel( SearchField sf )
    {
        // The tests run in order and the first match wins, so MAGNET_FREQ and CCID are settled
        // before the DATE type test is reached.
        ArgPanel argPanel = null;
        
        if( sf == SearchField.MAGNET_FREQ )
        {
            argPanel = new NumericRangeArgPanel( ValueType.DOUBLE_RANGE, Messages.argPanelMHzUnitText$, ParameterRanges.phSpinnerRange, 0., RangeField.andConnectorText );
        }
        else if( sf == SearchField.CCID )
        {
            // CCID uses LONG_RANGE, so the panel converts its double range to a LongRange when
            // read. Every range panel here is given a default of 0.
            argPanel = new NumericRangeArgPanel( ValueType.LONG_RANGE, null, ParameterRanges.countSpinner, 0., RangeField.andConnectorText );
        }
        else if( sf.getType() == ValueType.DATE )
        {
            argPanel = new DateRangeArgPanel();
        }
        else if( sf == SearchField.MOLECULAR_WEIGHT )
        {
            argPanel = new NumericRangeArgPanel(ValueType.DOUBLE_RANGE, null, ParameterRanges.ppmReferenceSpinner, 0., RangeField.andConnectorText);
        }
        else if( sf == SearchField.OPTIMAL_PH )
        {
            // OPTIMAL_PH keeps connectorText here, unlike the other IN_RANGE panels, which use
            // andConnectorText.
            argPanel = new NumericRangeArgPanel(ValueType.DOUBLE_RANGE,
                                                null,
                                                ParameterRanges.pHSpinner,
                                                0.,
                                                RangeField.connectorText);
        }

        return argPanel;
    }
}
