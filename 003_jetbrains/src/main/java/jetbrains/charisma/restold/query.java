/*
 * Only hands the saved-search entity to Query's constructor; this class adds nothing else.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.rest.Query;
import jetbrains.exodus.entitystore.Entity;

/**
 * A saved search as the legacy REST handlers answer it: the main REST API's query.
 */
public class query extends Query {
  public query(Entity savedQuery) {
    super(savedQuery);
  }
}
