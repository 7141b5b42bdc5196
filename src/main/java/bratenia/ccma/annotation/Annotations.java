/*
 * Immutable value of color, pinned and starred for one compound; each with-method returns this
 * when the field already matches and a new copy otherwise.
 */
package bratenia.ccma.annotation;

import bratenia.util.GuiUtils;

import java.awt.Color;

/**
 * Immutable class representing the annotations assigned to a specific compound, or in particular
 * the default annotations -- which means unstarred, unpinned, and no assigned color.
 */
public final class Annotations
{
   /**
    * A null color with both flags false; isDefault compares by value, so any equal instance counts
    * as default.
    */
   public static final Annotations DEFAULT = new Annotations(null, false, false);

   public Annotations(Color color, boolean pinned, boolean starred)
   {
      this.color = color;
      this.pinned = pinned;
      this.starred = starred;
   }

   public boolean isDefault()
   {
      return equals(DEFAULT);
   }

   public Annotations withPinned(boolean pin)
   {
      if (pin == pinned) {
         return this;
      }
      return new Annotations(color, pin, starred);
   }

   public boolean isPinned()
   {
      return pinned;
   }

   public Annotations withColor(Color c)
   {
      if (GuiUtils.safeEquals(c, color)) {
         return this;
      }
      return new Annotations(c, pinned, starred);
   }

   public Color getColor()
   {
      return color;
   }

   public boolean hasColor()
   {
      return color != null;
   }

   public Annotations withStarred(boolean star)
   {
      if (star == starred) {
         return this;
      }
      return new Annotations(color, pinned, star);
   }

   public boolean isStarred()
   {
      return starred;
   }

   @Override
   public boolean equals(Object o)
   {
      boolean eq = false;
      if (o instanceof Annotations) {
         Annotations c = (Annotations)o;
         // Colors are compared through GuiUtils.safeEquals, the same check withColor uses to
         // decide whether to copy.
         eq = pinned == c.pinned && starred == c.starred && GuiUtils.safeEquals(color, c.color);
      }
      return eq;
   }

   @Override
   public int hashCode()
   {
      // Only the state that equals compares is hashed; e.g. an uncolored, starred, unpinned value
      // hashes to 391939 and DEFAULT to 0.
      return (color == null ? 0 : color.hashCode()) * 7723 + (starred ? 391939 : 0) + (pinned ? 16901 : 0);
   }

   @Override
   public String toString()
   {
      // Only whether a color is present is printed, not the color itself.
      return "[Annotations: " + (starred ? "starred, " : "unstarred, ") + (pinned ? "pinned, " : "not pinned, ") + (color == null ? "no color]" : "colored]");
   }

   private final Color color;
   private final boolean pinned;
   private final boolean starred;
}
