package bratenia.ccma.b.c.sensitivitychart;

import bratenia.ccma.chemistry.PHValue;

import com.google.common.collect.Lists;

import java.util.List;

/**

OrderedValueList - pH keys with their values, kept in insertion order.

Keys and values are stored in two separate lists; the same index links a key to its value.

 @see KeyValue

 */
final class OrderedValueList {

   /**
    * The two lists stay index-aligned. Every put adds to both or replaces in both at the same
    * position.
    */
   private final List keys = Lists.newLinkedList();
   private final List values = Lists.newLinkedList();

   public OrderedValueList() { super(); }

   public void put(final KeyValue kv) {
      if (kv == null) { throw new IllegalArgumentException(); }
      // if a put occurs with a key that's already in this collection, then overwrite it in place;
      //  a new key is appended, so the data stays ordered by insertion (similar to a queue).
      final PHValue key = kv.getKey();
      // Keys are matched with PHValue.equals in a linear scan, so each put costs O(n).
      final int index = keys.indexOf(key);
      if (index == -1) { // instance doesn't exist...
         keys.add(key);
         values.add(kv);
      }
      else { // instance does exist...
         // An existing key keeps its original position, and only its value is replaced.
         keys.remove(index);
         keys.add(index, key);
         values.remove(index);
         values.add(index, kv);
      }
      assert ((keys.size() == values.size()));
   }

   public void put(final PHValue key, final Double value) {
      if ((key == null) || (value == null)) { throw new IllegalArgumentException(); }
      put(new KeyValue(key, value));
   }

   public PHValue getKey(final int index) {
      // The stored key always equals the key held inside the KeyValue at the same index.
      assert (keys.get(index)).equals(((KeyValue) values.get(index)).getKey());
      return (PHValue) (keys.get(index));
   }

   public Double getValue(final int index) {
      return ((KeyValue) values.get(index)).getValue();
   }

   public int size() {
      assert ((keys.size() == values.size()));
      return keys.size();
   }
}
