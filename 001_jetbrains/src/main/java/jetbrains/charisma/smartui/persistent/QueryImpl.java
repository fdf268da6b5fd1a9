/*
 * Saved search query. The query text is stored in "query" at construction. getQueryPresentation
 * shows a localized placeholder for null or empty text, and touch records the current time in
 * "date". constructor goes through the instance that run registers.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class QueryImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "Query";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String query, String entityType) {
    final Entity result = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(result, "query", query, String.class);
    return result;
  }

  @Override
  public void destructor(Entity entity) {
    super.destructor(entity);
  }

  public String getQueryPresentation(Entity entity) {

    // Both null and "" count as empty, but a string of only spaces is shown as it is.
    return (isEmpty((String) PrimitiveAssociationSemantics.get(entity, "query", String.class, null)) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Query.<empty>", new Object[0]) : (String) PrimitiveAssociationSemantics.get(entity, "query", String.class, null));
  }

  public void touch(Entity entity) {
    // Stores epoch milliseconds from System.currentTimeMillis.
    PrimitiveAssociationSemantics.set(entity, "date", Long.valueOf(System.currentTimeMillis()));
  }

  public static Entity constructor(String query) {
    return ((QueryImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(query, __ENTITY_TYPE__);
  }

  public static boolean isEmpty(String query) {
    return query == null || query.length() == 0;
  }
}
