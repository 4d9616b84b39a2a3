package mojo.util;

import mojo.Platform;

/**
 * Growable list of objects. It takes no lock; Platform locks its runnable list itself.
 */
public final class ObjectList {

  private Object[] items = new Object[8];
  private int size;

  public void add(Object item) {
    if(size == items.length) {
      Object[] larger = new Object[size * 2];
      Platform.copyObjects(items, 0, larger, 0, size);
      items = larger;
    }
    items[size++] = item;
  }

  /**
   * Removes the first entry that is item itself; the later entries move up one place. Nothing
   * happens when item is absent.
   */
  public void remove(Object item) {
    for(int i = 0; i < size; i++) {
      if(items[i] == item) {
        size--;
        System.arraycopy(items, i + 1, items, i, size - i);
        items[size] = null;
        return;
      }
    }
  }

  public Object get(int index) {
    return items[index];
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Drops the references too, so cleared entries can be collected.
   */
  public void clear() {
    for(int i = 0; i < size; i++) items[i] = null;
    size = 0;
  }
}
