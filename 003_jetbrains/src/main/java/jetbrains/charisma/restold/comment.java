/*
 * Only passes the entity to Comment with both flags false; all rendering lives in Comment.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.rest.Comment;
import jetbrains.exodus.entitystore.Entity;

/**
 * A comment as the legacy REST handlers answer it: the main REST API's comment, text as written.
 */
public class comment extends Comment {
  public comment(Entity comment) {
    super(comment, false, false);
  }
}
