/*
 * Keys every Project by its short name in the same PROJECT tree the full-name installer uses,
 * creating short-name ProjectFieldValues. install loads all projects, and listen registers for
 * Project entity events. Its removal predicate touches only short-name values, so the two
 * installers can run side by side.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ProjectShortNameInstaller extends OptionKeyInstaller<Entity> implements IPrefixTreeInstaller {
  public ProjectShortNameInstaller() {
    super("PROJECT", false);
  }

  public void install() {
    // Installs one entry per project returned by the query of all Project entities.
    install(QueryOperations.queryGetAll("Project"));
  }

  public void listen() {
    // Both project installers listen on "Project", and each updates only its own kind of entry.
    EventsMultiplexer.getInstance().addListener("Project", this);
  }

  protected String getOption(Entity entity) {
    // When this yields null, PrefixTreeInstaller.add skips the key, so a project without a short
    // name gets no entry here.
    return (String) (PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null));
  }

  protected BaseFieldValue<Entity> createFieldValue(Entity entity, int matchingStart) {
    return new ProjectFieldValue(entity, matchingStart, true);
  }

  protected IPredicate<BaseFieldValue<Entity>> createParamPredicate(final Entity expected) {
    return new IPredicate<BaseFieldValue<Entity>>() {
      public boolean matches(BaseFieldValue<Entity> it) {
        // The isShortName check keeps the same project's full-name entry when its short-name entry
        // is removed.
        return EntityOperations.equals(it.getFieldValue(), expected) && ((ProjectFieldValue) it).isShortName();
      }
    };
  }
}
