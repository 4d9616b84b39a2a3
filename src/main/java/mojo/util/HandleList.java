package mojo.util;

import mojo.Platform;

/**
 * Ordered entries addressed by handles. A handle stays valid while other entries come and go,
 * which a position would not. Handles start at 1, so 0 can mean "not in the list".
 */
public final class HandleList {

  private Object[] items;
  private int[] handles;
  private int size;
  private int lastHandle;

  public HandleList(int capacity) {
    items = new Object[capacity];
    handles = new int[capacity];
  }

  /**
   * Appends item and returns its handle.
   */
  public int add(Object item) {
    return insert(size, item);
  }

  /**
   * Puts item directly after the parent's entry, so it is stepped and drawn right after it.
   */
  public int add(int parentHandle, Object item) {
    return insert(indexOf(parentHandle) + 1, item);
  }

  /**
   * The others keep their order. A handle that is not in the list, such as 0 for an entry removed
   * before, changes nothing.
   */
  public void remove(int handle) {
    int index = indexOf(handle);
    if(index < 0) return;
    size--;
    System.arraycopy(items, index + 1, items, index, size - index);
    System.arraycopy(handles, index + 1, handles, index, size - index);
    items[size] = null;
  }

  public int size() {
    return size;
  }

  /**
   * Copies the first count entries, in list order, to dest from offset on.
   */
  public void copyTo(Object[] dest, int offset, int count) {
    System.arraycopy(items, 0, dest, offset, count);
  }

  public void clear() {
    for(int i = 0; i < size; i++) items[i] = null;
    size = 0;
  }

  private int insert(int index, Object item) {
    if(size == items.length) {
      Object[] largerItems = new Object[size * 2 + 16];
      int[] largerHandles = new int[size * 2 + 16];
      Platform.copyObjects(items, 0, largerItems, 0, size);
      Platform.copyInts(handles, 0, largerHandles, 0, size);
      items = largerItems;
      handles = largerHandles;
    }
    System.arraycopy(items, index, items, index + 1, size - index);
    System.arraycopy(handles, index, handles, index + 1, size - index);
    size++;
    items[index] = item;
    handles[index] = ++lastHandle;
    return lastHandle;
  }

  private int indexOf(int handle) {
    for(int i = 0; i < size; i++) {
      if(handles[i] == handle) return i;
    }
    return -1;
  }
}
