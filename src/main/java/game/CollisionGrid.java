/*
 * Finds colliding entity pairs with a spatial hash that has several levels. `insert` files each
 * entity in a per-level array, picking the level from its size, and `remove` takes it out again.
 * `findPairs` walks the levels from coarse to fine and hashes every grid cell an entity covers
 * into a shared table of 256 buckets. It matches the entity against the nodes already there,
 * appends its own node, and then probes the matching cells on each coarser level. Candidate pairs
 * go into a flat array that a final pass filters with an exact box-overlap test and with the masks
 * packed into `packedPos`. Buckets are reset lazily through a generation stamp, and their nodes
 * are recycled through a static pool that all instances share.
 */
package game;

import mojo.Platform;
import mojo.util.Bits;
import mojo.util.MathUtil;

final class CollisionGrid {
   /**
    * Bumped at the start of each `findPairs` call; a bucket whose `count` differs from it still
    * holds nodes from an earlier pass.
    */
   private int generation;
   private int pairCount;
   private final Bucket[] cells = new Bucket[256];
   /**
    * Flat list of candidate pairs: entries 2k and 2k+1 form one pair, and `pairCount` counts
    * entries, not pairs.
    */
   private Entity[] pairs;
   /**
    * Spare nodes chained from head to tail; it is static, so every grid draws from and returns to
    * the same chain.
    */
   private static Bucket nodePool;
   private int[] levelCounts;
   private Entity[][] levels;
   private int minLevel;
   private int maxLevel;

   private Bucket cellFor(Bucket[] buckets, int cellX, int cellY, int level) {
      // `<<` binds tighter than `^`, so the level goes into bit 24 and up. Distinct cells can
      // share a slot: cell (1,2) and cell (2,1) on level 3 both land in slot 3. Each node
      // therefore stores its own cell and level for `addPairs` to compare.
      int slot = ((cellX ^ cellY ^ level << 24) & 2147483647) % 256;
      Bucket bucket = buckets[slot];
      if(bucket == null) {
         bucket = buckets[slot] = new Bucket();
      }

      // A bucket from an older pass hands its nodes back to the pool before reuse.
      if(bucket.count != this.generation) {
         Bucket pool = nodePool;
         if(bucket.head != null) {
            if(pool.head == null) {
               pool.head = bucket.head;
               pool.tail = bucket.tail;
            } else {
               pool.tail.next = bucket.head;
               pool.tail = bucket.tail;
            }
         }

         // The bucket stays in the table and is only emptied, so a second call for the same slot
         // in this pass keeps the nodes already added.
         bucket.count = this.generation;
         bucket.head = null;
         bucket.tail = null;
      }

      return bucket;
   }

   /**
    * Walks the bucket chain, skips nodes for other cells or levels that share the slot, and
    * appends (entity, other) to `pairs`. A node is also skipped when its entity's `hitTicks`
    * already equals this entity's `active`, which keeps one entity from being paired twice through
    * several shared cells.
    */
   private void addPairs(Entity entity, Bucket bucket, int cellX, int cellY, int level) {
      Node cursor = bucket.head;

      while(true) {
         Node node;
         do {
            do {
               do {
                  do {
                     if(cursor == null) {
                        return;
                     }

                     node = cursor;
                     cursor = cursor.next;
                  } while(node.cellX != cellX);
               } while(node.cellY != cellY);
            } while(node.level != level);
         } while(entity.active == node.entity.hitTicks);

         int packed = entity.packedPos;
         // Swaps the 16-bit halves, so the AND tests this entity's low half against the other's
         // high half and its high half against the other's low half. A pair is kept when either
         // direction matches.
         int swapped = packed << 16 | packed >>> 16;
         Entity other = node.entity;
         int otherPacked = other.packedPos;
         if((swapped & otherPacked) != 0) {
            node.entity.hitTicks = entity.active;
            // `pairCount` is always even and the array starts at 32, so the two-slot write below
            // can only fill it exactly, never run past it.
            if(this.pairCount == this.pairs.length) {
               Entity[] grown = new Entity[this.pairCount * 2];
               Platform.copyObjects(this.pairs, 0, grown, 0, this.pairCount);
               this.pairs = grown;
            }

            this.pairs[this.pairCount] = entity;
            this.pairs[this.pairCount + 1] = node.entity;
            this.pairCount += 2;
         }
      }
   }

