package bratenia.ccma.a.b.panel;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.util.GuiUtils;

import java.awt.Color;

/**
 * Represents the displayable state of a panel entry's label.
 * <p>
 * This class is immutable.
 */
public final class LabelStyle {
    /**
     * Together with the fields below, these are never reassigned after construction, so an
     * instance can be shared and compared by value.
     */
    private final String title;
    private final String tooltip;
    private final Color color;
    /**
     * Null when the style was built from an explicit color instead of a preferences key.
     */
    private final String colorKey;
    private final boolean bold;
    private final boolean italic;
    private final boolean underlined;
    
    /**
     * Constructs a new entry label with the specified attributes.
     * 
     * @param aTitle the entry's title; cannot be {@code null}
     * @param aTooltip the entry's tooltip; cannot be {@code null}
     * @param aBold a flag indicating whether the entry should be bolded
     * @param aItalic a flag indicating whether the entry should be italicized
     * @param anUnderlined a flag indicating whether the entry should be underlined
     * @param aColor the entry's color; cannot be {@code null}
     * 
     * @throws IllegalArgumentException if aTitle, aTooltip or aColor is {@code null}
     */
    public LabelStyle(final String aTitle, final String aTooltip, final boolean aBold, final boolean aItalic, final boolean anUnderlined, final Color aColor) {
        // No color key is recorded, so getColorKey() returns null for styles built this way.
        this(aTitle, aTooltip, aBold, aItalic, anUnderlined, aColor, null);
    }
    
    /**
     * Constructs a new entry label with the specified attributes, resolving the
     * entry's color from the specified color key.
     * 
     * @param aTitle the entry's title; cannot be {@code null}
     * @param aTooltip the entry's tooltip; cannot be {@code null}
     * @param aBold a flag indicating whether the entry should be bolded
     * @param aItalic a flag indicating whether the entry should be italicized
     * @param anUnderlined a flag indicating whether the entry should be underlined
     * @param aColorKey the color key corresponding to the color to use
     * 
     * @throws IllegalArgumentException if {@code aTitle} or {@code aTooltip} is
     *             {@code null}, or no color is resolved from {@code aColorKey}
     * 
     * @see {@link Prefs#getColor(String)}
     */
    public LabelStyle(final String aTitle, final String aTooltip, final boolean aBold, final boolean aItalic, final boolean anUnderlined, final String aColorKey) {
        // The color is looked up once, at construction; later changes to the stored preference do
        // not reach this instance.
        this(aTitle, aTooltip, aBold, aItalic, anUnderlined, Prefs.getColor(aColorKey), aColorKey);
    }
    
    /**
     * Helper constructor.
     */
    private LabelStyle(final String aTitle, final String aTooltip, final boolean aBold, final boolean aItalic, final boolean anUnderlined, final Color aColor, final String aColorKey) {
        // The color key may be null, but the resolved color may not, so an unknown key fails here.
        if (aTitle == null || aTooltip == null || aColor == null) {
            throw new IllegalArgumentException("illegal/bad params!");
        }
        
        this.title = aTitle;
        this.tooltip = aTooltip;
        this.bold = aBold;
        this.italic = aItalic;
        this.underlined = anUnderlined;
        this.color = aColor;
        this.colorKey = aColorKey;
    }
    
    /**
     * @return the entry's title.
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * Builds a new label style with the specified title and this instance's
     * other attributes, or returns this instance if the title is unchanged.
     * 
     * @param aTitle the new title; cannot be {@code null}
     * 
     * @return a style with the specified title
     * 
     * @throws IllegalArgumentException if {@code aTitle} is {@code null}
     */
    public LabelStyle withTitle(final String aTitle) {
        // Returning this keeps identity stable when nothing changes; a null title goes on to the
        // constructor and is rejected there.
        if (GuiUtils.safeEquals(aTitle, title)) {
            return this;
        }
        return new LabelStyle(aTitle, tooltip, bold, italic, underlined, color, colorKey);
    }
    
    /**
     * @return the entry's tooltip
     */
    public String getTooltip() {
        return tooltip;
    }
    
