/*
 * Pairs a pinned and an unpinned entity list, assigned once by the constructor through private
 * setters and only read afterwards; the lists are kept as passed, not copied.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;

public class Folders {
  private List<Entity> myPinned;
  private List<Entity> myUnpinned;

  public Folders(List<Entity> pinned, List<Entity> unpinned) {
    setPinned(pinned);
    setUnpinned(unpinned);
  }

  public List<Entity> getPinned() {
    return myPinned;
  }

  private void setPinned(List<Entity> value) {
    myPinned = value;
  }

  public List<Entity> getUnpinned() {
    return myUnpinned;
  }

  private void setUnpinned(List<Entity> value) {
    myUnpinned = value;
  }
}
