package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Collision pairs: overlapping boxes, told only to the side that reacts to what the other is, once each. */
public class CollisionGridTest {
  static final class Body extends Entity {
    final List<Object> met = new ArrayList<>();

    @Override
    public void handleMessage(int code, Object data) {
      if(code == 3) met.add(data);
    }
  }

  static Body body(CollisionGrid grid, int x, int y, int half, int what, int reactsTo) {
    Body b = new Body();
    b.left = x - half;
    b.top = y - half;
    b.right = x + half;
    b.bottom = y + half;
    b.setCollision(what, reactsTo);
    // The grid tells pairs apart by the pool handle.
    b.active = x * 1000 + y;
    grid.insert(b);
    return b;
  }

  @Test
  public void pairsOfTheGameFlags() {
    CollisionGrid grid = new CollisionGrid();
    // The game's flags: blob 1/12, hunter 2/8, ship 8/0, green piece 4/0. The sizes put them on different grid levels.
    Body blob = body(grid, 240, 250, 48, 1, 12);
    Body ship = body(grid, 200, 230, 14, 8, 0);
    Body other = body(grid, 205, 235, 14, 8, 0);
    Body green = body(grid, 225, 250, 8, 4, 0);
    Body hunter = body(grid, 190, 220, 40, 2, 8);
    Body far = body(grid, 20, 20, 14, 8, 0);
    grid.findPairs();
    assertEquals(3, blob.met.size());
    assertTrue(blob.met.containsAll(Arrays.asList(ship, other, green)));
    // A hunter does not blast the blob or a green piece; ships, pieces and far-off things are told nothing.
    assertEquals(2, hunter.met.size());
    assertTrue(hunter.met.containsAll(Arrays.asList(ship, other)));
    assertEquals(0, ship.met.size() + other.met.size() + green.met.size() + far.met.size());
    // A removed ship is no longer met.
    grid.remove(ship);
    blob.met.clear();
    grid.findPairs();
    assertEquals(2, blob.met.size());
    assertTrue(blob.met.containsAll(Arrays.asList(other, green)));
  }
}
