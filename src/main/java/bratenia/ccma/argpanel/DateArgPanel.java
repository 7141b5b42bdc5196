/*
 * Edits a single optional date in a DateField and reports it as a DATE value holding a Long. Every
 * edit of the field is forwarded to the panel's change listeners. clearListeners detaches that
 * forwarding before clearing them.
 */
package bratenia.ccma.argpanel;

import bratenia.ccma.search.criteria.SearchOperation.ValueType;
import bratenia.ccma.search.criteria.TypedValue;
import bratenia.ccma.field.range.DateField;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.TextChangeEvent;

import java.awt.BorderLayout;

import javax.swing.event.ChangeEvent;

class DateArgPanel
extends ArgPanel
{
    /*************************************************
Fields
    *************************************************/
    private final DateField the_Field;
    private EditListener the_EditListener;

    
    /*************************************************
Constructors
    *************************************************/

    DateArgPanel()
    {
        super();
        the_Field = new DateField();
        
        this.initLayout();
        
        // Allow an empty value and start out cleared.
        the_Field.setNullAllowed( true );
        // The field starts empty, so getValue returns null until a date is entered. This reset is
        // made before the edit listener is attached.
        the_Field.setDate( ( Long )null );
        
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
        Long date = the_Field.getDate();
        
        TypedValue arg = null;
        // An empty field yields null rather than a TypedValue, so callers treat null as no
        // argument.
        if( date != null )
        {
            arg = new TypedValue( date, ValueType.DATE );
        }
        
        return arg;
    }

    @Override
    String getDisplayString()
    {
        String displayString = null;
        // The date status decides validity. Null means valid; otherwise the field's status text is
        // returned for display.
        if( !the_Field.getDateStatus().isValid() )
        {
            displayString = the_Field.getStatusText( false );
        }
        return displayString;
    }

    @Override
    void setValue( Object val )
    {
        if( val == null )
        {
            throw new IllegalArgumentException( "cannot set null value" );
        }
        // Null is rejected above, and any value other than a Long is ignored, leaving the field
        // unchanged.
        if( val instanceof Long )
        {
            the_Field.setDate( ( Long )val );
        }
    }


    /*************************************************
Utility Methods
    *************************************************/
    private void initLayout()
    {
        this.setLayout( new BorderLayout() );
        this.add( the_Field, BorderLayout.CENTER );
    }
    
    private void addListener()
    {
        the_EditListener
            = new NoOpEditListener()
        {
            @Override
            public void onEdit( TextChangeEvent fe )
            {
                // The event's source is the panel, not the DateField.
                DateArgPanel.this
                    .fireStateChanged( new ChangeEvent( DateArgPanel.this ) );
            }
        };
        
        the_Field.addEditListener( the_EditListener );
    }
    
    private void removeListener()
    {
        the_Field.removeEditListener( the_EditListener );
    }
}
