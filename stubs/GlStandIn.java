/*
 * Stand-in for the device's OpenGL ES renderer (Robolectric runs no GL thread): a GL10 + GL11
 * proxy that draws nothing. Every call returns its default; glGen* hand out increasing ids.
 */
package stubs;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GlStandIn {
  private GlStandIn() {
  }

  public static GL11 create() {
    AtomicInteger next = new AtomicInteger(1);
    return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL10.class, GL11.class},
        (proxy, method, args) -> {
          if(method.getName().startsWith("glGen")) {
            int count = (Integer) args[0];
            for(int i = 0; i < count; i++) {
              if(args[1] instanceof int[]) ((int[]) args[1])[(Integer) args[2] + i] = next.getAndIncrement();
              else {
                IntBuffer b = (IntBuffer) args[1];
                b.put(b.position() + i, next.getAndIncrement());
              }
            }
            return null;
          }
          Class<?> r = method.getReturnType();
          return r == boolean.class ? false : r == int.class ? 0 : r == float.class ? 0f : r == String.class ? "" : null;
        });
  }
}
