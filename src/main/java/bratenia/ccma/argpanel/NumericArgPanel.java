/*
 * Edits one number in a NumberField bounded by the given NumberLimits, optionally followed by a
 * unit label, and reports it as a DOUBLE or LONG value. The value type is taken from the limits'
 * value class each time getValue is called. Field edits become ChangeEvents for the panel's
 * listeners until clearListeners detaches them.
 */
package bratenia.ccma.argpanel;

import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.ccma.search.criteria.TypedValue;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.NumberLimits;
import bratenia.ccma.field.range.TextChangeEvent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;

class NumericArgPanel
extends ArgPanel
{
    /*************************************************
Fields
    *************************************************/
    private final NumberField numberField;
    private JLabel label = new JLabel();
    private EditListener listener;
    
    /*************************************************
Constructors
    *************************************************/

    NumericArgPanel(NumberLimits numberLimits,
                    String unitLabelText)
    {
        super();
        // Limits are required because both the field and the value type in getValue come from
        // them.
        if(numberLimits == null) {
            throw new IllegalArgumentException("received null limits!");
        }
        numberField = new NumberField(numberLimits, true);
        // A null unit text leaves the label text null, which makes initLayout omit the label.
        this.label.setText(unitLabelText);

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
    
    @Override
    TypedValue getValue()
    {
        Number value = this.numberField.getNumberValue();
        NumberLimits lim = numberField.getLimits();
        
        TypedValue arg = null;
        if( value != null ) {
            ValueType vtype = null;
            // Example: a value class of Long gives a LONG value and Double gives DOUBLE. Any other
            // class throws IllegalStateException, even though a number was entered.
            Class clazz = lim.getValueClass();
            if(clazz == Double.class) {
                vtype = ValueType.DOUBLE;
            }
            else if(clazz == Long.class) {
                vtype = ValueType.LONG;
            }
            else {
                throw new IllegalStateException(
                  "Must add new Type here for numeric"
                  + "allimits value class: " + clazz);
            }
            arg = new TypedValue(value, vtype);
        }
        
        return arg;
    }

    @Override
    String getDisplayString()
    {
        // The field's computed status decides validity. When it is invalid, the field's status
        // text is returned for display.
        boolean passed
            = this.numberField.computeStatus().isValid();
        String displayString = null;
        if( !passed )
        {
            displayString = this.numberField
                .getStatusText( false );
        }
        return displayString;
    }

    @Override
    void setValue( Object val )
    {
        if(val == null) {
            throw new IllegalArgumentException( "cannot set null value" );
        }

        // Numbers go through setNumberValue. A String array sets the field text from its first
        // element only, and other types are ignored.
        if(val instanceof Number) {
            numberField.setNumberValue((Number)val);
        }
        else if(val instanceof String[]) {
            String[] strs = (String[])val;
            numberField.setText(strs[0]);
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
        this.add( this.numberField, c );

        // Example: with "MHz", the label is added to the right of the field with no fill, no extra
        // width, and 3 pixels of space on the left and 5 on the right. With null text, only the
        // field is added.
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
        listener = new NoOpEditListener()
        {
            @Override
            public void onEdit( TextChangeEvent fe )
            {
                // The panel, not the NumberField, is the event source.
                NumericArgPanel.this
                    .fireStateChanged( new ChangeEvent( NumericArgPanel.this ) );
            }
        };

        numberField.addEditListener( listener );
    }
    
    private void removeListener()
    {
        numberField.removeEditListener(listener);
    }
}
