package game;

/**
 * Base class whose handlers do nothing. Subclasses override only the events they use.
 */
public class Listener extends Entity {

   public void onSignal(int signal) {
   }

   public void onCollide(int kind, int x, int y) {
   }

   public void onReset2() {
   }

   public void onDamage(int amount) {
   }

   public void onMove(int x, int y) {
   }

   public void onIdle() {
   }

   public void onPointerMove(int x, int y) {
   }

   public void onPointerDown(int x, int y) {
   }

   public void onPointerUp(int x, int y) {
   }

   public void onStart() {
   }

   public void onStop() {
   }
}
