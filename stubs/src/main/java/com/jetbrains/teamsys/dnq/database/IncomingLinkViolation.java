// Stand-in for the dnq library: the entities that still link, through one link, to an entity being deleted.
package com.jetbrains.teamsys.dnq.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import jetbrains.exodus.entitystore.Entity;

public class IncomingLinkViolation {
  private static final int MAX_ENTITIES = 10;
  private final String linkName;
  private final List<Entity> entities = new ArrayList<Entity>();
  private boolean hasMore;

  public IncomingLinkViolation(String linkName) {
    this.linkName = linkName;
  }

  public String getLinkName() {
    return linkName;
  }

  /**
   * Records one linking entity; false once enough are kept to describe the violation.
   */
  public boolean tryAddEntity(Entity entity) {
    if (entities.size() < MAX_ENTITIES) {
      entities.add(entity);
      return true;
    }
    hasMore = true;
    return false;
  }

  public Collection<String> getDescription() {
    return createPerTypeErrorMessage(new MessageBuilder() {
      public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
        StringBuilder sb = new StringBuilder("Referenced as ").append(linkName).append(" by ");
        for (Entity e : linkedEntities) {
          sb.append(e.getType()).append(' ').append(e.getId()).append(' ');
        }
        return hasMore ? sb.append("and others").toString() : sb.toString().trim();
      }
    });
  }

  /**
   * One message for all linking entities.
   */
  protected Collection<String> createPerTypeErrorMessage(MessageBuilder messageBuilder) {
    return entities.isEmpty() ? Collections.<String>emptyList() : Collections.singletonList(messageBuilder.build(entities, entities.get(0), hasMore));
  }

  /**
   * One message per linking entity.
   */
  protected Collection<String> createPerInstanceErrorMessage(MessageBuilder messageBuilder) {
    List<String> result = new ArrayList<String>();
    for (Entity e : entities) {
      result.add(messageBuilder.build(entities, e, hasMore));
    }
    return result;
  }
}
