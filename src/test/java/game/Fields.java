package game;

import java.lang.reflect.Field;

/** Reads the game state the tests look at, which the game keeps private. */
final class Fields {
  private Fields() {
  }

  static Object get(Object owner, Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }
}
