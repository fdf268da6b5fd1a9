/*
 * Loads command words into the prefix tree through the EntityKeyWordInstaller base. install adds
 * the predefined names, then hands every IssueLinkPrototype to the base's install. listen
 * registers this object for that entity type's events. Per prototype, the class supplies add,
 * remove, requiresUpdate and createParamPredicate. A prototype yields one word, or two when
 * directed, each keyed by its role name and carrying a CommandType that records the direction.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.EntityKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

/**
 * Fills the COMMAND tree the command parser reads: the name of every predefined command type, and
 * for every issue link prototype its outward role name and, when it is directed, its inward one.
 * Link prototypes added, renamed or removed later follow through the store's events (listen).
 */
public class CommandTypeInstaller extends EntityKeyWordInstaller<Entity, CommandType> implements IPrefixTreeInstaller {
  public CommandTypeInstaller() {
    super(PrefixTrees.COMMAND, false);
  }

  public void install() {
    for (PredefinedCommandType commandType : PredefinedCommandType.values()) {
      // Predefined types use their fixed names and are never removed here; treeKey and plural come
      // from the base.
      add(treeKey, commandType.getName(), new CommandType(commandType), plural);
    }
    install(QueryOperations.queryGetAll("IssueLinkPrototype"));
  }

  public void listen() {
    // Only IssueLinkPrototype events are heard, so predefined command words stay as install left
    // them.
    EventsMultiplexer.getInstance().addListener("IssueLinkPrototype", this);
  }

  protected void add(Entity linkPrototype) {
    // An undirected prototype yields only the outward role; a directed one yields the outward
    // role, then the inward one.
    for (boolean outward : getDirections(linkPrototype)) {
      add(treeKey, getRoleName(linkPrototype, outward), new CommandType(linkPrototype, outward), plural);
    }
  }

  protected void remove(Entity linkPrototype) {
    for (boolean outward : getDirections(linkPrototype)) {
      // Mirrors add, with the same directions and role names, but passes a predicate that matches
      // this prototype and direction instead of a new CommandType.
      remove(treeKey, getRoleName(linkPrototype, outward), CommandType.createPredicate(linkPrototype, outward), plural);
    }
  }

  protected IPredicate<CommandType> createParamPredicate(Entity linkPrototype) {
    // Always the outward-direction predicate, whatever the prototype's directed flag.
    return CommandType.createPredicate(linkPrototype, true);
  }

  /**
   * A change of direction or of either role name moves the prototype's command words.
   */
  protected boolean requiresUpdate(Entity old, Entity current) {
    // Compares the directed flag and both role texts with null-safe equality. For example,
    // changing sourceToTarget from "duplicates" to "copies" returns true, while changes to any
    // other property return false.
    return !(eq(PrimitiveAssociationSemantics.get(old, "directed", Boolean.class, null), PrimitiveAssociationSemantics.get(current, "directed", Boolean.class, null))) || !(eq(PrimitiveAssociationSemantics.get(old, "sourceToTarget", String.class, null), PrimitiveAssociationSemantics.get(current, "sourceToTarget", String.class, null))) || !(eq(PrimitiveAssociationSemantics.get(old, "targetToSource", String.class, null), PrimitiveAssociationSemantics.get(current, "targetToSource", String.class, null)));
  }

  private static boolean[] getDirections(Entity linkPrototype) {
    // A null directed flag counts as undirected, giving only the outward direction.
    return (Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(linkPrototype, "directed", Boolean.class, null)) ? new boolean[]{true, false} : new boolean[]{true});
  }

  private static String getRoleName(Entity linkPrototype, boolean outward) {
    return ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(outward, linkPrototype);
  }

  private static boolean eq(Object a, Object b) {
    // Two nulls are equal; null and a value are not.
    return (a != null ? a.equals(b) : b == null);
  }
}
