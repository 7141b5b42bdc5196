/*
 * A selectable, copyable label that keeps its caller's raw text apart from what the JLabel
 * displays, and rebuilds the display in refresh() on construction, resize, focus change, setText
 * and setLink. refresh() turns plain text into HTML when wrapping, appends an optional link anchor
 * and applies selection colours while focused. HARD wrapping inserts breaks measured at the
 * current width, and WORD leaves the wrapping to the HTML renderer. Mouse handlers find the anchor
 * under the pointer in the HTML view to open its URL, show a link or copy popup, and set the
 * cursor and tooltip. Copy, from the keyboard or the menu, puts the plain text on the clipboard.
 */
package bratenia.ccma.reference.panel;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.CursorFactory;
import bratenia.ccma.app.ui.refpanel.ReferencePanel;
import bratenia.ccma.ui.swing.ActionButton;
import bratenia.ccma.ui.swing.LinkMenuHandler;
import bratenia.ccma.swing.ListeningAction;
import bratenia.ccma.ui.popup.AcceleratorMenuItem;
import bratenia.ccma.ui.popup.PopupMenuBase;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;
import bratenia.util.range.IntegerRange;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.TextAttribute;
import java.awt.font.TextMeasurer;
import java.net.URI;
import java.text.AttributedString;
import java.util.List;
import java.util.Map;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

class WrappingLabel extends JLabel
{

    /**
     * HARD breaks plain text at measured line ends; WORD converts it to HTML so the renderer wraps
     * between words; NONE shows plain text unwrapped.
     */
    enum WrapMode {WORD, HARD, NONE}
    private static final Color selectionBackground = UIManager.getColor("TextField.selectionBackground");
    private static final Color selectionForeground = UIManager.getColor("TextField.selectionForeground");
    private static final Color defaultForeground = UIManager.getColor("TextField.foreground");
    /**
     * A single action instance serves both the copy keystrokes and the context menu item.
     */
    private final ListeningAction copyAction = new PlainTextCopy();
    private final ContextMenu contextMenu = new ContextMenu();
    private final LinkMenuHandler linkHandler = new LinkMenuHandler();
    /**
     * The caller's raw text. getText() is not overridden, so it returns the rendered string that
     * refresh() passed to super.setText.
     */
    private String text = "";
    private WrapMode wrapping = WrapMode.NONE;
    private boolean focused = false;
    private final Font defaultFont;
    /**
     * The same font with a selection-coloured background attribute, used to highlight plain
     * (non-HTML) text while focused.
     */
    private final Font selectedFont;
    private ActionButton.LinkAction link = null;

    public WrappingLabel()
    {
        this("", null, WrapMode.NONE);
    }

