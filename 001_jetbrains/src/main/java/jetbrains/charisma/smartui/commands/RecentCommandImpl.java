/*
 * Stores a user's executed commands as RecentCommand entities on the user profile and keeps no
 * more than MAX_SAVED_COMMANDS of them. A command already stored updates its entity. A new command
 * creates an entity, or, once the limit is reached, takes over the least recently run one. Each
 * time, the trimmed text and the current time are written.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.base.SuggestItemSeparator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RecentCommandImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "RecentCommand";
  private static Iterable<SuggestItem> SEPARATOR = Sequence.singleton(new SuggestItemSeparator("Recent Commands"));

  public void run() {
    // Registers this instance as the persistent class for RecentCommand, which constructor() later
    // looks up by that type.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity entity = super._constructor(entityType);
    return entity;
  }

  private static Entity constructor() {
    return ((RecentCommandImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  static void commandExecuted(Entity user, final String command) {
    Entity recentCommand = null;
    // Null or empty commands leave the store unchanged.
    if (command != null && command.length() > 0) {
      String trimmedCommand = command == null ? null : command.trim();
      // Looks in this profile's recentCommands for an entity whose command property equals the
      // trimmed text.
      recentCommand = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(user, "profile"), "recentCommands"), "RecentCommand", new PropertyEqual("command", trimmedCommand)));
      if (EntityOperations.equals(recentCommand, null)) {
        // With MAX_SAVED_COMMANDS at 10 and ten entries stored, an eleventh distinct command
        // overwrites the oldest entry instead of adding one.
        if (AssociationSemantics.getToManySize(AssociationSemantics.getToOne(user, "profile"), "recentCommands") >= RecentCommandsCache.MAX_SAVED_COMMANDS) {
          // limit reached: reuse the least recently executed command
          recentCommand = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(user, "profile"), "recentCommands"), "RecentCommand", new SortByProperty(null, "recentExecution", true)));
        } else {
          recentCommand = constructor();
          // A new entity is attached to the profile's recentCommands, with userProfile as the
          // reverse link.
          AggregationAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(user, "profile"), "recentCommands", "userProfile", recentCommand);
        }
      }
      PrimitiveAssociationSemantics.set(recentCommand, "command", trimmedCommand, String.class);
      // This timestamp decides which entry gets reused here and the load order in
      // RecentCommandsCache.
      PrimitiveAssociationSemantics.set(recentCommand, "recentExecution", Long.valueOf(System.currentTimeMillis()));
    }
  }

}
