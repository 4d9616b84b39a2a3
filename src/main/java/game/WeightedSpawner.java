/*
 * Reads a count and that many pairs of weight and registry index, keeping the weight total.
 * pickRandom draws below the total, walks the running sums and returns the chosen child's
 * resolve() result.
 */
package game;

import mojo.DataReader;
import mojo.util.MathUtil;

public final class WeightedSpawner extends Entity {
  private int[] weights;
  private int totalWeight;
  private Entity[] children;

  @Override
  public final void load(DataReader arguments) {
    int total = 0;
    int i = arguments.readInt();
    weights = new int[i];
    children = new Entity[i];
    for (int j = 0; j < i; j++) {
      weights[j] = arguments.readInt();
      children[j] = EntityRegistry.getEntity(arguments.readInt());
      total += weights[j];
    }
    totalWeight = total;
  }

  public final Entity pickRandom() {
    int idx = 0;
    int[] weights = this.weights;
    int count = this.weights.length;
    int limit = this.totalWeight;
    if (limit > 0) {
      // Weights 1, 3 and 6 give draws 0 to 9: 0 picks the first child, 1 to 3 the second, and 4 to
      // 9 the third; a total of 0 or less yields null.
      int index = MathUtil.random(0, limit - 1);
      int sum = 0;
      while (true) {
        // The last child takes whatever the others leave.
        if (idx >= count - 1) {
          idx = count - 1;
          break;
        }
        sum += weights[idx];
        if (index < sum) {
          break;
        }
        idx++;
      }
    } else {
      idx = -1;
    }
    return idx == -1 ? null : this.children[idx].resolve();
  }
}