    public WrappingLabel(String text, ActionButton.LinkAction link, WrapMode wrapping)
    {
        super();
        this.wrapping = wrapping;
        this.text = text;
        this.link = link;
        defaultFont = UIManager.getFont("Label.font");
        Map<TextAttribute,Object> attrs = Maps.newHashMap();
        attrs.put(TextAttribute.BACKGROUND, selectionBackground);
        selectedFont = defaultFont.deriveFont(attrs);
        setFont(defaultFont);
        setOpaque(true);
        setBackground(ReferencePanel.BACKGROUND_COLOR);
        setFocusable(true);

        // HARD wrapping depends on the width, so each resize measures the lines again.
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                refresh();
            }
        });

        // Temporary focus changes, and changes while disabled, are ignored, so the highlight stays
        // as it was through them.
        addFocusListener(new FocusListener()
        {
            @Override
            public void focusLost(FocusEvent focusEvent)
            {
                if ( !focusEvent.isTemporary() && isEnabled() )
                {
                    focused = false;
                    refresh();
                }
            }

            @Override
            public void focusGained(FocusEvent focusEvent)
            {
                if ( !focusEvent.isTemporary() && isEnabled() )
                {
                    focused = true;
                    refresh();
                }
            }
        });
        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {
                // Popup triggers are checked on click, press and release because platforms report
                // the trigger on different events.
                handlePopup(mouseEvent);

                AttributeSet link = linkAttributesAt(mouseEvent.getPoint());
                String href = null;
                if ( link != null )
                {
                    href = (String)link.getAttribute(HTML.Attribute.HREF);
                }
                // Only the left button opens the link; other buttons are left to the popup
                // handling.
                if ( href != null && mouseEvent.getButton() == MouseEvent.BUTTON1 )
                {
                    UiHelper.openExternalUrl(href);
                }
            }

            @Override
            public void mouseReleased(MouseEvent mouseEvent)
            {
                handlePopup(mouseEvent);
            }

            @Override
            public void mousePressed(MouseEvent mouseEvent)
            {
                // Pressing takes focus, which highlights the label and makes the copy keystrokes
                // apply to it.
                requestFocusInWindow();
                handlePopup(mouseEvent);
            }
        });
        addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent mouseEvent)
            {
                if ( linkAttributesAt(mouseEvent.getPoint()) != null )
                {
                    setCursor(CursorFactory.getHandCursor());
                    // The anchor's title attribute, read by getToolTipText below, becomes the
                    // tooltip when it is not blank.
                    String sURI = getToolTipText(mouseEvent);
                    if ( !Strings.isBlank(sURI) )
                    {
                        UiHelper.updateToolTip(WrappingLabel.this, sURI);
                    }
                }
                else
                {
                    setCursor(CursorFactory.getDefaultCursor());
                    UiHelper.updateToolTip(WrappingLabel.this, null);
                }
            }
        });

        // we hack the copy menu action by reusing the keyboard accelerators of a JTextField
        InputMap srcInputMap = new JTextField().getInputMap(JComponent.WHEN_FOCUSED);
        InputMap destInputMap = this.getInputMap(JComponent.WHEN_FOCUSED);
        // Only keystrokes that a text field binds to copy are carried over, so the label gets the
        // platform's copy shortcuts, and the action map entry below routes them to PlainTextCopy.
        for (KeyStroke keyStroke : srcInputMap.allKeys())
        {
            if ( srcInputMap.get(keyStroke).equals(DefaultEditorKit.copyAction) )
            {
                destInputMap.put(keyStroke, DefaultEditorKit.copyAction);
            }
        }
        this.getActionMap().put(DefaultEditorKit.copyAction, copyAction);
        // Renders the constructor's text and link once, before any resize or focus event.
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // A disabled label passes focus on to the next component.
        if ( !enabled && this.isFocusOwner() )
        {
            this.transferFocus();
        }
    }

    @Override
    public String getToolTipText(MouseEvent evt)
    {
        String result = null;
        AttributeSet link = linkAttributesAt(evt.getPoint());
        if ( link != null )
        {
            result = (String)link.getAttribute(HTML.Attribute.TITLE);
        }
        // Falls back to the label's own tooltip when the point is not over an anchor or the anchor
        // has no title.
        return result != null ? result : super.getToolTipText(evt);
    }

    @Override
    public void setText(String text)
    {
        this.text = text;
        refresh();
    }

    protected String getPlainText()
    {
        // HTML text is reduced to plain text before copying; plain text is returned unchanged.
        return BasicHTML.isHTMLString(text) ? Strings.fromHtml(text) : text;
    }

    void setWrapping(WrapMode wrap)
    {
        // Only records the mode and fires the change; the display follows the next time refresh()
        // runs.
        if ( wrap != wrapping )
        {
            WrapMode old = wrapping;
            wrapping = wrap;
            this.firePropertyChange("plainTextWrapping", old, wrapping);
        }
    }

    void setLink(ActionButton.LinkAction action)
    {
        if ( !GuiUtils.safeEquals(action, link) )
        {
            ActionButton.LinkAction old = link;

            link = action;
            refresh();

            this.firePropertyChange("linkAction", old, link);
        }
    }

    private void handlePopup(MouseEvent e)
    {
        if ( e.isPopupTrigger() && isEnabled() )
        {
            // Over an anchor the link menu is shown for its href; anywhere else the copy menu is
            // shown.
            AttributeSet link = linkAttributesAt(e.getPoint());
            if ( link != null )
            {
                String sURI = (String)link.getAttribute(HTML.Attribute.HREF);
                linkHandler.showForLink(this, e.getX(), e.getY(), URI.create(sURI));
            }
            else
            {
                contextMenu.show(this, e.getX(), e.getY());
            }
        }
    }

    private AttributeSet linkAttributesAt(Point p)
    {
        AttributeSet result = null;
        // Swing stores a label's HTML view under the "html" client property; plain text has none,
        // so no link can be found.
        View view = (View)getClientProperty("html");
        if ( view != null )
        {
            HTMLDocument htmlDoc = (HTMLDocument)view.getDocument();
            AccessibleJLabel ajlabel = (AccessibleJLabel)getAccessibleContext();
            // The accessible context maps the point to a character index. An anchor's attributes
            // are stored under HTML.Tag.A on that character's element and are absent outside
            // anchors.
            int index = ajlabel.getIndexAtPoint(p);
            Element elem = htmlDoc.getCharacterElement(index);
            AttributeSet attrs = elem.getAttributes();
            result = (AttributeSet)attrs.getAttribute(HTML.Tag.A);
        }
        return result;
    }

    private void refresh()
    {
        String sText = this.text;
        if ( !BasicHTML.isHTMLString(sText) )
        {
            if ( !sText.isEmpty() )
            {
                // HARD wrapping needs a displayable component, since getGraphics() returns null
                // before that, and the graphics' font render context is needed to measure the
                // text.
                if ( wrapping == WrapMode.HARD && isDisplayable() )
                {
                    AttributedString as = new AttributedString(sText);
                    as.addAttribute(TextAttribute.FONT, getFont());
                    TextMeasurer measurer = new TextMeasurer(as.getIterator(), ( (Graphics2D)getGraphics() ).getFontRenderContext());
                    float width = (float)getSize().getWidth();
                    // Each call returns the index of the first character from lastEnd that no
                    // longer fits the width. E.g. 25 characters at 10 per line give the breaks
                    // [0,10) and [10,20); index 25 ends the loop, and the tail from 20 is
                    // appended, which gives three lines joined by newlines before HTML conversion.
                    int index = measurer.getLineBreakIndex(0, width);
                    int lastEnd = 0;
                    List<IntegerRange> breaks = Lists.newArrayList();
                    while ( index > 0 && index < this.text.length() )
                    {
                        breaks.add(new IntegerRange(lastEnd, index));
                        lastEnd = index;
                        index = measurer.getLineBreakIndex(lastEnd, width);
                    }
                    StringBuffer result = new StringBuffer();
                    lastEnd = 0;
                    for ( IntegerRange range : breaks )
                    {
                        result.append(this.text.substring(range.getLower(), range.getUpper()));
                        result.append('\n');
                        lastEnd = range.getUpper();
                    }
                    // When the whole text fits on one line no break is recorded, lastEnd stays 0
                    // and the text is left plain.
                    if ( lastEnd > 0 )
                    {
                        result.append(this.text.substring(lastEnd));
                        sText = Strings.toHtml(result.toString());
                    }
                }
                else if ( wrapping == WrapMode.WORD )
                {
                    sText = Strings.toHtml(sText);
                }
            }
        }

        // extras is kept so the focused step can close its highlight before the link, which leaves
        // the link unhighlighted.
        String extras = "";
        if ( link != null )
        {
            String title = "";
            if ( link.getDescription() != null )
            {
                title = "title=\"" + link.getDescription() + "\"";
            }

            String actionName = link.getActionName();

            extras = " &nbsp;[&nbsp;<a style='text-decoration: none;' href=\""+link.getUri().toString() +"\" "+title+">" + actionName + "</a>&nbsp;]";
            // Plain text is converted to HTML first so the anchor can go before the closing tag; a
            // link therefore always makes the label render HTML.
            sText = ( BasicHTML.isHTMLString(sText) ? sText : Strings.toHtml(sText) ).replace("</html>", extras + "</html>");
        }

        if ( focused )
        {
            if ( BasicHTML.isHTMLString(sText) )
            {
                // HTML text is wrapped in a span with the selection colours. When there is no
                // link, extras is empty and the span closes right before </html>.
                sText = sText.replace("<html>", "<html><font style=\"background-color: " + toHex(selectionBackground)
                                      + "; color: "
                                      + toHex(selectionForeground)
                                      + ";\">").replace(extras + "</html>", "</font>" + extras + "</html>");
            }
            else
            {
                // Plain text cannot carry markup, so the highlight comes from the foreground
                // colour and the background-attributed font.
                setForeground(selectionForeground);
                setFont(selectedFont);
            }

        }
        else if ( !BasicHTML.isHTMLString(sText) )
        {
            setForeground(defaultForeground);
            setFont(defaultFont);
        }

        // getText() returns the last rendered string, so the label is only updated when refresh()
        // produced something different.
        if ( !getText().equals(sText) )
        {
            super.setText(sText);
        }
    }

    /**
     * E.g. red 51, green 153, blue 255 gives "#3399ff", which is used inside the HTML style
     * attribute.
     */
    private String toHex(Color c)
    {
        // two hex digits per channel so the result is always a valid #rrggbb colour
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    private class PlainTextCopy extends CopyAction
    {
        @Override
        protected Transferable getTransferable(Object source)
        {
            // Copies from the raw text, so neither the breaks that HARD wrapping inserts nor the
            // appended link is copied.
            return new StringSelection(getPlainText());
        }
    }

    private class ContextMenu extends PopupMenuBase
    {
        private final AcceleratorMenuItem copyItem = new AcceleratorMenuItem(copyAction);

        @Override
        protected void onAfterPopulate(Component invoker, Point point)
        {
            super.onAfterPopulate(invoker, point);
            // The copy item is added after the base menu has been populated for the invoker.
            add(copyItem);
        }
    }
}
