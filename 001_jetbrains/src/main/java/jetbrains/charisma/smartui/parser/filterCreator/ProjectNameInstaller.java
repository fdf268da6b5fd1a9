/*
 * Keys every Project by its full name in the PROJECT tree, creating full-name ProjectFieldValues.
 * install loads all projects, and listen registers this installer for Project entity events. It
 * shares the tree with ProjectShortNameInstaller, so its removal predicate is limited to full-name
 * values.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ProjectNameInstaller extends OptionKeyInstaller<Entity> implements IPrefixTreeInstaller {
  public ProjectNameInstaller() {
    super("PROJECT", false);
  }

  public void install() {
    // Installs one entry per project returned by the query of all Project entities.
    install(QueryOperations.queryGetAll("Project"));
  }

  public void listen() {
    // Registers this installer for Project events through the shared EventsMultiplexer instance.
    EventsMultiplexer.getInstance().addListener("Project", this);
  }

  protected String getOption(Entity entity) {
    return (String) (PrimitiveAssociationSemantics.get(entity, "name", String.class, "<noname>"));
  }

  protected BaseFieldValue<Entity> createFieldValue(Entity entity, int matchingStart) {
    return new ProjectFieldValue(entity, matchingStart, false);
  }

  protected IPredicate<BaseFieldValue<Entity>> createParamPredicate(final Entity expected) {
    return new IPredicate<BaseFieldValue<Entity>>() {
      public boolean matches(BaseFieldValue<Entity> it) {
        // The isFullName check keeps the same project's short-name entry when its full-name entry
        // is removed.
        return EntityOperations.equals(it.getFieldValue(), expected) && ((ProjectFieldValue) it).isFullName();
      }
    };
  }
}
