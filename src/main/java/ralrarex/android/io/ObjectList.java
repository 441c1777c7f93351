/*
 * Keeps objects in insertion order in a growable array, where count is the number of elements and
 * size is the array's capacity. Lookups use identity first and then equals, and removal shifts
 * later elements left.
 */
package ralrarex.android.io;

public final class ObjectList {
  private int count;
  private Object[] items;
  private int increment = 2;
  private int size;
  
  public final Object first() {
    return this.items[0];
  }
  
  public final Object get(int index) {
    return this.items[index];
  }
  
  public final void add(Object element) {
    // Grows by increment slots only when full; on the first add size is 0 and items is null, so
    // nothing is copied and a two-slot array is made.
    if (this.count + 1 > this.size) {
      Object[] buffer = new Object[this.size + this.increment];
      if (this.size > 0)
        System.arraycopy(this.items, 0, buffer, 0, this.size);
      this.items = buffer;
      this.size = this.items.length;
    }
    this.items[this.count] = element;
    this.count++;
  }
  
  public final void insert(Object element, int index) {
    if (this.count + 1 > this.size) {
      Object[] buffer = new Object[this.size + this.increment];
      if (this.size > 0)
        System.arraycopy(this.items, 0, buffer, 0, this.size);
      this.items = buffer;
      this.size = this.items.length;
    }
    // Shifts from the end down to index so nothing is overwritten: with count 3 and index 1,
    // items[2] moves to 3, then items[1] to 2.
    for (int n = this.count - 1; n >= index; n--)
      this.items[n + 1] = this.items[n];
    this.items[index] = element;
    this.count++;
  }
  
  public final Object last() {
    return this.items[this.count - 1];
  }
  
  public final void removeAt(int index) {
    this.items[index] = null;
    for (int n = index + 1; n < this.count; n++)
      this.items[n - 1] = this.items[n];
    this.count--;
  }
  
  public final boolean contains(Object o) {
    boolean ret = false;
    // A null argument matches only a null slot, and the scan continues past a match.
    for (int i = 0; i < this.count; i++)
      if (this.items[i] == o)
        ret = true;
      else if ((o != null) && (o.equals(this.items[i]))) {
        ret = true;
      }
    return ret;
  }
  
  public final int indexOf(Object o) {
    int idx = -1;
    for (int i = 0; i < this.count; i++)
      if (this.items[i] == o)
        return i;
      else if ((o != null) && (o.equals(this.items[i]))) {
        return i;
      }
    return idx;
  }
  
  public final void clear() {
    // Dropping the array means the next add starts again from zero capacity; first or get before
    // then throws NullPointerException.
    if (this.items != null) {
      for (int i = 0; i < this.items.length; i++)
        this.items[i] = null;
      this.items = null;
    }
    this.count = 0;
    this.size = 0;
  }
  
  public final int size() {
    return this.count;
  }
  
  public final boolean remove(Object o) {
    int index = indexOf(o);
    if (index == -1)
      return false;
    removeAt(index);
    return true;
  }
  
  @Override
  public final String toString() {
    // Reports the capacity field, not the element count.
    return super.toString() + ":" + "size=" + this.size;
  }
}
