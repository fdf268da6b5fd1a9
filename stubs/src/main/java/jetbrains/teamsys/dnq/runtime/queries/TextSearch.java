// Stand-in for the dnq library: entities whose text (or one text field) matches a full-text query.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.QueryEngine;

public class TextSearch extends NodeBase {
  private final String query;
  private final String field;

  public TextSearch(String query, String field) {
    this.query = query;
    this.field = field;
  }

  /**
   * The matches in the text index's order (best first).
   */
  public Iterable<Entity> instantiate(String entityType, QueryEngine queryEngine, ModelMetaData modelMetaData) {
    return field == null ? TextIndexOperations.getTextIndexManager().searchFor(query, entityType) : TextIndexOperations.getTextIndexManager().searchFor(query, entityType, field);
  }

  public boolean matches(Entity entity, QueryEngine queryEngine) {
    return field == null ? TextIndexOperations.getTextIndexManager().matchesQuery(entity, query) : TextIndexOperations.getTextIndexManager().matchesQuery(entity, query, field);
  }

  public NodeBase getClone() {
    return new TextSearch(query, field);
  }

  public String getSimpleName() {
    return "ts";
  }

  public String toString(String prefix) {
    return super.toString(prefix) + "(" + (field == null ? "" : field + ":") + query + ")";
  }
}
