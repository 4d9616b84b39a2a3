package mojo;

/**
 * Frees what a registered object owned once the object is collected (Platform.register). It must
 * not hold the object itself.
 */
public interface Disposer {
  void dispose();
}
