package bratenia.ccma.b.c.sensitivitychart;

import bratenia.ccma.chemistry.PHValue;

/**

 KeyValue - a pH value paired with a finite value.

 @see OrderedValueList

 */
class KeyValue {

   private final PHValue key;
   private final Double value;

   public KeyValue(final PHValue ph, final Double k) {
      // Rejects NaN and infinite values, so every stored value is finite.
      if ((ph == null) || (k == null) || k.isNaN() || k.isInfinite()) {
         throw new IllegalArgumentException();
      }
      key = ph;
      value = k;
   }

   public PHValue getKey() { return key; }

   public Double getValue() { return value; }
}
