/*
 * Holds a Node chain's head and tail alongside an int count.
 */
package game;

final class Bucket {
   int count;
   Node head;
   Node tail;
}
