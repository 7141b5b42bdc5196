/*
 * Holds a filter's text, lowercased once at construction so matching can ignore case, and bases
 * equality and hashing on that text alone.
 */
package bratenia.ccma.a.b.i.quickfilter;

import bratenia.util.Strings;

/**
 * A <code>Filter</code> encapsulates the user-entered text of a <code>QuickFilterField</code>
 * 
 */
public abstract class Filter {

    private final String text;
    
    public Filter(String text) {
        // Blank text is refused; an empty field is expressed as no filter at all, never as a
        // Filter.
        if (Strings.isBlank(text)) {
            throw new IllegalArgumentException("received illegal/null param");
        }
        
        this.text = text.toLowerCase();
    }
    
    protected final String getText() {
        return (this.text);
    }
    
    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        
        // Equality ignores the subclass: filters of different types with the same lowercased text,
        // such as "Foo" and "foo", are equal.
        if (object instanceof Filter) {
            Filter otherFilter = (Filter) object;
            
            equal = this.text.equals(otherFilter.text);
        }
        
        return equal;
    }

    @Override
    public int hashCode() {
        return (this.text.hashCode());
    }
    
    @Override
    public String toString() {
        return ("[ " + getClass().getSimpleName() + ": " + this.text + " ]");
    }
}
