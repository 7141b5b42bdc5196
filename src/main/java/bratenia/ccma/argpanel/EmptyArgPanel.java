/*
 * Argument panel for operations that take no value; it shows nothing and always reports
 * TypedValue.EMPTY.
 */
package bratenia.ccma.argpanel;

import bratenia.ccma.search.criteria.TypedValue;

class EmptyArgPanel
extends ArgPanel
{
    @Override
    TypedValue getValue()
    {
        return TypedValue.EMPTY;
    }

    @Override
    String getDisplayString()
    {
        return null;
    }

    @Override
    void setValue( Object val )
    {
        // noop
    }
}
