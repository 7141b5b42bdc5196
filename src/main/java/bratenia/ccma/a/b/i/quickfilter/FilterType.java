/*
 * Defines a kind of filter: it builds Filter objects from text, says whether text looks like its
 * kind, and gives its label, and all instances of one class count as equal.
 */
package bratenia.ccma.a.b.i.quickfilter;

import bratenia.ccma.swing.LabelProvider;
import bratenia.util.Strings;

/**
 * FilterType is the definition of a filter type which takes the responsibility for the creation of {@link Filter}s.
 * 
 */
public abstract class FilterType implements LabelProvider {

    public abstract Filter createFilter(QuickFilterField filterField, String filterText);
    
    /**
     * The base version rejects blank input and otherwise matches nothing, leaving type detection
     * to createFilter.
     */
    public boolean matchesText(String filterText) {
        if (Strings.isBlank(filterText)) {
            throw new IllegalArgumentException("received null/empty filter text.");
        }
        
        return false;
    }
    
    public String getLabel(QuickFilterField source) {
        String label = "";
        
        if (null == source) {
            throw new IllegalArgumentException("received null field!");
        }
        
        return label;
    }
    
    @Override
    public boolean equals(Object object) {
        // Equality by class lets lists find a type through any instance of it, as indexOf does in
        // FilterTypeMenu.
        return this.getClass().equals(object.getClass());
    }
    
    @Override
    public int hashCode() {
        return this.getClass().getName().hashCode();
    }
}
