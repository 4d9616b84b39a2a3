package game;

/**
 * One link in a chain, carrying an entity with its grid cell and level.
 */
final class Node {
   Node next;
   Entity entity;
   int cellX;
   int cellY;
   int level;
}
