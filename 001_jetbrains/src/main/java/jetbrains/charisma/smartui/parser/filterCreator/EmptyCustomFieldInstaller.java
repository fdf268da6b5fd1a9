/*
 * Keeps the EMPTY_CUSTOM_FIELD tree in step with ProjectCustomField entities. Each field that may
 * be empty gets one keyword: its null-value text, mapped to an EmptyCustomFieldValue. install
 * loads all existing fields, and listen subscribes to later changes of that entity type.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class EmptyCustomFieldInstaller extends SpaceSeparatedInstaller<Entity> implements IPrefixTreeInstaller {

  public EmptyCustomFieldInstaller() {
    super("EMPTY_CUSTOM_FIELD", false);
  }

  public void install() {
    install(QueryOperations.<Entity>queryGetAll("ProjectCustomField"));
  }

  public void listen() {
    EventsMultiplexer.getInstance().addListener("ProjectCustomField", this);
  }

  protected void add(Entity entity) {
    // Fields that cannot be empty never get a keyword.
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null)) {
      super.add(entity);
    }
  }

  protected boolean requiresUpdate(Entity old, Entity current) {
    // Besides the base reasons, a change to canBeEmpty forces the entry to be removed and added
    // again.
    return super.requiresUpdate(old, current) ||
      PrimitiveAssociationSemantics.get(old, "canBeEmpty", Boolean.class, null) !=
        PrimitiveAssociationSemantics.get(current, "canBeEmpty", Boolean.class, null);
  }

  protected void remove(Entity entity) {
    // Mirrors add, so removal is only tried for fields that could have been installed.
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null)) {
      super.remove(entity);
    }
  }

  /**
   * The null-value text is the keyword typed in a query; findKeyWord in EmptyCustomFieldValue
   * looks up the same text.
   */
  protected String getOption(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null);
  }

  protected BaseFieldValue<Entity> createFieldValue(Entity entity, int matchingStart) {
    return new EmptyCustomFieldValue(entity, matchingStart);
  }
}
