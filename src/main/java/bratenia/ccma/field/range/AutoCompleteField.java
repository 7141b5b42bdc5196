/*
 * Offers inline completion in a formatted text field from a sorted set of candidate strings. When
 * the user types a character at the end of the text, the edit listener stores the whole text as
 * the prefix and schedules complete(). complete() inserts the rest of a matching candidate and
 * selects it, so the next keystroke overwrites it. While such a tail is selected, Down and Up move
 * through the matches, and Right requests a completion when none is shown. The completing and
 * settingText flags stop the field's own replacements and programmatic setText calls from being
 * read as typing.
 */
package bratenia.ccma.field.range;

import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Sets;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.Format;
import java.util.SortedSet;

import javax.swing.JFormattedTextField;
import javax.swing.KeyStroke;

public abstract class AutoCompleteField extends HotspotField
{
   private static final int KEY_DOWN = KeyStroke.getKeyStroke("DOWN").getKeyCode();
   private static final int KEY_UP = KeyStroke.getKeyStroke("UP").getKeyCode();
   private static final int KEY_RIGHT = KeyStroke.getKeyStroke("RIGHT").getKeyCode();
   /**
    * Kept sorted so that getCandidates can take every string starting with the prefix as one
    * contiguous subSet range.
    */
   private SortedSet candidates = Sets.newTreeSet();
   private String prefix = new String();
   /**
    * Index into the current match list; every user edit resets it to 0, and complete() takes it
    * modulo the number of matches.
    */
   private int cycleOffset = 0;
   private boolean completing = false;
   private boolean settingText = false;

   AutoCompleteField(Object value)
   {
      super(value);
      init();
   }

   AutoCompleteField(Format format)
   {
      super(format);
      init();
   }

   AutoCompleteField(JFormattedTextField.AbstractFormatter formatter)
   {
      super(formatter);
      init();
   }

   /**
    * Raises settingText around the call so the edit listener still records the new prefix but does
    * not auto-complete the text as if it had been typed.
    */
   public void setText(String text)
   {
      settingText = true;
      super.setText(text);
      settingText = false;
   }

   private void init()
   {
      installDocumentListener();
   }

   private void installDocumentListener()
   {
      addKeyListener(new KeyAdapter()
      {
         public void keyPressed(KeyEvent event)
         {
            String selectedText = getSelectedText();
            if (selectedText == null)
               selectedText = "";
            String text = AutoCompleteField.this.getText();

            // True only when the text is exactly the prefix plus the current selection and the
            // caret sits at the end, meaning the selection is an offered completion tail.
            boolean atEnd = AutoCompleteField.this.prefix.concat(selectedText).equals(text)
                  && text.length() == getCaretPosition();

            if (atEnd && AutoCompleteField.this.getCandidates().length > 0)
            {
               // true when the text is empty or nothing is selected
               boolean empty = text.length() == 0 ||
                     (text.length() > 0 && getSelectedText() == null);

               if (event.getKeyCode() == KEY_DOWN)
               {
                  // Only a completion already on screen advances the offset; with none shown, Down
                  // displays the match at the current offset.
                  if (!empty)
                     cycleOffset++;
                  complete();
               }
               else if (event.getKeyCode() == KEY_UP)
               {
                  if (!empty)
                     cycleOffset--;
                  complete();
               }
               else if (event.getKeyCode() == KEY_RIGHT && empty)
               {
                  complete();
               }
           }
         }
      });

      addEditListener(new NoOpEditListener()
         {
            public void onEdit(TextChangeEvent event)
            {
               if (!completing)
               {
                  prefix = getText();
                  cycleOffset = 0;
                  // An insert counts as typing at the end when its offset is the last index of the
                  // new text: typing "b" after "a" gives offset 1, which equals length 2 minus 1.
                  boolean append = (event.getType() == TextChangeEvent.EventType.INSERT) && !settingText &&
                        (prefix.length() - 1) == event.getOffset();

                  if (append)
                     complete();
               }
            }
         }
      );
   }

   private String[] getCandidates()
   {
      SortedSet matches = candidates;
      if (!"".equals(prefix))
      {
         // Incrementing the last character gives an exclusive upper bound: prefix "ab" yields the
         // range from "ab" up to but excluding "ac", which holds every string beginning with "ab".
         char[] chars = prefix.toCharArray();
         if (chars.length > 0)
            chars[chars.length -1] += 1;
         String upperBound = new String(chars);
         matches = candidates.subSet(prefix, upperBound);
      }
      return (String[])matches.toArray(new String[matches.size()]);
   }

   private void complete()
   {
      GraphicsThreads.invokeLater(new Runnable()
      {
         public void run()
         {
            // Set so the edit events fired by replaceSelection below are ignored and neither
            // overwrite prefix nor restart completion.
            completing = true;
            String[] candidates = getCandidates();
            if (candidates.length > 0)
            {
               // Example: cycleOffset 4 over 3 matches picks index 1.
               String newText = candidates[Math.abs(cycleOffset % candidates.length)];
               replaceSelection(newText.substring(prefix.length()));
               // Selects the inserted tail, starting just after the prefix, so the user can keep
               // it or type over it.
               select(prefix.length(), newText.length() + prefix.length());
            }

            completing = false;
         }
      });

   }


}
