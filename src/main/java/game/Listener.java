package game;

/**
 * Base class whose handlers do nothing. Subclasses override only the events they use.
 * A screen hears onIdle before it fades in, onShown once it is current, onHide as it starts to fade
 * out and onHidden once it is gone.
 */
public class Listener extends Entity {

   public void onKey(int key) {
   }

   public void onTilt(int x, int y, int z) {
   }

   public void onHidden() {
   }

   public void onKeyReleased(int key) {
   }

   public void onPointerPressed(int x, int y) {
   }

   public void onIdle() {
   }

   public void onPointerReleased(int x, int y) {
   }

   public void onPointerDragged(int x, int y) {
   }

   public void onPointerMoved(int dx, int dy) {
   }

   public void onHide() {
   }

   public void onShown() {
   }
}
