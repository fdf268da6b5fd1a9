/*
 * Registers every SavedQuery entity as a SAVED_QUERY keyword option named by its "name" property
 * ("<noname>" when unset), wraps each one in a SavedQueryFieldValue, and subscribes itself as a
 * listener for SavedQuery events.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SavedQueryInstaller extends SpaceSeparatedInstaller<Entity> implements IPrefixTreeInstaller {
  public SavedQueryInstaller() {
    super("SAVED_QUERY", false);
  }

  @Override
  public void install() {
    // All saved queries are loaded with no access filtering here; read access is checked later by
    // SavedQueryFieldValue.matchesContext.
    this.install(QueryOperations.queryGetAll("SavedQuery"));
  }

  @Override
  public void listen() {
    EventsMultiplexer.getInstance().addListener("SavedQuery", this);
  }

  @Override
  protected String getOption(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "name", String.class, "<noname>");
  }

  @Override
  protected BaseFieldValue<Entity> createFieldValue(final Entity value, int matchingStart) {
    return new SavedQueryFieldValue(value, matchingStart);
  }
}
