/*
 * Text field for activation keys that rewrites each edit into upper-case groups of five joined by
 * dashes, at most 29 characters, with a formatter that accepts only strings
 * Activation.isValidActivationKey approves. The constructor installs the reformatting listener and
 * release removes it.
 */
package bratenia.ccma.license.ui;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.util.command.GraphicsThreads;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

final class LicenseKeyField extends StringField
{
    private EditListener filter_;

    LicenseKeyField()
    {
        super(new KeyFormatter());
        installDocumentListener();
    }

    public void release()
    {
        uninstallDocumentListener();
    }

    private void installDocumentListener()
    {
        // Rebuilds the text one character at a time, so every earlier character is already
        // normalized when the next one is judged.
        filter_ = new NoOpEditListener()
        {
            @Override
            public void onEdit(TextChangeEvent unused)
            {
                String original = getText();
                String value = "";
                for(int i=0; i < original.length(); i++)
                {
                    value += original.substring(i, i + 1);
                    int len = value.length();
    
                    // Example: typing abcdef gives ABCDE at five characters, then at six the F
                    // lands on a dash position and becomes ABCDE-F; five groups of five plus four
                    // dashes fill the 29-character limit.
                    if(0 < len && len <= 29)
                    {
                        char lastChar = value.charAt(len - 1);
                        if(lastChar != '-')
                        {
                            // every sixth position holds a dash in front of the typed character
                            if(len % 6 == 0)
                            {
                                value = value.substring(0, len - 1) + '-' + 
                                    Character.toUpperCase(lastChar);
                            }
                            else if(Character.isUpperCase(lastChar) == false)
                            {
                                value = value.substring(0, len - 1) +
                                    Character.toUpperCase(lastChar);
                            }
                            else
                            {
                                continue;
                            }
                        }
                        else if(len % 6 != 0)
                        {
                            value = value.substring(0, len - 1);
                        }
                    }
                    else if(len > 29)
                    {
                        value = value.substring(0, 29);
                    }
                }
    
                if(value != null && original.equals(value) == false)
                {
                    final String str = value;
    
                    // The new text is set in a task posted through GraphicsThreads.invokeLater,
                    // after onEdit has returned, and only when the filter changed something, so
                    // the edit that setText causes finds nothing left to change.
                    GraphicsThreads.invokeLater(new Runnable()
                    {
                        final String oval = original;
                        final String nval = str;
    
                        @Override
                        public void run()
                        {
                            int caret = getCaretPosition();
                            setText(nval);
    
                            // The old caret is restored only when it lies inside both the old and
                            // the new text; otherwise setText's own placement stands.
                            if(caret < oval.length() && caret < getText().length())
                            {
                                setCaretPosition(caret);
                            }
                        }
                    });
                }
            }
        };

        addEditListener(filter_);
    }

    private void uninstallDocumentListener()
    {
        removeEditListener(filter_);
    }

    private static class KeyFormatter extends JFormattedTextField.AbstractFormatter
    {
        public KeyFormatter()
        {
        }

        @Override
        public String valueToString(Object value)
        {
            return (String) value;
        }

        @Override
        public Object stringToValue(String value) throws ParseException
        {
            // A rejected key raises ParseException at offset 0, so the formatted field does not
            // take the text as its value.
            if(Activation.isValidActivationKey(value) == false)
            {
                throw new ParseException("invalid key", 0);
            }
            return value;
        }
    }
}
