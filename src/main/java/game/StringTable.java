/*
 * Loads its entries by resolving the string array read from data.
 */
package game;

import mojo.DataReader;

public final class StringTable extends Entity {

   String[] entries;

   @Override
   public final void readState(DataReader reader) {
      this.entries = this.resolveStrings(reader.readArray());
   }
}
