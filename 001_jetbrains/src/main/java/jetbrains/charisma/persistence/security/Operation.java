/*
 * Lists the operations a Permission can pair with a persistent class, each carrying a fixed
 * number.
 */
package jetbrains.charisma.persistence.security;

public enum Operation {
  ADMIN(0),
  READ(1),
  READ_NOT_OWN(2),
  PRIVATE_READ(3),
  CREATE(4),
  UPDATE(5),
  UPDATE_NOT_OWN(6),
  PRIVATE_UPDATE(7),
  SHARE(8),
  LINK(9),
  DELETE(10),
  DELETE_NOT_OWN(11),
  UPDATE_ATTACHMENT(12),
  DELETE_ATTACHMENT(13),
  VIEW_WATCHERS(14),
  UPDATE_WATCHES(15),
  VIEW_VOTERS(16);

  /**
   * Set from the constructor argument, which matches each constant's declaration position (0 for
   * ADMIN through 16 for VIEW_VOTERS); it is separate from Enum.ordinal().
   */
  private final int ordinal;

  private Operation(int ordinal) {
    this.ordinal = ordinal;
  }

  public boolean isEditOperation() {
    return this.equals(CREATE) || this.equals(DELETE) || this.equals(UPDATE);
  }

  public int getOrdinal() {
    return ordinal;
  }
}