    /**
     * Builds a new label style with the specified tooltip and this instance's
     * other attributes, or returns this instance if the tooltip is unchanged.
     * 
     * @param aTooltip the new tooltip; cannot be {@code null}
     * 
     * @return a style with the specified tooltip
     * 
     * @throws IllegalArgumentException if {@code aTooltip} is {@code null}
     */
    public LabelStyle withTooltip(final String aTooltip) {
        if (GuiUtils.safeEquals(aTooltip, tooltip)) {
            return this;
        }
        return new LabelStyle(title, aTooltip, bold, italic, underlined, color, colorKey);
    }
    
    /**
     * @return the entry's color
     */
    public Color getColor() {
        return color;
    }
    
    /**
     * Builds a new label style with the specified color and this instance's
     * other attributes, including its {@link #getColorKey()} value, or returns
     * this instance if the color is unchanged.
     * 
     * @param aColor the new color; cannot be {@code null}
     * 
     * @return a style with the specified color
     * 
     * @throws IllegalArgumentException if {@code aColor} is {@code null}
     */
    public LabelStyle withColor(final Color aColor) {
        if (GuiUtils.safeEquals(color, aColor)) {
            return this;
        }
        // The existing color key is kept even though the color no longer comes from it.
        return new LabelStyle(title, tooltip, bold, italic, underlined, aColor, colorKey);
    }
    
    /**
     * @return the entry's color key; this method may return {@code null} if this
     *         instance did not resolve its color from a preferences store
     * 
     * @see {@link Prefs#getColor(String)}
     */
    public String getColorKey() {
        return colorKey;
    }
    
    /**
     * @return the entry's bold flag
     */
    public boolean getBold() {
        return bold;
    }
        
    /**
     * Builds a new label style with the specified bold flag and this instance's
     * other attributes, or returns this instance if the flag is unchanged.
     * 
     * @param aBold the new bold flag
     * 
     * @return a style with the specified bold flag
     */
    public LabelStyle withBold(final boolean aBold) {
        if (aBold == bold) {
            return this;
        }
        return new LabelStyle(title, tooltip, aBold, italic, underlined, color, colorKey);
    }
    
    /**
     * @return the italicized state of the entry
     */
    public boolean getItalic() {
        return italic;
    }
    
    /**
     * Builds a new label style with the specified italic flag and this instance's
     * other attributes, or returns this instance if the flag is unchanged.
     * 
     * @param aItalic the new italic flag
     * 
     * @return a style with the specified italic flag
     */
    public LabelStyle withItalic(final boolean aItalic) {
        if (aItalic == italic) {
            return this;
        }
        return new LabelStyle(title, tooltip, bold, aItalic, underlined, color, colorKey);
    }
    
    /**
     * @return the underlined state of the entry
     */
    public boolean getUnderlined() {
        return underlined;
    }
    
    /**
     * Builds a new label style with the specified underlined flag and this 
     * instance's other attributes, or returns this instance if the flag is
     * unchanged.
     * 
     * @param anUnderlined the new underlined flag
     * 
     * @return a style with the specified underlined flag
     */
    public LabelStyle withUnderlined(final boolean anUnderlined) {
        if (anUnderlined == underlined) {
            return this;
        }
        return new LabelStyle(title, tooltip, bold, italic, anUnderlined, color, colorKey);
    }
    
    /**
     * The color key takes no part in equality, so two styles with the same color but different
     * keys are equal.
     */
    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o instanceof LabelStyle) {
            final LabelStyle other = (LabelStyle)o;
            // All six compared fields are also the ones mixed into hashCode, which keeps equal
            // instances hashing alike.
            result = ((bold == other.bold)
                      && (italic == other.italic)
                      && (underlined == other.underlined)
                      && (GuiUtils.safeEquals(color, other.color))
                      && (GuiUtils.safeEquals(title, other.title))
                      && (GuiUtils.safeEquals(tooltip, other.tooltip)));
        }
        
        return result;
    }

    @Override
    public int hashCode() {
        // Each field is non-null after construction, so no null checks are needed here.
        return (bold ? 0 : 11)
              + (italic ? 0 : 23)
              + (underlined ? 0 : 3)
              + (color.hashCode() * 37) 
              + (title.hashCode() * 41)
              + (tooltip.hashCode() * 31);
    }
}
