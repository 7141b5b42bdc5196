/*
 * Callbacks a settings panel sends to its listeners; ConverterDialog handles both by refreshing
 * its state.
 */
package bratenia.ccma.converter.filetype;

public interface ConverterListener {
   void onChanged();

   void onCleared();
}
