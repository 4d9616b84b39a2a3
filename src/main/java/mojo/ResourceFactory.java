package mojo;

public abstract class ResourceFactory {

  /**
   * Returns a new, empty resource of the given type; its load fills it later.
   */
  public abstract Resource createType(int typeId);
}
