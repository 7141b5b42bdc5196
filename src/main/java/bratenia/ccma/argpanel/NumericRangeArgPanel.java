package bratenia.ccma.argpanel;

import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.ccma.search.criteria.TypedValue;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.NumberRangeField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.util.range.DoubleRange;
import bratenia.util.range.Range;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;

class NumericRangeArgPanel
extends ArgPanel
{
    /*************************************************
Fields
    *************************************************/
    private final ValueType type;
    private final NumberRangeField rangeField;
    
    private JLabel label = new JLabel();
    private EditListener listener;
    
    /*************************************************
Constructors
    *************************************************/

    /**
     * 
     * @param type  the type of Range required (DOUBLE_RANGE or LONG_RANGE)
     * @param unitLabelText  (optional)  The label to 
     *        place to the right of the component, if any.
     *        So use "MHz", for example, for the magnet frequency field.
     * @param rangeLimits  the limits of the range field
     * @param defaultVal  the range field's default value
     * @param andOr  the connector text shown between the range ends
     */
    NumericRangeArgPanel(ValueType type,
                         String unitLabelText,
                         NumberLimits rangeLimits,
                         double defaultVal,
                         String andOr)
    {
        super();
        
        if(type == null) {
            throw new IllegalArgumentException("received null type");
        }
        this.type = type;
        rangeField = new NumberRangeField(rangeLimits, defaultVal);
        rangeField.setConnectorText(andOr);
        rangeField.setActive(true);
        // Starts empty whatever defaultVal is, and this runs before the listener is attached.
        rangeField.setRange(( DoubleRange )null);
        label.setText(unitLabelText);
        this.initLayout();
        this.addListener();
    }
    
    /*************************************************
ArgPanel Methods
    *************************************************/

    @Override
    void clearListeners()
    {
        removeListener();
        
        super.clearListeners();
    }

    TypedValue getValue()
    {
        DoubleRange doubleRange = rangeField.getRange();
        
        Range range = null;
        TypedValue arg = null;
        if( doubleRange != null )
        {
            // Only the two range types are valid; any other type passed to the constructor fails
            // here when the value is read, not at construction.
            switch( type )
            {
            case LONG_RANGE:
                // The field always edits doubles; for LONG_RANGE the range is converted, for
                // example for CCID.
                range = doubleRange.toLongRange();
                break;
            case DOUBLE_RANGE:
                range = doubleRange;
                break;
            case COMPOUND:
            case COMPOUND_SET:
            case DATE:
            case DATE_RANGE:
            case DOUBLE:
            case LONG:
            case STRING:
            case EMPTY:
                throw new IllegalStateException();
            default:
                break;
            }
            arg = new TypedValue( range, type );
        }
        return arg;

    }

    @Override
    String getDisplayString()
    {
        String displayString = null;
        if( !rangeField.hasValidStatus() )
        {
            displayString = rangeField.getRangeStatusText( false );
        }
        return displayString;
    }

    /**
     * Values other than a Range are ignored. If the field rejects
     * the given range, the field is cleared.
     * @throws IllegalArgumentException If null is passed.
     */
    @Override
    void setValue( Object val )
    {
        if(val == null) {
            throw new IllegalArgumentException( "cannot set null value" );
        }
        if(val instanceof Range) {
            // Any Range is widened to doubles, so a LongRange can be restored into the field.
            DoubleRange range = ((Range)val).toDoubleRange();
            rangeField.setRange(range);
            // Clear the field if it does not accept the value.
            if(!rangeField.computeStatus().isValid()) {
                // A rejected value is cleared rather than left in the field showing an error.
                rangeField.setRange((DoubleRange)null);
            }
        }
    }

    
    /*************************************************
Utility Methods
    *************************************************/
    private void initLayout()
    {
        this.setLayout( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1d;
        c.weighty = 1d;
        this.add( this.rangeField, c );

        if( label.getText() != null )
        {
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0d;
            c.insets = new Insets( 0, 3, 0, 5 );
            this.add( label, c );
        }
    }
    
    private void addListener()
    {
        listener= new NoOpEditListener()
        {
            @Override
            public void onEdit( TextChangeEvent fe )
            {
                NumericRangeArgPanel.this
                    .fireStateChanged( new ChangeEvent( NumericRangeArgPanel.this ) );
            }
        };

        rangeField.addEditListener( listener );
    }
    
    private void removeListener()
    {
        rangeField.removeEditListener( listener );
    }
}
