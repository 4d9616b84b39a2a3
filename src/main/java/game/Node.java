package game;

/**
 * One link in a chain, carrying an entity with its key, hash and weight.
 */
final class Node {
   Node next;
   Entity item;
   int key;
   int hash;
   int weight;
}
