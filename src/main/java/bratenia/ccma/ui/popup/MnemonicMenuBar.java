package bratenia.ccma.ui.popup;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * An extension of JMenuBar that provides support for automatic mnemonic key
 * assignment if no mnemonics are specified.
 * <p>
 * The algorithm attempts to find one letter from the menu item's text.
 * Capital letters that denote the start of a word are preferred over the
 * other letters.
 * <p>
 * The method <code>assignMnemonics()</code> should be <b>manually</b> 
 * called once all menus have been added to the menu bar. 
 *
 */
public class MnemonicMenuBar extends JMenuBar {

	protected MnemonicMenuBar() {
	}

	public void assignMnemonics() {
		
		/*
		 * Obtain all of the top-level JMenus and assign mnemonics for these
		 * entries. Any submenus will be handled inside
		 * assignMnemonics(Collection) method.
		 */

		List menusToInspect = Lists.newLinkedList(); 
		
		// The cast allows a mix of ColumnMenu and other menus at the top level to be passed on as
		// JMenuItems.
		for (int k = 0; k < getMenuCount(); k++) {
			menusToInspect.add((JMenuItem)getMenu(k));
		}
		
		assignMnemonics(menusToInspect);
		
	}
		
	private void assignMnemonics(Collection menusToInspect) {
		
		// Treat a missing collection as an empty one.
	    
		if (menusToInspect == null) {
		    menusToInspect = Collections.emptyList();
		}
		
		Set mnemonicsInUse = Sets.newHashSet();
		
		// Collect menu items without mnemonics so that we can process them
		// in order starting with the shortest menu item text.
		
		List mnemonicLess = Lists.newLinkedList();
		
		Iterator miterator = menusToInspect.iterator();
		
		while (miterator.hasNext()) {
			
			JMenuItem menu = (JMenuItem)miterator.next();
			
			if (menu == null) {
				// Do nothing.
			} else {
				int mnemonic = menu.getMnemonic();		
				// Existing mnemonics are reserved first, so the letters picked afterwards avoid
				// them, though duplicates among existing ones are kept.
				if (mnemonic != 0) {
					// The menu already has a mnemonic in use. Of course,
					// we can't be sure if it was assigned uniquely.
					mnemonicsInUse.add(mnemonic);
				} else {
					// Menu item does not have a mnemonic.
					mnemonicLess.add(menu);
				}
			}
			
		}
		
		// Attempt to assign menu items that do not yet have a mnemonic.
		
		Collections.sort(mnemonicLess, new TextLengthComparator());
		
		miterator = mnemonicLess.iterator();
		while (miterator.hasNext()) {
			
			JMenuItem menu = (JMenuItem)miterator.next();
			int mnemonic = pickMnemonic(menu.getText(), mnemonicsInUse);
			
			// With no free letter the item keeps no mnemonic and nothing is reserved.
			if (mnemonic == -1) {
				// Don't add to mnemonics in use.
			} else {	
				mnemonicsInUse.add(mnemonic);
				menu.setMnemonic(mnemonic);
			}
		}
		
		/*
		 * Assign mnemonics within each submenu.
		 */
		
		miterator = menusToInspect.iterator();
		while (miterator.hasNext()) {

			JMenuItem jmenu = (JMenuItem)miterator.next();
			// A ColumnMenu is searched only when wrapping is enabled; any other JMenu is always
			// searched.
			boolean isColumnMenu = 
				(jmenu instanceof ColumnMenu) 
				? ((ColumnMenu)jmenu).getWrapEnabled()
				: (jmenu instanceof JMenu);
		
		    if (isColumnMenu) {
		    
		        JMenu colMenu = (JMenu)jmenu;
		        
		        // Assemble all MenuItems at the current menu level.
		        
		        List children = Lists.newLinkedList();
		        // For a ColumnMenu with a column size, this count and index cover the flattened
		        // items of all its overflow sub-menus.
		        for (int k = 0; k < colMenu.getMenuComponentCount(); k++) {
		            Component item = colMenu.getMenuComponent(k);
		            if (item instanceof JMenuItem) {
		                children.add((JMenuItem)item);
		            }
		        }
		        
		        // Use the same assignment algorithm against this group of menu items.
		        // Go in to recursion on this block if necessary.
		        
		        if (children.size() > 0) {
		            assignMnemonics(children);
		        }
		        
		    }
		    
		}
	 
	}
	
	/**
	 * Finds an unused mnemonic in <code>taken</code> for the menu item <code>text</code>.
	 * 
	 * @param text  The text of the menu item that needs a mnemonic assigned. It
	 *         cannot be null.
	 * @param taken  The set of mnemonics that are in use at that menu level.
	 *         It cannot be null.
	 * @return  A -1 is returned if the no present character is available.
	 */
	private int pickMnemonic(String text, Set taken) {
		
		if (text == null || taken == null) {
			throw new IllegalArgumentException();
		}

		// We need to separate the text (labels) in to two cases:
		// (a) Capital letters that start words.
		// (b) Everything else that included lower case letters and
		//     capital letters that don't start words.

		StringBuffer wordStarters = new StringBuffer();		// List of characters that start words.
		StringBuffer others       = new StringBuffer();		// List of all other characters.
		
		// Example: "Save as Copy" gives the word starters "S" and "C" first, then "AVEACOPY"; the
		// lowercase "as" goes with the others.
		List words = Arrays.asList(text.split("\\s+"));
		Iterator witerator = words.iterator();
		while (witerator.hasNext()) {
			
			String word = (String)witerator.next();
			char[] characters = word.toCharArray();
			
			for (int k = 0; k < characters.length; k++) {
				
				boolean startOfWord = (k == 0);
				boolean isLower = Character.isLowerCase(characters[k]);
				char c = Character.toUpperCase(characters[k]);
				
				if (isMnemonicChar(c)) {
					if (startOfWord) {
						// A capital that already appears among the others is also demoted, so each
						// letter keeps its earliest rank.
						if (others.indexOf(""+c) >= 0 || isLower) {
							others.append(c);
						} else {
							wordStarters.append(c);
						}
					} else {
						others.append(c);
					}
				}
			}
		}
		
		// Put the word starters at the beginning of the string.
		
		wordStarters.append(others);
		StringBuffer allChars = wordStarters;
		
		int mnemonic = -1;

		for (int k = 0; k < allChars.length(); k++) {
			int possibleChar = allChars.charAt(k);
			if (!taken.contains(possibleChar)) {
				mnemonic = possibleChar;
				break;
			}
		}
		
		return mnemonic;
		
	}

	private boolean isMnemonicChar(char c) {
		return ((c >= '0' && c <= '9') ||
			    (c >= 'A' && c <= 'Z') ||
				(c >= 'a' && c <= 'z'));
	}
	
	/**
	 * Comparator that orders JMenuItems by the length of their text. Longer
	 * text sorts after shorter text.
	 */
	static class TextLengthComparator implements Comparator {

	    public int compareByTextLength(JMenuItem item1, JMenuItem item2) {
	        if (item1 == null || item2 == null) {
	            throw new IllegalArgumentException();
	        }
	        String text1 = item1.getText();
	        String text2 = item2.getText();
	        // Null text would throw here; items reaching this point come from labelled menus.
	        return text1.length() - text2.length();
	    }
	    
		public int compare(Object o1, Object o2) {
		    return compareByTextLength((JMenuItem)o1, (JMenuItem)o2);
		}

	}
	
}
