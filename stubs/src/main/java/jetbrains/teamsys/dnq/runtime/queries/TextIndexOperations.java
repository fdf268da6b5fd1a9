// Stand-in for the dnq library: full-text searches through the program's text index (bean "textIndexManager").
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.StaticTypedEntityIterable;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class TextIndexOperations {

  public static TextIndexManager getTextIndexManager() {
    return (TextIndexManager) ServiceLocator.getBean("textIndexManager");
  }

  /**
   * Entities of the type matching the query; with a source, those of the source in its order.
   */
  public static Iterable<Entity> search(Iterable<Entity> source, String entityType, String query) {
    return QueryOperations.query(source, entityType, new TextSearch(query, null));
  }

  public static Iterable<Entity> search(String entityType, String query) {
    return search(null, entityType, query);
  }

  public static Iterable<Entity> search(Iterable<Entity> source, String query) {
    return search(source, source instanceof StaticTypedEntityIterable ? ((StaticTypedEntityIterable) source).getEntityType() : null, query);
  }

  public static Iterable<Entity> searchField(String entityType, String query, String field) {
    return QueryOperations.query(null, entityType, new TextSearch(query, field));
  }
}
