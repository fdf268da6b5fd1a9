/*
 * A row with no extra behaviour, built only from its board.
 */
package jetbrains.youtrack.agile.sprint.dto;

import jetbrains.exodus.entitystore.Entity;

public class OrphansRow extends Row<Entity>{

  public OrphansRow(Board board) {
    super(board);
  }
}
