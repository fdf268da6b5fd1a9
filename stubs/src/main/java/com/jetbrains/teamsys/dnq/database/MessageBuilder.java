// Stand-in for the dnq library: builds the message telling which entities still link to one being deleted.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.entitystore.Entity;

public abstract class MessageBuilder {
  public abstract String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore);
}