   public final void findPairs() {
      ++this.generation;
      this.pairCount = 0;

      // Coarse levels go first, so a finer entity finds the coarser ones already in their buckets
      // when it probes upward below.
      for(int level = 7; level >= 3; --level) {
         int count = this.levelCounts[level];
         Entity[] entities = this.levels[level];

         for(int index = 0; index < count; ++index) {
            Entity entity = entities[index];
            // Clears the dedupe mark that `addPairs` leaves on entities as the "other" side of a
            // pair.
            entity.hitTicks = -1;
            // The level doubles as a shift: cells on level n are 1<<n units wide. For example, on
            // level 5, left 70 and right 90 both map to cell column 2.
            int shift = entity.hitFlags;
            int left = entity.left >> shift;
            int top = entity.top >> shift;
            int right = entity.right >> shift;
            int bottom = entity.bottom >> shift;
            int entityLevel = entity.hitFlags;

            for(int row = top; row <= bottom; ++row) {
               for(int col = left; col <= right; ++col) {
                  Bucket bucket = this.cellFor(this.cells, col, row, entityLevel);
                  this.addPairs(entity, bucket, col, row, entityLevel);
                  Node node;
                  // A node taken from the pool gets `next` cleared so it stops carrying the rest
                  // of the pool chain into the bucket.
                  if(nodePool.head == null) {
                     node = new Node();
                  } else {
                     Bucket pool = nodePool;
                     node = pool.head;
                     if(pool.head == pool.tail) {
                        pool.tail = null;
                        pool.head = null;
                     } else {
                        pool.head = node.next;
                     }

                     node.next = null;
                  }

                  node.cellX = col;
                  node.cellY = row;
                  node.level = entityLevel;
                  node.entity = entity;
                  if(bucket.head == null) {
                     bucket.tail = node;
                     bucket.head = node;
                  } else {
                     bucket.tail.next = node;
                     bucket.tail = node;
                  }
               }
            }

            // Test against entities stored on the coarser levels.
            for(int parent = entityLevel + 1; parent <= 7; ++parent) {
               // Shifting right once more gives the cell on the next coarser level. For example,
               // 70>>5 = 2, then 2>>1 = 1 = 70>>6.
               left >>= 1;
               top >>= 1;
               right >>= 1;
               bottom >>= 1;

               for(int row = top; row <= bottom; ++row) {
                  for(int col = left; col <= right; ++col) {
                     this.addPairs(entity, this.cellFor(this.cells, col, row, parent), col, row, parent);
                  }
               }
            }
         }
      }

      int pairTotal = this.pairCount / 2;
      int offset = 0;

      // The grid only groups nearby entities, so each candidate is checked again here with full
      // coordinates. Touching edges count as overlap.
      for(int pair = 0; pair < pairTotal; ++pair) {
         Entity first = this.pairs[offset++];
         Entity second = this.pairs[offset++];
         if(first.active != 0 && second.active != 0 && (second.left > first.right?false:(second.right < first.left?false:(second.top > first.bottom?false:second.bottom >= first.top)))) {
            int firstLow = first.packedPos & '\uffff';
            int secondLow = second.packedPos & '\uffff';
            int firstHigh = first.packedPos >>> 16;
            int secondHigh = second.packedPos >>> 16;
            // The delivery is one-sided: `first` is told only if `second`'s low mask meets
            // `first`'s high mask, and the reverse test decides for `second`.
            if((secondLow & firstHigh) != 0) {
               first.handleMessage(3, second);
            }

            if((firstLow & secondHigh) != 0) {
               second.handleMessage(3, first);
            }
         }
      }

   }

   public final void insert(Entity entity) {
      int size = Math.max(entity.right - entity.left, entity.bottom - entity.top);
      int level;
      if(size == 0) {
         level = -1;
      } else {
         // The clamp keeps every stored entity within levels 3 to 7, the only ones `findPairs`
         // visits. Entities with no width and no height are not stored at all.
         level = MathUtil.clamp(Bits.log2(MathUtil.nextPowerOfTwo(size)), 3, 7);
      }

      if(level == -1) {
         entity.hitCount = -1;
      } else {
         entity.hitFlags = level;
         this.minLevel = Math.min(this.minLevel, level);
         this.maxLevel = Math.max(this.maxLevel, level);
         int count = this.levelCounts[level];
         Entity[] entities = this.levels[level];
         if(count == entities.length) {
            entities = new Entity[count * 2];
            Platform.copyObjects(this.levels[level], 0, entities, 0, count);
            this.levels[level] = entities;
         }

         // `hitCount` keeps the entity's index in its level array, so `remove` can find it without
         // a search.
         entity.hitCount = count;
         entities[count] = entity;
         this.levelCounts[level] = count + 1;
      }

   }

   /**
    * Removes in constant time by moving the last entity of the level into the freed slot and
    * updating that entity's stored index. The entity must currently be filed on the level given by
    * `hitFlags`.
    */
   public final void remove(Entity entity) {
      if(entity.hitCount != -1) {
         int level = entity.hitFlags;
         int count = this.levelCounts[level];
         Entity[] entities = this.levels[level];
         int slot = entity.hitCount;
         Entity last = entities[count - 1];
         last.hitCount = slot;
         entities[slot] = last;
         entities[count - 1] = null;
         entity.hitCount = 0;
         this.levelCounts[level] = count - 1;
      }

   }

   static {
      nodePool = new Bucket();
   }

   CollisionGrid() {
      this.pairs = new Entity[32];
      this.levelCounts = new int[8];
      this.levels = new Entity[8][];

      for(int level = 0; level < this.levels.length; ++level) {
         // All eight slots get arrays, although `insert` only fills levels 3 to 7.
         this.levels[level] = new Entity[16];
      }

   }
}
