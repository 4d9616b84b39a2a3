/*
 * Turns type ids from a data stream into resource objects and serves them by position. The
 * constructor stores itself as the single instance, so it must run before loadAll. loadAll reads a
 * count and that many type ids, and creates every object through createType. Only then does it
 * call each load in index order, so a load can look up other entries, though later ones are not
 * yet loaded. getEntity indexes by position, not by type id.
 */
package game;

import mojo.BitmapFont;
import mojo.DataReader;
import mojo.DataResource;
import mojo.FontResource;
import mojo.Platform;
import mojo.Resource;
import mojo.ResourceFactory;

public final class EntityRegistry extends ResourceFactory {
  private static EntityRegistry instance;
  private static Resource[] types;

  public EntityRegistry() {
    instance = this;
  }

  public static void loadAll(DataReader arguments) {
    int registrySize = arguments.readInt();
    types = new Resource[registrySize];

    for (int i = 0; i < registrySize; i++) {
      types[i] = instance.createType(arguments.readInt());
    }

    for (int i = 0; i < registrySize; i++) {
      types[i].load(arguments);
    }
  }

  public static Entity getEntity(int entityId) {
    return (Entity) types[entityId];
  }

  @Override
  public final Resource createType(int id) {
    switch (id) {
      case 3:
        return new BitmapFont();
      case 4:
        return new DataResource();
      case 5:
        return new FontResource();
      case 12:
        return new Hunter();
      case 10:
        return new SoundEffect();
      case 13:
        return new Particle();
      case 14:
        return new ParticleEmitter();
      case 15:
        return new Ship();
      case 16:
        return new BonusEffect();
      case 17:
        return new GameScreen();
      case 19:
        return new CarouselMenu();
      case 8:
        return new OptionsMenu();
      case 18:
        return new StringTable();
      case 7:
        return new HelpScreen();
      case 9:
        return new WeightedSpawner();
      default:
    }

    // An id with no case falls through to here.
    Platform.fail("unknown type " + id);
    return null;
  }
}
